/*
 * Sorts all flattened argument values into ascending order and returns them as a ListResult, so
 * the call yields a Matrix2 rather than a number. Arguments are expanded as in the aggregate
 * functions: a NumberExpression wrapping an algebra.Expression contributes each non-null element,
 * and other arguments must evaluate to one RealValue. simplify and substitute rebuild the call
 * through withArgs, and toMatrix evaluates with a null context.
 */
package aggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import algebra.ListResult;
import algebra.Matrix2;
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

public class SortFunc extends FunctionCall implements algebra.Expression {

    public SortFunc(List<Expression> values) {
        super("sort", values);
    }

    public SortFunc(List<Expression> values, Options options) {
        super("sort", values, options);
    }

    @Override
    public Matrix2 toMatrix() throws EvalException {
        return evaluateNumeric(null);
    }

    /**
     * Evaluates the wrapped algebra.Expression, iterates its result and appends each non-null
     * element's real value in order. Anything other than an algebra.Expression inside the
     * NumberExpression is rejected.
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
     * For a list argument followed by 5, the list's elements come first and 5 last, before sorting
     * reorders them.
     */
    protected void addValue(EvalContext context, List<RealValue> realList, Expression expression) throws EvalException {
        if (expression instanceof NumberExpression) {
            addFromArray(context, realList, (NumberExpression)expression);
        } else {
            Expr value = expression.evaluateNumeric(context);
            if (!(value instanceof RealValue)) {
                throw new EvalException("Expected real value");
            }
            realList.add((RealValue)value);
        }
    }

    /**
     * Sorts the caller's list in place by the values' natural order and passes it to ListResult.
     */
    protected Matrix2 sortValues(List<RealValue> values) {
        Collections.sort(values);
        return new ListResult(values);
    }

    protected SortFunc withArgs(List<Expression> arguments) {
        return new SortFunc(arguments);
    }

    /**
     * Reports a matrix result, unlike the aggregate functions, which report a number.
     */
    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Matrix;
    }

    @Override
    public algebra.Expression substitute(Variable variable, Node node) throws EvalException {
        List<Expression> list = new ArrayList<Expression>(arguments.size());
        for (Expression expr : (java.util.List<Expression>) arguments) {
            list.add(expr.substitute(variable, node));
        }
        return withArgs(list);
    }

    @Override
    public algebra.Expression simplify() throws EvalException {
        if (arguments == null) {
            throw new EvalException();
        }
        List<Expression> list = new ArrayList<Expression>(arguments.size());
        // Starts true so that one non-real argument clears it. When every argument simplifies to a
        // constant, the sorted result replaces the call.
        boolean realFound = true;
        for (Expression expr : (java.util.List<Expression>) arguments) {
            expr = expr.simplify();
            realFound = realFound && expr instanceof RealValue;
            list.add(expr);
        }
        SortFunc func = withArgs(list);
        return realFound ? func.evaluateNumeric(null) : func;
    }

    @Override
    public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
        // Zero arguments are rejected, but a list argument that expands to nothing yields an empty
        // sorted result.
        if (arguments == null || arguments.size() == 0) {
            throw new EvalException();
        }
        List<RealValue> list = new ArrayList<RealValue>(arguments.size());
        for (Expression expression : (java.util.List<Expression>) arguments) {
            addValue(context, list, expression);
        }
        return sortValues(list);
    }
}
