/*
 * Computes the correlation of two value lists by dividing their covariance by the square root of
 * the product of their variances. evaluateNumeric demands exactly two arguments and flattens each
 * one separately with addValue, bypassing the inherited single-list compute path.
 */
package aggregate;

import java.util.ArrayList;
import java.util.List;

import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import expr.Expression;
import expr.Sqrt;

public class CorrFunc extends AggregateFunc {

    /**
     * Selects the name corr or corrp and is passed to both the covariance and variance helpers, so
     * their divisors match.
     */
    private boolean sample;

    public CorrFunc(List<Expression> values, boolean sample) {
        super(sample ? "corr" : "corrp", values);
        this.sample = sample;
    }

    public CorrFunc(List<Expression> values, boolean sample, Options options) {
        super(sample ? "corr" : "corrp", values, options);
        this.sample = sample;
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        throw new EvalException("CorrFunc");
    }

    /**
     * For [1, 2, 3] and [2, 4, 6] in sample mode, covariance is 2 and the variances are 1 and 4,
     * so the result is 2 / sqrt(4) = 1. A constant list has zero variance and is rejected before
     * any division.
     */
    protected Expr correlate(List<RealValue> first, List<RealValue> second) throws EvalException {
        RealValue covariance = CovFunc.covariance(first, second, sample);
        RealValue varianceF = VarFunc.variance(first, sample);
        if (NumberUtils.isZero(varianceF)) {
            throw new EvalException("Zero varience");
        }
        RealValue varianceS = VarFunc.variance(second, sample);
        if (NumberUtils.isZero(varianceS)) {
            throw new EvalException("Zero varience");
        }
        Expr root = new Sqrt(varianceF.multiply(varianceS)).evaluateNumeric(null);
        return covariance.divide(root);
    }

    @Override
    protected CorrFunc withArgs(List<Expression> arguments) {
        return new CorrFunc(arguments, sample);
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
        return correlate(firstList, secondList);
    }
}
