package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/** A {@link Flow} that can be read only once; a second {@link #iterator()} fails. */
public final class IteratorFlow implements Flow {

    private final AtomicReference<Flow> source;

    public IteratorFlow(Flow source) {
        this.source = new AtomicReference<>(source);
    }

    @Override
    public Iterator iterator() {
        Flow flow = source.getAndSet(null);
        if (flow == null) throw new IllegalStateException("This sequence can be consumed only once.");
        return flow.iterator();
    }
}
