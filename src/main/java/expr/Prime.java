/*
 * Represents a postfix prime or double prime: the first or second derivative of the operand with
 * respect to a stored variable. Rather than keeping the node, simplify, evaluateWith and
 * evaluateNumeric each differentiate the operand once, or twice when isDouble is set, and then
 * simplify or evaluate that derivative. Matching compares the prime count, the variable and the
 * operand. Display brackets the operand when it binds looser, then appends one or two prime marks.
 */
package expr;

import app.expr2.UnaryExpression;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.ExpressionMetadata;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public class Prime extends UnaryOperation
{
	/**
	 * May be null. matchesStrict lets a null variable here match any other variable, but a
	 * non-null one does not match a null.
	 */
	protected Variable variable;
	/**
	 * False unless set through the four-argument constructor, so the two-argument constructor
	 * always makes a single prime.
	 */
	protected boolean isDouble;
	
	public Prime(Expression operand, Variable variable) {
		super(operand);
		this.variable = variable;
	}
	
	@Override
	public LimitValue evaluateWith(LimitPoint point) throws EvalException {
		// The derivative is built again on every call, so each limit evaluation repeats the
		// differentiation.
		Expression derivative = ((Expression) operand).derivative(variable);
		if (isDouble) {
			derivative = derivative.derivative(variable);
		}
		return derivative.evaluateWith(point);
	}
	
	@Override
	protected boolean matchesStrict(UnaryExpression other) {
		if (other instanceof Prime) {
			Prime prime = (Prime)other;
			// A prime never matches a double prime, even with the same operand and variable.
			if (isDouble != prime.isDoubleQuote()) {
				return false;
			}
			Variable otherVar = prime.getVariable();
			if (variable != otherVar && variable != null &&
					(otherVar == null || !variable.equalsExactly(otherVar))) {
				return false;
			}
			return getOperand().equalsShallow(other.getOperand());
		} else {
			return false;
		}
	}

	@Override
	protected Expression simplifyOperand(Expression operand) throws EvalException {
		// A zero operand has a zero derivative, so differentiation is skipped.
		if (NumberUtils.isZero(operand)) {
			return BigIntValue.ZERO;
		} else {
			Expression derivative = operand.derivative(variable);
			if (isDouble) {
				derivative = derivative.derivative(variable);
			}
			return derivative.simplify();
		}
	}

	@Override
	protected LimitValue combineOperand(LimitValue result, LimitPoint point)
			throws EvalException {
		// evaluateWith is overridden and never calls this hook, so it only throws if reached from
		// elsewhere.
		throw new EvalException();
	}

	@Override
	protected Expression newInstance(Expression operand) {
		// Keeps the variable and prime count, but the copy is created with null metadata.
		return new Prime(operand, variable, isDouble, null);
	}
	
	public Variable getVariable() {
		return variable;
	}
	
	public boolean isDoubleQuote() {
		return isDouble;
	}
	
	@Override
	public String getOperator() {
		if (isDouble) {
			return "\"";
		}
		return "'";
	}
	
	@Override
	public boolean isPrefix() {
		return false;
	}
	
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
		if (isDouble) {
			buf.append(FunctionTypes.DOUBLE_PRIME_SYMBOL.text());
		} else {
			buf.append(FunctionTypes.PRIME_SYMBOL.text());
		}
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
		if (isDouble) {
			// Without symbols, the text forms PRIME_TEXT or DOUBLE_PRIME_TEXT are appended.
			text.append(symbols ? FunctionTypes.DOUBLE_PRIME_SYMBOL.text() : FunctionTypes.DOUBLE_PRIME_TEXT.text());
		} else {
			text.append(symbols ? FunctionTypes.PRIME_SYMBOL.text() : FunctionTypes.PRIME_TEXT.text());
		}
		return text.toString();
	}

	public Prime(Expression operand, Variable variable, boolean isDouble, ExpressionMetadata metadata) {
		super(operand, metadata);
		this.variable = variable;
		this.isDouble = isDouble;
	}
	
	@Override
	public Expression simplify() throws EvalException {
		// Simplifying first lets an operand that reduces to a NumberNode short-circuit to 0
		// without differentiating. This test is broader than the zero test in simplifyOperand.
		Expression operand = ((Expression)this.operand).simplify();
		if (operand instanceof NumberNode)	// prime of a constant = 0
		{
			return BigIntValue.ZERO;
		}
		Expression derivative = operand.derivative(variable);
		if (isDouble) {
			derivative = derivative.derivative(variable);
		}
		return derivative.simplify();
	}
	
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		Expression derivative;
		// A null operand is reported as an EvalException before any differentiation is attempted.
		if (this.operand != null) {
			derivative = ((Expression)this.operand).derivative(variable);
		} else {
			throw new EvalException();
		}
		if (isDouble) {
			derivative = derivative.derivative(variable);
		}
		return derivative.evaluateNumeric(ctx);
	}
}
