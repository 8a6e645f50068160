package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Prepares the session store in the background: its preferences and the device's key pair. */
class SecureStoreInitTask(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SessionStore(context).loadKeyPair()
    }
}
