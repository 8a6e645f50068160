// Stand-in for library internals, only what callers use.
package androidx.camera.video;

public class Recorder$SetupVideoTask$1 {
    public static void a(Recorder$SetupVideoTask$1 t) {}
}
