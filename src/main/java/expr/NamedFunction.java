/*
 * A named variable used as an expression. Limits, derivatives and numeric values all depend on
 * whether this variable matches the one being varied. In evaluateWith, the limit variable takes
 * the point's value, with identity growth attached when the point is infinite, while any other
 * variable gives NAN. The derivative is 1 for the matching variable or a null wrt and 0 otherwise.
 * Numeric evaluation accepts a number directly or unwraps a scalar matrix, and throws
 * UndefinedVariableException for anything else.
 */
package expr;

public class NamedFunction extends eval.Variable implements Expression {
    public NamedFunction(String name, eval.Node index) {
        super(name, index);
    }

    public NamedFunction(String name, eval.Node index, config.VariableInfo parentDetail) {
        super(name, index, parentDetail);
    }

    public NamedFunction(eval.Variable v) {
        super(v.getName(), v.getIndex());
    }

    @Override
    public eval.Node.ArgumentType type() {
        return eval.Node.ArgumentType.Number;
    }

    @Override
    public Expression substitute(eval.Variable variable, eval.Node value) throws eval.EvalException {
        // The superclass substitution may return a matrix-valued node, so the result is converted
        // back into an Expression.
        return algebra.MatrixUtils.toExpression(super.substitute(variable, value));
    }

    @Override
    public limits.LimitValue evaluateWith(limits.LimitPoint point) throws eval.EvalException {
        if (matchesShallow(point.getVariable())) {
            calc.expr.Expr value = point.getValue();
            // At x→-∞ the growth is the negated identity, so the value and its growth carry the
            // same sign.
            if (point.isInfinite()) {
                if (value.signum() < 0) {
                    return new limits.LimitValue(value, limits.Growth.identity.negate());
                }
                return new limits.LimitValue(value, limits.Growth.identity);
            }
            return new limits.LimitValue(value);
        }
        return limits.LimitValue.NAN;
    }

    @Override
    public Expression simplify() throws eval.EvalException {
        return this;
    }

    @Override
    public Expression derivative(eval.Variable wrt) throws eval.EvalException {
        if (wrt == null || matchesShallow(wrt)) {
            return calc.expr.BigIntValue.ONE;
        }
        return calc.expr.BigIntValue.ZERO;
    }

    @Override
    public calc.expr.Expr evaluateNumeric(eval.EvalContext ctx) throws eval.EvalException {
        eval.Reference t = super.evaluateNumeric(ctx);
        if (t instanceof calc.expr.Expr) {
            return (calc.expr.Expr) t;
        }
        if (t instanceof algebra.Matrix2) {
            algebra.Matrix2 m = (algebra.Matrix2) t;
            // A ScalarMatrix holds a single expression, which is evaluated in the same context;
            // any other matrix falls through to the exception.
            if (m instanceof algebra.ScalarMatrix) {
                Expression v = ((algebra.ScalarMatrix) m).getScalar();
                return v.evaluateNumeric(ctx);
            }
        }
        throw new eval.UndefinedVariableException(this);
    }
}
