package unnamed;

import java.util.Collections;
import java.util.List;

public final class Collections2 {

    private Collections2() {}

    /** An unchangeable list of the one element. */
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
