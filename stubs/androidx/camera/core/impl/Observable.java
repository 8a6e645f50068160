// Stand-in for library internals, only what callers use.
package androidx.camera.core.impl;

public interface Observable {
    interface Observer {}
}
