package unnamed;

/** The context key of a {@link CoroutineExceptionHandler}. */
public final class ExceptionHandlerKey {

    public static final ExceptionHandlerKey INSTANCE = new ExceptionHandlerKey();

    private ExceptionHandlerKey() {}
}
