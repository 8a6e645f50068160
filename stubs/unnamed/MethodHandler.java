// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

public interface MethodHandler {
    void onMethodCall(ChannelObject call, ResultCallback result);
}
