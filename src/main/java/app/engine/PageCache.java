/*
 * Maps long offsets to fixed-size Page2D pages, creating them on demand in a concurrent map.
 * pagesBetween links the pages through prev and next and wraps them in a Page2DSet for iteration
 * and range queries.
 */
package app.engine;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PageCache {
    private final int pageSize;
    private final ConcurrentMap pages;

    public PageCache(int pageSize) {
        this.pageSize = pageSize;
        pages = new ConcurrentHashMap();
    }

    // Floor division, so negative values land on the page below zero
    private long pageIndex(long value) {
        if (value >= 0L) {
            return value / pageSize;
        }
        return (value + 1L) / pageSize - 1L;
    }

    /**
     * End is exclusive, and at least one page is always returned, because maxIndex never drops
     * below startIndex. With pageSize 100, start 150 and end 420, the pages run from 1 to 4 with
     * count 4. Existing next links are reused, and only missing pages are created and linked.
     */
    public synchronized Page2DSet pagesBetween(long start, long end) {
        long startIndex = pageIndex(start);
        long maxIndex = Math.max(pageIndex(end - 1L), startIndex);
        Page2D page = (Page2D) pages.get(startIndex);
        Page2D prev = null;
        for (long index = startIndex; index <= maxIndex; index += 1L) {
            if (page == null) {
                page = (Page2D) pages.get(index);
                if (page == null) {
                    page = new Page2D(index, pageSize);
                    pages.put(index, page);
                }
                if (prev != null) {
                    prev.next = page;
                    page.prev = prev;
                }
            }
            prev = page;
            page = prev.next;
        }
        return new Page2DSet((Page2D) pages.get(startIndex), (Page2D) pages.get(maxIndex), (int) (maxIndex - startIndex + 1L), pageSize);
    }

    /**
     * Returns the concurrent map's live values view, so it reflects pages added later.
     */
    public Collection allPages() {
        return pages.values();
    }
}
