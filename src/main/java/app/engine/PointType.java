/*
 * Kinds of point that Point2D records in pointType, nine constants.
 */
package app.engine;

public enum PointType
{
	None, Max, Min, Inflection, DiscontinuityV, DiscontinuityS, Root, Intersection, Perpendicular
}
