/*
 * Holds Euler's number as a shared singleton whose numeric value is a DoubleValue of Math.E. It
 * prints as the Euler symbol in appendTo, but format always gives plain e.
 */
package expr;

import calc.expr.DoubleValue;
import calc.expr.Expr;
import config.Derivation;
import config.FunctionTypes;

public class EulerNumber extends NumberNode
{
	static final DoubleValue value = new DoubleValue(Math.E, true);
	
	public static final EulerNumber INSTANCE = new EulerNumber();
	
	private EulerNumber()
	{
		super();
	}
	
	@Override
	public Expr numericValue() {
		return value;
	}

	@Override
	public void appendTo(StringBuilder buf, int currentPrecedence) {
		buf.append(FunctionTypes.EULER_SYMBOL.text());
	}
	
	@Override
	public String format(boolean symbols) {
		return "e";
	}
	
	public EulerNumber(Derivation derivation) {
		super(derivation);
	}
}
