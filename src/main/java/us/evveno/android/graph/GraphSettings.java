/*
 * Holds the graph view's options in memory: axis bounds and scales as strings, per-axis scale
 * modes, display flags, default range values, zoom and move locks, and parametric and angle
 * ranges. Each query takes an alt flag. When alt is set, both axes use the shared xModeAlt mode
 * and sharedScale, which setRScaleMode and setRScale change; otherwise x and y use their own. Zoom
 * checks combine the lock with whether the chosen mode is fixed.
 */
package us.evveno.android.graph;

import android.content.SharedPreferences;

class GraphSettings {

    /**
     * Only stored and returned here.
     */
    private SharedPreferences preferences;
    private boolean autoRange = true;

    /**
     * Has no accessors and is read and written directly within the package.
     */
    int tickCount;
    int gridLines;
    int decimalPlaces;
    private boolean showTicks = true;
    private boolean showLabels;
    private boolean showAxes;
    private boolean locked;

    private ScaleMode xModeAlt = ScaleMode.standard;

    private ScaleMode xMode = ScaleMode.standard;

    private ScaleMode yMode = ScaleMode.standard;

    /**
     * Null until set; isRangeSet treats both null and "" as unset.
     */
    private String xMin, xMax, yMin, yMax;

    private String sharedScale = "1";

    private String xScale = "1";

    private String yScale = "1";

    /**
     * Defaults for new ranges, kept as strings and not parsed here.
     */
    private String defaultMax = "10";

    private String defaultMin = "0";

    private String defaultStep = "0.1";

    private boolean animated = false;

    boolean getAnimated() {
        return animated;
    }

    boolean getAutoRange() {
        return autoRange;
    }

    void setRScale(String scale) {
        this.sharedScale = scale;
    }

    void setXScale(String scale) {
        this.xScale = scale;
    }

    void setYScale(String scale) {
        this.yScale = scale;
    }

    void setDefaultMax(String defaultMax) {
        this.defaultMax = defaultMax;
    }

    void setDefaultMin(String defaultMin) {
        this.defaultMin = defaultMin;
    }

    void setDefaultStep(String defaultStep) {
        this.defaultStep = defaultStep;
    }

    void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    void setZoomLocked(boolean locked) {
        this.locked = locked;
    }

    void setXMax(String xMax) {
        this.xMax = xMax;
    }

    void setYMax(String yMax) {
        this.yMax = yMax;
    }

    void setXMin(String xMin) {
        this.xMin = xMin;
    }

    void setYMin(String yMin) {
        this.yMin = yMin;
    }

    void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Sets the mode that both axes use when alt is true.
     */
    void setRScaleMode(ScaleMode mode) {
        if (xModeAlt != mode) {
            this.xModeAlt = mode;
        }
    }

    void setXScaleMode(ScaleMode mode) {
        if (xMode != mode) {
            this.xMode = mode;
        }
    }

    void setYScaleMode(ScaleMode mode) {
        if (yMode != mode) {
            this.yMode = mode;
        }
    }

    void setShowTicks(boolean showTicks) {
        this.showTicks = showTicks;
    }

    void setAnimated(boolean animated) {
        this.animated = animated;
    }

    void setAutoRange(boolean autoRange) {
        this.autoRange = autoRange;
    }

    /**
     * False whenever zoom is locked; otherwise true if either axis is not fixed in the chosen mode
     * set. With alt, both axes share xModeAlt, so a fixed mode there blocks both.
     */
    boolean canZoom(boolean alt) {
        return !locked && (isXAdjustable(alt) || isYAdjustable(alt));
    }

    boolean canZoomX(boolean alt) {
        return !locked && isXAdjustable(alt);
    }

    boolean canZoomY(boolean alt) {
        return !locked && isYAdjustable(alt);
    }

    String chooseXScale(boolean alt) {
        return alt ? sharedScale : xScale;
    }

    String chooseYScale(boolean alt) {
        return alt ? sharedScale : yScale;
    }

    String getDefaultMax() {
        return defaultMax;
    }

    String getDefaultMin() {
        return defaultMin;
    }

    String getDefaultStep() {
        return defaultStep;
    }

    String getXMax() {
        return xMax;
    }

    String getYMax() {
        return yMax;
    }

    String getXMin() {
        return xMin;
    }

    String getYMin() {
        return yMin;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    ScaleMode getXModeAlt() {
        return xModeAlt;
    }

    ScaleMode getXMode() {
        return xMode;
    }

    ScaleMode chooseXMode(boolean alt) {
        return alt ? xModeAlt : xMode;
    }

    ScaleMode getYMode() {
        return yMode;
    }

    /**
     * With alt, the y axis follows the same xModeAlt as x.
     */
    ScaleMode chooseYMode(boolean alt) {
        return alt ? xModeAlt : yMode;
    }

    /**
     * Any mode other than fixed can be adjusted, including logarithmic.
     */
    boolean isXAdjustable(boolean alt) {
        ScaleMode xMode  = alt ? xModeAlt : this.xMode;
        return xMode != ScaleMode.fixed;
    }

    boolean isYAdjustable(boolean alt) {
        ScaleMode mode = alt ? xModeAlt : yMode;
        return mode != ScaleMode.fixed;
    }

    boolean getShowLabels() {
        return showLabels;
    }

    boolean getShowAxes() {
        return showAxes;
    }

    boolean getLocked() {
        return locked;
    }

    boolean isXLogarithmic(boolean alt) {
        ScaleMode mode = alt ? xModeAlt : xMode;
        return mode == ScaleMode.logarithmic;
    }

    boolean isYLogarithmic(boolean alt) {
        ScaleMode mode = alt ? xModeAlt : yMode;
        return mode == ScaleMode.logarithmic;
    }

    boolean getShowTicks() {
        return showTicks;
    }

    // The pinch that zooms one axis, the parametric range and the polar range in angle steps, as
    // the workspace settings give them.
    private boolean independentZoom;
    private boolean moveLocked;
    private String tStart, tEnd, tStep;
    int thetaStart;
    int thetaEnd;

    void setIndependentZoom(boolean independentZoom) {
        this.independentZoom = independentZoom;
    }

    boolean isAxisZoomEnabled() {
        return independentZoom;
    }

    void setTStart(String tStart) {
        this.tStart = tStart;
    }

    void setTEnd(String tEnd) {
        this.tEnd = tEnd;
    }

    void setTStep(String tStep) {
        this.tStep = tStep;
    }

    /**
     * Returns the same flag as getLocked, which setZoomLocked sets.
     */
    boolean isZoomLocked() {
        return locked;
    }

    /** A locked move keeps the domain the user set (the bounds below) in place. */
    boolean isMoveLocked() {
        return moveLocked;
    }

    void setMoveLocked(boolean moveLocked) {
        this.moveLocked = moveLocked;
    }

    /** Whether any bound of the domain is set. */
    boolean isRangeSet() {
        // True if at least one of the four bounds is non-empty; all null or "" gives false.
        return !isEmpty(xMin) || !isEmpty(xMax) || !isEmpty(yMin) || !isEmpty(yMax);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
