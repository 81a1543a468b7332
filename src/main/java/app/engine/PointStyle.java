/*
 * Marker styles that a Point2D carries in its pointStyle field.
 */
package app.engine;

public enum PointStyle
{
	None, Dot, Circle
}
