package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseDoubleMapTest {

    @Test
    public void keepsKeysSortedWhateverTheInsertionOrder() {
        SparseDoubleMap map = new SparseDoubleMap(2);
        map.append(1.0, "a");
        map.append(3.0, "c");
        map.append(2.0, "b");     // out of order: falls back to put
        map.put(-1.0, "z");       // grows past the initial capacity
        map.append(3.0, "C");     // an equal key replaces the value
        assertEquals("{-1.0=z, 1.0=a, 2.0=b, 3.0=C}", map.toString());
        assertEquals("b", map.get(2.0));
        assertNull(map.get(2.5));
    }

    @Test
    public void removedSlotsDisappearAfterCompaction() {
        SparseDoubleMap map = new SparseDoubleMap();
        for (int i = 0; i < 5; i++) {
            map.append(i, "v" + i);
        }
        map.removeAt(1);
        map.removeAt(1);
        assertNull(map.get(1.0));
        assertEquals(4, map.size());
        assertEquals(2.0, map.keyAt(1), 0);
        assertEquals("v2", map.valueAt(1));
        // a put into the freed slot keeps the order
        map.put(1.5, "x");
        assertEquals("{0.0=v0, 1.5=x, 2.0=v2, 3.0=v3, 4.0=v4}", map.toString());
    }
}
