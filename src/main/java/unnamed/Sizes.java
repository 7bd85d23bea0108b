package unnamed;

import java.util.Collection;

public final class Sizes {

    private Sizes() {}

    /** The size of a collection, else 10 as a first guess for a list's capacity. */
    public static int estimate(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
