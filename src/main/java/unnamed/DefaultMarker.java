package unnamed;

/** Marks a constructor that only the class's own code calls; always passed as null. */
public final class DefaultMarker {
    private DefaultMarker() {}
}
