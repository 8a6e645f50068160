// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

public class MethodBridge {
    public final EngineMessenger messenger;
    public final String name;

    public MethodBridge(EngineMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler for this channel; null unregisters it. */
    public void setCallHandler(MethodHandler handler) {
        messenger.setMethodHandler(name, handler);
    }

    /** A native-to-Dart call: only recorded in messenger.dartCalls. The callback is never answered. */
    public void invokeMethod(String method, Object arguments, ResultCallback callback) {
        messenger.dartCalls.add(new Object[]{name, method, arguments});
    }
}
