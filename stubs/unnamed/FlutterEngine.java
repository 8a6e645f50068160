// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    public final EngineBinding binding;
    public final List<EnginePlugin> plugins = new ArrayList<>();
    /** Set by BaseActivity while an activity is attached; null otherwise. */
    public ActivityBinding activityBinding;

    public FlutterEngine(EngineBinding binding) {
        this.binding = binding;
    }

    public void add(EnginePlugin p) {
        plugins.add(p);
        p.onAttachedToEngine(binding);
        if (activityBinding != null && p instanceof ActivityAwarePlugin) {
            ((ActivityAwarePlugin) p).onAttachedToActivity(activityBinding);
        }
    }
}
