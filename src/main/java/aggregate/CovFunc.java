/*
 * Computes the covariance of two equally long value lists. evaluateNumeric requires exactly two
 * arguments, flattens each into its own list, and passes them to the static covariance helper with
 * this call's sample flag. CorrFunc reuses that helper.
 */
package aggregate;

import java.util.ArrayList;
import java.util.List;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import expr.Expression;

public class CovFunc extends AggregateFunc {

    /**
     * True divides by n - 1 and names the call cov; false divides by n and names it covp.
     */
    protected boolean sample;

    public CovFunc(List<Expression> values, boolean sample) {
        super(sample ? "cov" : "covp", values);
        this.sample = sample;
    }

    public CovFunc(List<Expression> values, boolean sample, Options options) {
        super(sample ? "cov" : "covp", values, options);
        this.sample = sample;
    }

    protected static RealValue covariance(List<RealValue> first, List<RealValue> second, boolean sample) throws EvalException {
        int count = first.size();
        // Mismatched lengths are checked before emptiness, so one empty list paired with a
        // non-empty one reports unequal size.
        if (count != second.size()) {
            throw new EvalException("Not equal size");
        }
        if (count == 0) {
            throw new EvalException("Empty");
        }
        // One pair has no sample covariance, so sample mode throws while population mode returns
        // zero.
        if (count == 1) {
            if (sample) {
                throw new EvalException("Empty");
            } else {
                return BigIntValue.ZERO;
            }
        }
        RealValue meanF = MeanFunc.meanOf(first);
        RealValue meanS = MeanFunc.meanOf(second);
        count = first.size();
        RealValue result = BigIntValue.ZERO;
        // Sums the products of paired deviations from each list's mean. For [1, 2, 3] and [2, 4,
        // 6] the sum is 2 + 0 + 2 = 4, giving 2 in sample mode and 4/3 in population mode.
        for (int index = 0; index < count; ++index) {
            result = result.add(first.get(index).subtract(meanF).multiply(second.get(index).subtract(meanS)));
        }
        return result.divide(new BigIntValue(sample ? count - 1 : count));
    }

    @Override
    protected CovFunc withArgs(List<Expression> arguments) {
        return new CovFunc(arguments, sample);
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        throw new EvalException("CovFunc");
    }

    protected Expr covarianceOf(List<RealValue> first, List<RealValue> second) throws EvalException {
        return covariance(first, second, sample);
    }

    @Override
    public Expr evaluateNumeric(EvalContext context) throws EvalException {
        if (arguments == null || arguments.size() != 2) {
            throw new EvalException();
        }
        List<RealValue> firstList = new ArrayList<RealValue>();
        addValue(context, firstList, ((Expression) arguments.get(0)));
        List<RealValue> secondList = new ArrayList<RealValue>();
        addValue(context, secondList, ((Expression) arguments.get(1)));
        return covarianceOf(firstList, secondList);
    }
}
