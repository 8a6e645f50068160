/*
 * A Runnable that posts one of two three-argument encoder steps, each paired with an Executor.
 * Each constructor fixes the tag, so the caller's choice of constructor decides which helper run
 * calls.
 */
package unnamed;

import androidx.camera.core.impl.Observable;

import java.util.concurrent.Executor;

public final class c implements Runnable {
    public final int c;
    public final Object f;
    public final Object e;
    public final Executor d;

    /**
     * Tag 0: e holds the ByteBufferInput and f holds the observer.
     */
    public c(EncoderImpl.ByteBufferInput byteBufferInput, Observable.Observer observer, Executor executor) {
        this.c = 0;
        this.e = byteBufferInput;
        this.f = observer;
        this.d = executor;
    }

    @Override
    public final void run() {
        int i = this.c;
        // Despite the local name, f holds an EncoderCallback under tag 1.
        Object observer = this.f;
        Executor executor = this.d;
        Object obj = this.e;
        switch (i) {
            case 0:
                EncoderImpl.ByteBufferInput.c((EncoderImpl.ByteBufferInput) obj, (Observable.Observer) observer, executor);
                return;
            default:
                EncoderImpl.MediaCodecCallback.b((EncoderImpl.MediaCodecCallback) obj, executor, (EncoderCallback) observer);
                return;
        }
    }

    /**
     * Tag 1: e holds the MediaCodecCallback and f holds the EncoderCallback, in a different
     * argument order from the other constructor.
     */
    public c(EncoderImpl.MediaCodecCallback mediaCodecCallback, Executor executor, EncoderCallback encoderCallback) {
        this.c = 1;
        this.e = mediaCodecCallback;
        this.d = executor;
        this.f = encoderCallback;
    }
}
