package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Signals that collection stopped early because no more elements are needed.
 * It is not a real failure.
 */
public final class FlowAbortException extends CancellationException {
    // Transient because exceptions are serializable.
    public final transient Continuation continuation;

    public FlowAbortException(Continuation continuation) {
        super("Flow was aborted, no more elements needed");
        this.continuation = continuation;
    }

    /**
     * Overrides {@link #fillInStackTrace} to suppress stack trace recording.
     */
    @Override
    public final Throwable fillInStackTrace() {
        // Skips stack capture. This exception only ends collection early, so a trace would cost
        // time and show nothing useful.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
