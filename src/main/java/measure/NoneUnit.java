/*
 * Single unitless unit shared through INSTANCE: empty symbol, group 0, multiplier 1 and rank 0, so
 * NoneMeasure values print with no suffix.
 */
package measure;

public class NoneUnit extends Unit {

	public static final Unit INSTANCE = new NoneUnit();

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.None;
	}

	@Override
	public String getSymbol(boolean unicode) {
		return "";
	}

	protected NoneUnit() {
		super();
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
		return "NoneUnit []";
	}

}
