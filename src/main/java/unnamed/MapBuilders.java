package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {

    private MapBuilders() {}

    /** A map of the pairs, in their order. A later pair with the same key replaces the earlier. */
    public static <K, V> Map<K, V> mapOf(Pair[] pairs) {
        Map<K, V> map = new LinkedHashMap<>(mapCapacity(pairs.length));
        for (Pair pair : pairs) {
            @SuppressWarnings("unchecked") K key = (K) pair.first;
            @SuppressWarnings("unchecked") V value = (V) pair.second;
            map.put(key, value);
        }
        return map;
    }

    /** A hash capacity that holds this many entries without growing at the default load factor. */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) return expectedSize + 1;
        return (int) (expectedSize / 0.75f + 1.0f);
    }
}
