/*
 * Computes a quantile of the first argument's flattened values at the fraction given by the second
 * argument. evaluateNumeric requires exactly two arguments and a real fraction. quantileOf checks
 * that the fraction lies in [0, 1], sorts the values in place and interpolates between neighbours.
 */
package aggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import expr.Expression;

public class QuantileFunc extends AggregateFunc {

    public QuantileFunc(List<Expression> values) {
        super("quantile", values);
    }

    public QuantileFunc(List<Expression> values, Options options) {
        super("quantile", values, options);
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        throw new EvalException("CovFunc");
    }

    protected Expr quantileOf(List<RealValue> values, RealValue quantile) throws EvalException {
        int count = values.size();
        if (count == 0) {
            throw new EvalException("Empty");
        }
        if (quantile.signum() < 0) {
            throw new EvalException("Negative");
        }
        if (quantile.compareValue(BigIntValue.ONE) > 0) {
            throw new EvalException("Greater than 1");
        }
        Collections.sort(values);
        // Position between neighbouring sorted values, interpolated linearly.
        double valueQ = NumberUtils.toDouble(quantile.multiply(new BigIntValue(--count)));
        int valueI = (int) valueQ;
        double valueF = valueI;
        // A whole position returns that element directly, which keeps fraction 1 from reading past
        // the end. Otherwise position 1.5 gives 20 + (30 - 20) * 0.5 = 25.
        if (valueF == valueQ) {
            return values.get(valueI);
        } else {
            RealValue valueX = values.get(valueI);
            // The fractional part enters the arithmetic as a DoubleValue.
            return valueX.add(values.get(valueI + 1).subtract(valueX).multiply(new DoubleValue(valueQ - valueF)));
        }
    }

    @Override
    protected QuantileFunc withArgs(List<Expression> arguments) {
        return new QuantileFunc(arguments);
    }

    @Override
    public Expr evaluateNumeric(EvalContext context) throws EvalException {
        if (arguments == null || arguments.size() != 2) {
            throw new EvalException();
        }
        List<RealValue> realList = new ArrayList<RealValue>();
        addValue(context, realList, ((Expression) arguments.get(0)));
        Expr value = ((Expression) arguments.get(1)).evaluateNumeric(context);
        if (!(value instanceof RealValue)) {
            throw new EvalException();
        }
        return quantileOf(realList, (RealValue)value);
    }
}
