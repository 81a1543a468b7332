/*
 * Adapts a numeric operation to the unary-transformer interface. The operand is evaluated
 * numerically first and the result is dispatched by type. A RealValue goes to transformInteger and
 * a ComplexValue goes to transformRational. An ItemList is mapped one item at a time, and the
 * results are gathered into a single TermSet. Any other value type throws UnsupportedOpException.
 */
package expr;

import java.util.ArrayList;
import java.util.List;

public abstract class NumberTransformer implements app.expr2.AbstractUnaryExpression.UnaryTransformer {
    @Override
    public eval.Reference transform(eval.Node operand, eval.EvalContext ctx) throws eval.EvalException {
        // The operand is cast to Expression, so only expression nodes can be transformed.
        return evaluateNumber((Expression) operand, ctx);
    }

    public calc.expr.Expr evaluateNumber(Expression operand, eval.EvalContext ctx) throws eval.EvalException {
        return transformNumber(operand.evaluateNumeric(ctx));
    }

    public calc.expr.Expr transformNumber(calc.expr.Expr value) throws eval.EvalException {
        if (value instanceof calc.expr.RealValue) {
            return transformInteger((calc.expr.RealValue) value);
        }
        if (value instanceof calc.expr.ComplexValue) {
            return transformRational((calc.expr.ComplexValue)value);
        }
        if (value instanceof app.terms.ItemList) {
            app.terms.ItemList list = (app.terms.ItemList) value;
            List<calc.expr.Expr> result = new ArrayList<>();
            for (calc.expr.Expr item : (List<calc.expr.Expr>) list.getTerms()) {
                calc.expr.Expr item2 = transformNumber(item);
                // Items that themselves produce a list are spliced in rather than nested. An item
                // whose result holds two terms therefore adds two entries to the TermSet.
                if (item2 instanceof app.terms.ItemList) {
                    result.addAll(((app.terms.ItemList) item2).getTerms());
                } else {
                    result.add(item2);
                }
            }
            return new app.terms.TermSet(result);
        }
        throw new eval.UnsupportedOpException("Unsupported number value: "+value.getClass());
    }

    public abstract calc.expr.Expr transformInteger(calc.expr.RealValue value) throws eval.EvalException;

    public abstract calc.expr.Expr transformRational(calc.expr.ComplexValue value) throws eval.EvalException;
}
