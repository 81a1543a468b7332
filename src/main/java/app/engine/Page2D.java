/*
 * Holds one fixed-size page of a 2D plot's sample offsets. The page with key k starts at offset
 * k*size and ends where page k+1 starts. PageCache chains pages through prev and next. Computed
 * paths are attached as a list that iteration walks. Segments are stored by integer index in a map
 * created on first use and guarded by the object's lock. Page2DSet skips pages whose computed flag
 * is still false.
 */
package app.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Page2D implements Iterable<Path2D> {
    public final long key;
    public final long size;
    public Page2D prev;
    public Page2D next;
    public boolean computed;
    public boolean dirty;
    private List paths;
    private Map intersections;

    public Page2D(long key, long size) {
        this.key = key;
        this.size = size;
    }

    /**
     * Creates the map on first use. Putting an index that is already present replaces its segment
     * rather than adding a second one.
     */
    public synchronized void putSegment(int index, Segment segment) {
        if (intersections == null) {
            intersections = new HashMap();
        }
        intersections.put(index, segment);
    }

    /**
     * Exclusive end, equal to the next page's startOffset. Key 3 with size 100 gives 300 + 100 =
     * 400.
     */
    public long endOffset() {
        long keyValue = key;
        long sizeValue = this.size;
        return keyValue * sizeValue + sizeValue;
    }

    public synchronized Segment getSegment(int index) {
        Map intersections = this.intersections;
        return intersections != null ? (Segment)intersections.get(index) : null;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while other threads keep adding
     * segments. With no segments yet, the shared immutable empty list is returned.
     */
    public synchronized Collection segments() {
        if (intersections != null) {
            return new ArrayList(intersections.values());
        }
        return Collections.EMPTY_LIST;
    }

    public synchronized Collection segmentEntries() {
        if (intersections != null) {
            return new ArrayList(intersections.entrySet());
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public Iterator<Path2D> iterator() {
        List paths = this.paths;
        if (paths == null) {
            return Collections.emptyListIterator();
        }
        return paths.iterator();
    }

    public List getPaths() {
        return paths;
    }

    public long startOffset() {
        return key * size;
    }

    /**
     * A position is in the domain only when every path has a segment there, and the first path
     * without one ends the check with false. A page with no path list yet, or an empty one,
     * accepts any position.
     */
    public boolean inDomain(double position) {
        List paths = this.paths;
        if (paths == null) {
            return true;
        }
        for (Object pathObj : paths) {
            Path2D path = (Path2D) pathObj;
            if (!path.hasSegmentAt(position)) {
                return false;
            }
        }
        return true;
    }

    public void setPaths(List paths) {
        this.paths = paths;
    }

    public String toString() {
        long keyValue = key;
        long sizeValue = this.size;
        List paths = this.paths;
        Map intersections = this.intersections;
        return "Page2D [key=" + keyValue + ", size=" + sizeValue + ", paths=" + paths + ", intersections=" + intersections + "]";
    }
}
