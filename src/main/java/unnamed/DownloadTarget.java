package unnamed;

import android.net.Uri;

import java.io.OutputStream;

/** An open download: its stream, the path shown to the user, and its MediaStore uri (API 29+). */
public final class DownloadTarget {
    public final OutputStream stream;
    public final String path;
    public final Uri uri;

    public DownloadTarget(OutputStream stream, String path, Uri uri) {
        this.stream = stream;
        this.path = path;
        this.uri = uri;
    }
}
