package com.renleto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LINK = "https://links.examplesoft.example/r/abc";

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Object[] call(MainActivity activity, String channel, String method, Object args) throws Exception {
        return activity.messenger.invoke(channel, method, args).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void launchLinkIsHandedOutOnceAndLaterLinksGoOutAsOnLink() throws Exception {
        MainActivity activity = launch();
        assertArrayEquals(new Object[]{"success", LINK}, call(activity, "com.renleto.android/app", "getPendingLink", null));
        assertArrayEquals(new Object[]{"success", null}, call(activity, "com.renleto.android/app", "getPendingLink", null));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "2")));
        assertEquals("onLink", activity.messenger.dartCalls.get(0)[1]);
        assertArrayEquals(new Object[]{"notImplemented"}, call(activity, "com.renleto.android/app", "nope", null));
    }

    @Test
    public void devicePublicKeyIsMadeOnceAndKept() throws Exception {
        MainActivity activity = launch();
        Object[] first = call(activity, "com.renleto.nexus_engine/methods", "getOrCreateDevicePublicKey", null);
        assertEquals("success", first[0]);
        assertNotNull(first[1]);
        assertArrayEquals(first, call(activity, "com.renleto.nexus_engine/methods", "getOrCreateDevicePublicKey", null));
    }
}
