// Stand-in for library internals, only what callers use.
package androidx.camera.video;

import androidx.camera.core.impl.SessionConfig;

public class VideoCapture$2 {
    public static void a(VideoCapture$2 v, SessionConfig.Builder b) {}
}
