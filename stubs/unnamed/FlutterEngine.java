// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** Stand-in for the Flutter engine: no Dart VM and no renderer, only the messenger. */
public final class FlutterEngine {

    public final DartMessenger messenger = new DartMessenger();
}
