/*
 * Tests the plugin's method and event channels through MainActivity.messenger. invoke returns a
 * future of a [status, value] array. connect completes only after the VPN permission result comes
 * in through onActivityResult, then starts NexusVpnService and leaves the config in
 * QuickConnectDelegate.lastConfig. Statuses published to QuickConnectDelegate reach an event sink
 * as maps until the stream is cancelled. The auth-related methods keep a session in SessionStore,
 * report a rotated refresh token once and clear it. freshState resets the static caches and the
 * connected flag before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.renleto.android.MainActivity;
import com.renleto.nexus_engine.NexusVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NexusVpnPluginTest {
    private static final String METHODS = "com.renleto.nexus_engine/methods";

    @org.junit.Before
    public void freshState() {
        SessionStore.cachedPrefs = null;
        SessionStore.keyInstance = null;
        QuickConnectDelegate.accessToken = null;
        // With connected false, disconnect and updateDnsForMode take their not-running path unless
        // a test sets it.
        QuickConnectDelegate.connected.set(false);
    }

    static Object[] call(MainActivity activity, String method, Object args) throws Exception {
        return activity.messenger.invoke(METHODS, method, args).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectStartsTheServiceWithTheSameConfig() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> config = new HashMap<>();
        config.put("peerId", "p9");
        // invoke is called directly so the future stays pending while the permission prompt is
        // answered.
        java.util.concurrent.CompletableFuture<Object[]> pending = activity.messenger.invoke(METHODS, "connect", config);
        // The VPN permission prompt (request 44300) is granted.
        assertEquals(44300, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(44300, android.app.Activity.RESULT_OK, null);
        Object[] reply = pending.get(10, TimeUnit.SECONDS);
        // A granted connect replies "success" with a null value.
        assertArrayEquals(new Object[]{"success", null}, reply);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NexusVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.renleto.nexus_engine.CONNECT", started.getAction());
        // assertSame: the service receives the very map passed to connect, not a copy.
        assertSame(config, QuickConnectDelegate.lastConfig);
    }

    @Test
    public void publishedStatusesArriveOnTheEventStreamAsMaps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> events = new ArrayList<>();
        activity.messenger.listen("com.renleto.nexus_engine/events", new EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });
        QuickConnectDelegate.publish(new TunnelStatus("connected", 0L, 0L, 0L, 0L, 0L, "10.8.0.2", null, "p1", "wireguard", "direct", 62));
        // Events reach the sink only after the main looper runs.
        ShadowLooper.idleMainLooper();
        Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("connected", last.get("state"));
        assertEquals("10.8.0.2", last.get("ip"));
        // After cancel no further status is sent.
        activity.messenger.cancel("com.renleto.nexus_engine/events");
        // Counts events after cancel; the status published next must not add one.
        int sent = events.size();
        QuickConnectDelegate.publish(new TunnelStatus("error", 0L, 0L, 0L, 0L, 0L, null, "x", null, null, null, 1918));
        ShadowLooper.idleMainLooper();
        assertEquals(sent, events.size());
    }

    @Test
    public void connectErrorsAreAnswered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-map argument is answered with "error" at index 0.
        assertEquals("error", call(activity, "connect", "not a map")[0]);
        java.util.concurrent.CompletableFuture<Object[]> pending = activity.messenger.invoke(METHODS, "connect", new HashMap<>());
        // A cancelled permission prompt answers the pending connect with VPN_PERMISSION_DENIED as
        // its value.
        activity.onActivityResult(44300, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("VPN_PERMISSION_DENIED", pending.get(10, TimeUnit.SECONDS)[1]);
    }

    @Test
    public void disconnectStopsARunningTunnelElsePublishesDisconnected() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not connected: disconnect publishes "disconnected" itself. Once the flag is true, it
        // starts the service with DISCONNECT instead.
        call(activity, "disconnect", null);
        assertEquals("disconnected", QuickConnectDelegate.status.getValue().getState());
        QuickConnectDelegate.connected.set(true);
        call(activity, "disconnect", null);
        assertEquals("com.renleto.nexus_engine.DISCONNECT", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void updateDnsForModeSendsTheModeToARunningTunnel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mode is sent to the service only while the connected flag is set.
        QuickConnectDelegate.connected.set(true);
        Map<String, Object> args = new HashMap<>();
        args.put("mode", "tor");
        call(activity, "updateDnsForMode", args);
        Intent sent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.renleto.nexus_engine.UPDATE_MODE", sent.getAction());
        assertEquals("tor", sent.getStringExtra("mode"));
    }

    @Test
    public void quickTileSessionIsKeptReportedOnceAndCleared() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> auth = new HashMap<>();
        // Stored with a trailing slash; baseUrl returns it without one (checked below).
        auth.put("apiOrigin", "http://127.0.0.1:1/");
        auth.put("appVersionCode", 7);
        auth.put("accessToken", "a1");
        auth.put("refreshToken", "r1");
        call(activity, "syncQuickTileAuth", auth);
        String publicKey = (String) call(activity, "getOrCreateDevicePublicKey", null)[1];
        // A new store on the same file reads what was kept.
        SessionStore.cachedPrefs = null;
        SessionStore.keyInstance = null;
        SessionStore store = new SessionStore(activity);
        assertEquals("http://127.0.0.1:1", store.baseUrl());
        assertEquals("r1", store.refreshToken());
        assertEquals(7, store.prefs().getInt("quick_app_version_code", 0));
        assertEquals(publicKey, store.loadKeyPair().publicKey);
        // A plain sync sets no rotation flag, so no rotated token is reported.
        assertEquals(null, ((Map<?, ?>) call(activity, "readNativeAuthState", null)[1]).get("rotatedRefreshToken"));

        // Writes a rotation as the quick connect would leave it. readNativeAuthState then reports
        // "r2" once, and the next call returns null.
        store.prefs().edit().putString("quick_refresh_token", "r2").putBoolean("quick_refresh_rotated", true).apply();
        Map<?, ?> state = (Map<?, ?>) call(activity, "readNativeAuthState", null)[1];
        assertEquals("a1", state.get("accessToken"));
        assertEquals("r2", state.get("rotatedRefreshToken"));
        assertEquals(null, ((Map<?, ?>) call(activity, "readNativeAuthState", null)[1]).get("rotatedRefreshToken"));

        call(activity, "clearQuickTileAuth", null);
        assertEquals(null, QuickConnectDelegate.accessToken);
        assertEquals(null, store.refreshToken());
        // clearQuickTileAuth removes the tokens but keeps the device key pair, so the public key
        // is unchanged.
        assertEquals(publicKey, call(activity, "getOrCreateDevicePublicKey", null)[1]);
    }
}
