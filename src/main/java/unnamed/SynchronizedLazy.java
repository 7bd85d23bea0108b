package unnamed;

/** Computes its value once, under a lock, on the first {@link #getValue()}. */
public final class SynchronizedLazy implements Lazy {

    private PermissionCallback initializer;
    private Object value;

    public SynchronizedLazy(PermissionCallback initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
