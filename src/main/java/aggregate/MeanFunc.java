/*
 * Averages the flattened argument values under the name mean or avg. The static meanOf helper also
 * serves the variance and covariance code.
 */
package aggregate;

import java.util.List;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import expr.Expression;

public class MeanFunc extends AggregateFunc {

    public MeanFunc(List<Expression> values, boolean mean) {
        super(mean ? "mean" : "avg", values);
    }

    public MeanFunc(List<Expression> values, boolean mean, Options options) {
        super(mean ? "mean" : "avg", values, options);
    }

    /**
     * Adds the values starting from the first element and divides by the count as an exact
     * integer, so [1, 2, 4] gives 7 divided by 3. An empty list throws from get(0).
     */
    protected static RealValue meanOf(List<RealValue> values) {
        RealValue total = values.get(0);
        int count = values.size();
        for (int index = 1; index < count; ++index) {
            total = total.add(values.get(index));
        }
        return total.divide(new BigIntValue(count));
    }

    @Override
    protected Expr compute(List<RealValue> values) {
        return meanOf(values);
    }

    @Override
    protected AggregateFunc withArgs(List<Expression> arguments) {
        // The boolean is not stored, so it is recovered from the call's name.
        return new MeanFunc(arguments, "mean".equals(name));
    }

}
