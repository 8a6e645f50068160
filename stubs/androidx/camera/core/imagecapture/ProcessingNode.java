// Stand-in for library internals, only what callers use.
package androidx.camera.core.imagecapture;

public class ProcessingNode {
    public static void b(ProcessingNode n, InputPacket p) {}
    public static void d(ProcessingNode n, InputPacket p) {}

    public static class InputPacket {}
}
