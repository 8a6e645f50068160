package unnamed

import android.app.Service
import android.content.Context
import com.renleto.nexus_engine.NexusVpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Makes the service's parts lazily; kind 2 is the WireGuard backend. */
class ServiceFactory(private val kind: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        2 -> GoBackend(target as Context)
        else -> null
    }
}

/** The one tunnel the service runs. */
class TunnelHandle : Tunnel {
    @Volatile @JvmField var state: Tunnel.State = Tunnel.State.DOWN
    override fun getName(): String = "nexus"
    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}

/** Kinds 4 (mode change) and 5 (connect): starts the tunnel with the config. */
class ConfigRoutine(
    private val service: NexusVpnService,
    private val config: Map<String, @JvmSuppressWildcards Any?>,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = service.startTunnel(config, false)
}

/** Brings the tunnel down at the user's request and stops the service. */
class DisconnectRoutine(private val service: NexusVpnService, @Suppress("UNUSED_PARAMETER") unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.stopTunnel(true)
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }
}

/** Removes the quick-connect peer on the server, then stops the service. */
class QuickDisconnectRoutine(
    private val peerId: String?,
    private val service: NexusVpnService,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (peerId != null) NexusPeers.removePeer(service.applicationContext, peerId)
        service.stopSelf()
    }
}

/** While the tunnel is up, publishes "connected" with the backend's figures every second. */
class TunnelMonitorRoutine(
    private val service: NexusVpnService,
    private val ip: String?,
    private val peerId: String?,
    private val transport: String?,
    private val mode: String?,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var lastRx = -1L
        var lastTx = -1L
        while (scope.isActive && QuickConnectDelegate.connected.get()) {
            val stats = (service.backendHolder.value as GoBackend).getStatistics(service.tunnelState)
            val rx = stats.totalRx()
            val tx = stats.totalTx()
            // The tunnel may have been stopped while the figures were read.
            if (!scope.isActive || !QuickConnectDelegate.connected.get()) break
            QuickConnectDelegate.publish(TunnelStatus("connected", rx, tx,
                if (lastRx < 0) 0L else rx - lastRx, if (lastTx < 0) 0L else tx - lastTx,
                service.connectedSinceMillis, ip, null, peerId, transport, mode))
            lastRx = rx
            lastTx = tx
            delay(1000)
        }
    }
}

/** Told by the relay when the server ends the session. */
interface SessionTerminatedListener {
    fun onSessionTerminated(reason: String)
}

/** Kind 3: the service's relay listener: alerts, publishes "error" and stops. */
class RelayListener(@Suppress("UNUSED_PARAMETER") kind: Int, private val service: NexusVpnService) : SessionTerminatedListener {
    override fun onSessionTerminated(reason: String) {
        service.showConnectionLostAlert(reason)
        QuickConnectDelegate.activePeerId = null
        QuickConnectDelegate.publish(TunnelStatus("error", errorMessage = reason))
        service.stopTunnel(false)
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }
}

object AppContextUtils {
    /** Releases the shared app context when it is the one given. */
    @JvmStatic fun clearAppContext(context: Context?) {
        if (QuickConnectDelegate.appContext === context) QuickConnectDelegate.appContext = null
    }
}
