/*
 * Holds an edge value and its delta, which toString prints together.
 */
package app.engine;

public class Edge3D {
    public double delta;
    public double value;

    @Override
    public String toString() {
        return "Edge3D [delta=" + delta + ", value=" + value + "]";
    }

}
