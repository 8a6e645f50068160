/*
 * A Runnable holding two untyped objects whose types depend on the tag. Tag 0 pairs a
 * RecordingRecord with a VideoRecordEvent, tag 1 pairs a VideoCapture$2 with a
 * SessionConfig.Builder, and any other tag pairs a VideoEncoderSession with a Surface.
 */
package androidx.camera.video;

import android.view.Surface;

import androidx.camera.core.impl.SessionConfig;

public final class j implements Runnable {
    public final int c;
    public final Object d;
    public final Object e;

    /**
     * The tag sits between the two objects in the argument list: the first object goes to d and
     * the last to e.
     */
    public j(Object obj, int i, Object obj2) {
        this.c = i;
        this.d = obj;
        this.e = obj2;
    }

    @Override
    public final void run() {
        int i = this.c;
        Object obj = this.e;
        Object obj2 = this.d;
        switch (i) {
            case 0:
                Recorder.RecordingRecord.m((Recorder.RecordingRecord) obj2, (VideoRecordEvent) obj);
                return;
            case 1:
                VideoCapture$2.a((VideoCapture$2) obj2, (SessionConfig.Builder) obj);
                return;
            default:
                VideoEncoderSession.b((VideoEncoderSession) obj2, (Surface) obj);
                return;
        }
    }
}
