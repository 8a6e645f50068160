// Stand-in for library internals, only what callers use.
package androidx.camera.video;

import android.view.Surface;
import androidx.camera.core.SurfaceRequest;

public class VideoEncoderSession {
    public static void a(VideoEncoderSession s, SurfaceRequest.Result r) {}
    public static void b(VideoEncoderSession s, Surface surface) {}
    public static void c(VideoEncoderSession s) {}
}
