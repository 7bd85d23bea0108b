package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {

    private ListFactory() {}

    /** A fixed-size list over the array. */
    public static <T> List<T> of(T[] items) {
        return Arrays.asList(items);
    }
}
