/*
 * Builds and caches multi-level grids of 3D pages keyed by page column, row and level. pagesFor
 * walks every level from depth-1 down to 0. At each level it creates any missing pages over the
 * requested range and links neighbours into a grid. It then points each level's corner pages,
 * through left, at the matching corners one level up. The map is concurrent, but page creation and
 * linking happen only inside synchronized pagesFor.
 */
package app.engine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Page3DCache {
    private final int sizeX;
    private final int sizeY;
    private final int depth;
    private final ConcurrentMap pages;

    public Page3DCache(int sizeX, int sizeY, int depth) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.depth = depth;
        pages = new ConcurrentHashMap();
    }

    // Floor division on both axes, so negative coordinates land on the page below zero
    private Page3D.PageKey pageKey(long x, long y, int level) {
        // With sizeX 10, x = -1 gives 0/10 - 1 = -1, and x = -10 gives -9/10 - 1 = -1. x = -11
        // gives -10/10 - 1 = -2, so page -1 holds -10 through -1.
        long pageX = x >= 0L ? x / sizeX : (x + 1L) / sizeX - 1L;
        long pageY = y >= 0L ? y / sizeY : (y + 1L) / sizeY - 1L;
        return new Page3D.PageKey(pageX, pageY, level);
    }

    /**
     * Looks up the page for a key and creates and registers one on a miss. It is called only from
     * synchronized pagesFor.
     */
    private Page3D pageAt(Page3D.PageKey key) {
        Page3D page = (Page3D) pages.get(key);
        if (page == null) {
            page = new Page3D(key, sizeX, sizeY);
            pages.put(key, page);
        }
        return page;
    }

    /**
     * The end coordinates are exclusive, so the end key comes from endX-1 and endY-1. With sizeX
     * 10, startX 0 and endX 25, the x pages run from 0 to 2, giving countX 3. The same coordinates
     * and page sizes are used at every level, so the levels differ only in the level part of their
     * keys. The returned set's counts come from the level-0 corners.
     */
    public synchronized Page3DSet pagesFor(long startX, long endX, long startY, long endY) {
        int level = depth - 1;
        Page3D outerStart = null;
        Page3D outerEnd = null;
        while (true) {
            Page3D.PageKey startKey = pageKey(startX, startY, level);
            Page3D.PageKey endKey = pageKey(endX - 1L, endY - 1L, level);
            Page3D colHead = (Page3D) pages.get(startKey);
            Page3D cell = null;
            // Each x column's head is linked to the previous column's head through below and
            // above. Within a column, cells along y are linked through right, and each new cell's
            // aboveRight points back to its predecessor.
            for (long x = startKey.pageX; x <= endKey.pageX; x += 1L) {
                if (colHead == null) {
                    Page3D.PageKey colKey = new Page3D.PageKey(x, startKey.pageY, level);
                    colHead = (Page3D) pages.get(colKey);
                    if (colHead == null) {
                        colHead = new Page3D(colKey, sizeX, sizeY);
                        pages.put(colKey, colHead);
                    }
                    if (cell != null) {
                        cell.below = colHead;
                        colHead.above = cell;
                    }
                }
                cell = colHead;
                Page3D next = cell.right;
                Page3D prevCell = cell;
                long y = startKey.pageY + 1L;
                while (y <= endKey.pageY) {
                    if (next == null) {
                        Page3D.PageKey key = new Page3D.PageKey(x, y, level);
                        next = (Page3D) pages.get(key);
                        if (next == null) {
                            next = new Page3D(key, sizeX, sizeY);
                            pages.put(key, next);
                        }
                        prevCell.right = next;
                        next.aboveRight = prevCell;
                    }
                    // Links the new cell to its counterpart in the previous column, the right
                    // neighbour of prevCell's above page, through below and above. This weaves the
                    // columns into a grid.
                    Page3D up = prevCell.above;
                    if (up != null) {
                        Page3D upRight = up.right;
                        if (upRight != null) {
                            upRight.below = next;
                            next.above = upRight;
                        }
                    }
                    Page3D following = next.right;
                    y += 1L;
                    prevCell = next;
                    next = following;
                }
                // Moves to the next column's head through the below link from this column's head.
                // It is null on a first pass, so the next iteration looks the head up or creates
                // it.
                colHead = cell.below;
            }
            // Both corner pages are found, or created here when the range is empty.
            Page3D startPage = pageAt(startKey);
            // At the top level outerStart is still null, so that level's corners have no left
            // link. Each lower level points back to the corners of the level processed just before
            // it.
            startPage.left = outerStart;
            Page3D endPage = pageAt(endKey);
            endPage.left = outerEnd;
            level--;
            if (level < 0) {
                int countX = (int) (endPage.key.pageX - startPage.key.pageX + 1L);
                int countY = (int) (endPage.key.pageY - startPage.key.pageY + 1L);
                return new Page3DSet(startPage, endPage, countX, countY, depth, sizeX, sizeY);
            }
            outerStart = startPage;
            outerEnd = endPage;
        }
    }
}
