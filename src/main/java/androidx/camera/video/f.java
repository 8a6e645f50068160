/*
 * A ValueConsumer whose tag decides how the stored object is cast and which static helper gets the
 * accepted value. Tags 0 and 1 pair a Uri with MediaStore output options or with a file
 * descriptor. Any other tag pairs a SurfaceRequest.Result with a VideoEncoderSession.
 */
package androidx.camera.video;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.camera.core.SurfaceRequest;

import unnamed.ValueConsumer;

public final class f implements ValueConsumer {
    public final int a;
    public final Object b;

    public f(int i, Object obj) {
        this.a = i;
        this.b = obj;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.a;
        Object obj2 = this.b;
        // A tag that does not match the stored object's type throws ClassCastException only when
        // accept runs, not at construction.
        switch (i) {
            case 0:
                Recorder.RecordingRecord.j((MediaStoreOutputOptions) obj2, (Uri) obj);
                return;
            case 1:
                Recorder.RecordingRecord.t((ParcelFileDescriptor) obj2, (Uri) obj);
                return;
            default:
                VideoEncoderSession.a((VideoEncoderSession) obj2, (SurfaceRequest.Result) obj);
                return;
        }
    }
}
