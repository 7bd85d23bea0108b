package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyValues {

    /** The shared empty list; it can't be changed. */
    @SuppressWarnings("rawtypes")
    public static final List EMPTY_LIST = Collections.emptyList();

    private EmptyValues() {}
}
