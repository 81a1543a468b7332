/*
 * Wraps an operand in a pair of brackets that exist only for display. Evaluation, derivative,
 * substitution, simplification and numeric evaluation all pass through to the wrapped expression
 * and return its result, so the brackets drop out of any derived tree. The bracket text is either
 * fixed round brackets or comes from a BracketToken, which getInfo hands back. format reprints the
 * stored brackets, while appendTo decides on brackets again from precedence.
 */
package expr;

import app.expr2.ExpressionWrapper;
import calc.expr.Expr;
import config.BracketToken;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public class Bracketed extends ExpressionWrapper implements Expression
{
	private String openParen;
	private String closeParen;
	private BracketToken delimiters;
	
	public Bracketed(Expression operand)
	{
		super(operand);
		// This form always uses round brackets and leaves delimiters null, so getInfo returns
		// null.
		openParen = "(";
		closeParen = ")";
	}
	
	/**
	 * Copies both bracket strings from the token, so a null token fails here with a
	 * NullPointerException.
	 */
	public Bracketed(Expression operand, BracketToken delimiters)
	{
		super(operand);
		this.openParen = delimiters.open;
		this.closeParen = delimiters.close;
		this.delimiters = delimiters;
	}

	/**
	 * Brackets do not change the value. The cast requires the wrapped node to be an Expression and
	 * throws ClassCastException otherwise.
	 */
	@Override
	public LimitValue evaluateWith(LimitPoint point) throws EvalException
	{
		return ((Expression) wrapped).evaluateWith(point);
	}

	/**
	 * Degree and Prime bracket an operand only when its precedence is below theirs. So at 190 this
	 * node gets no extra round pair from any operator whose precedence is 190 or lower.
	 */
	@Override
	public int precedence() {
		return 190;
	}

	@Override
	public Expression derivative(Variable variable) throws EvalException {
		return ((Expression) wrapped).derivative(variable);
	}

	/**
	 * Only another Bracketed can be equal, so a bare operand with the same content is not equal to
	 * its bracketed form.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Bracketed) {
			return matchesStrict((Bracketed)other);
		}
		return false;
	}

	public String getOpenParen()
	{
		return openParen;
	}

	@Override
	public BracketToken getInfo()
	{
		return delimiters;
	}

	public String getCloseParen()
	{
		return closeParen;
	}
	

	@Override
	public Node.ArgumentType type() {
		return ArgumentType.Number;
	}
	
	/**
	 * This output ignores the stored delimiters. It adds round brackets only when the wrapped
	 * expression binds more loosely than the caller, whereas format always prints openParen and
	 * closeParen.
	 */
	@Override
	public void appendTo(StringBuilder buf, int currentPrecedence) {
		if (wrapped.precedence() >= currentPrecedence) {
			wrapped.appendTo(buf, currentPrecedence);
		} else {
			buf.append("(");
			wrapped.appendTo(buf, 0);
			buf.append(")");
		}
	}
	
	@Override
	public boolean equalsShallow(Node other) {
		if (other instanceof Bracketed) {
			return matchesStrict((Bracketed)other);
		}
		return false;
	}
	
	@Override
	public String format(boolean symbols) {
		return openParen + wrapped.format(symbols) + closeParen;
	}

	/**
	 * The result is the substituted operand without the brackets, so it is no longer a Bracketed
	 * node.
	 */
	@Override
	public Expression substitute(Variable target, Node replacement) throws EvalException {
		return ((Expression) wrapped).substitute(target, replacement);
	}
	
	/**
	 * Simplifying strips the brackets as well as simplifying the contents.
	 */
	@Override
	public Expression simplify() throws EvalException
	{
		return ((Expression) wrapped).simplify();
	}

	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException
	{
		return ((Expression) wrapped).evaluateNumeric(ctx);
	}
}
