/*
 * Represents a limit node in one of two forms: a single target node, or a variable with an
 * approach point and a direction (positive for right, negative for left, zero for two-sided).
 * Numeric evaluation evaluates the point, builds LimitPoints, and asks the argument for its limit
 * through limitAt. A two-sided limit computes both sides and returns a braced two-element list
 * when they differ. Rebuilding, matching, substitution and rendering each branch on whether target
 * is set.
 */
package limits;

import calc.expr.ComplexValue;
import calc.expr.Expr;
import config.FunctionInfo;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Expression;
import expr.FunctionNode;
import app.expr2.NamedFunction;
import app.terms.BracketList;

import java.util.Arrays;

/**
 * Represents a limit of an expression.
 */

public class Limit extends FunctionNode {

// Private Data

    private Node target;
    /**
     * Used only in the variable form; the target constructor leaves it, point and direction unset.
     */
    private expr.NamedFunction variable;
    private Expression point;
    /**
     * The sign of the direction selects the side: above zero is right, below zero is left, and
     * zero is two-sided.
     */
    private int direction;

// Overridable Methods

    public int precedence() {return 150;}
    protected Expression rebuild(Expression a) {
        // The target form is rebuilt with null info; the variable form keeps the variable, point
        // and direction.
        if (target!=null) {
            return new Limit(a, target, null);
        }
        return new Limit(a, variable, point, direction);
    }
    

    
//Accessors

    public LimitValue limitAt(LimitPoint p) throws EvalException {
        LimitValue v = ((Expression) argument).evaluateWith(p);
        // A finite complex limit is reported as NaN; infinite and NaN results pass through
        // unchanged.
        if (v.isFinite() && v.getValue() instanceof ComplexValue) {
            v = LimitValue.NAN;
        }
        return v;
    }

    public Node getTarget() {return target;}
    public Expression getPoint() {return point;}
    public FunctionInfo getInfo() {
        return (FunctionInfo)super.getInfo();
    }
    public int getDirection() {return direction;}
    public Variable getVariable() {return variable;}

// NamedFunction Primitive:

    protected boolean matchesStrict(NamedFunction f2) {
        if (f2 instanceof Limit) {
            Limit l = (Limit)f2;
            // In the target form, only the target is compared beyond the base function data.
            if (target!=null) {
                return super.matchesStrict(f2)
                    && target.equalsShallow(l.target);
            } else {
                return super.matchesStrict(f2)
                    && variable.equalsShallow(l.variable)
                    && point.equalsShallow(l.point)
                    && direction == l.direction;
            }
        }
        return false;
    }

    protected boolean matchesLoose(NamedFunction f2) {
        if (f2 instanceof Limit) {
            Limit l = (Limit)f2;
            // Same branching as matchesStrict, but parts are compared with equalsExactly and the
            // direction must be equal.
            if (target!=null) {
                return super.matchesLoose(f2)
                    && target.equalsExactly(l.target);
            } else {

            return super.matchesLoose(f2)
                && variable.equalsExactly(l.variable)
                && point.equalsExactly(l.point)
                && direction == l.direction;
            }
       }
        return false;
    }

    /**
     * Number transformation, derivation and limit evaluation are not supported for this node and
     * throw EvalException.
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
        if (target!=null) {
            return new Limit(operand, target, null);
        }
        return new Limit(operand, variable, point, direction);
    }

    public void appendTo(StringBuilder sb, int parentPrec) {
        sb.append("lim[");
        if (target!=null) {
            target.appendTo(sb, 0);
        } else {
            // The variable form renders as variable=point plus an optional '+' or '-' side marker.
            // Example: a right-hand limit at 0 becomes x=0+.
            variable.appendTo(sb, 21);
            sb.append('=');
            point.appendTo(sb, 21);
            if (direction > 0) {
                sb.append('+');
            } else if (direction < 0) {
                sb.append('-');
            }
        }
        sb.append("](");
        argument.appendTo(sb, 0);
        sb.append(")");
    }

    public String format(boolean spoken)  {
        StringBuilder sb = new StringBuilder();
        sb.append("lim[");    
        if (target!=null) {
            sb.append(target.format(spoken));
        } else {
            sb.append(variable.format(spoken));
            sb.append("=");
            sb.append(point.format(spoken));
            if (direction > 0) {
                sb.append("+");
            } else if (direction < 0) {
                sb.append("-");
            }
        }
        sb.append("](").append(argument.format(spoken)).append(")");
        return sb.toString();
    }

    public Expression substitute(Variable v, Node value) throws EvalException {
        Expression e2 = ((Expression) argument).substitute(v, value);
        // The target is substituted in the target form and the point in the variable form; the
        // bound variable itself is never replaced.
        if (target!=null) {
            Node t2 = target.substitute(v, value);
            if ((e2 != argument) || (t2 != target)) {
                return new Limit(e2, t2, null);
            }
        } else {
            Expression p2 = point.substitute(v, value);
            if ((e2 != argument) || (p2 != point)) {
                return new Limit(e2, variable, p2, direction);
            }
        }
        // Returned when neither the argument nor the target or point changed by reference.
        return this;
    }

    public Expression simplify() throws EvalException {
        // Simplification needs the variable form; a target-form limit throws here.
        if ((argument == null) || (variable == null)) {
            throw new EvalException();
        }
        Expression e2 = ((Expression) argument).simplify();
        Expression p2 = point.simplify();
        return new Limit(e2, variable, p2, direction);
    }

    public Expr evaluateNumeric(EvalContext context) throws EvalException
    {
        // Numeric evaluation also needs the variable form.
        if (variable==null) throw new EvalException();
        Expr pv = point.evaluateNumeric(context);
        if (direction != 0) {
            // A one-sided limit evaluates only the side given by the sign of the direction.
            LimitValue result = limitAt(new LimitPoint(variable,pv,direction > 0));
            return result.getValue();
        }

        // A two-sided limit evaluates the left side and then the right side at the same point.
        LimitValue A = limitAt(new LimitPoint(variable,pv,false));
        LimitValue B = limitAt(new LimitPoint(variable,pv,true));

        // sameValue compares the values and the limited flag. Example: if the left side is 1 and
        // the right side is 2, the result is the list {1,2}.
        if (A.sameValue(B)) {
            return A.getValue();
        }

        return new BracketList(Arrays.asList(
                new Expr[]{A.getValue(),B.getValue()}),"{","}");
    }


    /**
     * Variable form without FunctionInfo.
     */
    public Limit(Expression expr1, expr.NamedFunction variable, Expression point, int direction) {
        super("lim", expr1);
        this.variable = variable;
        this.point = point;
        this.direction=direction;
    }
    /**
     * Variable form with FunctionInfo.
     */
    public Limit(Expression expr1, expr.NamedFunction variable, Expression point, int direction, FunctionInfo info) {
            super("lim", expr1, info);
            this.variable = variable;
            this.point = point;
            this.direction=direction;
    }    

    /**
     * Target form: the variable, point and direction keep their defaults (null, null, 0).
     */
    public Limit(Expression expr1, Node target, FunctionInfo info) {
        super("lim", expr1, info);
        this.target = target;
    }
}
