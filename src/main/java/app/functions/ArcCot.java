/*
 * Represents the inverse cotangent as an expression node. Real arguments are evaluated as
 * atan(1/x) and shifted so the result is never negative. Complex arguments go through logarithms
 * from LnFunction. Results come back as radian MeasuredQuantity values. Derivatives follow the
 * same scheme as the other inverse trigonometric nodes, and infinite limits are answered directly.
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
import expr.ConstantValue;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Negation;
import expr.Power;
import limits.LimitPoint;
import limits.LimitValue;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class ArcCot extends FunctionNode implements TrigFunction {
    public ArcCot(final Expression expression) {
        super("arccot", expression);
    }

    @Override
    protected Expression rebuild(final Expression argument) {
        return new ArcCot(argument);
    }

    @Override
    protected Expr transformNumber(Expr argument) throws EvalException {
        if (argument instanceof ComplexValue) {
            Expr logNumber = ComplexValue.ONE.divide(argument).multiply(ComplexValue.I);
            Expr logOne = LnFunction.logOperation.transformNumber(logNumber.divide(BigIntValue.ONE).negate().add(BigIntValue.ONE));
            Expr logTwo = LnFunction.logOperation.transformNumber(logNumber.add(BigIntValue.ONE));
            return logOne.subtract(logTwo).multiply(ComplexValue.I).divide(BigIntValue.TWO);
        }
        // Worked values: x = 1 gives atan(1) = pi/4; x = -1 gives -pi/4, which is shifted to
        // 3pi/4; x = 0 divides to Infinity and gives pi/2.
        double a = Math.atan(1 / NumberUtils.toDouble(argument));
        if (Double.compare(a, 0) < 0) a = a + Math.PI;
        else if (Math.abs(a) < 1.0E-14) a = 0;
        return new MeasuredQuantity(new DoubleValue(a), AngleMeasure.RADIAN);
    }

    @Override
    protected Expression derive(final Expression variable) {
        // variable is multiplied onto the derivative, so zero gives 0 and one gives the derivative
        // bare.
        if (NumberUtils.isZero(variable)) {
            return BigIntValue.ZERO;
        }
        // =-1/(x^2+1)
        Negation derivative = new Negation(
                new Multiplication(BigIntValue.ONE,
                        new AddExpression(BigIntValue.ONE,
                                new Power((Expression) argument, BigIntValue.TWO))));
        if (NumberUtils.isOne(variable)) {
            return derivative;
        }
        return new Multiplication2(derivative, variable);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint limitPoint) throws EvalException {
        // At positive infinity the result tends to zero from above; at negative infinity a value
        // built from ConstantValue.INSTANCE is returned instead of evaluating.
        if (arg.isInfinite()) {
            return arg.getSignum() < 0 ? new LimitValue(algebra2.Expr.Factory.fromConstant(ConstantValue.INSTANCE)) :
                    LimitValue.POSITIVE_ZERO;
        }
        return new LimitValue(transformNumber(arg.getValue()));
    }

    @Override
    protected Expression simplifyOperand(final Expression arg) {
        return new ArcCot(arg);
    }

    public ArcCot(
            final Expression expression,
            final Options options) {
        super("arccot", expression, options);
    }
}
