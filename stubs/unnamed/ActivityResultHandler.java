// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import android.content.Intent;

public interface ActivityResultHandler {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
