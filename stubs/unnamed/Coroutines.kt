// Stand-ins: kotlinx-coroutines pieces under the names the sources call; each hands on to the
// served kotlinx-coroutines.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** A kotlinx Mutex. */
class RefreshMutex : Mutex by Mutex()

/** A suspending action with a result (kotlin's suspend () -> Any?). */
interface SuspendAction {
    suspend fun invoke(): Any?
}
