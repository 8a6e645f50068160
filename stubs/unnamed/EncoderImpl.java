// Stand-in for library internals, only what callers use.
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import androidx.camera.core.impl.Observable;
import androidx.camera.video.internal.BufferProvider;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Every static method here has an empty body and ignores its arguments, so no call reaches a
 * MediaCodec, buffer or surface, unlike CameraX's EncoderImpl, which drives a MediaCodec.
 */
public class EncoderImpl {
    public static void f(Executor e, MediaCodecCallback c) {}
    public static void g(EncoderImpl e, InputBufferImpl b) {}

    public static class MediaCodecCallback {
        public static void f(MediaCodecCallback c, MediaFormat f) {}
        public static void c(EncoderCallback c, EncodedDataImpl d) {}
        public static void d(EncoderCallback c, MediaFormat f) {}
        public static void h(MediaCodecCallback c, MediaCodec.CodecException e) {}
        public static void b(MediaCodecCallback c, Executor e, EncoderCallback cb) {}
    }

    public static class ByteBufferInput {
        public static void a(ByteBufferInput i, BufferRequest r) {}
        public static void b(Map.Entry e, BufferProvider.State s) {}
        public static void c(ByteBufferInput i, Observable.Observer o, Executor e) {}
        public static void d(Observable.Observer o, BufferProvider.State s) {}
        public static void e(ByteBufferInput i, Observable.Observer o) {}
        public static void f(ByteBufferInput i, BufferResponse r) {}
        public static void g(ByteBufferInput i, BufferRequest r) {}
        public static void h(ByteBufferInput i, BufferResponse r) {}
    }

    public static class SurfaceInput {
        public static void a(Encoder.SurfaceInput.OnSurfaceUpdateListener l, Surface s) {}
    }
}
