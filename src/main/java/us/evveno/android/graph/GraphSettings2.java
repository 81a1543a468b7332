/*
 * Holds one ScaleMode per axis, each starting as standard, plus a changed flag that only
 * setChanged alters.
 */
package us.evveno.android.graph;

/**
 * Stores the axis scale modes of the graph.
 *
 */
class GraphSettings2 {
    public enum PlotStyle {
        dots,
        mesh,
        surface
    }
    private ScaleMode xScale = ScaleMode.standard;
    /**
     * Field initializers run in order, so yScale and zScale copy the standard mode from the line
     * above.
     */
    private ScaleMode yScale = xScale;
    private ScaleMode zScale = yScale;
    private boolean changed = false;

    private boolean isXAdjustable() {
        return xScale != ScaleMode.fixed;
    }

    private boolean isYAdjustable() {
        return yScale != ScaleMode.fixed;
    }

    private boolean isZAdjustable() {
        return zScale != ScaleMode.fixed;
    }

    /**
     * True when at least one axis is not fixed.
     */
    boolean isAnyAdjustable() {
        return isXAdjustable() || isYAdjustable() || isZAdjustable();
    }

    ScaleMode getXScale() {
        return xScale;
    }

    ScaleMode getYScale() {
        return yScale;
    }

    ScaleMode getZScale() {
        return zScale;
    }

    boolean isChanged() {
        return changed;
    }

    void setChanged(boolean changed) {
        this.changed = changed;
    }
}
