/*
 * A Runnable pairing a ByteBufferInput with one BufferResponse for posting to an executor. The
 * constructor's tag chooses between two static ByteBufferInput helpers.
 */
package unnamed;

import unnamed.BufferResponse;

public final class e implements Runnable {
    public final int c;
    public final EncoderImpl.ByteBufferInput d;
    public final BufferResponse e;

    public e(EncoderImpl.ByteBufferInput byteBufferInput, BufferResponse bufferResponse, int i) {
        this.c = i;
        this.d = byteBufferInput;
        this.e = bufferResponse;
    }

    @Override
    public final void run() {
        int i = this.c;
        BufferResponse bufferResponse = this.e;
        EncoderImpl.ByteBufferInput byteBufferInput = this.d;
        // Tag 0 selects the first helper, and any other tag value falls to the default.
        switch (i) {
            case 0:
                EncoderImpl.ByteBufferInput.h(byteBufferInput, bufferResponse);
                return;
            default:
                EncoderImpl.ByteBufferInput.f(byteBufferInput, bufferResponse);
                return;
        }
    }
}
