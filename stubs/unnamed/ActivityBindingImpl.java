// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import android.app.Activity;

import java.util.HashSet;

public class ActivityBindingImpl implements ActivityBinding {
    public final Activity activity;
    public final HashSet<ActivityResultHandler> listeners = new HashSet<>();

    public ActivityBindingImpl(Activity activity) {
        this.activity = activity;
    }
}
