// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import android.content.Context;

public class EngineBinding {
    public final Context applicationContext;
    public final EngineMessenger messenger;

    public EngineBinding(Context applicationContext, EngineMessenger messenger) {
        this.applicationContext = applicationContext;
        this.messenger = messenger;
    }
}
