/*
 * Takes the square root of the sample or population variance of the flattened values, under the
 * name stdev or stdevp.
 */
package aggregate;

import java.util.List;

import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import expr.Expression;
import expr.Sqrt;

public class StdevFunc extends AggregateFunc {

    private boolean sample;

    public StdevFunc(List<Expression> values, boolean sample) {
        super(sample ? "stdev" : "stdevp", values);
        this.sample = sample;
    }

    public StdevFunc(List<Expression> values, boolean sample, Options options) {
        super(sample ? "stdev" : "stdevp", values, options);
        this.sample = sample;
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        // For [2, 4, 4, 4, 5, 5, 7, 9] in population mode the variance is 32 / 8 = 4, so the
        // result is 2.
        RealValue sum = VarFunc.variance(values, sample);
        return new Sqrt(sum).evaluateNumeric(null);
    }

    @Override
    protected StdevFunc withArgs(List<Expression> arguments) {
        return new StdevFunc(arguments, sample);
    }

}
