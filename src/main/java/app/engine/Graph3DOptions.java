/*
 * Fixed settings for sampling a 3D graph, all set once by the constructor. The x and y bounds stay
 * as strings, each axis has its own RealValue step, and a fast flag is carried alongside.
 */
package app.engine;

import calc.expr.RealValue;

public class Graph3DOptions {
    public final String endX;
    public final String endY;
    public final RealValue stepX;
    public final RealValue stepY;
    public final String startX;
    public final String startY;
    public final boolean fast;

    /**
     * Argument order differs from field order: both starts, then both ends, then both steps. The
     * bounds share the String type, so no check catches a swapped pair of axes.
     */
    public Graph3DOptions(String startX, String startY, String endX, String endY, RealValue stepX, RealValue stepY, boolean fast) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.fast = fast;
    }

    public String toString() {
        String startX = this.startX;
        String startY = this.startY;
        String endX = this.endX;
        String endY = this.endY;
        RealValue stepX = this.stepX;
        RealValue stepY = this.stepY;
        boolean fast = this.fast;
        return "Graph3DOptions [startX=" + startX + ", startY=" + startY + ", endX=" + endX + ", endY=" + endY + ", stepX=" + stepX + ", stepY=" + stepY + ", fast=" + fast + "]";
    }
}
