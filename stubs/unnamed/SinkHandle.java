// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** The sink handed to a stream handler for one Dart listener; ended once that listener is gone. */
public final class SinkHandle implements EventSink {

    public final SinkRegistry registry;
    public final AtomicBoolean ended = new AtomicBoolean();

    SinkHandle(SinkRegistry registry) {
        this.registry = registry;
    }

}
