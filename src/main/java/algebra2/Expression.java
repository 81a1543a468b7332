/*
 * Common interface of the algebra2 expression values. Arithmetic with another Expression returns a
 * new Expression and may throw EvalException, and the interface also asks for a sign, a degree in
 * a Variable, substitution of a Node for a Variable and the set of variables. It extends both
 * expr.Expression and Copyable.
 */
package algebra2;

import calc.expr.RealValue;
import eval.EvalException;
import eval.Node;
import eval.Variable;

import java.util.Set;

public interface Expression
		extends expr.Expression, Copyable
{
	RealValue degreeIn(Variable variable);
	
	int sign();
	
	Expression negate();
	Expression substitute(Variable variable, Node value)
		throws EvalException;

	Expression subtract(Expression arg)
		throws EvalException;
	Expression add2(Expression arg)
		throws EvalException;
	Expression divide(Expression arg)
		throws EvalException;
	Expression multiply(Expression arg)
		throws EvalException;
	Set variables();
	Expression reciprocal() throws EvalException;
}
