// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** A named channel whose method calls from the Dart side reach one handler. */
public final class MethodChannel {

    /** Answers one method call through its result. */
    public interface Handler {
        void onMethodCall(MethodCall call, ResultCallback result);
    }

    private final DartMessenger messenger;
    private final String name;

    public MethodChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(Handler handler) {
        messenger.setMethodHandler(name, handler);
    }
}
