package unnamed;

import java.util.Iterator;

/** A sequence of values, read through its iterator. */
public interface Flow {
    Iterator iterator();
}
