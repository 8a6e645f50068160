// Stand-in for the Flutter embedding (no Flutter engine here; Robolectric hosts the app).
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class EngineMessenger {
    public final Map<String, MethodHandler> methodHandlers = new ConcurrentHashMap<>();
    public final Map<String, EventStreamHandler> streamHandlers = new ConcurrentHashMap<>();
    /** Native-to-Dart calls, each {channel, method, arguments}. */
    public final List<Object[]> dartCalls = Collections.synchronizedList(new ArrayList<>());

    public void setMethodHandler(String channel, MethodHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String eventChannel, EventStreamHandler handler) {
        if (handler == null) streamHandlers.remove(eventChannel);
        else streamHandlers.put(eventChannel, handler);
    }

    /**
     * A Dart-side call. Completes with {"success", value}, {"error", code, message, details} or
     * {"notImplemented"} when the handler answers (possibly later). With no handler on the channel
     * it completes with {"notImplemented"}. If the handler throws, the future completes exceptionally.
     */
    public CompletableFuture<Object[]> invoke(String channel, String method, Object arguments) {
        CompletableFuture<Object[]> reply = new CompletableFuture<>();
        MethodHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.complete(new Object[]{"notImplemented"});
            return reply;
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void success(Object result) {
                reply.complete(new Object[]{"success", result});
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.complete(new Object[]{"error", code, message, details});
            }

            @Override
            public void notImplemented() {
                reply.complete(new Object[]{"notImplemented"});
            }
        };
        try {
            handler.onMethodCall(new ChannelObject(arguments, method), callback);
        } catch (Throwable t) {
            reply.completeExceptionally(t);
        }
        return reply;
    }

    public void listen(String eventChannel, EventSink sink) {
        EventStreamHandler handler = streamHandlers.get(eventChannel);
        if (handler != null) handler.onListen(null, sink);
    }

    public void cancel(String eventChannel) {
        EventStreamHandler handler = streamHandlers.get(eventChannel);
        if (handler != null) handler.onCancel(null);
    }
}
