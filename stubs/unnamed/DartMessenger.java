// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Carries calls between the platform side and the Dart side in-process, on the calling thread
 * (the main thread, as in Flutter). The Dart side is played by whoever holds the engine: the
 * start and the tests call {@link #invokeMethod}, {@link #listen} and {@link #cancel} as Dart
 * code would.
 */
public final class DartMessenger {

    private final Map<String, MethodChannel.Handler> methodHandlers = new HashMap<>();
    private final Map<String, SinkRegistry> streams = new HashMap<>();
    private final Map<String, Consumer<Object>> dartListeners = new HashMap<>();

    void setMethodHandler(String channel, MethodChannel.Handler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStream(String channel, SinkRegistry registry) {
        streams.put(channel, registry);
    }

    /** Platform to Dart: an encoded event for the Dart listener of the channel, if any. */
    public void send(String channel, Object message) {
        Consumer<Object> listener = dartListeners.get(channel);
        if (listener != null) listener.accept(message);
    }

    /** Dart side: calls a method on a channel; the reply arrives through result. */
    public void invokeMethod(String channel, String method, Object arguments, ResultCallback result) {
        MethodChannel.Handler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Dart side: listens to an event channel; its events reach events. */
    public void listen(String channel, Object arguments, Consumer<Object> events) {
        SinkRegistry registry = streams.get(channel);
        if (registry == null) throw new IllegalArgumentException("no event channel " + channel);
        dartListeners.put(channel, events);
        registry.listen(arguments);
    }

    /** Dart side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        dartListeners.remove(channel);
        SinkRegistry registry = streams.get(channel);
        if (registry != null) registry.cancel(arguments);
    }
}
