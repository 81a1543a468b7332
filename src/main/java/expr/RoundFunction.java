/*
 * Implements round with one or two arguments: the value and, optionally, the number of decimal
 * places to keep. Each tie rule is a RoundingStrategy supplying toInteger for BigDecimal values
 * and divideRound for a numerator over a positive denominator. The shared base uses these two to
 * round doubles, decimals, fractions, integers, complex parts and measured quantities, either to
 * an integer or to a scale. The function itself rounds with halfUpSymmetric, switching to
 * halfDownSymmetric only for some limits that are not right-hand. strategyFor maps a display
 * rounding mode to a strategy.
 */
package expr;

import app.engine.FormatSettings.RoundingMode2;
import app.expr2.FunctionCall;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import limits.LimitPoint;
import limits.LimitValue;
import measure.MeasuredQuantity;

/**
 * Round function.
 */
public class RoundFunction extends FunctionCall implements Expression {

	public RoundFunction(List<Expression> arguments) {
		super("round", arguments);
	}
	
	public RoundFunction(List<Expression> arguments, Options options) {
		super("round", arguments, options);
	}
	
	/**
	 * Any mode without a case yields null. HALFTOINFINITY maps to halfUp, which rounds ties away
	 * from zero, and HALFTOZERO maps to halfDown, which rounds ties toward zero.
	 */
	public static RoundingStrategy strategyFor(RoundingMode2 mode){
		switch (mode){
		case CEILING:
			return Ceil.CEILING_ROUNDING;
		case FLOOR:
			return Floor.floorOps;
		case HALFDOWN:
			return halfDownSymmetric;
		case HALFTOEVEN:
			return halfEven;
		case HALFTOINFINITY:
			return halfUp;
		case HALFTOODD:
			return halfOdd;
		case HALFTOZERO:
			return halfDown;
		case HALFUP:
			return halfUpSymmetric;
		case TRUNCATE:
			return Truncation.truncator;
		default:
			return null;
		}
	}


	
	/**
	 * Only the one-argument form has a limit. With a scale argument, the scale's limit is
	 * evaluated and then "No limit" is thrown.
	 */
	@Override
	public LimitValue evaluateWith(LimitPoint limPoint) throws EvalException {
		LimitValue leftVal = ((Expression) arguments.get(0)).evaluateWith(limPoint);
		if (arguments.size() == 2){
			Expression right = ((Expression) arguments.get(1));
			LimitValue rightVal = right.evaluateWith(limPoint);
			rightVal.isFinite();
			throw new EvalException("No limit");
		}
		return roundLimit(leftVal, limPoint);
	}

	/**
	 * Round is piecewise constant, so an argument that does not vary with var gives 0. Any varying
	 * argument throws.
	 */
	@Override
	public Expression derivative(Variable var) throws EvalException {
		Expression left = ((Expression) arguments.get(0));
		Expression leftD = left.derivative(var);
		
		if (!NumberUtils.isZero(leftD)){
			throw new EvalException("Cannot derive"); // discontinuous
		} else {
			return BigIntValue.ZERO;
		}
	}

	public static abstract class RoundingStrategy extends NumberTransformer {

		/**
		 * Real and imaginary parts are rounded separately, and a zero imaginary result collapses
		 * to a real. With halfUpSymmetric, 2.4+0.3i becomes 2.
		 */
		@Override
		public Expr transformRational(ComplexValue value) throws EvalException {
			RealValue re = value.getReal();
			RealValue im = value.getImaginary();
			RealValue reval = transformInteger(re);
			RealValue imagval = transformInteger(im);
			if (NumberUtils.isZero(imagval)){
				return reval;
			} else {
				return new ComplexValue(reval, imagval);
			}
		}

		public abstract BigInteger toInteger(BigDecimal decimalExpansion);

		/**
		 * Callers pass a positive divisor. The remainder from divideAndRemainder takes the
		 * dividend's sign, so implementations handle both signs.
		 */
		public abstract BigInteger divideRound(BigInteger a, BigInteger divisor);

		/**
		 * NaN and infinite doubles pass through unchanged. BigDecimal.valueOf uses the double's
		 * decimal string, so 2.675 rounds as the decimal 2.675.
		 */
		@Override
		public RealValue transformInteger(RealValue rval) throws EvalException {
			if (rval instanceof DoubleValue) {
				double decVal = ((DoubleValue) rval).getValue();
				if (Double.isNaN(decVal) || Double.isInfinite(decVal)){
					return rval;
				}
				BigDecimal dec = BigDecimal.valueOf(decVal);
				BigInteger integer = toInteger(dec);
				return new BigIntValue(integer);
			} else if (rval instanceof Decimal) {
				BigDecimal dec = ((Decimal) rval).getValue();
				BigInteger integer = toInteger(dec);
				return new BigIntValue(integer);
			} else if (rval instanceof Fraction){
				Fraction f = (Fraction) rval;
				BigInteger numer = f.getNumerator();
				BigInteger denom = f.getDenominator();
				if (denom.signum() == 0){
					// treat as special case
					return new DoubleValue(NumberUtils.toDouble(f));
				} else if (numer.signum() == 0){
					return BigIntValue.ZERO;
				}
				// divideRound compares twice the remainder against the divisor, which needs a
				// positive divisor, so the sign moves to the numerator: 3/-2 becomes -3/2.
				if (denom.signum() < 0){
					// make sign positive
					denom = denom.negate();
					numer = numer.negate();
				}
				BigInteger result = divideRound(numer, denom);
				return new BigIntValue(result);
			} else if (rval instanceof BigIntValue){
				return rval;
			} else if (rval instanceof MeasuredQuantity){
				MeasuredQuantity mes = (MeasuredQuantity) rval;
				// Only the quantity's number is rounded, and withValue keeps the rest of the
				// quantity.
				return mes.withValue(transformInteger(mes.getValue()));
			} else {
				throw new EvalException("Cannot compute");
			}
		}

		/**
		 * scale counts decimal places, and a negative scale rounds to tens, hundreds and so on.
		 * Values already within the scale are returned unchanged. For example, 3.14159 at scale 2
		 * becomes 314.159, then 314, then 3.14. Likewise, 1234.5 at scale -1 becomes 123.45, then
		 * 123, then 1230.
		 */
		public BigDecimal scaleRound(BigDecimal value, int scale) {
			if (value.scale() > scale) {
				if (scale > 0) {
					BigDecimal move = value.movePointRight(scale);
					BigInteger intVal = toInteger(move);
					BigDecimal rounded = new BigDecimal(intVal, scale);
					return rounded;
				} else {
					BigDecimal move = value.movePointLeft(-scale);
					BigInteger intVal = toInteger(move);
					BigDecimal rounded = new BigDecimal(intVal, scale);
					return rounded;
				}
			} else {
				return value;
			}
		}
		
		/**
		 * Only negative scales change an integer. For example, 1234 at scale -2 becomes 12.34,
		 * then 12, then 1200.
		 */
		public BigInteger scaleRoundInteger(BigInteger v, int scale){
			if (scale < 0){
				BigDecimal top = new BigDecimal(v);
				BigDecimal move = top.movePointLeft(-scale);
				BigInteger intVal = toInteger(move);
				BigInteger bi = new BigDecimal(intVal, scale).toBigInteger();
				return bi;
			} else {
				return v;
			}
		}

		/**
		 * Doubles and decimals give a Decimal. Fractions give a Decimal for a positive scale and a
		 * BigIntValue otherwise. Integers stay BigIntValue, and complex parts recurse.
		 */
		public Expr roundTo(Expr value, int scale) throws EvalException {
			if (value instanceof ComplexValue){
				ComplexValue cv = (ComplexValue) value;
				RealValue re = (RealValue) roundTo(cv.getReal(), scale);
				RealValue im = (RealValue) roundTo(cv.getImaginary(), scale);
				if (NumberUtils.isZero(im)){
					return re;
				} else {
					return new ComplexValue(re, im);
				}
			} else if (value instanceof DoubleValue) {
				double decVal = ((DoubleValue) value).getValue();
				if (Double.isNaN(decVal) || Double.isInfinite(decVal)){
					return value;
				}
				BigDecimal dec = BigDecimal.valueOf(decVal);
				BigDecimal rounded = scaleRound(dec, scale);
				return new Decimal(rounded);
			} else if (value instanceof Decimal) {
				BigDecimal dec = ((Decimal) value).getValue();
				BigDecimal rounded = scaleRound(dec, scale);
				return new Decimal(rounded);
			} else if (value instanceof Fraction){
				Fraction f = (Fraction) value;
				BigInteger numer = f.getNumerator();
				BigInteger denom = f.getDenominator();
				if (denom.signum() == 0){
					// treat as special case
					return new DoubleValue(NumberUtils.toDouble(f));
				} else if (numer.signum() == 0){
					return BigIntValue.ZERO;
				}
				if (denom.signum() < 0){
					// make sign positive
					denom = denom.negate();
					numer = numer.negate();
				}
				// The fraction is scaled exactly: a positive scale multiplies the numerator by
				// 10^scale, and a negative scale multiplies the denominator. For example, 1/3 at
				// scale 2 becomes 100/3, which rounds to 33 and is returned as 0.33. Similarly,
				// 250/3 at scale -1 becomes 250/30, which rounds to 8 and is rebuilt as 80.
				if (scale > 0){
					numer = new BigDecimal(numer, -scale).toBigInteger();
				} else if (scale < 0){
					denom = new BigDecimal(denom, scale).toBigInteger();
				}
				BigInteger result = divideRound(numer, denom);
				if (scale > 0){
					BigDecimal dec = new BigDecimal(result, scale);
					return new Decimal(dec);
				} else  {
					if (scale < 0){
						result = new BigDecimal(result, scale).toBigInteger();
					}
					return new BigIntValue(result);
				}
			} else if (value instanceof BigIntValue){
				BigInteger result = ((BigIntValue) value).getValue();
				if (scale < 0){
					result = scaleRoundInteger(result, scale);
				}
				return new BigIntValue(result);
			} else if (value instanceof MeasuredQuantity){
				MeasuredQuantity mes = (MeasuredQuantity) value;
				return mes.withValue((RealValue) roundTo(mes.getValue(), scale));
			} else {
				throw new EvalException("Cannot compute");
			}
		}

	}

	/**
	 * Ties go toward zero, because the quotient moves only when twice the remainder exceeds the
	 * divisor. So 5/2 gives 2, -5/2 gives -2, and 7/4 gives 2.
	 */
	public static final RoundingStrategy halfDown = new RoundingStrategy() {

		@Override
		public BigInteger toInteger(BigDecimal value) {
			return value.setScale(0, RoundingMode.HALF_DOWN).toBigInteger();
		}

		@Override
		public BigInteger divideRound(BigInteger a, BigInteger b) {
			BigInteger[] results = a.divideAndRemainder(b);
			BigInteger rem = results[1];
			int remSign = rem.signum();
			if (remSign > 0) {
				if (rem.shiftLeft(1).compareTo(b) > 0) {
					results[0] = results[0].add(BigInteger.ONE);
				}
			} else if (remSign < 0) {
				if (rem.negate().shiftLeft(1).compareTo(b) > 0) {
					results[0] = results[0].subtract(BigInteger.ONE);
				}
			}
			return results[0];
		}
	};

	/**
	 * Ties go away from zero because equality also moves the quotient. So 5/2 gives 3 and -5/2
	 * gives -3.
	 */
	public static final RoundingStrategy halfUp = new RoundingStrategy() {

		@Override
		public BigInteger toInteger(BigDecimal value) {
			return value.setScale(0, RoundingMode.HALF_UP).toBigInteger();
		}

		@Override
		public BigInteger divideRound(BigInteger a, BigInteger b) {
			BigInteger[] results = a.divideAndRemainder(b);
			BigInteger rem = results[1];
			int remSign = rem.signum();
			if (remSign > 0) {
				if (rem.shiftLeft(1).compareTo(b) >= 0) {
					results[0] = results[0].add(BigInteger.ONE);
				}
			} else if (remSign < 0) {
				if (rem.negate().shiftLeft(1).compareTo(b) >= 0) {
					results[0] = results[0].subtract(BigInteger.ONE);
				}
			}
			return results[0];
		}
	};

	/**
	 * Ties go toward positive infinity. toInteger uses HALF_UP for non-negative values and
	 * HALF_DOWN for negative ones, so 2.5 gives 3 and -2.5 gives -2.
	 */
	public static final RoundingStrategy halfUpSymmetric = new RoundingStrategy() {

		@Override
		public BigInteger toInteger(BigDecimal value) {
			if (value.signum() >= 0) {
				return value.setScale(0, RoundingMode.HALF_UP)
						.toBigInteger();
			} else {
				return value.setScale(0, RoundingMode.HALF_DOWN).toBigInteger();
			}
		}

		@Override
		public BigInteger divideRound(BigInteger a, BigInteger b) {
			BigInteger[] divided = a.divideAndRemainder(b);
			BigInteger rem = divided[1];
			int remSign = rem.signum();
			if (remSign > 0){
				if (rem.shiftLeft(1).compareTo(b) >= 0) {
					divided[0] = divided[0].add(BigInteger.ONE);
				}
			} else if (remSign < 0){
				if (rem.negate().shiftLeft(1).compareTo(b) > 0) {
					divided[0] = divided[0].subtract(BigInteger.ONE);
				}
			}
			return divided[0];
		}
	};

	/**
	 * This is the mirror of halfUpSymmetric: ties go toward negative infinity, so 2.5 gives 2 and
	 * -2.5 gives -3.
	 */
	public static final RoundingStrategy halfDownSymmetric = new RoundingStrategy() {

		@Override
		public BigInteger toInteger(BigDecimal value) {
			if (value.signum() >= 0) {
				return value.setScale(0, RoundingMode.HALF_DOWN)
						.toBigInteger();
			} else {
				return value.setScale(0, RoundingMode.HALF_UP).toBigInteger();
			}
		}

		@Override
		public BigInteger divideRound(BigInteger a, BigInteger b) {
			BigInteger[] divided = a.divideAndRemainder(b);
			BigInteger rem = divided[1];
			int remSign = rem.signum();
			if (remSign > 0){
				if (rem.shiftLeft(1).compareTo(b) > 0) {
					divided[0] = divided[0].add(BigInteger.ONE);
				}
			} else if (remSign < 0){
				if (rem.negate().shiftLeft(1).compareTo(b) >= 0) {
					divided[0] = divided[0].subtract(BigInteger.ONE);
				}
			}
			return divided[0];
		}
	};

	/**
	 * On an exact half, an odd truncated quotient steps away from zero. So 7/2 gives 4, 5/2 gives
	 * 2, and -7/2 gives -4. testBit(0) reads the two's-complement low bit, so it detects odd
	 * negative values as well.
	 */
	public static final RoundingStrategy halfEven = new RoundingStrategy() {

		@Override
		public BigInteger toInteger(BigDecimal value) {
			return value.setScale(0, RoundingMode.HALF_EVEN).toBigInteger();
		}

		@Override
		public BigInteger divideRound(BigInteger a, BigInteger b) {
			BigInteger[] divided = a.divideAndRemainder(b);
			BigInteger rem = divided[1];
			int remSign = rem.signum();
			if (remSign > 0){
				int rdiff = rem.shiftLeft(1).compareTo(b);
				if (rdiff > 0) {
					divided[0] = divided[0].add(BigInteger.ONE);
				} else if (rdiff == 0) {
					if (divided[0].testBit(0)) {
						// ok, is odd, round up
						divided[0] = divided[0].add(BigInteger.ONE);
					}
				}
			} else if (remSign < 0){
				int rdiff = rem.negate().shiftLeft(1).compareTo(b);
				if (rdiff > 0) {
					divided[0] = divided[0].subtract(BigInteger.ONE);
				} else if (rdiff == 0) {
					if (divided[0].testBit(0)) {
						// round down
						divided[0] = divided[0].subtract(BigInteger.ONE);
					}
				}
			}
			return divided[0];
		}
	};

	/**
	 * Ties go to the odd neighbour. The truncated value picks the mode, so 3.5 gives 3 and 2.5
	 * gives 3. On a half, divideRound steps away from zero only from an even quotient.
	 */
	public static final RoundingStrategy halfOdd = new RoundingStrategy() {

		@Override
		public BigInteger toInteger(BigDecimal value) {
			if (value.toBigInteger().testBit(0)) {
				// is odd, round down
				return value.setScale(0, RoundingMode.HALF_DOWN)
						.toBigInteger();
			} else {
				// round up
				return value.setScale(0, RoundingMode.HALF_UP).toBigInteger();
			}
		}

		@Override
		public BigInteger divideRound(BigInteger a, BigInteger b) {
			BigInteger[] divided = a.divideAndRemainder(b);
			BigInteger rem = divided[1];
			int remSign = rem.signum();
			if (remSign > 0){
				int rdiff = rem.shiftLeft(1).compareTo(b);
				if (rdiff > 0) {
					divided[0] = divided[0].add(BigInteger.ONE);
				} else if (rdiff == 0) {
					if (!divided[0].testBit(0)) {
						// ok; but is even
						divided[0] = divided[0].add(BigInteger.ONE);
					}
				}
			} else if (remSign < 0){
				int rdiff = rem.negate().shiftLeft(1).compareTo(b);
				if (rdiff > 0) {
					divided[0] = divided[0].subtract(BigInteger.ONE);
				} else if (rdiff == 0) {
					if (!divided[0].testBit(0)) {
						// round down
						divided[0] = divided[0].subtract(BigInteger.ONE);
					}
				}
			}
			return divided[0];
		}
	};

	/**
	 * Without a scale, the value rounds to an integer with ties toward positive infinity. The
	 * scale must be an integer with bitLength below 10, that is from -512 to 511, otherwise this
	 * throws.
	 */
	protected Expr roundValue(Expr value, Expr maybeScale) throws EvalException {
		if (maybeScale == null){
			return halfUpSymmetric.transformNumber(value);
		} else {
			if (NumberUtils.isInteger(maybeScale)){
				BigInteger intVal = NumberUtils.toInteger(maybeScale).getValue();
				if (intVal.bitLength() < 10){
					// is within small range
					int scale = intVal.intValue();
					return halfUpSymmetric.roundTo(value, scale);
				}
			}
			throw new EvalException("Not integer digits");
		}
	}

	/**
	 * A limit that is not right-hand at an integer or half-integer takes the lower tie, so a limit
	 * of 2.5 gives 2 rather than 3.
	 */
	protected LimitValue roundLimit(LimitValue value, LimitPoint limPoint)
			throws EvalException {
		// depends on the limit direction
		Expr val = value.getValue();
		if (!limPoint.isRight() && NumberUtils.isInteger(val.multiply(BigIntValue.TWO))){
			// where twice the value is an integer the side of the limit matters
			Expr against = halfDownSymmetric.transformNumber(val);
			return new LimitValue(against);
		} else {
			return new LimitValue(roundValue(val, null));
		}
	}

	@Override
	public Node.ArgumentType type() {
		return Node.ArgumentType.Number;
	}

	/**
	 * Rebuilds only when some argument changed by identity, and the new node has no options.
	 */
	@Override
	public Expression substitute(Variable match, Node replacement)
			throws EvalException {
		List<Expression> subs = new ArrayList<>(arguments.size());
		boolean changed = false;
		for (Expression arg : (java.util.List<Expression>) arguments) {
			Expression sub = arg.substitute(match, replacement);
			subs.add(sub);
			changed |= (sub != arg);
		}
		if (changed) {
			return new RoundFunction(subs);
		} else {
			return this;
		}
	}
	
	/**
	 * Numeric arguments are rounded immediately. Otherwise a new call is built from the simplified
	 * arguments.
	 */
	@Override
	public Expression simplify() throws EvalException {
		Expression arg1 = ((Expression) arguments.get(0)).simplify();
		if (arguments.size() == 2){
			Expression arg2 = ((Expression) arguments.get(1)).simplify();
			if (arg1 instanceof Expr && arg2 instanceof Expr){
				return roundValue((Expr) arg1, (Expr) arg2);
			}
			return new RoundFunction(Arrays.asList(arg1, arg2));
		} else {
			if (arg1 instanceof Expr){
				return roundValue((Expr) arg1, null);
			}
			return new RoundFunction(Arrays.asList(arg1));
		}
	}
	
	/**
	 * Both arguments are evaluated before roundValue checks the scale.
	 */
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		if (arguments == null || arguments.isEmpty() || arguments.size() > 2){
			throw new EvalException();
		}
		Expr expr = ((Expression) arguments.get(0)).evaluateNumeric(ctx);
		if (arguments.size() == 2){
			Expression right = ((Expression) arguments.get(1));
			Expr other = right.evaluateNumeric(ctx);
			return roundValue(expr, other);
		} else {
			return roundValue(expr, null);
		}
	}
}
