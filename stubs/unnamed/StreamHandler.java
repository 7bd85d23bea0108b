// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** The platform side of an event channel: told when the Dart side starts and stops listening. */
public interface StreamHandler {

    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
}
