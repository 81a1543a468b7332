/*
 * Converts angle values between unit group 0, which toBaseUnit returns to, and group 1, whose
 * values are counted in the measure's smallest listed unit. Going into group 1 divides by
 * Degree.degToRad and scales by unitMultiplier; coming back multiplies by degToRad over
 * unitMultiplier. MeasuredQuantity.precedence matches RADIAN and DEGREE by identity, so an equal
 * new instance does not count as either.
 */
package measure;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.UnsupportedOpException;
import expr.Degree;

public class AngleMeasure extends Measure {

	public static final AngleMeasure RADIAN = new AngleMeasure(new RadianUnit());
	public static final AngleMeasure DEGREE = new AngleMeasure(new AngleDegreeUnit());
	public static final AngleMeasure DEGREE_MINUTE = new AngleMeasure(new AngleDegreeUnit(), new AngleMinuteUnit());
	public static final AngleMeasure DEGREE_MINUTE_SECOND = new AngleMeasure(new AngleDegreeUnit(), new AngleMinuteUnit(), new AngleSecondUnit());
	
	/**
	 * initUnits keeps only Angle units of the first unit's group and sorts them by rank, so
	 * DEGREE_MINUTE_SECOND holds second, minute, degree and gets unitMultiplier 3600.
	 */
	public AngleMeasure(Unit... units) {
		super();
		initUnits(units);
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	protected MeasuredQuantity toQuantity(RealValue value) {
		switch (unitGroup) {
		case 0:
			 return new MeasuredQuantity(value, this);
		case 1:
			// From a group-0 value: divide by degToRad, snap near-integers, then scale into the
			// smallest listed unit, e.g. a quotient of 1.5 under DEGREE_MINUTE stores 90.
			double radians = NumberUtils.toDouble(value) / Degree.degToRad.getValue();
			long rnd = Math.round(radians);
			double val = radians;
			// Snap to the nearest whole number when within rounding error
			double eps = Math.abs((radians - rnd) / (rnd == 0 ? 1 : rnd));
			// The test is relative to the rounded value, or absolute when it rounds to 0:
			// 89.99999999999999 against 90 gives about 1.1e-16, so 90 is used.
			if (eps <= 1e-13)
				val = rnd;
			return new MeasuredQuantity(new DoubleValue(val * unitMultiplier), this);
		}
		throw new UnsupportedOpException("Missing Measure.unitGroup case: " + unitGroup);
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	protected MeasuredQuantity convertQuantity(RealValue value, Measure toMeasure) {
		// toMeasure is the measure the value is currently in; convert passes its source measure
		// here.
		int prevUnitGroup = toMeasure.getUnitGroup();
		switch (unitGroup) {
		case 0:
			if (prevUnitGroup == 0)
				return new MeasuredQuantity(value, this);
			int mult = toMeasure.getUnitMultiplier();
			// Moving group 1 into radians combines degToRad with the value through multiply. degToRad
			// is first scaled by the source multiplier when that is not 1.
			RealValue cf = Degree.degToRad;
			if (mult != 1)
				cf = cf.divide(new BigIntValue(mult));
			return new MeasuredQuantity(cf.multiply(value), this);
		case 1:
			if (prevUnitGroup == 0) {
				double radians = NumberUtils.toDouble(value) / Degree.degToRad.getValue();
				long rnd = Math.round(radians);
				double val = radians;
				// Snap to the nearest whole number when within rounding error
				double eps = Math.abs((radians - rnd) / (rnd == 0 ? 1 : rnd));
				if (eps <= 1e-13)
					val = rnd;
				return new MeasuredQuantity(new DoubleValue(val * unitMultiplier), this);
			}
			// Within group 1 only the multipliers differ: 2 in DEGREE (1) becomes 2 * 3600/1 =
			// 7200 in DEGREE_MINUTE_SECOND.
			int oldMult = toMeasure.getUnitMultiplier();
			if (unitMultiplier != oldMult)
				value = value.multiply(new Fraction(unitMultiplier, oldMult));
			return new MeasuredQuantity(value, this);
		}
		throw new UnsupportedOpException("Missing Measure.unitGroup case: " + unitGroup);
	}

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	@Override
	public RealValue toBaseUnit(RealValue value) {
		switch (unitGroup) {
		case 0:
			return value;
		case 1:
			RealValue cf = Degree.degToRad;
			if (unitMultiplier != 1)
				cf = cf.divide(new BigIntValue(unitMultiplier));
			return cf.multiply(value);
		}
		// Any group other than 0 or 1 yields NaN here instead of throwing.
		return DoubleValue.NAN;
	}

	@Override
	public Measure pickPreferred(Measure other) {
		if (unitGroup == 1 && other.unitGroup == 1 && unitMultiplier > other.unitMultiplier)
			return this;
		return other;
	}

}
