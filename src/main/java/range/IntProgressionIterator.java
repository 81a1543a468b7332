/*
 * Yields the integers from first to last in steps of step, ending with the element equal to last.
 */
package range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * An iterator over a progression of `Int`s.
 */
public final class IntProgressionIterator extends IntIterator {

    private final int step;
    private final int end;
    private boolean hasMore;

    private int next;
    
    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.next = this.hasMore ? first : last;
    }

    
    @Override
    public boolean hasNext() {
        return hasMore;
    }

    
    @Override
    public int nextInt() {
        int value = next;
        // last must be reachable from first in whole steps, e.g. 1, 7, 3 yields 1, 4, 7. If the
        // progression is empty, next already equals end while hasMore is false, so the call
        // throws.
        if (value == end) {
            if (!hasMore) throw new NoSuchElementException();
            hasMore = false;
        }
        else {
            next += step;
        }
        return value;
    }
}
