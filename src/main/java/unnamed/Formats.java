package unnamed;

public final class Formats {

    private Formats() {}

    /** prefix, a, separator, b: e.g. "USB " + vendor id + ":" + product id. */
    public static String joinPair(Object a, Object b, String prefix, String separator) {
        return prefix + a + separator + b;
    }
}
