// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/** One event channel's state: the sink of the current Dart listener, if any. */
public final class SinkRegistry {

    public final AtomicReference<SinkHandle> activeSink = new AtomicReference<>();
    public final EventDispatch dispatch;
    private final StreamHandler handler;

    SinkRegistry(EventDispatch dispatch, StreamHandler handler) {
        this.dispatch = dispatch;
        this.handler = handler;
    }

    /** A new listener replaces the old one, which is cancelled first. */
    void listen(Object arguments) {
        SinkHandle sink = new SinkHandle(this);
        SinkHandle old = activeSink.getAndSet(sink);
        if (old != null) {
            old.ended.set(true);
            handler.onCancel(null);
        }
        handler.onListen(arguments, sink);
    }

    void cancel(Object arguments) {
        SinkHandle old = activeSink.getAndSet(null);
        if (old != null) {
            old.ended.set(true);
            handler.onCancel(arguments);
        }
    }
}
