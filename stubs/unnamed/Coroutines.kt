// Stand-ins: kotlinx-coroutines pieces under the names the sources call; each hands on to the
// served kotlinx-coroutines.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

/** A kotlinx Mutex. */
class RefreshMutex : Mutex by Mutex()

/** A suspending action with a result (kotlin's suspend () -> Any?). */
interface SuspendAction {
    suspend fun invoke(): Any?
}

/** A CoroutineScope over the given context. */
class ServiceScope(override val coroutineContext: CoroutineContext) : CoroutineScope

/** A supervisor job. */
class ScopeJob : CoroutineContext by SupervisorJob()

/** A launched job. */
class JobRef(@JvmField val job: Job) {
    fun cancel(cause: CancellationException?) = job.cancel(cause)
}

object CoroutineDispatchers {
    @JvmField val BACKGROUND: CoroutineDispatcher = Dispatchers.IO
}

class MainDispatchers {
    @JvmField val immediate: CoroutineDispatcher = Dispatchers.Main.immediate
}

object MainDispatcherHolder {
    @JvmField val dispatcher = MainDispatchers()
}

object ScopeUtils {
    @JvmStatic fun create(context: CoroutineContext): ServiceScope = ServiceScope(context)
    @JvmStatic fun cancel(scope: CoroutineScope) = scope.cancel()
}

object CoroutineUtils {
    @JvmStatic fun plus(a: CoroutineContext, b: CoroutineContext): CoroutineContext = a + b

    /** Launches the block in the scope with the default start and context (flags 3). */
    @JvmStatic fun launch(scope: CoroutineScope, block: suspend (CoroutineScope) -> Unit, @Suppress("UNUSED_PARAMETER") flags: Int): JobRef =
        JobRef(scope.launch { block(this) })
}

object KotlinSupport {
    @JvmStatic fun throwUninitialized(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
}
