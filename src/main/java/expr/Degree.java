/*
 * Represents a postfix degree marker and converts degrees to radians by multiplying by π/180.
 * simplify runs the shared rewrite rule. The rule simplifies the operand first and then does one
 * of three things: it tags a plain real number with the degree unit, scales any other number by
 * degToRad, or keeps a Degree node around a non-numeric operand. Numeric evaluation and limit
 * evaluation both go through the same simplifier object. Display puts the operand in brackets when
 * it binds looser, then appends the degree mark.
 */
package expr;

import app.expr2.AbstractUnaryExpression;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionMetadata;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import limits.LimitPoint;
import limits.LimitValue;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class Degree extends UnaryOperation
{
	/**
	 * π/180, about 0.0174533, so 180 scales to π and 90 to about 1.5708.
	 */
	public static final DoubleValue degToRad = new DoubleValue(Math.PI / 180.0);
	/**
	 * Both hooks scale by degToRad, so a number gets the same result whichever hook it is routed
	 * to.
	 */
	public static final NumberTransformer simplifier = new NumberTransformer() {
		@Override
		public Expr transformRational(ComplexValue number) {
			return degToRad.multiply(number);
		}
		@Override
		public RealValue transformInteger(RealValue number) {
			return degToRad.multiply(number);
		}
	};
	
	public static final AbstractUnaryExpression.UnaryRewriter rule = new AbstractUnaryExpression.UnaryRewriter() {
		
		@Override
		public Node rewrite(Node operand) throws EvalException {
			return rewriteDegree((Expression)operand);
		}
		
		public Expression rewriteDegree(Expression operand) throws EvalException {
			// Simplifying first lets an operand that reduces to a number reach the numeric
			// branches below rather than being wrapped again.
			operand = operand.simplify();
			if (operand instanceof Expr) {
				// A plain real keeps its degree value as a MeasuredQuantity tagged DEGREE rather
				// than being scaled. A real that is already a MeasuredQuantity, and any non-real
				// number, falls through to the scaling below.
				if (operand instanceof RealValue && !(operand instanceof MeasuredQuantity)) {
					return new MeasuredQuantity((RealValue)operand, AngleMeasure.DEGREE);
				}
				return simplifier.transformNumber((Expr)operand);
			} else {
				// A non-numeric operand keeps the marker around its simplified form.
				return new Degree(operand);
			}
		}
	};
	
	public Degree(Expression operand) {
		super(operand);
	}

	@Override
	protected Expression simplifyOperand(Expression operand) {
		// Zero degrees is zero in any unit, so the marker is dropped. Every other operand is
		// rewrapped unchanged.
		if (NumberUtils.isZero(operand)) {
			return BigIntValue.ZERO;
		} else {
			return new Degree(operand);
		}
	}

	@Override
	protected LimitValue combineOperand(LimitValue result, LimitPoint point)
			throws EvalException {
		// Only the limit's value is carried over, scaled by degToRad. For example, a limit of 90
		// becomes about 1.5708.
		return new LimitValue(simplifier.transformNumber(result.getValue()));
	}

	@Override
	protected Expression newInstance(Expression operand) {
		return new Degree(operand);
	}

	@Override
	public String getOperator() {
		return "deg";
	}

	@Override
	public boolean isPrefix() {
		return false;
	}
	
	/**
	 * currentPrecedence is ignored. The operand is bracketed only when it binds looser than this
	 * operator, and then the degree symbol follows.
	 */
	@Override
	public void appendTo(StringBuilder buf, int currentPrecedence) {
		int myPrecedence = precedence();
		if (operand.precedence() >= myPrecedence) {
			operand.appendTo(buf, myPrecedence);
		} else {
			buf.append("(");
			operand.appendTo(buf, 0);
			buf.append(")");
		}
		buf.append(FunctionTypes.DEGREE_SYMBOL.text());
	}
	
	@Override
	public String format(boolean symbols) {
		StringBuilder text = new StringBuilder();
		if (operand.precedence() >= precedence()) {
			text.append(operand.format(symbols));
		} else {
			text.append("(");
			text.append(operand.format(symbols));
			text.append(")");
		}
		// Without symbols the suffix is the word deg with a leading space, as in 45 deg.
		text.append(symbols ? FunctionTypes.DEGREE_SYMBOL.text() : " deg");
		return text.toString();
	}
	
	public Degree(Expression operand, ExpressionMetadata metadata) {
		super(operand, metadata);
	}
	
	/**
	 * Goes straight to rule, so this path never uses simplifyOperand.
	 */
	@Override
	public Expression simplify() throws EvalException {
		return (Expression) rule.rewrite(operand);
	}
	
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		return simplifier.evaluateNumber(((Expression) operand), ctx);
	}
}
