package unnamed;

/** Handles an exception that a coroutine did not catch. */
public interface CoroutineExceptionHandler {
}
