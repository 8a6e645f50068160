/*
 * A Runnable pairing a ByteBufferInput with one BufferRequest so the pair can run on an executor.
 * The tag given to the constructor picks which of two static ByteBufferInput helpers receives
 * them.
 */
package unnamed;

import unnamed.BufferRequest;

public final class d implements Runnable {
    public final int c;
    public final EncoderImpl.ByteBufferInput d;
    public final BufferRequest e;

    public d(EncoderImpl.ByteBufferInput byteBufferInput, BufferRequest bufferRequest, int i) {
        this.c = i;
        this.d = byteBufferInput;
        this.e = bufferRequest;
    }

    @Override
    public final void run() {
        int i = this.c;
        BufferRequest bufferRequest = this.e;
        EncoderImpl.ByteBufferInput byteBufferInput = this.d;
        // Only tag 0 takes the first helper; every other value takes the second.
        switch (i) {
            case 0:
                EncoderImpl.ByteBufferInput.g(byteBufferInput, bufferRequest);
                return;
            default:
                EncoderImpl.ByteBufferInput.a(byteBufferInput, bufferRequest);
                return;
        }
    }
}
