// Stand-in for library internals, only what callers use.
package androidx.camera.core;

public class SurfaceRequest {
    public static class Result {}
}
