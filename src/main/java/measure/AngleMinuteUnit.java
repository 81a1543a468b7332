/*
 * Angle minute unit in group 1 with multiplier 60 and middle rank, so it sorts between seconds and
 * degrees.
 */
package measure;

public class AngleMinuteUnit extends Unit {

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	@Override
	public String getSymbol(boolean unicode) {
		return unicode ? "\u2032" : "'";
	}

	@Override
	public int getUnitGroup() {
		return 1;
	}
	
	@Override
	public int getMultiplier() {
		return 60;
	}

	@Override
	public int getRank() {
		return 1;
	}

	@Override
	public String toString() {
		return "AngleMinuteUnit []";
	}

}
