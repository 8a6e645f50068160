// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import java.util.Map;

/** Both a method call (first = arguments, second = method name) and the plug-in's event channel. */
public class ChannelObject {
    public static final String EVENT_CHANNEL = "com.renleto.nexus_engine/events";

    public Object first;
    public Object second;
    public final EngineMessenger messenger;
    public final String name;

    /** A method call. */
    public ChannelObject(Object arguments, Object method) {
        this.first = arguments;
        this.second = method;
        this.messenger = null;
        this.name = null;
    }

    /** The event channel "com.renleto.nexus_engine/events". */
    public ChannelObject(EngineMessenger messenger) {
        this.messenger = messenger;
        this.name = EVENT_CHANNEL;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (!(first instanceof Map)) return null;
        return (T) ((Map<?, ?>) first).get(key);
    }

    /** Registers the stream handler for this event channel; null unregisters it. */
    public void setStreamHandler(EventStreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
