/*
 * Tests quick connect and disconnect end to end. signIn starts a plain-ws RelayServer and an
 * ApiServer that admits registered peers at the relay through relay::allow. It then clears the
 * cached session state, builds MainActivity and syncs a freshly issued refresh token over the
 * method channel. quickConnect sends QUICK_CONNECT to a single NexusVpnService instance, and the
 * tests inspect the server's peers, the backend config and the stored refresh token. stop destroys
 * the service and closes both servers.
 */
package com.renleto.nexus_engine;

import static com.renleto.nexus_engine.NexusVpnServiceTest.awaitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.renleto.android.MainActivity;
import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.ApiServer;
import standin.GoBackendShadow;
import standin.RelayServer;
import unnamed.NexusPeers;
import unnamed.SessionStore;
import unnamed.QuickConnectDelegate;

/** Quick connect and disconnect through the API and relay stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuickConnectTest {
    private RelayServer relay;
    private ApiServer api;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        // A null TLS context gives a plain ws relay, as in StealthWsRelayTest's ws case.
        relay = new RelayServer(null);
        // ApiServer calls relay::allow for each peer it registers, so the relay accepts that
        // peer's credentials.
        api = new ApiServer(relay.url(), "127.0.0.1:51820", relay::allow);
        // Clears the static caches, so prefs, the key pair and the tokens from an earlier test are
        // not reused.
        SessionStore.cachedPrefs = null;
        SessionStore.keyInstance = null;
        QuickConnectDelegate.accessToken = null;
        QuickConnectDelegate.activePeerId = null;
        // syncQuickTileAuth also starts a background registration; NexusPeersTest covers it, and
        // here it is held back so the server sees only the quick connect.
        Field last = NexusPeers.class.getDeclaredField("lastRegisterMillis");
        last.setAccessible(true);
        // With the last run stamped as now, the once-in-30-seconds check skips the background
        // registration.
        last.setLong(NexusPeers.INSTANCE, System.currentTimeMillis());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync(api.issueRefreshToken());
    }

    @After
    public void stop() {
        if (service != null) service.onDestroy();
        api.close();
        relay.close();
    }

    private Object[] call(String method, Object args) throws Exception {
        // The reply is a two-element array: status at index 0 and value at index 1; it waits at
        // most 10 seconds.
        return activity.messenger.invoke("com.renleto.nexus_engine/methods", method, args).get(10, TimeUnit.SECONDS);
    }

    private void sync(String refreshToken) throws Exception {
        Map<String, Object> auth = new HashMap<>();
        auth.put("apiOrigin", api.origin());
        auth.put("refreshToken", refreshToken);
        call("syncQuickTileAuth", auth);
    }

    private NexusVpnService service;

    private void quickConnect() {
        // Reuses one service, so a second quick connect reaches the same instance and stop
        // destroys it.
        if (service == null) service = Robolectric.setupService(NexusVpnService.class);
        service.onStartCommand(new Intent("com.renleto.nexus_engine.QUICK_CONNECT"), 0, 1);
    }

    @Test
    public void quickConnectComesUpOverTheRelayAndQuickDisconnectRemovesThePeer() throws Exception {
        String publicKey = (String) call("getOrCreateDevicePublicKey", null)[1];
        quickConnect();
        awaitState("connected");
        // The server's peers map goes from peer id to public key; the active peer must carry this
        // device's key.
        assertEquals(publicKey, api.peers().get(QuickConnectDelegate.activePeerId));
        assertEquals("stealth_ws", QuickConnectDelegate.status.getValue().getTransport());
        int relayPort = service.stealthTunnel.udpSocket.getLocalPort();
        assertTrue(GoBackendShadow.lastConfig.toWgQuickString().contains("Endpoint = 127.0.0.1:" + relayPort));
        // The refresh token rotated by the quick connect is reported once.
        String rotated = new SessionStore(activity).refreshToken();
        assertEquals(rotated, ((Map<?, ?>) call("readNativeAuthState", null)[1]).get("rotatedRefreshToken"));
        assertNull(((Map<?, ?>) call("readNativeAuthState", null)[1]).get("rotatedRefreshToken"));

        String peerId = QuickConnectDelegate.activePeerId;
        service.onStartCommand(new Intent("com.renleto.nexus_engine.QUICK_DISCONNECT"), 0, 2);
        // Waits at most 250 × 20 ms = 5 s for the server to drop the peer.
        for (int i = 0; i < 250 && api.peers().containsKey(peerId); i++) Thread.sleep(20);
        assertFalse(api.peers().containsKey(peerId));
        assertEquals(Tunnel.State.DOWN, GoBackendShadow.lastState);
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnce() throws Exception {
        quickConnect();
        awaitState("connected");
        String firstRotation = new SessionStore(activity).refreshToken();
        // Makes the server reject the access token it holds, so the next quick connect must
        // refresh. That rotates the refresh token again and registers a second peer.
        api.expireAccessTokens();
        quickConnect();
        for (int i = 0; i < 250 && api.peers().size() < 2; i++) Thread.sleep(20);
        awaitState("connected");
        // Two peers, because the first connection's peer was never removed.
        assertEquals(2, api.peers().size());
        String secondRotation = new SessionStore(activity).refreshToken();
        assertFalse(firstRotation.equals(secondRotation));
    }

    @Test
    public void aReusedRefreshTokenEndsTheSessionWithAnAlert() throws Exception {
        String issued = new SessionStore(activity).refreshToken();
        quickConnect();
        awaitState("connected");
        // The app hands back the token that the quick connect already used.
        QuickConnectDelegate.accessToken = null;
        // With no access token in memory, the next quick connect has to refresh using this token,
        // which has already been used and rotated. The expected result is "error", a cleared
        // refresh token, alert 44302 and a self-stop.
        sync(issued);
        quickConnect();
        awaitState("error");
        assertNull(new SessionStore(activity).refreshToken());
        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(44302) != null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
