/*
 * Represents a grid point with fixed integer coordinates plus a mutable value and gradient,
 * incoming and outgoing Edge3D links, and an owning Coefficients object.
 */
package app.engine;

public class Vertex3D {

    public double gradientX;
    public double gradientY;
    public double value;
    public Edge3D outgoing;
    public Edge3D incoming;
    public Coefficients owner;
    public final long x;
    public final long y;

    /**
     * Package-private, so only classes in app.engine can create vertices.
     */
    Vertex3D(long x, long y) {
        super();
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Vertex3D [x=" + x + ", y=" + y + ", value=" + value + "]";
    }

}
