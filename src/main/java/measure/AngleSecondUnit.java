/*
 * Angle second unit in group 1 with multiplier 3600 and lowest rank, so it sorts first and sets
 * unitMultiplier whenever a measure includes it.
 */
package measure;

public class AngleSecondUnit extends Unit {

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	@Override
	public String getSymbol(boolean unicode) {
		return unicode ? "\u2033" : "\"";
	}

	@Override
	public int getUnitGroup() {
		return 1;
	}
	
	@Override
	public int getMultiplier() {
		return 60 * 60;
	}

	@Override
	public int getRank() {
		return 0;
	}

	@Override
	public String toString() {
		return "AngleSecondUnit []";
	}
}
