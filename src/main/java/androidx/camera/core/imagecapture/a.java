/*
 * Wraps a CaptureNode as a ValueConsumer. The int tag fixed in the constructor picks which
 * CaptureNode entry point gets each accepted value, and also how that value is cast.
 */
package androidx.camera.core.imagecapture;

import unnamed.ValueConsumer;

public final class a implements ValueConsumer {
    public final int a;
    public final CaptureNode b;

    public a(CaptureNode captureNode, int i) {
        this.a = i;
        this.b = captureNode;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.a;
        CaptureNode captureNode = this.b;
        // Tags 0 and 1 expect a ProcessingRequest, and any other tag expects a CaptureError. A
        // value of the wrong type fails with ClassCastException in accept.
        switch (i) {
            case 0:
                captureNode.onRequestAvailable((ProcessingRequest) obj);
                return;
            case 1:
                CaptureNode.a(captureNode, (ProcessingRequest) obj);
                return;
            default:
                captureNode.sendCaptureError((TakePictureManager.CaptureError) obj);
                return;
        }
    }
}
