/*
 * Tests NexusPeers' peer registration against a local ApiServer. signIn writes the session prefs
 * that syncQuickTileAuth would leave after a login: API origin, app version, a fresh refresh token
 * and a cleared rotation flag. register runs the suspending registerPeer to completion through
 * runBlocking. relayAdmitted collects the peer-id and token pairs that the server hands to its
 * relay-admission callback, so the test can match them against the returned stealth config.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NexusPeersTest {
    private static final String RELAY = "wss://127.0.0.1:8443/ws";
    private static final String KEY = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=";

    /**
     * Filled by the server's callback and read by the test.
     */
    private final Map<String, String> relayAdmitted = new ConcurrentHashMap<>();
    private ApiServer server;
    private Context ctx;

    /** The session as the plug-in's syncQuickTileAuth leaves it after a login. */
    @Before
    public void signIn() throws Exception {
        server = new ApiServer(RELAY, "127.0.0.1:51820", relayAdmitted::put);
        ctx = RuntimeEnvironment.getApplication();
        SessionStore.cachedPrefs = null;
        QuickConnectDelegate.accessToken = null;
        // commit writes the prefs synchronously, so they are in place before any test runs.
        new SessionStore(ctx).prefs().edit()
                .putString("quick_api_origin", server.origin())
                .putInt("quick_app_version_code", 7)
                .putString("quick_refresh_token", server.issueRefreshToken())
                .putBoolean("quick_refresh_rotated", false)
                .commit();
    }

    @After
    public void stop() {
        server.close();
    }

    private Map<String, ?> register(String key) throws InterruptedException {
        // Calls the Kotlin suspend function from Java: the lambda's second parameter is the
        // continuation, and registerPeer receives it as its last argument.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> NexusPeers.INSTANCE.registerPeer(ctx, key, cont));
    }

    @Test
    public void registerPeerGivesTheServersWireguardAndStealthConfig() throws Exception {
        Map<String, ?> config = register(KEY);
        String peerId = (String) config.get("peerId");
        assertEquals(KEY, server.peers().get(peerId));
        assertEquals("stealth_ws", config.get("transport"));
        assertEquals("10.8.0.2/32", ((Map<?, ?>) config.get("wireguard")).get("addressCidr"));
        Map<?, ?> stealth = (Map<?, ?>) config.get("stealth");
        assertEquals(RELAY, stealth.get("url"));
        // The stealth auth token must be the one the server admitted at the relay for this peer
        // id.
        assertEquals(relayAdmitted.get(peerId), stealth.get("authHeaderToken"));
    }

    @Test
    public void registerInBackgroundRunsOnceIn30Seconds() throws Exception {
        // The last run's time is static in the NexusPeers object; another test's call must not count.
        java.lang.reflect.Field last = NexusPeers.class.getDeclaredField("lastRegisterMillis");
        last.setAccessible(true);
        // The field is static, hence the null receiver; 0 makes the first registerInBackground
        // call run.
        last.setLong(null, 0L);
        NexusPeers.INSTANCE.registerInBackground(ctx);
        NexusPeers.INSTANCE.registerInBackground(ctx);
        // Waits up to 5 s for the first peer, then 300 ms more so that a second registration would
        // have had time to show up.
        for (int i = 0; i < 100 && server.peers().isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(1, server.peers().size());
    }
}
