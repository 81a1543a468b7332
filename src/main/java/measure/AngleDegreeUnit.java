/*
 * Degree unit in angle group 1 with multiplier 1 and the highest rank, so it sorts last and leads
 * multi-unit angle output.
 */
package measure;

public class AngleDegreeUnit extends Unit {

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	@Override
	public String getSymbol(boolean unicode) {
		return unicode ? "\u00B0" : " deg";
	}

	@Override
	public int getUnitGroup() {
		return 1;
	}
	
	@Override
	public int getMultiplier() {
		return 1;
	}

	@Override
	public int getRank() {
		return 2;
	}

	@Override
	public String toString() {
		return "AngleDegreeUnit []";
	}

}
