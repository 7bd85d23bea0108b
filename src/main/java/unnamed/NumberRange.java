package unnamed;

import java.util.Iterator;

/** The whole numbers from first to last inclusive, step apart (step > 0); empty when last < first. */
public final class NumberRange implements Iterable<Integer> {

    private final int first;
    private final int last;
    private final int step;

    public NumberRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new RangeIterator(first, last, step);
    }
}
