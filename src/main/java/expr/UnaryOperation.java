/*
 * Base for expression nodes that have one operand. The derivative is the operand's derivative
 * passed through simplifyOperand. Substitution keeps this node when the operand comes back as the
 * very same object, and otherwise builds a copy with newInstance. Limits pass the operand's limit
 * to combineOperand. Subclasses supply these three hooks.
 */
package expr;

public abstract class UnaryOperation extends app.expr2.AbstractUnaryExpression implements Expression {
    public UnaryOperation(Expression operand) {
        super(operand);
    }

    public UnaryOperation(Expression operand, config.ExpressionMetadata parent) {
        super(operand, parent);
    }

    @Override
    public eval.Node.ArgumentType type() {
        return eval.Node.ArgumentType.Number;
    }

    @Override
    public Expression derivative(eval.Variable wrt) throws eval.EvalException {
        if (operand == null) {
            // A node without an operand has no derivative and throws.
            throw new eval.EvalException();
        }
        return simplifyOperand(((Expression) operand).derivative(wrt));
    }

    @Override
    public Expression substitute(eval.Variable variable, eval.Node value) throws eval.EvalException {
        Expression arg = ((Expression) operand).substitute(variable, value);
        // An identity check, so an unchanged operand does not trigger allocation of a new node.
        if (arg == operand) {
            return this;
        }
        return newInstance(arg);
    }

    @Override
    public limits.LimitValue evaluateWith(limits.LimitPoint point) throws eval.EvalException {
        return combineOperand(((Expression) operand).evaluateWith(point), point);
    }

    protected abstract limits.LimitValue combineOperand(limits.LimitValue operandRes, limits.LimitPoint point) throws eval.EvalException;

    protected abstract Expression simplifyOperand(Expression operand) throws eval.EvalException;

    protected abstract Expression newInstance(Expression arg);
}
