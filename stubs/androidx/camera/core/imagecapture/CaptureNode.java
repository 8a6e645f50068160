// Stand-in for library internals, only what callers use.
package androidx.camera.core.imagecapture;

public class CaptureNode {
    public static void a(CaptureNode n, ProcessingRequest r) {}
    public void onRequestAvailable(ProcessingRequest r) {}
    public void sendCaptureError(TakePictureManager.CaptureError e) {}
}
