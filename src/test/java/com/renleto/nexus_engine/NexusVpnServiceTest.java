/*
 * Tests NexusVpnService under Robolectric. A test puts a config map in
 * QuickConnectDelegate.lastConfig, then calls onStartCommand, with or without an action. It reads
 * the result from QuickConnectDelegate.status, from GoBackendShadow's last state and config, and
 * from the notification and service shadows. Status is static and shared across tests, so
 * resetStatus publishes an idle status before each test, and destroyServices destroys every
 * service that connectedService created. Work may finish on other threads or in main-looper posts,
 * so awaitState polls the status while draining the main looper. The last test checks that
 * NexusTileService follows QuickConnectDelegate.connected.
 */
package com.renleto.nexus_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.wireguard.android.backend.Tunnel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.GoBackendShadow;
import unnamed.RelayListener;
import unnamed.QuickConnectDelegate;
import unnamed.TunnelStatus;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NexusVpnServiceTest {
    /**
     * The same base64 value serves as both the server public key and the preshared key; the
     * wg-quick check below looks for it after "PublicKey = ".
     */
    private static final String KEY = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=";

    /**
     * Returns a new mutable map on each call, so a test can remove an entry (as
     * aConfigWithoutServerKeyEndsInErrorAndStops does) without affecting other tests.
     */
    static Map<String, Object> wireguardConfig() {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("transport", "wireguard");
        cfg.put("peerId", "p1");
        cfg.put("addressCidr", "10.8.0.7/32");
        cfg.put("endpoint", "127.0.0.1:51820");
        cfg.put("serverPublicKey", KEY);
        cfg.put("presharedKey", KEY);
        cfg.put("mtu", 1380);
        cfg.put("dns", Arrays.asList("1.1.1.1"));
        cfg.put("allowedIps", Arrays.asList("0.0.0.0/0"));
        return cfg;
    }

    /**
     * Only connectedService adds to this list; services that tests build directly with
     * setupService are not destroyed here.
     */
    private static final java.util.List<NexusVpnService> running = new java.util.ArrayList<>();

    /** Services that the system would destroy between runs; their monitors must not outlive them. */
    @org.junit.After
    public void destroyServices() {
        for (NexusVpnService service : running) service.onDestroy();
        running.clear();
    }

    @org.junit.Before
    public void resetStatus() {
        // Publishing idle first means a later awaitState cannot be satisfied by a state left over
        // from an earlier test.
        QuickConnectDelegate.publish(new unnamed.TunnelStatus("idle", 0L, 0L, 0L, 0L, 0L, null, null, null, null, null, 2046));
    }

    static void awaitState(String state) throws InterruptedException {
        // Waits at most 10 seconds, and stops early once the state matches. After a timeout, the
        // assertEquals below fails and shows the last state seen.
        long deadline = System.currentTimeMillis() + 10000;
        while (!state.equals(QuickConnectDelegate.status.getValue().getState()) && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, so statuses published through it become
            // visible; the sleep gives background threads time to work.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(state, QuickConnectDelegate.status.getValue().getState());
    }

    /** A service started with the WireGuard config, once it has published "connected". */
    static NexusVpnService connectedService() throws InterruptedException {
        // The service is started with an Intent that has no action, so the config it uses is the
        // one set here.
        QuickConnectDelegate.lastConfig = wireguardConfig();
        NexusVpnService service = Robolectric.setupService(NexusVpnService.class);
        running.add(service);
        service.onStartCommand(new Intent(), 0, 1);
        awaitState("connected");
        return service;
    }

    @Test
    public void connectBringsTheBackendUpWithTheConfig() throws Exception {
        NexusVpnService service = connectedService();
        assertEquals("10.8.0.7", QuickConnectDelegate.status.getValue().getIp());
        assertEquals(Tunnel.State.UP, GoBackendShadow.lastState);
        // The config rendered as wg-quick text. The substring checks don't depend on line order or
        // on extra lines such as the preshared key.
        String wgQuick = GoBackendShadow.lastConfig.toWgQuickString();
        for (String line : new String[]{"Address = 10.8.0.7/32", "DNS = 1.1.1.1", "MTU = 1380",
                "PublicKey = " + KEY, "Endpoint = 127.0.0.1:51820", "AllowedIPs = 0.0.0.0/0"}) {
            assertTrue(line, wgQuick.contains(line));
        }
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must carry FLAG_ONGOING_EVENT.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification is updated just after "connected" is published.
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        String text = null;
        // Polls for up to 100 × 20 ms = 2 s until notification 44301 shows the expected connected
        // text.
        for (int i = 0; i < 100 && !"WireGuard · Doğrudan · 10.8.0.7".equals(text); i++) {
            Thread.sleep(20);
            text = shadowOf(shadowOf(notifications).getNotification(44301)).getContentText().toString();
        }
        assertEquals("WireGuard · Doğrudan · 10.8.0.7", text);
    }

    @Test
    public void monitorPublishesTheBackendsTraffic() throws Exception {
        connectedService();
        long deadline = System.currentTimeMillis() + 5000;
        while (QuickConnectDelegate.status.getValue().getRxBytesPerSec() == 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        TunnelStatus status = QuickConnectDelegate.status.getValue();
        assertEquals("connected", status.getState());
        assertEquals(1500, status.getRxBytesPerSec());
        assertEquals(1200, status.getTxBytesPerSec());
        assertTrue(status.getRxBytes() >= 3000);
    }

    @Test
    public void aSessionEndedByTheServerAlertsAndStops() throws Exception {
        NexusVpnService service = connectedService();
        // Calls the termination callback directly, as on a server-ended session; the message must
        // appear in the error status and in alert notification 44302.
        new RelayListener(3, service).onSessionTerminated("Oturum sonlandı");
        assertEquals("error", QuickConnectDelegate.status.getValue().getState());
        assertEquals("Oturum sonlandı", QuickConnectDelegate.status.getValue().getErrorMessage());
        Notification alert = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(44302);
        assertEquals("Oturum sonlandı", shadowOf(alert).getContentText().toString());
        assertEquals(Tunnel.State.DOWN, GoBackendShadow.lastState);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void disconnectPublishesDisconnectedAndBringsTheBackendDown() throws Exception {
        NexusVpnService service = connectedService();
        // A second start with the DISCONNECT action (startId 2) reaches the same running service.
        service.onStartCommand(new Intent("com.renleto.nexus_engine.DISCONNECT"), 0, 2);
        awaitState("disconnected");
        assertEquals(Tunnel.State.DOWN, GoBackendShadow.lastState);
    }

    @Test
    public void aConfigWithoutServerKeyEndsInErrorAndStops() throws Exception {
        Map<String, Object> cfg = wireguardConfig();
        // Without serverPublicKey the service must publish "error" and stop itself. This service
        // is not added to running.
        cfg.remove("serverPublicKey");
        QuickConnectDelegate.lastConfig = cfg;
        NexusVpnService service = Robolectric.setupService(NexusVpnService.class);
        service.onStartCommand(new Intent(), 0, 1);
        awaitState("error");
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aStartWithNoConfigAndNoActionStops() {
        QuickConnectDelegate.lastConfig = null;
        NexusVpnService service = Robolectric.setupService(NexusVpnService.class);
        // Android may pass a null Intent to onStartCommand; with no config and no action, the
        // service stops itself.
        service.onStartCommand(null, 0, 1);
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void torModeReconnectsWithItsResolver() throws Exception {
        NexusVpnService service = connectedService();
        // Publishes idle again, so awaitState below waits for the reconnect instead of returning
        // at once on the earlier "connected".
        resetStatus();
        service.onStartCommand(new Intent("com.renleto.nexus_engine.UPDATE_MODE").putExtra("mode", "tor"), 0, 2);
        awaitState("connected");
        assertEquals("tor", QuickConnectDelegate.status.getValue().getMode());
        assertTrue(GoBackendShadow.lastConfig.toWgQuickString().contains("DNS = 10.8.0.1"));
    }

    @Test
    public void tileShowsTheConnectedFlagAndItsClickSendsQuickConnectOrQuickDisconnect() {
        NexusTileService tile = Robolectric.setupService(NexusTileService.class);
        QuickConnectDelegate.connected.set(true);
        tile.onStartListening();
        // onStartListening reads the connected flag; true shows the tile as STATE_ACTIVE.
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getQsTile().getState());
        QuickConnectDelegate.connected.set(false);
        // When not connected, a click starts the service with QUICK_CONNECT; getNextStartedService
        // consumes the started intents in order.
        tile.onClick();
        assertEquals("com.renleto.nexus_engine.QUICK_CONNECT",
                org.robolectric.Shadows.shadowOf(tile.getApplication()).getNextStartedService().getAction());
        QuickConnectDelegate.connected.set(true);
        tile.onClick();
        assertEquals("com.renleto.nexus_engine.QUICK_DISCONNECT",
                org.robolectric.Shadows.shadowOf(tile.getApplication()).getNextStartedService().getAction());
        // The flag is static, so it is set back to false for the tests that follow.
        QuickConnectDelegate.connected.set(false);
    }
}
