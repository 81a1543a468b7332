/*
 * A function call treated as a numeric expression. Substitution is applied to every argument and
 * yields a new call that carries the same executor but no options. Limits, simplification and
 * derivatives all work on the result of expand() rather than on the call itself. Numeric
 * evaluation uses the superclass call and accepts only a number as the result.
 */
package expr;

import java.util.ArrayList;
import java.util.List;

public class ListExpression extends eval.FunctionCall implements Expression {
    public ListExpression(app.context.Executor function, List<eval.Node> arguments) {
        super(function, arguments);
    }

    public ListExpression(app.context.Executor function, List<eval.Node> arguments, config.Options options) {
        super(function, arguments, options);
    }

    @Override
    public eval.Node.ArgumentType type() {
        return eval.Node.ArgumentType.Number;
    }

    @Override
    public Expression substitute(eval.Variable variable, eval.Node value) throws eval.EvalException {
        // A null or empty argument list has nothing to substitute, so the call itself is returned.
        if (arguments != null && arguments.size() > 0) {
            List<eval.Node> list = new ArrayList<>();
            for (eval.Node n : (List<eval.Node>) arguments) {
                list.add(n.substitute(variable, value));
            }
            return new ListExpression(super.executor, list);
        }
        return this;
    }

    @Override
    public limits.LimitValue evaluateWith(limits.LimitPoint point) throws eval.EvalException {
        return expand().evaluateWith(point);
    }

    @Override
    public Expression simplify() throws eval.EvalException {
        return expand().simplify();
    }

    @Override
    public calc.expr.Expr evaluateNumeric(eval.EvalContext ctx) throws eval.EvalException {
        eval.Reference n = super.evaluateNumeric(ctx);
        if (!(n instanceof calc.expr.Expr)) {
            // A call whose result is a reference that is not a number, such as a list or matrix,
            // is rejected here.
            throw new eval.EvalException("Not number");
        }
        return (calc.expr.Expr) n;
    }

    @Override
    public Expression derivative(eval.Variable wrt) throws eval.EvalException {
        return expand().derivative(wrt);
    }
}
