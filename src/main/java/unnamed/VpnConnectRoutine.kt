/*
 * Runs one of two coroutine routines chosen by kind. With 0 it feeds QuickConnectDelegate.status
 * into a StatusSubscriber. Any other kind makes the target a NexusVpnService and runs a connect
 * sequence: register a peer using the stored public key, record the returned config and peer id,
 * then start the tunnel. On failure it reports the reason, clears the peer id, publishes an error
 * status and shuts the service down.
 */
package unnamed

import android.app.Service
import android.util.Log
import com.renleto.nexus_engine.NexusVpnService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class VpnConnectRoutine(
    private val kind: Int,
    private val target: Any,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val action = StatusSubscriberAction(target as StatusSubscriber, null, 2)
                // collectLatest cancels the previous action call when a newer status arrives.
                QuickConnectDelegate.status.collectLatest(action)
            }
            else -> {
                val service = target as NexusVpnService
                try {
                    val sessionToken = SessionStore(service.applicationContext, 0).loadKeyPair().publicKey
                    @Suppress("UNCHECKED_CAST")
                    val regMap = NexusPeers.registerPeer(service.applicationContext, sessionToken) as Map<String, Any?>
                    // A missing or non-String "peerId" entry yields null.
                    val peerId = regMap["peerId"] as? String
                    QuickConnectDelegate.lastConfig = regMap
                    QuickConnectDelegate.activePeerId = peerId
                    // The peer id is kept in memory and in SessionStore before the tunnel starts.
                    SessionStore(service.applicationContext, 0).setActivePeerId(peerId)
                    service.startTunnel(regMap, true)
                } catch (e: CancellationException) {
                    // Cancellation ends the routine without reporting an error.
                } catch (e: Throwable) {
                    Log.e("NexusVpnService", "Quick Stealth TLS connect failed", e)
                    // A null or blank message falls back to a fixed text.
                    val reason = e.message?.takeIf { !it.isBlank() }
                        ?: "Stealth TLS başlatılamadı."
                    service.showConnectionLostAlert(reason)
                    // Cleared in both places so a failed attempt leaves no active peer behind.
                    QuickConnectDelegate.activePeerId = null
                    SessionStore(service.applicationContext, 0).setActivePeerId(null)
                    QuickConnectDelegate.publish(TunnelStatus("error", errorMessage = reason))
                    service.stopTunnel(false)
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    service.stopSelf()
                }
            }
        }
    }
}
