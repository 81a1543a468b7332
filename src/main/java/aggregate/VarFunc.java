/*
 * Computes the sample or population variance of the flattened argument values, named var or varp.
 * The static variance helper also backs StdevFunc and CorrFunc.
 */
package aggregate;

import java.util.List;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import expr.Expression;

public class VarFunc extends AggregateFunc {

    private boolean sample;

    public VarFunc(List<Expression> values, boolean sample) {
        super(sample ? "var" : "varp", values);
        this.sample = sample;
    }

    public VarFunc(List<Expression> values, boolean sample, Options options) {
        super(sample ? "var" : "varp", values, options);
        this.sample = sample;
    }

    protected static RealValue variance(List<RealValue> values, boolean sample) throws EvalException {
        int count = values.size();
        if (count == 0) {
            throw new EvalException("Empty");
        }
        // A single value has no sample variance, so sample mode throws while population mode
        // returns zero.
        if (count == 1) {
            if (sample) {
                throw new EvalException("Empty");
            } else {
                return BigIntValue.ZERO;
            }
        }
        RealValue mean = MeanFunc.meanOf(values);
        count = values.size();
        RealValue result = BigIntValue.ZERO;
        // Sums squared deviations from the mean and divides by n - 1 or n. For [1, 2, 3] the sum
        // is 2, giving 1 in sample mode and 2/3 in population mode.
        for (int index = 0; index < count; ++index) {
            RealValue value = values.get(index).subtract(mean);
            result = result.add(value.multiply(value));
        }
        return result.divide(new BigIntValue(sample ? count - 1 : count));
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        return variance(values, sample);
    }

    @Override
    protected VarFunc withArgs(List<Expression> arguments) {
        return new VarFunc(arguments, sample);
    }

}
