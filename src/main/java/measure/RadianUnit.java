/*
 * Base angle unit in group 0 with multiplier 1 and an empty symbol, so radian values print as bare
 * numbers.
 */
package measure;

public class RadianUnit extends Unit {

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	@Override
	public String getSymbol(boolean unicode) {
		return "";
	}

	@Override
	public int getUnitGroup() {
		return 0;
	}
	
	@Override
	public int getMultiplier() {
		return 1;
	}

	@Override
	public int getRank() {
		return 0;
	}

	@Override
	public String toString() {
		return "RadianUnit []";
	}

}
