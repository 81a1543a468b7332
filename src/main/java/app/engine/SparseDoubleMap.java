package app.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A map that acts like a simple array of key/value pairs, but has an efficient
 * {@link #append(double, Object)} method to build the map one key at a time (for out-of-order
 * insertion, the slower {@link #put(double, Object)} method can be used).
 */
public class SparseDoubleMap implements Cloneable, Iterable {
    /**
     * The marker that removeAt leaves in values. Such slots keep their keys and still count in
     * count until compact drops them.
     */
    private static final Object DELETED = new Object();
    private double[] keys;
    private Object[] values;
    private int count;

    /**
     * True while at least one DELETED slot may remain below count.
     */
    private boolean dirty = false;

    public SparseDoubleMap() {
        // The default capacity is 14, and each growth step adds 16 slots.
        this(14);
    }

    public SparseDoubleMap(int initialCapacity) {
        keys = new double[initialCapacity];
        values = new Object[initialCapacity];
        count = 0;
    }

    /**
     * Binary search that orders equal values by their IEEE 754 bit representation.
     */
    static int binarySearch(double[] keys, int size, double value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final double midVal = keys[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                long midLongBits = Double.doubleToLongBits(midVal);
                long valueLongBits = Double.doubleToLongBits(value);
                if (midLongBits == valueLongBits) {
                    return mid;
                } else if (midLongBits < valueLongBits) {
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
        }
        // E.g. searching for 2.5 in [1, 2, 3] returns ~2, which is -3.
        return ~lo;
    }

    /**
     * Slides live pairs down over DELETED slots, keeping key order, and nulls the value slots it
     * vacates. j trails i by the number of deleted slots seen so far.
     */
    private void compact() {
        final int count = this.count;
        final double[] keys = this.keys;
        final Object[] values = this.values;
        int j = 0;
        for (int i = 0; i < count; i++, j++) {
            Object o = values[i];
            if (o != DELETED) {
                if (i != j) {
                    keys[j] = keys[i];
                    values[j] = o;
                    values[i] = null;
                }
            } else {
                // Cancels the loop's j++, so the deleted slot is overwritten by the next live
                // pair.
                j--;
            }
        }
        dirty = false;
        this.count = j;
    }

    /** Returns the value at the specified index. */
    public Object valueAt(int index) {
        if (dirty) {
            compact();
        }
        return values[index];
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int position = 0;
            // end is fixed here after compacting. remove() lowers it, but put or append during
            // iteration is not seen.
            int end = SparseDoubleMap.this.size();

            @Override
            public boolean hasNext() {
                return position < end;
            }

            @Override
            public Object next() {
                if (position >= SparseDoubleMap.this.count)
                    throw new NoSuchElementException();
                return SparseDoubleMap.this.valueAt(position++);
            }

            @Override
            public void remove() {
                if (position > 0 && (position >= SparseDoubleMap.this.values.length
                        || SparseDoubleMap.this.values[position] != SparseDoubleMap.DELETED)) {
                    // removeAt only marks the slot; the next valueAt compacts and shifts later
                    // items down onto position, so stepping back returns the following element.
                    SparseDoubleMap.this.removeAt(--position);
                    end--;
                } else {
                    throw new IllegalStateException();
                }
            }
        };
    }

    /**
     * Appends the provided key/value pair to the map. Appending the new pair is more efficient
     * than a {@link #put(double, Object)}. However, if the value is less than the last
     * value in the map, a regular put will be used.
     */
    public void append(double key, Object value) {
        final int count = this.count;
        // Keys not strictly greater than the last one go through put, which keeps order and
        // replaces an equal key.
        if (count != 0 && key <= this.keys[count - 1]) {
            put(key, value);
            return;
        }
        // Compacting first may free enough room to avoid reallocating.
        if (dirty && count >= this.keys.length)
            compact();
        final int pos = this.count;
        if (this.count >= this.keys.length) {
            // Grows by a fixed 16 slots; e.g. a full capacity of 14 becomes 30.
            int newSize = pos + 16;
            final double[] tempkeys = new double[newSize];
            final Object[] tempvalues = new Object[newSize];
            System.arraycopy(this.keys, 0, tempkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, tempvalues, 0, this.values.length);
            this.keys = tempkeys;
            this.values = tempvalues;
        }
        this.keys[pos] = key;
        this.values[pos] = value;
        this.count++;
    }

    @Override
    public SparseDoubleMap clone() {
        // The arrays are copied, so later puts and removals do not affect the original, but the
        // value objects are shared. Cloneable is implemented, so the catch is not reached and null
        // is not returned.
        SparseDoubleMap clone = null;
        try {
            clone = (SparseDoubleMap) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }

    /**
     * Returns the number of elements in this map. Note that when dealing with values and
     * accessing them by index, the map must be compacted. This operation is performed
     * automatically by {@code size()}. This implies that if performance
     * is a consideration and a map has deleted any key-value pairs, calls to {@code size()}
     * periodically, before any value is accessed by index, is recommended.
     */
    public int size() {
        if (dirty)
            compact();
        return this.count;
    }

    /**
     * Returns null both for a missing key and for a key mapped to null.
     */
    public Object get(double key) {
        return getOrDefault(key, null);
    }

    @Override
    public String toString() {
        // size() compacts, so the loop below can read by index directly.
        if (size() <= 0) {
            return "{}";
        }

        // Starts the builder at 28 characters per pair; it grows if needed.
        StringBuilder buffer = new StringBuilder(this.count * 28);
        buffer.append('{');
        for (int i = 0; i < this.count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            double key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // Prevents endless recursion when the map contains itself.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Gets the value for the specified key. If the key does not exist, return the default value.
     *
     * @return value, valueIfKeyNotFound
     */
    public Object getOrDefault(double key, final Object valueIfKeyNotFound) {
        // Works without compacting: DELETED slots keep their keys, so the search may land on one,
        // and it is then reported as absent.
        final int i = binarySearch(this.keys, this.count, key);
        if (i >= 0 && this.values[i] != DELETED) {
            return this.values[i];
        }
        return valueIfKeyNotFound;
    }

    /** Returns the key at the specified index. */
    public double keyAt(int index) {
        if (dirty)
            compact();
        return this.keys[index];
    }

    /** Maps the specified key to the specified value. */
    public void put(double key, Object value) {
        int i = binarySearch(this.keys, this.count, key);

        if (i >= 0) {
            // An existing key is overwritten in place, which also revives a DELETED slot with that
            // key.
            this.values[i] = value;
        } else {
            i = ~i;

            // Reusing a DELETED slot at the insertion point keeps keys sorted, because the new key
            // lies between its neighbours.
            if (i < this.count && this.values[i] == DELETED) {
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }

            // Compacting moves entries, so the insertion point must be searched again.
            if (dirty && this.count >= this.keys.length) {
                compact();
                i = binarySearch(this.keys, this.count, key);
                i = ~i;
            }

            if (this.count >= this.keys.length) {
                // Grows by 16 slots, as append does.
                final int newSize = this.count + 16;

                final double[] temp_keys = new double[newSize];
                final Object[] temp_vals = new Object[newSize];

                System.arraycopy(this.keys, 0, temp_keys, 0, this.keys.length);
                System.arraycopy(this.values, 0, temp_vals, 0, this.values.length);
                this.keys = temp_keys;
                this.values = temp_vals;
            }

            // Shifts the tail one slot right to open index i.
            if (this.count - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
            }
            this.keys[i] = key;
            this.values[i] = value;
            this.count++;
        }
    }

    /**
     * Removes the mapping at the specified index, if there was any.
     */
    public void removeAt(int index) {
        // Only marks the slot: the key stays, count is unchanged until compact, and a second
        // removal at the same index does nothing.
        Object oldValue = this.values[index];
        if (oldValue != DELETED) {
            this.values[index] = DELETED;
            this.dirty = true;
        }
    }
}
