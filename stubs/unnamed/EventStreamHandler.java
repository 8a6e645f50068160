// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

public interface EventStreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
}
