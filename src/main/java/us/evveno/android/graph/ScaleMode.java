/*
 * Five scale modes; each helper tests for one mode, and standard has no helper.
 */
package us.evveno.android.graph;

public enum ScaleMode {

	standard, degrees, radians, logarithmic, fixed;
	
	public boolean isDegrees() {
		return this == degrees;
	}
	
	public boolean isFixed() {
		return this == fixed;
	}
	
	public boolean isLogarithmic() {
		return this == logarithmic;
	}
	
	public boolean isRadians() {
		return this == radians;
	}
	
}
