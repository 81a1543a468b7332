/*
 * Describes one unit: its measure type, symbol, group, multiplier and sort rank.
 */
package measure;

public abstract class Unit {

	public abstract MeasureType getMeasureType();

	public abstract String getSymbol(boolean unicode);

	public abstract int getUnitGroup();

	public abstract int getMultiplier();

	public abstract int getRank();

}
