// Stand-in for library internals, only what callers use.
package androidx.camera.core.impl;

public class DeferrableSurface {
    public void close() {}
    public void decrementUseCount() {}
}
