// Stand-in for library internals, only what callers use.
package androidx.camera.video;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class Recorder {
    public static void d(Recorder r, RecordingRecord rr) {}
    public static void b(Recorder r, RecordingRecord rr) {}

    public static class RecordingRecord {
        public static void j(MediaStoreOutputOptions o, Uri u) {}
        public static void t(ParcelFileDescriptor p, Uri u) {}
        public static void h(MediaStoreOutputOptions o, Context c, Uri u) {}
        public static void e(String s, Uri u) {}
        public static void g(Uri u) {}
        public static void m(RecordingRecord r, VideoRecordEvent e) {}
    }
}
