package unnamed;

import java.util.Iterator;

/** A {@link Flow} over an iterator that already exists. */
public final class IteratorWrapper implements Flow {

    private final Iterator iterator;

    public IteratorWrapper(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator iterator() {
        return iterator;
    }
}
