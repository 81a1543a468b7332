/*
 * Mutable record of one axis range. Start, end and step stay as unparsed strings, beside a step
 * count held as a long.
 */
package app.engine;

public class GraphRange {
    public String end;
    public String start;
    public String step;
    public long steps;

    public String toString() {
        String start = this.start;
        String end = this.end;
        String step = this.step;
        long steps = this.steps;
        return "GraphRange [start=" + start + ", end=" + end + ", step=" + step + ", steps=" + steps + "]";
    }
}
