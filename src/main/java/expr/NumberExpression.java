/*
 * Wraps an arbitrary Node so it can stand where a numeric Expression is required. Each operation
 * first simplifies or substitutes into the wrapped node, then unwraps the result. An Expression is
 * returned directly, a ScalarMatrix gives its scalar, a one-element ListResult gives its item, and
 * a single-parameter FunctionCall is expanded. Any other shape makes evaluateWith and derivative
 * throw, while simplify and substitute keep it wrapped.
 */
package expr;

import app.expr2.ExpressionWrapper;
import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.FunctionCall;
import eval.Node;
import eval.Variable;
import algebra.ListResult;
import algebra.ScalarMatrix;
import limits.LimitPoint;
import limits.LimitValue;

public class NumberExpression extends ExpressionWrapper implements Expression {

    public NumberExpression(Node node) {
        super(node);
    }

    @Override
    public LimitValue evaluateWith(LimitPoint limitPoint) throws EvalException {
        // The wrapped node is simplified again on every call, and the result is not stored.
        Node simplified = wrapped.simplify();

        if (simplified instanceof Expression) {
            return ((Expression) simplified).evaluateWith(limitPoint);
        }

        if (simplified instanceof ScalarMatrix) {
            return ((ScalarMatrix) simplified).getScalar().evaluateWith(limitPoint);
        }

        // Lists of any other size, including empty ones, fall through to the later checks.
        if (simplified instanceof ListResult && ((ListResult) simplified).getSize() == 1) {
            return ((ListResult) simplified).getItem(0).evaluateWith(limitPoint);
        }

        // This is eval.FunctionCall, not the app.expr2.FunctionCall that gcd and lcm extend.
        if (simplified instanceof FunctionCall && ((FunctionCall) simplified).isSingleParameter()) {
            return ((FunctionCall) simplified).expand().evaluateWith(limitPoint);
        }

        throw new EvalException("Not number expression");
    }

    @Override
    public Expression derivative(Variable variable) throws EvalException {
        Node simplified = wrapped.simplify();

        if (simplified instanceof Expression) {
            return ((Expression) simplified).derivative(variable);
        }

        if (simplified instanceof ScalarMatrix) {
            return ((ScalarMatrix) simplified).getScalar().derivative(variable);
        }

        if (simplified instanceof ListResult && ((ListResult) simplified).getSize() == 1) {
            return ((ListResult) simplified).getItem(0).derivative(variable);
        }

        if (simplified instanceof FunctionCall && ((FunctionCall) simplified).isSingleParameter()) {
            return ((FunctionCall) simplified).expand().derivative(variable);
        }

        throw new EvalException("Not number expression");
    }

    @Override
    public ArgumentType type() {
        return ArgumentType.Number;
    }

    @Override
    public Expression substitute(Variable variable, Node node) throws EvalException {
        // Unlike simplify, substitute does not expand single-parameter FunctionCalls. Those
        // results, and any other non-numeric ones, are wrapped again.
        Node substituted = wrapped.substitute(variable, node);

        if (substituted instanceof Expression) {
            return (Expression) substituted;
        }

        if (substituted instanceof ScalarMatrix) {
            return ((ScalarMatrix) substituted).getScalar();
        }

        if (substituted instanceof ListResult && ((ListResult) substituted).getSize() == 1) {
            return ((ListResult) substituted).getItem(0);
        }
        return new NumberExpression(substituted);
    }

    @Override
    public Expression simplify() throws EvalException {
        Node simplified = wrapped.simplify();

        if (simplified instanceof Expression) {
            return (Expression) simplified;
        }

        if (simplified instanceof ScalarMatrix) {
            return ((ScalarMatrix) simplified).getScalar();
        }

        if (simplified instanceof ListResult && ((ListResult) simplified).getSize() == 1) {
            return ((ListResult) simplified).getItem(0);
        }

        if (simplified instanceof FunctionCall && ((FunctionCall) simplified).isSingleParameter()) {
            return ((FunctionCall) simplified).expand().simplify();
        }

        // The comparison is by identity. A new wrapper is made only when simplify returned a
        // different object, so an unchanged node keeps this instance.
        if (simplified != wrapped) {
            return new NumberExpression(simplified);
        }
        return this;
    }

    @Override
    public Expr evaluateNumeric(EvalContext environment) throws EvalException {
        // Numeric evaluation skips the unwrapping rules above and relies only on the wrapped
        // node's evaluateNumeric followed by compute().
        Expr result = wrapped.evaluateNumeric(environment).compute();

        return result;
    }
}
