/*
 * A Runnable used to post encoder work to executors. The tag in c selects one of ten static
 * helpers on EncoderImpl and its nested classes, and the two Object fields are cast to types that
 * vary by tag. Tag 0 reads d as an Executor and e as a MediaCodecCallback, while tags 6 and 7 read
 * d as an EncoderCallback. A tag that does not match the stored types throws ClassCastException
 * only when run executes.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.camera.core.impl.Observable;
import androidx.camera.video.internal.BufferProvider;

import java.util.Map;
import java.util.concurrent.Executor;

public final class a implements Runnable {
    public final int c;
    public final Object e;
    public final Object d;

    /**
     * This constructor stores the codec callback in e and the other object in d.
     */
    public a(EncoderImpl.MediaCodecCallback mediaCodecCallback, Object obj, int i) {
        this.c = i;
        this.e = mediaCodecCallback;
        this.d = obj;
    }

    @Override
    public final void run() {
        int i = this.c;
        Object obj = this.e;
        Object obj2 = this.d;
        // Tags 0 to 8 are listed explicitly. Any other value treats d as a surface-update listener
        // and e as the new Surface.
        switch (i) {
            case 0:
                EncoderImpl.f((Executor) obj2, (EncoderImpl.MediaCodecCallback) obj);
                return;
            case 1:
                EncoderImpl.g((EncoderImpl) obj2, (InputBufferImpl) obj);
                return;
            case 2:
                EncoderImpl.ByteBufferInput.b((Map.Entry) obj2, (BufferProvider.State) obj);
                return;
            case 3:
                EncoderImpl.ByteBufferInput.d((Observable.Observer) obj2, (BufferProvider.State) obj);
                return;
            case 4:
                EncoderImpl.ByteBufferInput.e((EncoderImpl.ByteBufferInput) obj2, (Observable.Observer) obj);
                return;
            case 5:
                EncoderImpl.MediaCodecCallback.f((EncoderImpl.MediaCodecCallback) obj, (MediaFormat) obj2);
                return;
            case 6:
                EncoderImpl.MediaCodecCallback.c((EncoderCallback) obj2, (EncodedDataImpl) obj);
                return;
            case 7:
                EncoderImpl.MediaCodecCallback.d((EncoderCallback) obj2, (MediaFormat) obj);
                return;
            case 8:
                EncoderImpl.MediaCodecCallback.h((EncoderImpl.MediaCodecCallback) obj, (MediaCodec.CodecException) obj2);
                return;
            default:
                EncoderImpl.SurfaceInput.a((Encoder.SurfaceInput.OnSurfaceUpdateListener) obj2, (Surface) obj);
                return;
        }
    }

    /**
     * The argument order differs from the first constructor: the first object goes to d and the
     * last to e.
     */
    public a(Object obj, int i, Object obj2) {
        this.c = i;
        this.d = obj;
        this.e = obj2;
    }
}
