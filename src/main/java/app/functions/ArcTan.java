/*
 * Represents the inverse tangent as an expression node. Real arguments are evaluated with
 * Math.atan, which accepts every real number, so unlike the other inverse functions no argument is
 * recast as complex. Only complex input takes the logarithm path through LnFunction. Results are
 * radian MeasuredQuantity values, and rebuild and simplifyOperand wrap the argument in a new
 * ArcTan.
 */
package app.functions;

import app.expr2.TrigFunction;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalException;
import expr.AddExpression;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Power;
import limits.LimitPoint;
import limits.LimitValue;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class ArcTan extends FunctionNode implements TrigFunction {
    public ArcTan(final Expression expression) {
        super("arctan", expression);
    }

    @Override
    protected Expression rebuild(final Expression argument) {
        return new ArcTan(argument);
    }

    @Override
    protected Expr transformNumber(Expr argument) throws EvalException {
        if (argument instanceof ComplexValue) {
            Expr logNumber = argument.multiply(ComplexValue.I);
            Expr logOne = LnFunction.logOperation.transformNumber(logNumber.divide(BigIntValue.ONE).negate());
            Expr logTwo = LnFunction.logOperation.transformNumber(logNumber.add(BigIntValue.ONE));
            return logOne.divide(logTwo).multiply(ComplexValue.I).subtract(BigIntValue.TWO);
        }
        // For example, 1 gives pi/4 ≈ 0.7854 and -1 gives -pi/4.
        double a = Math.atan(NumberUtils.toDouble(argument));
        // Results within 1e-14 of zero are snapped to exactly 0.
        if (Math.abs(a) < 1.0E-14) a = 0;
        return new MeasuredQuantity(new DoubleValue(a), AngleMeasure.RADIAN);
    }

    @Override
    protected Expression derive(final Expression variable) {
        // variable is multiplied onto the derivative, so zero returns 0 and one returns the
        // derivative unchanged.
        if (NumberUtils.isZero(variable)) {
            return BigIntValue.ZERO;
        }
        // =1/(x^2+1)
        Multiplication derivative = new Multiplication(BigIntValue.ONE,
                new AddExpression(BigIntValue.ONE,
                        new Power((Expression) argument, BigIntValue.TWO)));
        if (NumberUtils.isOne(variable)) {
            return derivative;
        }
        return new Multiplication2(derivative, variable);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint limitPoint) throws EvalException {
        // No special case for infinite limits; the value goes straight to transformNumber.
        return new LimitValue(transformNumber(arg.getValue()));
    }

    @Override
    protected Expression simplifyOperand(final Expression arg) {
        return new ArcTan(arg);
    }

    /**
     * Passes the Options on to FunctionNode; the single-argument constructor does not take any.
     */
    public ArcTan(
            final Expression expression,
            final Options options) {
        super("arctan", expression, options);
    }
}
