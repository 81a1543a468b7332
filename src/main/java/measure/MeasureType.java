/*
 * Kinds of measure; None marks unitless values, which Measure.convert accepts as a source for any
 * type.
 */
package measure;

public enum MeasureType {
	None, Angle
}
