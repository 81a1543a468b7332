/*
 * Represents the absolute value of one operand, or its norm for complex numbers, with support for
 * numeric evaluation, equation inversion, limits and derivatives. Numeric work goes through
 * absSimplifier: non-negative reals are kept, negative reals are negated, and complex values are
 * reduced by magnitude. resolve works backwards from a target value to the operand values that
 * produce it. When the target cannot be evaluated, resolve returns a piecewise answer over the
 * target's sign.
 */
package expr;

import app.terms.EmptySet;
import app.terms.TermSet;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.ComplexValue2;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.LessThan;
import eval.GreaterThan;
import eval.Resolver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * An absolute function (also norm for complex). A node with a
 * single operand.
 */
public class AbsFunction extends FunctionNode implements Resolver {

	/**
	 * transformNumber delegates here. The real hook returns the value or its negation, and the
	 * complex hook returns the norm.
	 */
	public static final NumberTransformer absSimplifier = new NumberTransformer() {

		@Override
		public Expr transformRational(ComplexValue value) {
			return magnitude(value);
		}

		@Override
		public RealValue transformInteger(RealValue rval) {
			if (rval.signum() >= 0) {
				return rval;
			} else {
				return rval.negate2();
			}
		}
	};
	
	/**
	 * For a ComplexValue2, the sign-normalized real part is made non-negative and stays exact. Any
	 * other complex value goes through doubles, so 3+4i gives the DoubleValue 5.0 from
	 * Math.hypot(3, 4).
	 */
	public static RealValue magnitude(ComplexValue value) {
		if (value instanceof ComplexValue2) {
			ComplexValue2 cv2 = (ComplexValue2) value;
			RealValue norm = cv2.normalizeSign().getReal2();
			if (norm.signum() < 0) {
				return norm.negate2();
			} else {
				return norm;
			}
		}
		double real = NumberUtils.toDouble(value.getReal());
		double imag = NumberUtils.toDouble(value.getImaginary());
		double norm = Math.hypot(real, imag);
		return new DoubleValue(norm);
	}

	public AbsFunction(Expression operand) {
		super("abs", operand);
	}

	public AbsFunction(Expression operand, Options options) {
		super("abs", operand, options);
	}

	@Override
	protected Expression rebuild(Expression args) {
		return new AbsFunction(args);
	}

	/**
	 * Solves abs(argument) = arg. A plain number is used directly, and other targets are evaluated
	 * in a fresh context, where a failure leaves ne null. For example, -2 gives the empty set, 0
	 * gives 0, and 3 gives {-3, 3}.
	 */
	@Override
	public Assignment resolve(Expression arg) {
		Expr ne = null;
		boolean strictAssign = arg instanceof Expr;
		if (strictAssign){
			ne = (Expr) arg;
		} else {
			try {
				ne = arg.evaluateNumeric(new EvalContext());
			} catch (Exception ex) {
				ne = null;
			}
		}
		if (ne != null){ // assign values
			if (ne instanceof RealValue){ // real and assign
				if (ne.signum() < 0){
					return new Assignment((Expression) argument, EmptySet.EMPTY);
				} else if (ne.signum() == 0) {
					return new Assignment((Expression) argument, BigIntValue.ZERO);
				}
				// Only plain numbers become an explicit two-value set. A symbolic target that
				// evaluates to a positive number keeps its form inside a PlusMinusFunction.
				if (strictAssign){
					// a number y gives the set of -y and y
					TermSet set = new TermSet(Arrays.asList(ne.negate(), ne));
					return new Assignment((Expression) argument, set);
				} else {
					// for values that are not plain numbers use similar
					// format to that of unknown results
					PlusMinusFunction pm = new PlusMinusFunction(arg);
					return new Assignment((Expression) argument, pm);
				}
			} else { // complex domain undefined
				// A non-real target is reachable only when it is zero.
				if (ne.signum() == 0){
					return new Assignment((Expression) argument, BigIntValue.ZERO);
				}
				return new Assignment((Expression) argument, EmptySet.EMPTY);
			}
		}
		// for values that cannot be evaluated build a piecewise
		// result over the sign of the argument
		List cases = new ArrayList<>();
		BigIntValue zero = BigIntValue.ZERO;
		cases.add(new LessThan(arg, zero));
		cases.add(new Assignment(arg, zero));
		cases.add(new GreaterThan(arg, zero));
		List returns = new ArrayList<>();
		returns.add(EmptySet.EMPTY);
		returns.add(zero);
		returns.add(new PlusMinusFunction(arg));
		Piecewise piecewise = new Piecewise(returns, cases);
		return new Assignment((Expression) argument, piecewise);
	}

	@Override
	protected Expr transformNumber(Expr expr) throws EvalException {
		return absSimplifier.transformNumber(expr);
	}

	@Override
	public Assignment getDefault() {
		return new Assignment((Expression) argument, EmptySet.EMPTY);
	}


	@Override
	protected LimitValue evaluateWithDomain(LimitValue limit,
			LimitPoint limPoint) throws EvalException {
		// An infinite operand limit becomes positive infinity. A growth with negative order is
		// negated, and with no growth plain positive infinity is returned.
		if (limit.isInfinite()){
			Growth growth = limit.getGrowth();
			if (growth != null){
				if (growth.order() < 0){
					return LimitValue.infiniteWithGrowth(1, growth.negate());
				} else {
					return LimitValue.infiniteWithGrowth(1, growth);
				}
			} else {
				return LimitValue.POSITIVE_INFINITY;
			}
		} else {
			return new LimitValue(transformNumber(limit.getValue()));
		}
	}

	/**
	 * Chain rule: the derivative is sign(argument) times operand, the argument's derivative. A
	 * zero or one factor skips the product.
	 */
	@Override
	protected Expression derive(Expression operand) {
		if (NumberUtils.isZero(operand)) {
			return BigIntValue.ZERO;
		}
		Signum sgn = new Signum((Expression) argument, true);
		if (NumberUtils.isOne(operand)) {
			return sgn;
		}
		return new Multiplication2(sgn, operand);
	}
	
	@Override
	protected Expression simplifyOperand(Expression arg) throws EvalException {
		if (arg instanceof Expr) {
			return transformNumber((Expr) arg);
		} else {
			return new AbsFunction(arg);
		}
	}
}
