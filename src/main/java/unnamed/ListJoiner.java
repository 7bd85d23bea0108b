package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListJoiner {

    private ListJoiner() {}

    /** A new list with the items, in order. */
    public static <T> List<T> toList(Iterable<? extends T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }

    /**
     * The items joined by separator between prefix and postfix, each turned into text by
     * transform. A null prefix, postfix or transform means none. The mask marks which of the
     * optional arguments the caller left out; null already says that here.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, ValueCallback transform, int mask) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) sb.append(separator);
            first = false;
            sb.append(transform != null ? transform.invoke(item) : item);
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
