/*
 * Represents the inverse cosecant as an expression node. Real arguments with |x| >= 1 are
 * evaluated as asin(1/x) and returned in radians. Arguments strictly between -1 and 1 are recast
 * as complex numbers and, like complex input, routed through a logarithm from LnFunction. Infinite
 * limits are answered directly with signed zeros. rebuild and simplifyOperand wrap new arguments
 * in another ArcCsc.
 */
package app.functions;

import app.expr2.TrigFunction;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Negation;
import expr.Power;
import expr.Sqrt;
import expr.Subtraction;
import limits.LimitPoint;
import limits.LimitValue;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class ArcCsc extends FunctionNode implements TrigFunction {
    public ArcCsc(final Expression expression) {
        super("arccsc", expression);
    }

    @Override
    protected Expression rebuild(final Expression argument) {
        return new ArcCsc(argument);
    }

    @Override
    protected Expr transformNumber(Expr argument) throws EvalException {
        if (argument instanceof ComplexValue) {
            Expr r1 = ComplexValue.ONE.subtract(argument);
            Expr mr1 = r1.multiply(r1).divide(BigIntValue.ONE).negate();
            Expr r2 = new Power(mr1, new DoubleValue(0.5)).evaluateNumeric(null);
            Expr logNumber = ComplexValue.I.multiply(r1).add(r2);
            Expr logResult = LnFunction.logOperation.transformNumber(logNumber);
            return ComplexValue.I.multiply(logResult).negate();
        }

        // The interval test excludes ±1, so those stay real: x = 1 gives asin(1) = pi/2 and x = 2
        // gives asin(0.5) ≈ 0.5236. x = 0.5 is recast as 0.5+0i, so a non-complex argument must be
        // a RealValue.
        double a = NumberUtils.toDouble(argument);
        if (a < 1 && a > -1) {
            return transformNumber(new ComplexValue((RealValue) argument, BigIntValue.ZERO));
        }
        double result = Math.asin(1 / a);
        // Large arguments give tiny results, and magnitudes under 1e-14 become 0; for example x =
        // 1e15 gives about 1e-15 and is snapped.
        if (Math.abs(result) < 1.0E-14) result = 0d;
        return new MeasuredQuantity(new DoubleValue(result), AngleMeasure.RADIAN);
    }

    @Override
    protected Expression derive(final Expression variable) {
        // Zero variable short-circuits to 0; one returns the derivative without the extra
        // multiplication.
        if (NumberUtils.isZero(variable)) {
            return BigIntValue.ZERO;
        }
        // One Power node is built once and shared by both places the square appears in the
        // derivative tree.
        Power square = new Power((Expression) argument, BigIntValue.TWO);
        // =-1/(x^2sqrt(1-1/x^2))
        Negation derivative = new Negation(
                new Multiplication(BigIntValue.ONE,
                        new Multiplication2(square,
                                new Sqrt(new Subtraction(BigIntValue.ONE,
                                        new Multiplication(BigIntValue.ONE, square))))));
        if (NumberUtils.isOne(variable)) {
            return derivative;
        }
        return new Multiplication2(derivative, variable);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint limitPoint) throws EvalException {
        if (arg.isInfinite()) {
            // Keeps the sign of the infinity: arccsc tends to 0 from below at negative infinity
            // and from above at positive infinity.
            return arg.getSignum() < 0 ? LimitValue.NEGATIVE_ZERO :
                    LimitValue.POSITIVE_ZERO;
        }
        return new LimitValue(transformNumber(arg.getValue()));
    }

    @Override
    protected Expression simplifyOperand(final Expression arg) {
        return new ArcCsc(arg);
    }

    public ArcCsc(
            final Expression expression,
            final Options options) {
        super("arccsc", expression, options);
    }

}
