/*
 * Drives one connect and disconnect against servers on loopback and prints every reply. The relay
 * server is built first because the API server takes its url and its allow method. The API issues
 * the refresh token that syncQuickTileAuth stores. The key from getOrCreateDevicePublicKey is
 * registered as a peer, and that peer's config feeds connect. After the VPN consent is answered,
 * the VPN service whose start the app requested is created and run by hand, with start id 1 for
 * connect and 2 for disconnect.
 */
package com.renleto.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renleto.nexus_engine.NexusVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import standin.ApiServer;
import standin.RelayServer;
import unnamed.EventSink;
import unnamed.NexusPeers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric hosts MainActivity, opened by a deep link, with the API and
 * relay stand-ins on loopback; this plays the Dart side and prints what comes back. Run with
 * mvn -q test -Dtest=AppLauncher (after mvn -q initialize).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final String APP = "com.renleto.android/app";
    private static final String VPN = "com.renleto.nexus_engine/methods";

    @Test
    public void run() throws Exception {
        RelayServer relay = new RelayServer(null);
        ApiServer api = new ApiServer(relay.url(), "127.0.0.1:51820", relay::allow);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.examplesoft.example/r/welcome"));
        // setup() runs the activity through create, start and resume, so the VIEW intent is the
        // launch intent when getPendingLink is asked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The listener is registered before any call, so status events from connect onward are
        // printed.
        activity.messenger.listen("com.renleto.nexus_engine/events", new EventSink() {
            @Override public void success(Object event) { System.out.println("status event: " + event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });

        print(activity, APP, "getPendingLink", null);
        Map<String, Object> auth = new HashMap<>();
        auth.put("apiOrigin", api.origin());
        auth.put("refreshToken", api.issueRefreshToken());
        print(activity, VPN, "syncQuickTileAuth", auth);
        String publicKey = (String) print(activity, VPN, "getOrCreateDevicePublicKey", null)[1];
        // The Dart side asks the API for a peer; the app's own client does that request here.
        Map<String, ?> config = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> NexusPeers.INSTANCE.registerPeer(activity, publicKey, cont));
        System.out.println("peer config from the API: " + config);

        CompletableFuture<Object[]> connect = activity.messenger.invoke(VPN, "connect", config);
        // The user accepts Android's VPN prompt.
        activity.onActivityResult(44300, Activity.RESULT_OK, null);
        System.out.println("connect -> " + java.util.Arrays.toString(connect.get(10, TimeUnit.SECONDS)));
        // Robolectric records service starts instead of running them. The intent is therefore
        // taken from the shadow application, and the service is built and started by hand.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<NexusVpnService> service = Robolectric.buildService(NexusVpnService.class, start);
        service.create().startCommand(0, 1);
        // 150 rounds of about 20 ms give the running tunnel around three seconds to post work and
        // publish status.
        idle(150);
        print(activity, VPN, "disconnect", null);
        // The disconnect call asks for another service start, and that intent goes to the same
        // service object with start id 2.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        idle(20);
        api.close();
        relay.close();
    }

    private static void idle(int times) throws InterruptedException {
        // Each round runs the tasks queued on the main looper, then sleeps so that background
        // threads can post more.
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static Object[] print(MainActivity activity, String channel, String method, Object args) throws Exception {
        Object[] reply = activity.messenger.invoke(channel, method, args).get(10, TimeUnit.SECONDS);
        System.out.println(method + " -> " + java.util.Arrays.toString(reply));
        return reply;
    }
}
