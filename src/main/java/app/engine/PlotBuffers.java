/*
 * Bundles index, coordinate and value arrays with a count and scale as one mutable plot data
 * holder.
 */
package app.engine;

public class PlotBuffers {
    public int[] indices;
    public float[] xBuffer;
    public float[] yBuffer;
    public int count;
    public Coefficients[] vertices;
    public double scale;
    public double[] xValues;
    public double[] yValues;
}
