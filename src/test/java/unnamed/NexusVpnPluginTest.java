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

    @Test
    public void connectStartsTheServiceWithTheSameConfig() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> config = new HashMap<>();
        config.put("peerId", "p9");
        java.util.concurrent.CompletableFuture<Object[]> pending = activity.messenger.invoke(METHODS, "connect", config);
        // The VPN permission prompt (request 44300) is granted.
        assertEquals(44300, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(44300, android.app.Activity.RESULT_OK, null);
        Object[] reply = pending.get(10, TimeUnit.SECONDS);
        assertArrayEquals(new Object[]{"success", null}, reply);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NexusVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.renleto.nexus_engine.CONNECT", started.getAction());
        assertSame(config, TokenCache.config);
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
        TokenCache.publishStatus(new VpnStatus("connected", 0L, 0L, 0L, 0L, 0L, "10.8.0.2", null, "p1", "wireguard", "direct", 62));
        ShadowLooper.idleMainLooper();
        Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("connected", last.get("state"));
        assertEquals("10.8.0.2", last.get("ip"));
    }
}
