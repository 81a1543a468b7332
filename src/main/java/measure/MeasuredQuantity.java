/*
 * Pairs a RealValue with the Measure it is expressed in and makes arithmetic, comparison and
 * formatting work across measures. add and subtract first bring both sides into one measure chosen
 * by pickPreferred, while multiply, divide and pow often fall back to base values from toBaseUnit.
 * Values built from parts keep them for display and remember a Style; the three-argument
 * constructor leaves parts and context null, so formatting then goes through Measure.format.
 */
package measure;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Style;
import eval.EvalContext;
import eval.Node;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeasuredQuantity extends RealValue {

	protected Measure measure;
	protected boolean enabled;
	protected RealValue value;
	/**
	 * Indexed from the largest unit: slot k belongs to measure unit n - k - 1, and null slots
	 * print nothing.
	 */
	protected List parts;
	protected Style context;

	/**
	 * For a multi-unit measure the whole value sits in the last slot, the smallest unit, below
	 * null slots, e.g. 3725 under DEGREE_MINUTE_SECOND becomes null, null, 3725 and prints as
	 * 3725″.
	 */
	public MeasuredQuantity(RealValue value, Measure measure) {
		super();
		this.enabled = true;
		this.value = value;
		this.measure = measure;
		List mu = measure.getUnits();
		int n = mu.size();
		if (n > 1) {
			parts = new ArrayList();
			for (int k = 1; k < n; ++k)
				parts.add(null);
			parts.add(value);
		} else {
			parts = Arrays.asList(new RealValue[] { value });
		}
	}

	public MeasuredQuantity(List parts, Measure measure, Style context) {
		super();
		this.enabled = true;
		// parts.get(0) is the largest-unit piece and seeds the fold. A negative leading piece
		// makes the fold use subtract instead of add.
		this.value = (RealValue) parts.get(0);
		this.measure = measure;
		this.parts = parts;
		this.context = context;
		List mu = measure.getUnits();
		int n = mu.size();
		// div starts at the largest unit's multiplier and each step scales by the ratio to the
		// next unit: parts 1, 2, 5 under DEGREE_MINUTE_SECOND give 1*60+2 = 62, then 62*60+5 =
		// 3725, and -1, 2, 5 gives -3725; a null part still scales but adds nothing.
		int div = ((Unit) mu.get(n - 1)).getMultiplier();
		int sign = value.signum();
		boolean useDiv = sign < 0;
		// Fold the parts, from the largest unit down, into one value in the smallest unit
		for (int k = 1; k < parts.size(); ++k) {
			RealValue p = (RealValue) parts.get(k);
			Unit u = (Unit) mu.get(n - k - 1);
			RealValue mul = new BigIntValue(u.getMultiplier() / div);
			value = value.multiply(mul);
			if (p != null) {
				if (useDiv) {
					value = value.subtract(p);
				} else {
					value = value.add(p);
				}
			}
			div = u.getMultiplier();
		}
	}

	/**
	 * Leaves parts and context null, so format and appendTo use measure.format, and
	 * evaluateNumeric and simplify return this.
	 */
	public MeasuredQuantity(RealValue value, Measure measure, boolean enabled) {
		super();
		this.value = value;
		this.measure = measure;
		this.enabled = enabled;
	}

	@Override
	public RealValue multiply(RealValue v) {
		// A None side is handed to the other side so that side's measure survives; None times
		// None, or two measures of one type, multiply base values and drop the measure; any other
		// pairing keeps this measure and scales by the other's base value.
		if (v instanceof MeasuredQuantity) {
			MeasuredQuantity qo = (MeasuredQuantity) v;
			Measure thisNone = NoneMeasure.NONE;
			Measure thisMeasure = measure;
			Measure thatMeasure = qo.measure;
			RealValue vo = qo.getBaseValue();
			if (thisMeasure == thisNone) {
				if (thatMeasure != thisNone)
					return qo.multiply(this);
				return getBaseValue().multiply(vo);
			}
			if (thatMeasure == thisNone) {
				return withValue(value.multiply(vo));
			}
			if (measure.getMeasureType() == qo.getMeasure().getMeasureType()) {
				return getBaseValue().multiply(vo);
			}
			v = vo;
		}
		return withValue(value.multiply(v));
	}

	@Override
	public RealValue add(RealValue v) {
		// A zero None quantity acts as the identity and returns v unchanged, without wrapping it.
		if (measure == NoneMeasure.NONE && NumberUtils.isZero(value))
			return v;
		MeasuredQuantity qo;
		if (v instanceof MeasuredQuantity) {
			qo = (MeasuredQuantity) v;
			// The argument's pickPreferred chooses the measure; when it differs from this one both
			// sides are converted, e.g. DEGREE plus DEGREE_MINUTE adds in minutes.
			Measure m = qo.getMeasure().pickPreferred(measure);
			qo = m.convert(qo);
			if (m != measure) {
				MeasuredQuantity q = m.convert(this);
				return q.withValue(q.value.add(qo.value));
			}
		} else {
			// A plain number is read as a group-0 base value and brought into this measure by
			// toQuantity.
			qo = measure.toQuantity(v);
		}
		return withValue(value.add(qo.value));
	}

	@Override
	public int compareTo3(RealValue v) {
		// Only identical measures compare stored values directly; any other pairing, including a
		// plain number, compares base values.
		if (v instanceof MeasuredQuantity) {
			MeasuredQuantity qo = (MeasuredQuantity) v;
			if (measure != qo.measure)
				return getBaseValue().compareTo3(qo.getBaseValue());
			return value.compareTo3(qo.value);
		} else {
			return getBaseValue().compareTo3(v);
		}
	}

	@Override
	public int compareTo(Object o) {
		return compareTo3((RealValue) o);
	}

	public MeasuredQuantity convertTo(Measure measure) {
		return measure.convert(this);
	}

	@Override
	public MeasuredQuantity evaluateNumeric(EvalContext context) {
		// Only quantities built from parts, where context is set, are reduced, and the result
		// drops parts and context.
		if (this.context != null)
			return new MeasuredQuantity(value.reduce(), measure, enabled);
		return this;
	}

	public MeasuredQuantity withValue(RealValue value) {
		return new MeasuredQuantity(value, measure, enabled);
	}

	public Measure getMeasure() {
		return measure;
	}

	@Override
	public boolean isApproximate() {
		return value.isApproximate();
	}

	@Override
	public int signum() {
		return value.signum();
	}

	@Override
	public RealValue coerce(RealValue v) {
		// Quantities pass through; plain values are wrapped in NoneMeasure.NONE.
		if (v instanceof MeasuredQuantity)
			return v;
		return new MeasuredQuantity(v, NoneMeasure.NONE);
	}

	@Override
	public Expr negate() {
		return negate2();
	}

	@Override
	public Expr pow(Expr exp) {
		// Both base and exponent drop to base values, so the result carries no measure.
		if (exp instanceof MeasuredQuantity)
			exp = ((MeasuredQuantity) exp).getBaseValue();
		return getBaseValue().pow(exp);
	}

	@Override
	public RealValue subtract(RealValue v) {
		// Mirrors add; a zero None quantity minus v yields v negated.
		if (measure == NoneMeasure.NONE && NumberUtils.isZero(value))
			return v.negate2();
		MeasuredQuantity qo;
		if (v instanceof MeasuredQuantity) {
			qo = (MeasuredQuantity) v;
			Measure m = qo.getMeasure().pickPreferred(measure);
			qo = m.convert(qo);
			if (m != measure) {
				MeasuredQuantity q = m.convert(this);
				return q.withValue(q.value.subtract(qo.value));
			}
		} else {
			qo = measure.toQuantity(v);
		}
		return withValue(value.subtract(qo.value));
	}

	@Override
	public Style getInfo() {
		return context;
	}

	public RealValue getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean equalsValue(Expr expr2) {
		if (expr2 instanceof MeasuredQuantity) {
			MeasuredQuantity mq = (MeasuredQuantity) expr2;
			if (measure != mq.measure)
				return false;
			return value.equalsValue(mq.value);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Mixes the value's hash with the measure's hash; equalsValue likewise requires the
		// identical measure instance.
		long code = value.hashCode();
		return (int) (code ^ code >>> 32 ^ measure.hashCode());
	}

	@Override
	public MeasuredQuantity simplify() {
		if (context != null)
			return new MeasuredQuantity(value.reduce(), measure, enabled);
		return this;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public RealValue divide(RealValue value2) {
		// Different types divide by the other's base value and keep this measure; same type but
		// another group gives a ratio of base values; the same measure gives a ratio of stored
		// values.
		if (value2 instanceof MeasuredQuantity) {
			MeasuredQuantity mq = (MeasuredQuantity) value2;
			Measure mo = mq.getMeasure();
			RealValue vo = mq.getBaseValue();
			if (measure.getMeasureType() != mo.getMeasureType()) {
				value2 = vo;
			} else if (measure.getUnitGroup() != mq.getMeasure().getUnitGroup()) {
				return getBaseValue().divide(vo);
			} else if (measure == mq.getMeasure()) {
				return value.divide(mq.value);
			} else {
				// Same group, different multipliers: 90 in DEGREE over 2700 in DEGREE_MINUTE gives
				// 90*60/2700/1 = 2.
				RealValue v = value;
				v = v.multiply(new BigIntValue(mq.getMeasure().getUnitMultiplier()));
				v = v.divide(mq.value);
				v = v.divide(new BigIntValue(measure.getUnitMultiplier()));
				return v;
			}
		}
		return withValue(value.divide(value2));
	}

	@Override
	public RealValue negate2() {
		return new MeasuredQuantity(value.negate2(), measure, enabled);
	}

	@Override
	public RealValue reduce() {
		return simplify();
	}

	public RealValue getBaseValue() {
		return measure.toBaseUnit(getValue());
	}

	public List getParts() {
		return parts;
	}

	@Override
	public void appendTo(StringBuilder sb, int prec) {
		// Parts print from the largest unit down, skipping nulls, always with unicode symbols and
		// each part at precedence 140.
		if (parts != null) {
			List mu = measure.getUnits();
			int n = mu.size();
			for (int k = 0; k < parts.size(); ++k) {
				Node sub = (RealValue) parts.get(k);
				if (sub != null) {
					Unit u = (Unit) mu.get(n - k - 1);
					sub.appendTo(sb, 140);
					sb.append(u.getSymbol(true));
				}
			}
		} else {
			sb.append(measure.format(getValue(), true));
		}
	}

	@Override
	public String format(boolean unicode) {
		if (parts != null) {
			StringBuilder sb = new StringBuilder();
			List mu = measure.getUnits();
			int n = mu.size();
			for (int k = 0; k < parts.size(); ++k) {
				Node sub = (RealValue) parts.get(k);
				if (sub != null) {
					Unit u = (Unit) mu.get(n - k - 1);
					sb.append(sub.format(unicode));
					sb.append(u.getSymbol(unicode));
				}
			}
			return sb.toString();
		} else {
			return measure.format(getValue(), unicode);
		}
	}

	@Override
	public int precedence() {
		// RADIAN and DEGREE are matched by identity, so any other angle measure, even one built
		// from the same units, gets 140.
		if (measure.getMeasureType() == MeasureType.Angle) {
			Measure m = measure;
			if (m == AngleMeasure.RADIAN)
				return super.precedence();
			if (m == AngleMeasure.DEGREE)
				return 150;
			return 140;
		}
		return super.precedence();
	}

}
