/*
 * Mutable holder of three float coordinates, a scale and a filled flag.
 */
package app.engine;

public class Coefficients
{
	public float xValue, zValue, yValue;
	public double scale;
	public boolean filled;

}
