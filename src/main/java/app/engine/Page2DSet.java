/*
 * Presents a contiguous run of count linked pages, from startPage to endPage, as one iterable unit
 * for range queries over a 2D plot. The query methods share one pattern: walk the pages, skip
 * those not yet computed, and gather matching points from paths or segments. A point qualifies
 * when its valueX lies between from and to inclusive. Results go into a TreeSet, so they come back
 * in the points' natural order, and points that compare equal appear once. pageAt finds a single
 * page by key.
 */
package app.engine;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

public class Page2DSet implements Iterable<Page2D> {
    public final Page2D startPage;
    public final Page2D endPage;
    /**
     * Number of pages in the run. Iteration stops after this many next hops, not at a null link.
     */
    public final int count;
    /**
     * Page size in offsets, as passed by PageCache.
     */
    public final int size;

    public Page2DSet(Page2D startPage, Page2D endPage, int count, int size) {
        this.startPage = startPage;
        this.endPage = endPage;
        this.count = count;
        this.size = size;
    }

    /**
     * Collects the special points of every path whose type is Min, Max, Inflection, DiscontinuityV
     * or DiscontinuityS. Paths with no special list are skipped. If from exceeds to, the inclusive
     * test never passes and the set is empty.
     */
    public Set extremaInRange(double from, double to) {
        Set set = new TreeSet();
        for (Object pageObj : this) {
            Page2D page = (Page2D) pageObj;
            if (!page.computed) {
                continue;
            }
            for (Object pathObj : page) {
                Path2D path = (Path2D) pathObj;
                List special = path.getSpecial();
                if (special == null) {
                    continue;
                }
                for (Object pointObj : special) {
                    Point2D point = (Point2D) pointObj;
                    PointType type = point.pointType;
                    if (type != PointType.Min && type != PointType.Max
                            && type != PointType.Inflection
                            && type != PointType.DiscontinuityV
                            && type != PointType.DiscontinuityS) {
                        continue;
                    }
                    double x = point.valueX;
                    if (x >= from && x <= to) {
                        set.add(point);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Same filter as extremaInRange, but it looks only at the path at position index on each page.
     * Pages whose path list is null or too short are skipped. index must not be negative, because
     * a negative value passes the size check and reaches List.get.
     */
    public Set extremaOnPath(double from, double to, int index) {
        Set set = new TreeSet();
        for (Object pageObj : this) {
            Page2D page = (Page2D) pageObj;
            if (!page.computed) {
                continue;
            }
            List paths = page.getPaths();
            if (paths != null && index < paths.size()) {
                Path2D path = (Path2D) paths.get(index);
                List special = path.getSpecial();
                if (special == null) {
                    continue;
                }
                for (Object pointObj : special) {
                    Point2D point = (Point2D) pointObj;
                    PointType type = point.pointType;
                    if (type != PointType.Min && type != PointType.Max
                            && type != PointType.Inflection
                            && type != PointType.DiscontinuityV
                            && type != PointType.DiscontinuityS) {
                        continue;
                    }
                    double x = point.valueX;
                    if (x >= from && x <= to) {
                        set.add(point);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Unlike the other queries, this reads segments rather than path specials. It takes every
     * point of every visible segment, whatever its type. It works from the snapshot that
     * segments() returns.
     */
    public Set pointsInRange(double from, double to) {
        Set set = new TreeSet();
        for (Object pageObj : this) {
            Page2D page = (Page2D) pageObj;
            if (!page.computed) {
                continue;
            }
            for (Object segObj : page.segments()) {
                Segment segment = (Segment) segObj;
                if (segment.hidden) {
                    continue;
                }
                for (Object pointObj : segment.points) {
                    Point2D point = (Point2D) pointObj;
                    double x = point.valueX;
                    if (x >= from && x <= to) {
                        set.add(point);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Rejects keys outside the start and end keys at once with null. Otherwise it follows next
     * links from startPage: with start key 2, key 4 is reached after two hops. If the chain breaks
     * before the key is found, the loop ends with page null, and that is returned.
     */
    public Page2D pageAt(long key) {
        Page2D page = startPage;
        if (key < page.key || key > endPage.key) {
            return null;
        }
        for (; page != null; page = page.next) {
            if (key == page.key) {
                return page;
            }
        }
        return page;
    }

    /**
     * Same walk as extremaInRange, keeping only points typed Root within the inclusive range.
     */
    public Set rootsInRange(double from, double to) {
        Set set = new TreeSet();
        for (Object pageObj : this) {
            Page2D page = (Page2D) pageObj;
            if (!page.computed) {
                continue;
            }
            for (Object pathObj : page) {
                Path2D path = (Path2D) pathObj;
                List special = path.getSpecial();
                if (special == null) {
                    continue;
                }
                for (Object pointObj : special) {
                    Point2D point = (Point2D) pointObj;
                    if (point.pointType != PointType.Root) {
                        continue;
                    }
                    double x = point.valueX;
                    if (x >= from && x <= to) {
                        set.add(point);
                    }
                }
            }
        }
        return set;
    }

    @Override
    public Iterator<Page2D> iterator() {
        // Counts with a 1-based index instead of testing for null. With count 2, the first next
        // returns startPage and moves to index 2. The second returns its successor, sets page to
        // null and index to 3. hasNext is then false, and a third call throws
        // NoSuchElementException.
        return new Iterator<Page2D>() {
            Page2D page;
            int index;

            {
                page = startPage;
                index = 1;
            }

            @Override
            public Page2D next() {
                Page2D current = page;
                int currentIndex = index;
                int count = Page2DSet.this.count;
                if (currentIndex < count) {
                    page = current.next;
                    currentIndex++;
                    index = currentIndex;
                } else if (currentIndex == count) {
                    page = null;
                    currentIndex++;
                    index = currentIndex;
                } else {
                    throw new NoSuchElementException();
                }
                return current;
            }

            @Override
            public boolean hasNext() {
                return index <= Page2DSet.this.count;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The Root-only counterpart of extremaOnPath. It has the same per-page index lookup and the
     * same requirement that index is not negative.
     */
    public Set rootsOnPath(double from, double to, int index) {
        Set set = new TreeSet();
        for (Object pageObj : this) {
            Page2D page = (Page2D) pageObj;
            if (!page.computed) {
                continue;
            }
            List paths = page.getPaths();
            if (paths != null && index < paths.size()) {
                Path2D path = (Path2D) paths.get(index);
                List special = path.getSpecial();
                if (special == null) {
                    continue;
                }
                for (Object pointObj : special) {
                    Point2D point = (Point2D) pointObj;
                    if (point.pointType != PointType.Root) {
                        continue;
                    }
                    double x = point.valueX;
                    if (x >= from && x <= to) {
                        set.add(point);
                    }
                }
            }
        }
        return set;
    }

    public String toString() {
        Page2D startPage = this.startPage;
        Page2D endPage = this.endPage;
        int count = this.count;
        int size = this.size;
        return "Page2DSet [startPage=" + startPage + ", endPage=" + endPage + ", count=" + count + ", size=" + size + "]";
    }
}
