/*
 * Represents the inverse secant as an expression node. Real arguments with |x| >= 1 are evaluated
 * as acos(1/x) in radians. Arguments strictly inside (-1, 1) are recast as complex and, like
 * complex input, passed through a logarithm from LnFunction. The derivative follows the
 * inverse-cosecant structure without the negation, and limits go straight to transformNumber.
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
import expr.Power;
import expr.Sqrt;
import expr.Subtraction;
import limits.LimitPoint;
import limits.LimitValue;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class ArcSec extends FunctionNode implements TrigFunction {
    public ArcSec(final Expression expression) {
        super("arcsec", expression);
    }

    @Override
    protected Expression rebuild(final Expression argument) {
        return new ArcSec(argument);
    }

    @Override
    protected Expr transformNumber(Expr argument) throws EvalException {
        if (argument instanceof ComplexValue) {
            Expr a1 = ComplexValue.ONE.subtract(argument);
            Expr squared = a1.multiply(a1).divide(BigIntValue.ONE);
            Expr a4 = a1.add(new Power(squared, new DoubleValue(0.5)).evaluateNumeric(null));
            Expr logResult = LnFunction.logOperation.transformNumber(a4);
            return ComplexValue.I.multiply(logResult).negate();
        }

        // The cast requires a non-complex argument to be a RealValue. For example, x = 2 gives
        // acos(0.5) ≈ 1.0472, x = -1 gives acos(-1) = pi, and x = 0.5 becomes 0.5+0i.
        double a = NumberUtils.toDouble(argument);
        if (a < 1 && a > -1) {
            return transformNumber(new ComplexValue((RealValue) argument, BigIntValue.ZERO));
        }
        double result = Math.acos(1 / a);
        // acos(1) is exactly 0; the snap catches results within 1e-14 of zero left by rounding for
        // x near 1.
        if (Math.abs(result) < 1.0E-14) result = 0d;
        return new MeasuredQuantity(new DoubleValue(result), AngleMeasure.RADIAN);
    }

    @Override
    protected Expression derive(final Expression variable) {
        // variable is multiplied onto the result; zero returns 0 and one returns the derivative
        // bare.
        if (NumberUtils.isZero(variable)) {
            return BigIntValue.ZERO;
        }
        // One Power node is reused in both places the square appears.
        Power square = new Power((Expression) argument, BigIntValue.TWO);
        // =1/(x^2sqrt(1-1/x^2))
        Multiplication derivative = new Multiplication(BigIntValue.ONE,
                new Multiplication2(square,
                        new Sqrt(new Subtraction(BigIntValue.ONE,
                                new Multiplication(BigIntValue.ONE, square)))));
        if (NumberUtils.isOne(variable)) {
            return derivative;
        }
        return new Multiplication2(derivative, variable);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint limitPoint) throws EvalException {
        // Infinite arguments get no special case here, unlike in ArcCsc and ArcCot.
        return new LimitValue(transformNumber(arg.getValue()));
    }

    @Override
    protected Expression simplifyOperand(final Expression arg) {
        return new ArcSec(arg);
    }

    public ArcSec(
            final Expression expression,
            final Options options) {
        super("arcsec", expression, options);
    }

}
