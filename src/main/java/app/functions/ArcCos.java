/*
 * Represents the inverse cosine as an expression node that evaluates numbers, builds its
 * derivative and answers limit queries. Real arguments in [-1, 1] are evaluated with Math.acos and
 * returned as a radian MeasuredQuantity. Arguments outside that interval, and complex input, take
 * a branch built on the logarithm from LnFunction. rebuild and simplifyOperand both wrap the new
 * argument in another ArcCos.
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

public class ArcCos extends FunctionNode implements TrigFunction {

    public ArcCos(final Expression expression) {
        super("arccos", expression);
    }

    @Override
    protected Expression rebuild(final Expression argument) {
        return new ArcCos(argument);
    }

    @Override
    protected Expr transformNumber(Expr argument) throws EvalException {
        if (argument instanceof ComplexValue) {
            Expr iz = argument.multiply(argument).divide(BigIntValue.ONE).negate().add(BigIntValue.ONE);
            Expr izp1 = new Power(iz, new DoubleValue(0.5)).evaluateNumeric(null);
            Expr logNumber = argument.add(ComplexValue.I.multiply(izp1));
            Expr logResult = LnFunction.logOperation.transformNumber(logNumber);
            return ComplexValue.I.multiply(logResult).negate();
        }

        // A non-complex argument must be a RealValue, because out-of-range values are cast to one
        // to form a complex number with zero imaginary part; for example 2 becomes 2+0i and
        // recurses into the complex branch.
        double a = NumberUtils.toDouble(argument);
        if (a > 1 || a < -1) {
            return transformNumber(new ComplexValue((RealValue) argument, BigIntValue.ZERO));
        }
        double result = Math.acos(a);
        // Results closer to zero than 1e-14 are snapped to exactly 0; acos(0.5), about 1.0472
        // radians, is left alone.
        if (Math.abs(result) < 1.0E-14) result = 0d;
        return new MeasuredQuantity(new DoubleValue(result),
                AngleMeasure.RADIAN);
    }

    @Override
    protected Expression derive(final Expression variable) {
        // variable is multiplied onto the derivative, so zero short-circuits to 0 and one returns
        // the derivative bare.
        if (NumberUtils.isZero(variable)) {
            return BigIntValue.ZERO;
        }
        // =-1/sqrt(1-x^2)
        Negation derivative = new Negation(
                new Multiplication(BigIntValue.ONE,
                        new Sqrt(new Subtraction(BigIntValue.ONE,
                                new Power((Expression) argument, BigIntValue.TWO)))));
        if (NumberUtils.isOne(variable)) {
            return derivative;
        }
        return new Multiplication2(derivative, variable);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint limitPoint) throws EvalException {
        // Infinite arguments get no special case; the limit value goes straight to
        // transformNumber.
        return new LimitValue(transformNumber(arg.getValue()));
    }

    @Override
    protected Expression simplifyOperand(final Expression arg) {
        return new ArcCos(arg);
    }

    public ArcCos(
            final Expression expression,
            final Options options) {
        super("arccos", expression, options);
    }

}
