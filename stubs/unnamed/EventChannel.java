// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** A named channel whose events go from the platform side to a Dart listener. */
public final class EventChannel {

    private final DartMessenger messenger;
    private final String name;

    public EventChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStream(name, new SinkRegistry(new EventDispatch(messenger, name, new MessageCodec()), handler));
    }
}
