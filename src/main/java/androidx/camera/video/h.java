/*
 * A MediaScannerConnection scan-completion listener that passes the scanned path and Uri unchanged
 * to a static RecordingRecord helper.
 */
package androidx.camera.video;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class h implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String str, Uri uri) {
        Recorder.RecordingRecord.e(str, uri);
    }
}
