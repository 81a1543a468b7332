/*
 * Applies NumberUtils.withRounding with octal notation to a numeric operand, and wraps a symbolic
 * operand in a new oct node. The FunctionNode base drives evaluation and calls the protected hooks
 * here.
 */
package expr;

import app.engine.FormatSettings;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import limits.LimitPoint;
import limits.LimitValue;

public class OctFunction extends FunctionNode {

    public OctFunction(Expression operand) {
        super("oct", operand);
    }

    @Override
    protected Expression rebuild(Expression operand) {
        return new OctFunction(operand);
    }

    @Override
    protected Expr transformNumber(Expr value) {
        return NumberUtils.withRounding(value, FormatSettings.NumberNotation.OCTAL);
    }

    /**
     * This hook does no differentiation. A numeric operand gets the octal treatment and any other
     * operand is rewrapped, the same as simplifyOperand.
     */
    @Override
    protected Expression derive(Expression operand) {
        if (operand instanceof Expr) {
            Expr value = (Expr) operand;

            return transformNumber(value);
        } else {
            return new OctFunction(operand);
        }
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue value, LimitPoint limitPoint) {
        // The limit point is ignored, and only the value is converted and rewrapped.
        return new LimitValue(transformNumber(value.getValue()));
    }

    @Override
    protected Expression simplifyOperand(Expression operand) {
        if (operand instanceof Expr) {
            Expr value = (Expr) operand;
            return transformNumber(value);
        } else {
            return new OctFunction(operand);
        }
    }

    public OctFunction(Expression operand, Options options) {
        super("oct", operand, options);
    }
}
