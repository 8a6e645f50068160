/*
 * A consumer that casts each accepted value to Uri and hands it to a RecordingRecord helper.
 */
package androidx.camera.video;

import android.net.Uri;

import unnamed.ValueConsumer;

public final class i implements ValueConsumer {
    @Override
    public final void accept(Object obj) {
        Recorder.RecordingRecord.g((Uri) obj);
    }
}
