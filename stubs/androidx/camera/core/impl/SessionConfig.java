// Stand-in for library internals, only what callers use.
package androidx.camera.core.impl;

public class SessionConfig {
    public static class Builder {}
}
