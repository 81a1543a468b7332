/*
 * Plain record of a segment's points, joints and closed and hidden flags. pointsInRange skips
 * hidden segments.
 */
package app.engine;

import java.util.List;

public class Segment {
    public boolean closed;
    public boolean hidden;
    public List points;
    public List joints;
}
