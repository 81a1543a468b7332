/*
 * Returns the median of all flattened argument values by sorting the list in place and then
 * picking or averaging the middle elements.
 */
package aggregate;

import java.util.Collections;
import java.util.List;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import expr.Expression;

public class MedianFunc extends AggregateFunc {

    public MedianFunc(List<Expression> values) {
        super("median", values);
    }

    public MedianFunc(List<Expression> values, Options options) {
        super("median", values, options);
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        Collections.sort(values);
        int count = values.size();
        if (count == 0) {
            throw new EvalException("Empty");
        }
        // Odd counts return the single middle element. For an even count such as sorted [1, 2, 3,
        // 4], indices 1 and 2 are averaged: (2 + 3) / 2 = 2.5.
        if ((count & 1) == 1) {
            return values.get((count - 1) / 2);
        }
        return values.get((count / 2) - 1).add(values.get(count / 2)).divide(BigIntValue.TWO);
    }

    @Override
    protected MedianFunc withArgs(List<Expression> arguments) {
        return new MedianFunc(arguments);
    }

}
