// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** Where an event channel's events go: the messenger, the channel's name, and its codec. */
public final class EventDispatch {

    public final DartMessenger messenger;
    public final String name;
    public final MessageCodec codec;

    public EventDispatch(DartMessenger messenger, String name, MessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
