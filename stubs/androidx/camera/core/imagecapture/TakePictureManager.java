// Stand-in for library internals, only what callers use.
package androidx.camera.core.imagecapture;

public class TakePictureManager {
    public static class CaptureError {}
}
