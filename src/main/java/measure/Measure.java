/*
 * Holds a measure's sorted unit list and two values derived from it, unitGroup and unitMultiplier,
 * which subclasses read when converting. A subclass constructor must call initUnits before the
 * measure is used. convert checks measure types and then hands the raw value and source measure to
 * the subclass's convertQuantity. format writes a value held in the smallest unit either as one
 * number or split across all listed units.
 */
package measure;

import calc.expr.NumberUtils;
import calc.expr.RealValue;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Measure {

	/**
	 * Sorts units by ascending rank, so index 0 holds the smallest unit: seconds before minutes
	 * before degrees.
	 */
	protected static final Comparator UNIT_ORDER = new Comparator() {
		public int compareUnits(Unit a, Unit b) {
			int ra = a.getRank();
			int rb = b.getRank();
			if (ra < rb)
				return -1;
			if (ra == rb)
				return 0;
			return 1;
		}

		@Override
		public int compare(Object a, Object b) {
			return compareUnits((Unit) a, (Unit) b);
		}
	};

	protected int unitMultiplier;
	protected int unitGroup;
	protected List units;

	/**
	 * Units of another measure type are dropped, and the first kept unit fixes the group, so later
	 * units of other groups are skipped; if none is kept, get(0) throws IndexOutOfBoundsException.
	 */
	protected void initUnits(Unit... units) {
		MeasureType type = getMeasureType();
		unitGroup = -1;
		this.units = new ArrayList();
		for (Unit u : units) {
			if (u.getMeasureType() == type) {
				if (unitGroup == -1)
					unitGroup = u.getUnitGroup();
				else if (unitGroup != u.getUnitGroup())
					continue;
				this.units.add(u);
			}
		}
		Collections.sort(this.units, UNIT_ORDER);
		unitMultiplier = ((Unit) this.units.get(0)).getMultiplier();
	}

	protected abstract MeasuredQuantity toQuantity(RealValue value);

	protected abstract MeasuredQuantity convertQuantity(RealValue value, Measure fromMeasure);

	/**
	 * An identical measure returns the input itself; a differing type is allowed only when the
	 * source is None, otherwise ArithmeticException.
	 */
	public MeasuredQuantity convert(MeasuredQuantity value) {
		Measure fromMeasure = value.getMeasure();
		if (this == fromMeasure)
			return value;
		if (getMeasureType() != fromMeasure.getMeasureType()) {
			if (fromMeasure.getMeasureType() != MeasureType.None)
				throw new ArithmeticException("Incompatible measures: " + this + "/" + fromMeasure);
		}
		return convertQuantity(value.getValue(), fromMeasure);
	}

	public abstract MeasureType getMeasureType();

	public List getUnits() {
		return units;
	}

	public int getUnitGroup() {
		return unitGroup;
	}

	public int getUnitMultiplier() {
		return unitMultiplier;
	}

	public abstract RealValue toBaseUnit(RealValue value);

	public abstract Measure pickPreferred(Measure other);

	public String format(RealValue value, boolean unicode) {
		StringBuilder sb = new StringBuilder();
		Unit u0 = (Unit) units.get(0);
		if (units.size() == 1) {
			sb.append(value.format(unicode));
			sb.append(u0.getSymbol(unicode));
		} else {
			double dv = NumberUtils.toDouble(value);
			if (Double.isInfinite(dv) || Double.isNaN(dv)) {
				sb.append(value.format(unicode));
				// Non-finite values carry the last, highest-rank unit's symbol, always in its
				// unicode form.
				String sym = ((Unit) units.get(units.size() - 1)).getSymbol(true);
				if (sym.length() > 0)
					sb.append(sym);
			} else {
				if (dv < 0) {
					dv = -dv;
					sb.append("-");
				}
				int mul = u0.getMultiplier();
				BigDecimal big = BigDecimal.valueOf(dv);
				// Peels off whole counts from the largest unit down: with seconds, minutes,
				// degrees and dv 3725, factors 3600 and 60 give 1°, then 2′, leaving 5 for 5″.
				for (int i = units.size() - 1; i > 0; --i) {
					Unit ui = (Unit) units.get(i);
					BigDecimal factor = BigDecimal.valueOf(mul / ui.getMultiplier());
					if (big.compareTo(factor) >= 0) {
						BigDecimal quot = big.divideToIntegralValue(factor);
						quot = quot.stripTrailingZeros();
						sb.append(quot.toPlainString());
						sb.append(ui.getSymbol(unicode));
						big = big.subtract(quot.multiply(factor));
					} else {
						sb.append("0");
						sb.append(ui.getSymbol(unicode));
					}
				}
				// A zero remainder still prints 0, so 3720 gives 1°2′0″.
				if (big.signum() == 0) {
					sb.append("0");
				} else {
					big = big.stripTrailingZeros();
					sb.append(big.toPlainString());
				}
				sb.append(u0.getSymbol(unicode));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Measure [measureType=" + getMeasureType() + ", unitGroup=" + unitGroup
			+ ", unitMultiplier=" + unitMultiplier + ", measureUnits=" + units + "]";
	}

}
