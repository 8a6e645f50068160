// Stand-in for library internals, only what callers use.
package androidx.camera.video;

public class VideoRecordEvent {}
