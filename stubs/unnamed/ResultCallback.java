// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** The reply to one method call: exactly one of its methods is called. */
public interface ResultCallback {

    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
