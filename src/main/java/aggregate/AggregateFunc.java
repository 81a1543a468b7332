/*
 * Reduces a function call's arguments to one value. evaluateNumeric turns every argument into
 * RealValue entries through addValue and hands the whole flat list to the subclass's compute. A
 * NumberExpression wrapping an algebra.Expression is expanded into its elements, and any other
 * argument is evaluated directly. simplify and substitute rebuild the call through the subclass's
 * withArgs, so each subclass supplies those two pieces. Limit evaluation and derivatives are
 * rejected with EvalException.
 */
package aggregate;

import java.util.ArrayList;
import java.util.List;

import app.expr2.FunctionCall;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Expression;
import expr.NumberExpression;
import limits.LimitPoint;
import limits.LimitValue;

public abstract class AggregateFunc extends FunctionCall implements Expression {

    public AggregateFunc(String name, List<Expression> values) {
        super(name, values);
    }

    public AggregateFunc(String name, List<Expression> values, Options options) {
        super(name, values, options);
    }

    @Override
    public LimitValue evaluateWith(LimitPoint point) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expression derivative(Variable variable) throws EvalException {
        throw new EvalException("Not supported");
    }

    /**
     * Evaluates the wrapped algebra.Expression, iterates its result, then evaluates each non-null
     * element and appends it in order. Null elements are skipped, one non-real element stops the
     * whole evaluation, and a NumberExpression wrapping anything else is rejected.
     */
    protected void addFromArray(EvalContext context, List<RealValue> realList, NumberExpression number) throws EvalException {
        Node node = number.unwrap();
        if (node instanceof algebra.Expression) {
            for (Expression expr : (Iterable<Expression>) ((algebra.Expression)node).evaluateNumeric(context)) {
                if (expr != null) {
                    Expr value = expr.evaluateNumeric(context);
                    if (!(value instanceof RealValue)) {
                        throw new EvalException("Expected real value");
                    }
                    realList.add((RealValue)value);
                }
            }
        } else {
            throw new EvalException("Not supported: " + node);
        }
    }

    /**
     * A NumberExpression contributes all of its elements and returns early. Any other argument
     * must evaluate to a single RealValue, so a list argument followed by 5 yields the list's
     * elements and then 5.
     */
    protected void addValue(EvalContext context, List<RealValue> realList, Expression expression) throws EvalException {
        if (expression instanceof NumberExpression) {
            addFromArray(context, realList, (NumberExpression)expression);
            return;
        }
        Expr value = expression.evaluateNumeric(context);
        if (expression instanceof NumberExpression) {
            addFromArray(context, realList, (NumberExpression)expression);
        } else {
            if (!(value instanceof RealValue)) {
                throw new EvalException("Expected real value");
            }
            realList.add((RealValue)value);
        }
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Number;
    }

    /**
     * Substitutes into each argument in order and rebuilds the call through withArgs, leaving this
     * instance unchanged.
     */
    @Override
    public Expression substitute(Variable variable, Node node) throws EvalException {
        List<Expression> list = new ArrayList<Expression>(arguments.size());
        for (Expression expr : (java.util.List<Expression>) arguments) {
            list.add(expr.substitute(variable, node));
        }
        return withArgs(list);
    }

    @Override
    public Expression simplify() throws EvalException {
        if (arguments == null) {
            throw new EvalException();
        }
        List<Expression> list = new ArrayList<Expression>(arguments.size());
        // Starts true so that one non-real argument is enough to clear it. With no arguments it
        // stays true, and the following evaluateNumeric(null) throws on the empty argument list.
        boolean realFound = true;
        for (Expression expr : (java.util.List<Expression>) arguments) {
            expr = expr.simplify();
            realFound = realFound && expr instanceof RealValue;
            list.add(expr);
        }
        AggregateFunc func = withArgs(list);
        // All arguments are constants, so the result can be computed right away.
        return realFound ? func.evaluateNumeric(null) : func;
    }

    @Override
    public Expr evaluateNumeric(EvalContext context) throws EvalException {
        // Zero arguments are rejected before compute, but an argument that expands to no elements
        // still reaches compute with an empty list.
        if (arguments == null || arguments.size() == 0) {
            throw new EvalException();
        }
        List<RealValue> list = new ArrayList<RealValue>(arguments.size());
        for (Expression expression : (java.util.List<Expression>) arguments) {
            addValue(context, list, expression);
        }
        return compute(list);
    }

    /**
     * Receives the flattened values in argument order, in a list freshly built by evaluateNumeric,
     * so implementations may reorder it.
     */
    protected abstract Expr compute(List<RealValue> values) throws EvalException;

    /**
     * Creates a call of the same kind over new arguments; substitute and simplify depend on it.
     */
    protected abstract AggregateFunc withArgs(List<Expression> arguments);
}
