/*
 * Base for comparison operators over expr.Expression operands, with a Boolean result type. Numeric
 * evaluation subtracts right from left and passes the sign of the difference to the subclass
 * through evaluateSingle. A NaN or tiny nonzero difference instead falls back to evaluatePair on
 * the two sides, each evaluated separately. Simplification simplifies both sides and passes them
 * to the subclass's fold, while substitution rebuilds the node through withOperands.
 * RelationalFactory maps a relation type to the concrete operator.
 */
package eval;

import app.expr2.AbstractBinaryExpression;
import calc.expr.BooleanValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.AnchorToken;
import config.FunctionTypes;
import config.RelationType;
import expr.Expression;
import expr.Subtraction;
import plot.ExpressionEngine;

public abstract class RelationalOp extends AbstractBinaryExpression
	implements Scalar {

	public RelationalOp(Expression left, Expression right) {
		super(left, right);
	}
    /**
     * Returns this when both substituted sides are the same objects as before, so no node is
     * rebuilt.
     */
    public RelationalOp substitute(Variable var, eval.Node expr) 
        throws EvalException
    {
    	Expression newLeft = ((Expression)left).substitute(var, expr);
    	Expression newRight = ((Expression)right).substitute(var, expr);
    	if ((newLeft == left) && (newRight == right))
    		return this;
    	return withOperands(newLeft, newRight);
    }
    /**
     * Both operands must be present; a missing one throws before any simplification.
     */
    public Scalar simplify() throws EvalException {
    	if (left == null)
    		throw new EvalException();
    	if (right == null)
    		throw new EvalException();
    	Expression left2 = ((Expression)left).simplify();
    	Expression right2 = ((Expression)right).simplify();
    	return fold(left2, right2);
    }
	abstract protected Scalar fold(Expression left, Expression right)
			throws EvalException;
	protected abstract RelationalOp withOperands(Expression left, Expression right);
	public BooleanValue evaluateNumeric(EvalContext context) throws EvalException {
    	if (left == null)
    		throw new EvalException();
    	if (right == null)
    		throw new EvalException();
    	Expression expr = new Subtraction((Expression)left, (Expression)right);
    	Expr simple = expr.simplify().evaluateNumeric(context);
    	double value = NumberUtils.toDouble(simple);
    	// A difference of exactly zero, or of magnitude at least 1e-12, is judged directly. A
    	// value such as 1e-15, or NaN, is recomputed from the separately evaluated sides instead.
    	if (Double.isNaN(value) || ((Math.abs(value) < 1e-12) && (value != 0))) {
    		Expr left2 = ((Expression)left).evaluateNumeric(context);
    		// Operands that are not already Expr values are rounded to
    		// ExpressionEngine.LOW_PRECISION before the pairwise comparison.
    		if (!(left instanceof Expr))
    			left2 = NumberUtils.roundTo(left2, ExpressionEngine.LOW_PRECISION);
    		Expr right2 = ((Expression)right).evaluateNumeric(context);
    		if (!(right instanceof Expr))
    			right2 = NumberUtils.roundTo(right2, ExpressionEngine.LOW_PRECISION);
    		return evaluatePair(right2.coerceTo(left2), right2);
    	} else {
    		return evaluateSingle(simple);
    	}
	}
	abstract protected BooleanValue evaluatePair(Expr expr1, Expr expr2)
			throws EvalException;
	abstract protected BooleanValue evaluateSingle(Expr expr)
			throws EvalException;	
    public ArgumentType type() {
    	return ArgumentType.Boolean;
    }
	public RelationalOp(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}

	public static abstract class RelationalFactory {
		public static RelationalOp create(RelationType relType, Expression left, Expression right)
				throws EvalException {
			// EQUAL maps to Assignment rather than to a comparison class; any relation type not
			// listed throws an EvalException naming it.
			if (relType == FunctionTypes.EQUAL)
				return new Assignment(left, right);
			if (relType == FunctionTypes.GREATER_THAN)
				return new GreaterThan(left, right);
			if (relType == FunctionTypes.GREATER_EQUAL)
				return new GreaterEqual(left, right);
			if (relType == FunctionTypes.LESS_THAN)
				return new LessThan(left, right);
			if (relType == FunctionTypes.LESS_EQUAL)
				return new LessOrEqual(left, right);
			if (relType == FunctionTypes.NOT_EQUAL)
				return new NotEqual(left, right);
			throw new EvalException("Not supported relational op: " + relType);
		}
	}

}
