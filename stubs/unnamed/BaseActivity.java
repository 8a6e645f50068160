// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BaseActivity extends Activity {
    public final EngineMessenger messenger = new EngineMessenger();
    public FlutterEngine flutterEngine;
    public ActivityBindingImpl activityBinding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(new EngineBinding(getApplicationContext(), messenger));
        activityBinding = new ActivityBindingImpl(this);
        configureFlutterEngine(flutterEngine);
        for (EnginePlugin p : new ArrayList<>(flutterEngine.plugins)) {
            if (p instanceof ActivityAwarePlugin) {
                ((ActivityAwarePlugin) p).onAttachedToActivity(activityBinding);
            }
        }
        // Plug-ins added from now on are attached to the activity by FlutterEngine.add.
        flutterEngine.activityBinding = activityBinding;
    }

    /** Subclasses add their plug-ins and channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityBinding == null) return;
        for (ActivityResultHandler l : new ArrayList<>(activityBinding.listeners)) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Intents are not handed to plug-ins here, unlike FlutterActivity, which passes them to the
     * engine's attached plug-ins.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.activityBinding = null;
            for (EnginePlugin p : new ArrayList<>(flutterEngine.plugins)) {
                if (p instanceof ActivityAwarePlugin) {
                    ((ActivityAwarePlugin) p).onDetachedFromActivity();
                }
                p.onDetachedFromEngine(flutterEngine.binding);
            }
        }
        super.onDestroy();
    }
}
