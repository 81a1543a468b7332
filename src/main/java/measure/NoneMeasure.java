/*
 * Unitless measure holding one NoneUnit in group 0, shared through NONE. Its convert skips the
 * type check and stores the source measure's base value, so converting any quantity to NONE strips
 * its unit. toBaseUnit and toQuantity pass values through unchanged, and pickPreferred always
 * yields the other measure.
 */
package measure;

import calc.expr.RealValue;

public class NoneMeasure extends Measure {

	public static final Measure NONE = new NoneMeasure();

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.None;
	}

	@Override
	public String format(RealValue value, boolean unicode) {
		return value.format(unicode);
	}

	protected NoneMeasure() {
		super();
		initUnits(NoneUnit.INSTANCE);
	}

	@Override
	public MeasuredQuantity convert(MeasuredQuantity value) {
		Measure fromMeasure = value.getMeasure();
		return convertQuantity(value.getValue(), fromMeasure);
	}

	@Override
	protected MeasuredQuantity toQuantity(RealValue value) {
		return new MeasuredQuantity(value, this);
	}

	@Override
	protected MeasuredQuantity convertQuantity(RealValue value, Measure toMeasure) {
		return new MeasuredQuantity(toMeasure.toBaseUnit(value), this);
	}

	@Override
	public RealValue toBaseUnit(RealValue value) {
		return value;
	}

	@Override
	public Measure pickPreferred(Measure other) {
		return other;
	}

}
