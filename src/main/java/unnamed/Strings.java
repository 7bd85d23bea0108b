package unnamed;

public final class Strings {

    private Strings() {}

    /** Equality that allows null on either side. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Fails for a late-set field that was read before it was set. */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("property " + name + " was read before it was set");
    }
}
