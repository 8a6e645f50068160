// Stand-in for the device: a Robolectric shadow of WireGuard's GoBackend, whose native tunnel
// can't run here. setState records the state and config and tells the Tunnel; getStatistics gives
// per-peer figures for the current config.
package standin;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import android.content.Context;

@Implements(GoBackend.class)
public class GoBackendShadow {
    public static volatile Tunnel.State lastState = Tunnel.State.DOWN;
    public static volatile Config lastConfig;
    private long counter;

    /**
     * The empty constructor skips GoBackend's loading of its native library.
     */
    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE) state = lastState == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        lastState = state;
        lastConfig = state == Tunnel.State.UP ? config : null;
        tunnel.onStateChange(state);
        return state;
    }

    /**
     * Ignores the tunnel, where GoBackend reports UP only for its current tunnel.
     */
    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return lastState;
    }

    /**
     * Figures grow by 1500 and 1200 bytes per peer each call and are not read from a tunnel.
     */
    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) throws Exception {
        Constructor<Statistics> constructor = Statistics.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Statistics statistics = constructor.newInstance();
        Config config = lastConfig;
        if (config == null) return statistics;
        Method add = Statistics.class.getDeclaredMethod("add", Key.class, long.class, long.class, long.class);
        add.setAccessible(true);
        counter++;
        for (Peer peer : config.getPeers()) {
            add.invoke(statistics, peer.getPublicKey(), counter * 1500, counter * 1200, System.currentTimeMillis());
        }
        return statistics;
    }
}
