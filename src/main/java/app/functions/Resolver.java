package app.functions;

import algebra2.Radical;
import algebra2.Sum4;
import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import expr.ConstantValue;
import expr.Expression;
import expr.NumberNode;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

import java.math.BigInteger;
import java.util.Map;

/**
 * Exact values of the trigonometric functions at multiples of 15 degrees (pi/12) that have a
 * closed form with square roots of 2 and 3. An angle is identified by its index k, the angle
 * being k * 15 degrees, k in 0..23.
 */
final class Resolver {
	private Resolver() {
	}

	/**
	 * The index of an exact angle: a MeasuredQuantity angle, pi or an exact multiple of pi, or
	 * zero. -1 when the angle is not a multiple of 30 or 45 degrees or not exact.
	 */
	static int angleIndex(Expression angle) {
		RealValue degrees = null;
		if (angle instanceof MeasuredQuantity) {
			MeasuredQuantity q = (MeasuredQuantity) angle;
			if (q.getMeasure() instanceof AngleMeasure)
				degrees = q.convertTo(AngleMeasure.DEGREE).getValue();
		} else if (angle instanceof ConstantValue) {
			degrees = new BigIntValue(180);
		} else if (angle instanceof Sum4) {
			degrees = piMultipleInDegrees((Sum4) angle);
		} else if ((angle instanceof RealValue) && NumberUtils.isZero(angle)) {
			degrees = BigIntValue.ZERO;
		}
		if (degrees == null || degrees.isApproximate())
			return -1;
		if (!(degrees instanceof BigIntValue) && !(degrees instanceof Fraction))
			return -1;
		RealValue k = degrees.divide(new BigIntValue(15)).reduce();
		if (!(k instanceof BigIntValue))
			return -1;
		int index = ((BigIntValue) k).getValue().mod(BigInteger.valueOf(24)).intValue();
		// Odd multiples of 15 degrees are not in the table.
		if ((index % 2 != 0) && (index % 3 != 0))
			return -1;
		return index;
	}

	/** c * 180 for the exact constant c * pi, else null. */
	private static RealValue piMultipleInDegrees(Sum4 product) {
		if (!product.getRootTerms().isEmpty() || product.getTerms().size() != 1)
			return null;
		Map.Entry entry = (Map.Entry) product.getTerms().entrySet().iterator().next();
		if (!(entry.getKey() instanceof ConstantValue))
			return null;
		if (!NumberUtils.isOne((Expression) entry.getValue()))
			return null;
		Expr c = product.getConstant();
		if (!(c instanceof RealValue))
			return null;
		return ((RealValue) c).multiply(new BigIntValue(180));
	}

	/**
	 * For a number (radians) at a multiple of pi/2 the number of quarter turns 0..3, else -1.
	 */
	static int quarterTurns(Expr value) {
		double x;
		if (value instanceof MeasuredQuantity)
			x = Math.toRadians(NumberUtils.toDouble(
					((MeasuredQuantity) value).convertTo(AngleMeasure.DEGREE).getValue()));
		else
			x = NumberUtils.toDouble(value);
		double turns = x / (Math.PI / 2);
		double r = Math.rint(turns);
		if (Double.isNaN(turns) || Double.isInfinite(turns) || Math.abs(turns - r) > 1e-12)
			return -1;
		return (int) (((long) r % 4 + 4) % 4);
	}

	/** sin(k * 15 degrees). */
	static algebra2.Expr exactSin(int k) {
		k = ((k % 24) + 24) % 24;
		int sign = 1;
		if (k > 12) {
			k -= 12;
			sign = -1;
		}
		if (k > 6)
			k = 12 - k;
		// k is now 0, 2, 3, 4 or 6
		switch (k) {
			case 0:
				return rational(0, 1);
			case 2:
				return rational(sign, 2);
			case 3:
				return root(2, sign, 2);
			case 4:
				return root(3, sign, 2);
			default:
				return rational(sign, 1);
		}
	}

	/** cos(k * 15 degrees). */
	static algebra2.Expr exactCos(int k) {
		return exactSin(k + 6);
	}

	/** tan(k * 15 degrees); NaN where it is undefined (90 and 270 degrees). */
	static algebra2.Expr exactTan(int k) {
		k = ((k % 12) + 12) % 12;
		switch (k) {
			case 0:
				return rational(0, 1);
			case 2:
				return root(3, 1, 3);
			case 3:
				return rational(1, 1);
			case 4:
				return root(3, 1, 1);
			case 6:
				return algebra2.Expr.Factory.fromValue(DoubleValue.NAN);
			case 8:
				return root(3, -1, 1);
			case 9:
				return rational(-1, 1);
			default:
				return root(3, -1, 3);
		}
	}

	/** cot(k * 15 degrees); NaN where it is undefined (0 and 180 degrees). */
	static algebra2.Expr exactCot(int k) {
		k = ((k % 12) + 12) % 12;
		if (k == 0)
			return algebra2.Expr.Factory.fromValue(DoubleValue.NAN);
		return exactTan(6 - k);
	}

	private static algebra2.Expr rational(int numerator, int denominator) {
		return algebra2.Expr.Factory.fromValue(new Fraction(numerator, denominator).reduce());
	}

	/** (numerator / denominator) * sqrt(radicand). */
	private static algebra2.Expr root(int radicand, int numerator, int denominator) {
		return new Radical(new BigIntValue(radicand), 2).scale(new Fraction(numerator, denominator).reduce());
	}
}
