/*
 * Represents cosine as an expression node that can carry an angle Measure for plain-number
 * arguments. transformNumber converts a real argument to the base unit through that Measure before
 * calling Math.cos. It evaluates complex arguments by the identity cos(a+bi) = cos a cosh b − i
 * sin a sinh b. derive builds the negated Sin of the same argument with the same Measure, and
 * simplifyOperand asks Resolver for an exact value when the operand is numeric.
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
import expr.Multiplication2;
import expr.Negation;
import expr.NumberNode;
import limits.LimitPoint;
import limits.LimitValue;
import measure.Measure;
import measure.MeasuredQuantity;

public class Cos extends FunctionNode implements TrigFunction {

    /**
     * Left null when the constructor argument is already a MeasuredQuantity, so no second unit
     * conversion is applied.
     */
    private Measure argumentMapping;

    public Cos(final Expression expression, final Measure angleNode) {
        super("cos", expression);
        if (!(expression instanceof MeasuredQuantity)) {
            argumentMapping = angleNode;
        }
    }

    public static RealValue cosine(final RealValue value) {
        double c = Math.cos(NumberUtils.toDouble(value));
        // Snaps values within 1e-14 of zero to 0; Math.cos(pi/2) returns about 6.1e-17, which
        // becomes exactly 0.
        if (Math.abs(c) < 1.0E-14) c = 0;
        return new DoubleValue(c);
    }

    @Override
    protected Expression rebuild(final Expression argument) {
        return new Cos(argument, argumentMapping);
    }

    @Override
    protected Expr transformNumber(final Expr argument) {
        if (argument instanceof ComplexValue) {
            ComplexValue c = (ComplexValue) argument;
            double a = NumberUtils.toDouble(c.getReal());
            double b = NumberUtils.toDouble(c.getImaginary());
            return new ComplexValue(new DoubleValue(Math.cos(a) * Math.cosh(b)),
                    new DoubleValue(-Math.sin(a) * Math.sinh(b)));
        }
        RealValue realValue = (RealValue) argument;
        RealValue angle;
        // Checked again at evaluation time, because the evaluated argument may be a
        // MeasuredQuantity even when the node was built from a plain expression.
        if (argumentMapping != null && !(argument instanceof MeasuredQuantity)) {
            angle = argumentMapping.toBaseUnit(realValue);
        } else {
            angle = realValue;
        }
        return cosine(angle);
    }

    @Override
    protected Expression derive(final Expression variable) {
        if (NumberUtils.isZero(variable)) {
            return BigIntValue.ZERO;
        }
        Negation derivative = new Negation(
                new Sin((Expression) argument, argumentMapping));
        if (NumberUtils.isOne(variable)) {
            return derivative;
        }
        return new Multiplication2(derivative, variable);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue arg, LimitPoint limitPoint) {
        if (arg.isFinite()) {
            return new LimitValue(transformNumber(arg.getValue()));
        }
        // Cosine has no limit at infinity, so the result is built from -1 and 1, the bounds it
        // oscillates between.
        return new LimitValue(BigIntValue.ONE.negate(), BigIntValue.ONE);
    }

    @Override
    protected Expression simplifyOperand(final Expression arg) throws EvalException {
        // Only numeric operands are looked up; symbolic ones, and angles for which angleIndex
        // returns a negative index, stay as a Cos node.
        if (!((arg instanceof Expr) || (arg instanceof algebra2.Expr) || (arg instanceof NumberNode))) {
            return new Cos(arg, argumentMapping);
        }
        int idx = Resolver.angleIndex(arg);
        return idx < 0 ? new Cos(arg, argumentMapping) : Resolver.exactCos(idx).simplify();
    }

    public Cos(
            final Expression expression,
            final Measure angleNode,
            final Options options) {
        super("cos", expression, options);
        if (!(expression instanceof MeasuredQuantity)) {
            argumentMapping = angleNode;
        }
    }

}
