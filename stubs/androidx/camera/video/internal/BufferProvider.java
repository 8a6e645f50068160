// Stand-in for library internals, only what callers use.
package androidx.camera.video.internal;

public interface BufferProvider {
    class State {}
}
