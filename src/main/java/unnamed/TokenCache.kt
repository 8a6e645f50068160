package unnamed

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** State shared by the plug-in, the VPN service and the API client. */
object TokenCache {
    @JvmField @Volatile var accessToken: String? = null
    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var config: Map<String, @JvmSuppressWildcards Any?>? = null
    @JvmField @Volatile var peerId: String? = null
    @JvmField val running = AtomicBoolean(false)

    private val mutableStatus = MutableStateFlow(VpnStatus("disconnected"))
    @JvmField val status: StateFlow<VpnStatus> = mutableStatus

    @JvmStatic fun publishStatus(value: VpnStatus) {
        mutableStatus.value = value
    }
}
