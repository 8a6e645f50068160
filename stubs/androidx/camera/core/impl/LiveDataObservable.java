// Stand-in for library internals, only what callers use.
package androidx.camera.core.impl;

public class LiveDataObservable {
    public static void a(LiveDataObservable o, LiveDataObserverAdapter a) {}

    public static class LiveDataObserverAdapter {
        public static void a(LiveDataObserverAdapter a, Result r) {}
    }

    public static class Result {}
}
