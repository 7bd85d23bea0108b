// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** With no Dart VM on the other side, values pass through unchanged. */
public final class MessageCodec {

    public Object encode(Object value) {
        return value;
    }
}
