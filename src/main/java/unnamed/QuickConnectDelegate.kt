/*
 * Process-wide tunnel state, read and written from several threads: volatile fields, an atomic
 * connected flag, and a status stream that starts at "disconnected". Only publish writes to the
 * stream, and readers get the read-only StateFlow.
 */
package unnamed

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** State shared by the plug-in, the VPN service and the API client. */
object QuickConnectDelegate {
    @JvmField @Volatile var accessToken: String? = null
    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var lastConfig: Map<String, @JvmSuppressWildcards Any?>? = null
    @JvmField @Volatile var activePeerId: String? = null
    @JvmField val connected = AtomicBoolean(false)

    private val mutableStatus = MutableStateFlow(TunnelStatus("disconnected"))
    @JvmField val status: StateFlow<TunnelStatus> = mutableStatus

    /**
     * Collectors of a StateFlow skip a status equal to the current one, and TunnelStatus compares
     * by value.
     */
    @JvmStatic fun publish(value: TunnelStatus) {
        mutableStatus.value = value
    }
}
