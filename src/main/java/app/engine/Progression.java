/*
 * Maps a position or an integer index to a RealValue along a progression. Each subclass adds an
 * offset set through setOffset. ExprProgression evaluates an expression with a variable bound to
 * the input. DecimalProgression multiplies exactly with BigDecimal. The scaled, linear and
 * exponential forms compute in double.
 */
package app.engine;

import java.math.BigDecimal;

import calc.expr.BigIntValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;
import expr.Expression;

public abstract class Progression {
    /**
     * Takes a fractional position. pointAtIndex takes a whole step number, which some subclasses
     * keep exact.
     */
    public abstract RealValue pointAt(double position) throws EvalException;

    public abstract RealValue pointAtIndex(long index) throws EvalException;

    /**
     * The exact progressions treat a null offset as none. The double-based ones convert the offset
     * to a double, which defaults to 0 before any call.
     */
    public abstract void setOffset(RealValue offset);

    public static class ExprProgression extends Progression {
        private final Expression expr;
        private final Variable varRef;
        private final EvalContext context;
        private RealValue offset;

        public ExprProgression(Expression expr, EvalContext context, Variable varRef) {
            this.expr = expr;
            this.context = context;
            this.varRef = varRef;
        }

        public RealValue pointAt(double position) throws EvalException {
            // Writes the position into the shared context before evaluating, so calls on the same
            // context overwrite each other's binding of varRef.
            context.setVariable(varRef, new DoubleValue(position));
            Expr result = expr.evaluateNumeric(context);
            RealValue offsetValue = offset;
            if (offsetValue != null) {
                // The offset is added before the type test, so a sum that is not a RealValue also
                // ends in an EvalException.
                result = result.add(offsetValue);
            }
            if (!(result instanceof RealValue)) {
                Expression exprValue = expr;
                EvalContext contextValue = context;
                String message = "Cannot compute step: " + exprValue + " {" + contextValue + "} pos=" + position;
                throw new EvalException(message);
            }
            return (RealValue)result;
        }

        public RealValue pointAtIndex(long index) throws EvalException {
            // Binds the index as a BigIntValue rather than a double, so large indexes reach the
            // expression exactly.
            context.setVariable(varRef, new BigIntValue(index));
            Expr result = expr.evaluateNumeric(context);
            RealValue offsetValue = offset;
            if (offsetValue != null) {
                result = result.add(offsetValue);
            }
            if (!(result instanceof RealValue)) {
                Expression exprValue = expr;
                EvalContext contextValue = context;
                String message = "Cannot compute step: " + exprValue + " {" + contextValue + "} pos=" + index;
                throw new EvalException(message);
            }
            return (RealValue)result;
        }

        @Override
        public void setOffset(RealValue offset) {
            this.offset = offset;
        }
    }

    public static class DecimalProgression extends Progression {
        private final BigDecimal slope;
        private RealValue offset;

        public DecimalProgression(BigDecimal slope) {
            this.slope = slope;
        }

        public RealValue pointAt(double position) {
            // BigDecimal.valueOf uses the double's decimal string form, and a NaN or infinite
            // position throws NumberFormatException.
            RealValue value = new Decimal(slope.multiply(BigDecimal.valueOf(position)));
            RealValue offsetValue = offset;
            if (offsetValue != null) {
                // The offset is added, as in ExprProgression.
                // With slope 0.5, position 4 and offset 1, the result is 3.0.
                return value.add(offsetValue);
            }
            return value;
        }

        public RealValue pointAtIndex(long index) {
            // Integer index times the slope stays exact. Slope 0.1 at index 3 gives 0.3 with no
            // rounding.
            RealValue value = new Decimal(slope.multiply(BigDecimal.valueOf(index)));
            RealValue offsetValue = offset;
            if (offsetValue != null) {
                return value.add(offsetValue);
            }
            return value;
        }

        public void setOffset(RealValue offset) {
            this.offset = offset;
        }
    }

    public static class ScaledProgression extends Progression {
        private final double scale;
        private final long divisor;
        private double offset;

        public ScaledProgression(double scale, long divisor) {
            this.scale = scale;
            this.divisor = divisor;
        }

        public RealValue pointAt(double position) {
            // Multiplies before dividing in double arithmetic: scale 2, divisor 4, position 3 and
            // offset 1 give 6/4 + 1 = 2.5. A divisor of 0 gives an infinite or NaN value instead
            // of an exception.
            return new DoubleValue(scale * position / divisor + offset);
        }

        public RealValue pointAtIndex(long index) {
            return new DoubleValue(scale * index / divisor + offset);
        }

        public void setOffset(RealValue offset) {
            this.offset = NumberUtils.toDouble(offset);
        }
    }

    public static class LinearProgression extends Progression {
        private final double slope;
        private double offset;

        public LinearProgression(double slope) {
            this.slope = slope;
        }

        public RealValue pointAt(double position) {
            // Slope 0.25 at position 8 with offset -1 gives 2 - 1 = 1.0.
            return new DoubleValue(slope * position + offset);
        }

        public RealValue pointAtIndex(long index) {
            return new DoubleValue(slope * index + offset);
        }

        public void setOffset(RealValue offset) {
            this.offset = NumberUtils.toDouble(offset);
        }
    }

    public static class ExpProgression extends Progression {
        private final double base;
        private final double rate;
        private double offset;

        public ExpProgression(double base, double rate) {
            this.base = base;
            this.rate = rate;
        }

        public RealValue pointAt(double x) {
            // The offset is added after the power: base 10, rate 0.5 and x 4 give 10^2 = 100, plus
            // the offset.
            return new DoubleValue(Math.pow(base, rate * x) + offset);
        }

        public RealValue pointAtIndex(long n) {
            return new DoubleValue(Math.pow(base, rate * n) + offset);
        }

        public void setOffset(RealValue offset) {
            this.offset = NumberUtils.toDouble(offset);
        }
    }
}
