/*
 * Produces first, first + step, and so on while the values stay at or below last, deciding after
 * each number whether another one fits.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a {@link NumberRange}; hasMore tells whether {@link #nextInt()} has a number left. */
public final class RangeIterator implements Iterator<Integer> {

    private final int last;
    private final int step;
    private int next;
    public boolean hasMore;

    RangeIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        this.hasMore = first <= last;
    }

    public int nextInt() {
        if (!hasMore) throw new NoSuchElementException();
        int value = next;
        // Checks the gap to last instead of adding step first, e.g. first 1, last 10, step 4:
        // gives 1, 5, 9, then 10 − 9 = 1 < 4 ends the range.
        if (last - value < step) hasMore = false;
        else next = value + step;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
