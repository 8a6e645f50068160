/*
 * A Runnable carrying one object and a tag. Tag 0 treats the object as a Recorder$SetupVideoTask$1
 * and any other tag as a VideoEncoderSession, then passes it to that class's static helper.
 */
package androidx.camera.video;

public final class l implements Runnable {
    public final int c;
    public final Object d;

    public l(int i, Object obj) {
        this.c = i;
        this.d = obj;
    }

    @Override
    public final void run() {
        int i = this.c;
        Object obj = this.d;
        switch (i) {
            case 0:
                Recorder$SetupVideoTask$1.a((Recorder$SetupVideoTask$1) obj);
                return;
            default:
                VideoEncoderSession.c((VideoEncoderSession) obj);
                return;
        }
    }
}
