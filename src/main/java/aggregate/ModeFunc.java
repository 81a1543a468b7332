/*
 * Returns the single most frequent flattened value. Occurrences are counted in a TreeMap keyed by
 * the values themselves, and the method throws when the highest count is shared.
 */
package aggregate;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import expr.Expression;

public class ModeFunc extends AggregateFunc {

    public ModeFunc(List<Expression> values) {
        super("mode", values);
    }

    public ModeFunc(List<Expression> values, Options options) {
        super("mode", values, options);
    }

    @Override
    protected Expr compute(List<RealValue> values) throws EvalException {
        int count = values.size();
        if (count == 0) {
            throw new EvalException("Empty");
        }
        if (count == 1) {
            return values.get(0);
        }
        // A TreeMap groups values by compareTo, so values that compare equal share one count.
        Map<RealValue, Integer> counts = new TreeMap<RealValue, Integer>();
        int countMax = 1;
        for (RealValue value : values) {
            Integer sum = counts.get(value);
            if (sum == null) {
                counts.put(value, 1);
            } else {
                counts.put(value, sum + 1);
                // sum is the count before this occurrence, so the new count sum + 1 exceeds the
                // maximum exactly when sum >= countMax.
                if (sum >= countMax) {
                    countMax = sum + 1;
                }
            }
        }
        // The mode must be unique among the most frequent values.
        RealValue maxVal = null;
        // If every value is distinct, countMax stays 1 and every entry matches, so [2, 5, 1]
        // throws. [2, 5, 2, 5] throws too, while [2, 5, 2] returns 2.
        for (Map.Entry<RealValue, Integer> entry : counts.entrySet()) {
            if (entry.getValue() == countMax) {
                if (maxVal != null) {
                    throw new EvalException("Duplicate");
                }
                maxVal = entry.getKey();
            }
        }
        return maxVal;
    }

    @Override
    protected ModeFunc withArgs(List<Expression> arguments) {
        return new ModeFunc(arguments);
    }

}
