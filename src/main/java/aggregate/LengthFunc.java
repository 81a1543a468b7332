/*
 * Counts the values produced by flattening all arguments, so a three-element list argument plus a
 * plain 4 gives 4. Null list elements are not counted.
 */
package aggregate;

import java.util.List;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import expr.Expression;

public class LengthFunc extends AggregateFunc {

    public LengthFunc(List<Expression> values) {
        super("length", values);
    }

    public LengthFunc(List<Expression> values, Options options) {
        super("length", values, options);
    }

    @Override
    protected Expr compute(List<RealValue> values) {
        return new BigIntValue(values.size());
    }

    @Override
    protected AggregateFunc withArgs(List<Expression> arguments) {
        return new LengthFunc(arguments);
    }

}
