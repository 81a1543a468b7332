/*
 * Represents a derivative of an operand with an optional total order and index-aligned lists of
 * variables and per-variable orders. The differentiate method evaluates the orders, applies
 * operand.derivative the requested number of times for each variable, and checks that the
 * per-variable orders add up to the total. Simplification, numeric evaluation, limit evaluation
 * and further differentiation all go through it. Rendering writes the operator text, the total
 * order, one group per variable, then the operand.
 */
package limits;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.FunctionTypes;
import config.Intersection;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Expression;
import expr.NumberNode;
import expr.UnaryOperation;

import java.util.List;

/**
 * Represents a derivative of an expression.
 */
public class Derivative extends UnaryOperation {

    /**
     * A null total order counts as 1 in differentiate.
     */
    protected Expression order;
    /**
     * The variables and orders lists are read in parallel by index; a null entry in orders means
     * order 1 for that variable.
     */
    protected List variables;
    protected List orders;
    private boolean lenient;

    /**
     * The derivative of operand, with no variables or orders written.
     */
    public Derivative(Expression operand) {
        this(operand, null, new java.util.ArrayList(), new java.util.ArrayList(), false);
    }

    /**
     * The lists are stored by reference, not copied.
     */
    public Derivative(Expression operand, Expression order, List variables, List orders, boolean lenient) {
        super(operand);
        this.order = order;
        this.variables = variables;
        this.orders = orders;
        this.lenient = lenient;

    }


    /**
     * The operand is differentiated first, using a fresh EvalContext, and the result is then
     * evaluated at the limit point.
     */
    public LimitValue evaluateWith(LimitPoint p) throws EvalException {
        return simplifyOperand((Expression)operand).evaluateWith(p);
    }

    public int precedence() {return 130;}


    public Expression derivative(Variable variable) throws EvalException {
        if (operand==null) {
            throw new EvalException();
        }
        // Resolves this derivative first, differentiates that result by the given variable, and
        // simplifies it.
        return simplifyOperand((Expression)operand).derivative(variable).simplify();
    }
    public boolean isLenient()
    {
        return lenient;
    }

    protected Expression simplifyOperand(Expression operand)
            throws EvalException {
        // Orders are evaluated in a new, empty EvalContext, so they cannot depend on the caller's
        // variable bindings on this path.
        return differentiate(operand, new EvalContext());
    }
    protected LimitValue combineOperand(LimitValue value, LimitPoint p)
            throws EvalException {
        // Limit combination is not supported for this node.
        throw new EvalException();
    }
    protected Expression newInstance(Expression operand) {
        // The new instance shares the same order expression and list objects as this one.
        return new Derivative(operand, order, variables, orders, lenient);
    }

    protected Expression differentiate(Expression operand, EvalContext context)
        throws EvalException
    {
        // A non-integer total order is mapped to -1 so that the check below rejects it. Example:
        // an order of 2.5 gives -1 and throws "Invalid order"; an order of 0 is rejected the same
        // way.
        int total;
        if (order != null) {
            Expr orderValue = order.evaluateNumeric(context);
            if (NumberUtils.isInteger(orderValue)) {
                total = NumberUtils.toInteger(orderValue).getValue().intValue();
            } else {
                total = -1;
            }
        } else {
            total = 1;
        }

        if (total<=0) {
            throw new EvalException("Invalid order");
        }

        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable)variables.get(i);
            Expression o2 = (Expression)orders.get(i);
            int order2;
            if (o2 != null) {
                Expr orderValue2 = o2.evaluateNumeric(context);
                if (NumberUtils.isInteger(orderValue2)) {
                    order2 = NumberUtils.toInteger(orderValue2).getValue().intValue();
                } else {
                    order2 = -1;
                }
            } else {
                order2 = 1;
            }
            // Each per-variable order must be an integer from 1 to 20; for example, 21 or -1
            // throws.
            if (order2<=0 || order2>20) {
                throw new EvalException("Invalid order");
            }

            // Repeated first derivatives build the higher order. Example: an order of 3 for x
            // calls derivative(x) three times.
            for (int j = 0; j < order2; j++) {
                operand = operand.derivative(v);
            }

            // The per-variable orders are subtracted from the total. Example: with total 3 and
            // variables x^2 and y, 3-2-1 reaches 0. With no total order, total is 1, so only a
            // single first-order variable balances.
            total-=order2;
        }


        // Any remainder, positive or negative, means the written total does not agree with the
        // per-variable orders.
        if (total != 0) {
            throw new EvalException("Orders don't match");
        }

        return operand;
    }    
    public Expression getOrder()
    {
        return order;
    }


    public List getOrders()
    {
        return orders;
    }


    public Intersection getInfo() {
        return (Intersection)info;
    }
    public List getVariables() {
        return variables;
    }
    public String getOperator() {
        return FunctionTypes.DERIVATIVE.text();
    }


    public boolean isPrefix()
    {
        return true;
    }

//  Rendering

    public void appendTo(StringBuilder sb, int parentPrec) {
        // Produces the operator text, an optional ^order, and '/'; then each variable as operator
        // text plus the variable and an optional ^order, joined with '*'; and finally the operand
        // in parentheses.
        sb.append(FunctionTypes.DERIVATIVE.text());
        if (order !=null) {
            sb.append('^');
            order.appendTo(sb, 180);
        }
        sb.append('/');
        // The '*' separators appear only in appendTo; format writes the variable groups back to
        // back.
        for (int i = 0; i < variables.size(); i++) {
            if (i>0) {
                sb.append('*');
            }
            Variable v = (Variable)variables.get(i);
            sb.append(FunctionTypes.DERIVATIVE.text());
            v.appendTo(sb, 140);
            Node o2 = (Expression)orders.get(i);
            if (o2 != null) {
                sb.append('^');
                o2.appendTo(sb, 180);
            }
        }
        sb.append('(');
        operand.appendTo(sb, 0);
        sb.append(')');
    }

//  Formatting as text

    public String format(boolean spoken) {
        StringBuilder sb = new StringBuilder();
        sb.append(FunctionTypes.DERIVATIVE.text());
        if (order !=null) {
            sb.append('^');
            sb.append(order.format(spoken));
        }
        sb.append('/');

        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable)variables.get(i);
            sb.append(FunctionTypes.DERIVATIVE.text());
            sb.append(v.format(spoken));
            Node o2 = (Expression)orders.get(i);
            if (o2 != null) {
                sb.append('^');
                sb.append(o2.format(spoken));
            }
        }
        sb.append(' ');
        // The operand is put in parentheses only when its precedence is below this node's 130.
        if (operand.precedence() >= precedence()) {
            sb.append(operand.format(spoken));
        } else {
            sb.append("(");
            sb.append(operand.format(spoken));
            sb.append(")");
        }
        return sb.toString();

    }

    public Expression simplify() throws EvalException {
        Expression a = ((Expression)operand).simplify();
        // Once the operand simplifies to a number, its derivative is zero, so no differentiation
        // is attempted.
        if (a instanceof NumberNode) {
            return BigIntValue.ZERO;
        }
        return simplifyOperand(a).simplify();
    }


    public Expr evaluateNumeric(EvalContext context) throws EvalException
    {
        if (operand==null) throw new EvalException();
        // Unlike simplifyOperand, this path evaluates the orders in the caller's context.
        return differentiate((Expression)operand, context).evaluateNumeric(context);
    }

    public Derivative(Expression operand, Expression order, List variables, List orders, Intersection info)
    {
        super(operand, info);
        this.order = order;
        this.variables = variables;
        this.orders = orders;
        // Leniency comes from the Intersection info here, not from a constructor argument.
        this.lenient = info.lenient;

    }
}
