// Stand-in for the Flutter engine (not the real Flutter embedding): the platform side of the
// in-process channels that the app's code uses; see DartMessenger for the Dart side.
package unnamed;

/** Takes events for the Dart listener of an event channel. */
public interface EventSink {
}
