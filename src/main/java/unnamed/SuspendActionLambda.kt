/*
 * Wraps a SuspendAction as a no-argument suspend function returning its body's result.
 */
package unnamed

class SuspendActionLambda(
    private val body: SuspendAction,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return body.invoke()
    }
}
