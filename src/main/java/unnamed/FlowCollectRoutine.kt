package unnamed

class FlowCollectRoutine(
    private val kind: Int,
    private val source: pb,
    private val collector: ko,
    private val value: Any?,
) : suspend (wf) -> Unit {
    override suspend fun invoke(scope: wf) {
        // Kind 0 passes the collector and value to source.g.c; any other kind collects source.f
        // through a wrapping collector.
        when (kind) {
            0 -> {
                source.g.c(collector, value)
            }
            else -> {
                // Collects the upstream flow, handing each value to the transform within this scope.
                val upstreamCollector = ob(hd0(), scope, source, collector)
                source.f.g(upstreamCollector)
            }
        }
    }
}
