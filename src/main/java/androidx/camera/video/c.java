/*
 * Binds a Recorder to one RecordingRecord so the pair can be posted to an executor as a Runnable.
 * The tag passed to the constructor picks which of two static Recorder helpers receives them.
 */
package androidx.camera.video;

public final class c implements Runnable {
    public final int c;
    public final Recorder d;
    public final Recorder.RecordingRecord e;

    public c(Recorder recorder, Recorder.RecordingRecord recordingRecord, int i) {
        this.c = i;
        this.d = recorder;
        this.e = recordingRecord;
    }

    @Override
    public final void run() {
        int i = this.c;
        Recorder.RecordingRecord recordingRecord = this.e;
        Recorder recorder = this.d;
        // Only tag 0 takes the first branch. Every other tag value falls to the default.
        switch (i) {
            case 0:
                Recorder.d(recorder, recordingRecord);
                return;
            default:
                Recorder.b(recorder, recordingRecord);
                return;
        }
    }
}
