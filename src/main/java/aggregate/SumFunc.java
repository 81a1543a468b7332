/*
 * Adds all flattened argument values, so a list argument holding 1 and 2 plus a plain 3 sums to 6.
 */
package aggregate;

import java.util.List;

import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import expr.Expression;

public class SumFunc extends AggregateFunc {

    public SumFunc(List<Expression> values) {
        super("sum", values);
    }

    public SumFunc(List<Expression> values, Options options) {
        super("sum", values, options);
    }

    /**
     * Starts from the first element rather than a zero constant, so an empty list throws from
     * get(0).
     */
    protected static RealValue sumOf(List<RealValue> values) {
        RealValue sum = values.get(0);
        int count = values.size();
        for (int index = 1; index < count; ++index) {
            sum = sum.add(values.get(index));
        }
        return sum;
    }

    @Override
    protected Expr compute(List<RealValue> values) {
        return sumOf(values);
    }

    @Override
    protected AggregateFunc withArgs(List<Expression> arguments) {
        return new SumFunc(arguments);
    }

}
