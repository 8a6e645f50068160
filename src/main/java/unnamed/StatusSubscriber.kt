package unnamed

/** Receives each status of the status stream as a map (the event sink of the plug-in). */
fun interface StatusSubscriber {
    fun send(event: Map<String, Any?>)
}

/** Hands each new status to the subscriber as a map. */
class StatusSubscriberAction(
    private val subscriber: StatusSubscriber,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (TunnelStatus) -> Unit {
    override suspend fun invoke(status: TunnelStatus) {
        subscriber.send(status.toMap())
    }
}
