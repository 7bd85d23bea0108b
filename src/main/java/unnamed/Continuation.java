package unnamed;

/** A suspended computation that can be resumed. */
public interface Continuation {
}
