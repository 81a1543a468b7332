/*
 * Models a definite integral node: an integrand (the inherited argument), a bound variable, and
 * lower and upper bound expressions. Symbolic paths such as derivation, number transformation and
 * limit evaluation throw EvalException. Substitution and simplification rebuild the node around
 * the same variable. Numeric evaluation computes both bounds and passes an Integrand callback to
 * an AdaptiveIntegrator; the callback binds the variable in a child context for each sample and
 * stops on cancellation or after a five-second deadline. If the integrator fails, its previous
 * estimate is still returned when the reported error is below ten times its tolerance.
 */
package limits;

import analysis.Integrand;
import calc.expr.BigIntValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Function;
import app.context.ChildContext;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Bracketed;
import expr.Expression;
import expr.FunctionNode;
import math.integration.AdaptiveIntegrator;
import app.expr2.NamedFunction;

import java.math.BigDecimal;

/**
 * Represents a definite integral int[a,b](f)dx
 */

public class DefiniteIntegral extends FunctionNode {

// Private Data

    private Variable variable;
    private Expression lower;
    private Expression upper;

//  Parent Accessors

    static Variable variableOf(DefiniteIntegral  d) {
    	// Static so the anonymous Integrand in evaluateNumeric can reach the bound variable of the
    	// enclosing node through DefiniteIntegral.this.
    	return d.variable;
    }
    
// Overridable Methods

    public int precedence() {return 150;}
    /**
     * Only the integrand is replaced; the variable and both bounds are reused as they are, and no
     * Function info is passed on.
     */
    protected Expression rebuild(Expression a) {
    	return new DefiniteIntegral(a, variable, lower, upper);
    }
    
// Accessors

    public Expression getLower() {return lower;}
    public Expression getUpper() {return upper;}
    
    public Variable getVariable() {
    	return variable;
    }

    public Function getInfo() {
        return (Function)info;
    }

// NamedFunction Primitives

    protected boolean matchesStrict(NamedFunction f2) {
    	// Strict matching compares the base function data plus the variable and both bounds with
    	// equalsShallow; any other node type does not match.
    	if (f2 instanceof DefiniteIntegral) {
    		DefiniteIntegral d = (DefiniteIntegral)f2;
    		return super.matchesStrict(f2)
    		  && variable.equalsShallow(d.variable)
    		  && lower.equalsShallow(d.lower)
    		  && upper.equalsShallow(d.upper);
    	}
    	return false;
    }

    /**
     * Same shape as matchesStrict, but the variable and bounds are compared with equalsExactly.
     */
    protected boolean matchesLoose(NamedFunction f2) {
    	if (f2 instanceof DefiniteIntegral) {
    		DefiniteIntegral d = (DefiniteIntegral)f2;
    		return super.matchesLoose(f2)
    		  && variable.equalsExactly(d.variable)
    		  && lower.equalsExactly(d.lower)
    		  && upper.equalsExactly(d.upper);
    	}
    	return false;
    }

    /**
     * This node does not support number transformation, derivation or limit evaluation; each of
     * these paths throws EvalException.
     */
    protected Expr transformNumber(Expr value) throws EvalException {
        throw new EvalException();
    }
    protected Expression derive(Expression operand) throws EvalException {
        throw new EvalException();
    }
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint p)
      throws EvalException {
        throw new EvalException();
    }

    protected Expression simplifyOperand(Expression operand)  {
        return new DefiniteIntegral(operand, variable, lower, upper);
    }

    /**
     * Output form is int[lower,upper](f)dx. The integrand is always wrapped in parentheses here,
     * unlike in format.
     */
    public void appendTo(StringBuilder sb, int parentPrec) {
        sb.append("int[");
        // Bounds are rendered with parent precedence 11 and the variable with 140, so the inner
        // nodes decide their own parentheses against those values.
        lower.appendTo(sb, 11);
        sb.append(",");
        upper.appendTo(sb, 11);
        sb.append("]");
        sb.append("(");
        argument.appendTo(sb, 0);
        sb.append(")");
        sb.append("d");
        variable.appendTo(sb, 140);
    }

    public String format(boolean spoken)  {
        StringBuilder sb = new StringBuilder();
        sb.append("int[");
        sb.append(lower.format(spoken));
        sb.append(",");
        sb.append(upper.format(spoken));
        sb.append("]");
        // A Bracketed integrand already carries its own brackets, so extra parentheses are added
        // only for other integrands.
        if (argument instanceof Bracketed) {
            sb.append(argument.format(spoken));
        } else {
            sb.append("(");
            sb.append(argument.format(spoken));
            sb.append(")");
        }
        sb.append("d").append(variable.format(spoken));
        return sb.toString();
    }

    public Expression substitute(Variable v, Node value) throws EvalException {
        // Substitution reaches the integrand and both bounds but not the bound variable itself;
        // comparing references detects whether anything changed.
        Expression e2 = ((Expression) argument).substitute(v, value);
        Expression l2 = lower.substitute(v, value);
        Expression u2 = upper.substitute(v, value);
        if ((e2 != argument) ||
            (l2 != lower) ||
            (u2 != upper)) {
            return new DefiniteIntegral(e2, variable, l2, u2);
        } else {
            // When nothing changed, the same instance is returned, so callers can compare by
            // identity.
            return this;
        }
    }

    public Expression simplify() throws EvalException {
        // A missing integrand cannot be simplified.
        if (argument == null) {
            throw new EvalException();
        }
        Expression e2 = ((Expression) argument).simplify();
        Expression l2 = lower.simplify();
        Expression u2 = upper.simplify();
        // A new node is built even when none of the parts changed.
        return new DefiniteIntegral(e2, variable, l2, u2);
    }

    public Expr evaluateNumeric(final EvalContext context)
        throws EvalException
    {
        Expr lQ = lower.evaluateNumeric(context);
        Expr uQ = upper.evaluateNumeric(context);

        // Equal bounds give an exact zero without sampling the integrand.
        if (lQ.isSameValue(uQ)) {
            return BigIntValue.ZERO;
        }

        final long deadline = System.currentTimeMillis() + 5000; // 5 second timeout

        AdaptiveIntegrator n = new AdaptiveIntegrator(5, 5e-7, 5e-16, 3, 100);

        Integrand f = new Integrand() {
            ChildContext childContext;
            {
                // One child context is created per evaluation, so rebinding the variable for each
                // sample leaves the caller's context untouched.
                childContext = new ChildContext(context);
            }
            public double evaluate(double x) {
            	// The IllegalStateException unwinds out of the integrator and is handled by the
            	// RuntimeException catch below; after a deadline timeout the context is not
            	// cancelled, so the recovery check there can still apply.
            	if (context.isCancelled() || System.currentTimeMillis() > deadline) {
            		throw new IllegalStateException("Cancelled");
            	}
            	try {
                    childContext.setVariable(variableOf(DefiniteIntegral.this),
                                        new DoubleValue(x));
                    Expr result = ((Expression) argument).evaluateNumeric(childContext);
                    return NumberUtils.toDouble(result);
                } catch (EvalException ex) {
                    // The EvalException is kept as the cause so the catch below can rethrow it
                    // unchanged.
                    throw new IllegalStateException("Aborted", ex);
                }
            }

        };

        double a = NumberUtils.toDouble(lQ);
        double b = NumberUtils.toDouble(uQ);
        boolean negate;
        // The integrator receives a <= b; reversed bounds are swapped and the sign of the result
        // is flipped afterwards. Example: bounds 3 and 1 integrate over [1,3] and return the
        // negated value.
        if (a>b) {
            negate = true;
            double t = a; a = b; b = t;
        } else {
            negate = false;
        }


        try {
            double r = n.integrate(10000000, f, a, b);
            if (negate) {
                r = -r;
            }
            return new Decimal(BigDecimal.valueOf(r), true);

        } catch (RuntimeException ex) {
            // An evaluation failure inside the integrand is reported as the original
            // EvalException.
            if (ex.getCause() instanceof EvalException) {
                throw (EvalException)ex.getCause();
            }
        	// Recovery uses the integrator's state after the failure: if the context was not
        	// cancelled and the error is under ten times the tolerance, the previous estimate is
        	// returned with the same sign handling.
        	if (!context.isCancelled() && n.getError() <  n.getTolerance()*10) {
                double r = n.getPreviousEstimate();
		        if (negate) {
		            r = -r;
		            }
		            return new Decimal(BigDecimal.valueOf(r), true);
            }
            // Any other failure, including cancellation, becomes an EvalException that wraps the
            // runtime exception.
            throw new EvalException("Failed", ex);
        }
        }


    /**
     * This constructor keeps the Function info that getInfo casts back.
     */
    public DefiniteIntegral(Expression expr1, Variable variable, Expression lower, Expression upper, Function info) {
        super("int", expr1, info);
        this.variable = variable;
        this.lower = lower;
        this.upper = upper;
    }
    /**
     * Builds the node without Function info.
     */
    public DefiniteIntegral(Expression expr1, Variable variable, Expression lower, Expression upper) {
        super("int", expr1);
        this.variable = variable;
        this.lower = lower;
        this.upper = upper;
    }

}
