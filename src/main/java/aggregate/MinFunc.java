/*
 * Returns the smallest of all flattened argument values by a single linear scan using
 * compareValue.
 */
package aggregate;

import java.util.List;

import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import expr.Expression;

public class MinFunc extends AggregateFunc {

    public MinFunc(List<Expression> values) {
        super("min", values);
    }

    public MinFunc(List<Expression> values, Options options) {
        super("min", values, options);
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        // Starting from the first value means an empty list throws IndexOutOfBoundsException from
        // get.
        RealValue currentValue = values.get(0);
        for (int index = 1; index < values.size(); ++index) {
            RealValue next = values.get(index);
            // Strictly greater-than keeps the earliest of equal minima, so [5, 1, 1] returns the 1
            // at position 1.
            if (currentValue.compareValue(next) > 0) {
                currentValue = next;
            }
        }
        return currentValue;
    }

    @Override
    protected MinFunc withArgs(List<Expression> arguments) {
        return new MinFunc(arguments);
    }

}
