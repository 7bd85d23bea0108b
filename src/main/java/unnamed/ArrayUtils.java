package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ArrayUtils {

    private ArrayUtils() {}

    /** The non-null elements, in order. */
    public static <T> List<T> filterNotNull(T[] items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            if (item != null) list.add(item);
        }
        return list;
    }

    /** The elements as a set, in order. */
    public static <T> Set<T> toSet(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
