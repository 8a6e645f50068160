/*
 * Holds a Context and MediaStoreOutputOptions. For each accepted value, which must be a Uri, it
 * forwards all three to one static RecordingRecord helper.
 */
package androidx.camera.video;

import android.content.Context;
import android.net.Uri;

import unnamed.ValueConsumer;

public final class g implements ValueConsumer {
    public final MediaStoreOutputOptions a;
    public final Context b;

    public g(Context context, MediaStoreOutputOptions mediaStoreOutputOptions) {
        this.a = mediaStoreOutputOptions;
        this.b = context;
    }

    @Override
    public final void accept(Object obj) {
        Context context = this.b;
        Uri uri = (Uri) obj;
        Recorder.RecordingRecord.h(this.a, context, uri);
    }
}
