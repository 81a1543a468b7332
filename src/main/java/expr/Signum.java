/*
 * Sign-function node for real and complex values, with a constructor flag that makes the sign of
 * zero NaN instead of 0. Numeric operands are folded through transformNumber. Limits at a zero
 * value look at the sign the argument takes near the point, and derive returns zero in every case.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.ComplexValue2;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.EvalException;
import limits.LimitPoint;
import limits.LimitValue;

public class Signum extends FunctionNode {
    /**
     * When true, sgn(0) yields NaN; rebuild and simplifyOperand pass the flag on to the nodes they
     * create.
     */
    private boolean undefinedAtZero;

    public Signum(Expression argument, boolean option) {
        super("sgn", argument);
        undefinedAtZero = option;
    }

    public Signum(Expression argument, boolean option, Options opt) {
        super("sgn", argument, opt);
        undefinedAtZero = option;
    }

    @Override
    protected Expression rebuild(Expression operand) {
        return new Signum(operand, undefinedAtZero);
    }

    @Override
    protected Expr transformNumber(Expr value) {
        if (value instanceof ComplexValue) {
            if (value instanceof ComplexValue2) {
                ComplexValue2 cv = (ComplexValue2)value;
                return new ComplexValue2(BigIntValue.ONE,cv.getImaginary2());
            }
            ComplexValue cv = (ComplexValue)value;
            RealValue real = cv.getReal();
            RealValue imaginary = cv.getImaginary();
            // A complex value with zero imaginary part takes the real sign, and one with zero real
            // part gives 0 plus i times the sign of the imaginary part, both exact.
            if (NumberUtils.isZero(imaginary)) {
                return transformNumber(real);
            }
            if (NumberUtils.isZero(real)) {
                RealValue sgnI = (RealValue)transformNumber(imaginary);
                return new ComplexValue(BigIntValue.ZERO,sgnI);
            }
            // Otherwise the result is z/|z| in doubles: 3+4i has magnitude 5 and gives 0.6+0.8i.
            double re = NumberUtils.toDouble(real);
            double im = NumberUtils.toDouble(imaginary);
            double mod = NumberUtils.toDouble(AbsFunction.magnitude(cv));
            ComplexValue val = new ComplexValue(
                new DoubleValue(re/mod),new DoubleValue(im/mod));
            return val; 
        }
        RealValue rv = (RealValue)value;           
        int comp = rv.signum();
        // Real values give -1, 0 or 1 as a BigIntValue, with 0 replaced by NaN when
        // undefinedAtZero is set.
        if (undefinedAtZero && comp == 0) return new DoubleValue(Double.NaN);
        return new BigIntValue(comp);
    }

    @Override
    protected Expression simplifyOperand(Expression newArg) {
        if (newArg instanceof Expr) {
            Expr converted = (Expr)newArg;
            return transformNumber(converted);
        } 
        else {
            return new Signum(newArg,undefinedAtZero);
        }
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue limit, LimitPoint point) throws EvalException {
        Expr value = limit.getValue();
        if (limit.isZero()) {
            // comp is the sign that Multiplication.safeEvaluate reports for the argument at the
            // point; a positive sign gives 1 and a negative one -1, even though the limit value
            // itself is zero.
            int comp = Multiplication.safeEvaluate(point,(Expression) argument);
            if (comp > 0) return new LimitValue(BigIntValue.ONE);
            if (comp < 0) return new LimitValue(BigIntValue.ONE.negate());
            // at zero: a constant derivative gives zero, otherwise undefined
            if (comp == 0) {
                Expression der = ((Expression) argument).derivative(point.getVariable()).simplify();
                if (der instanceof Expr) return LimitValue.ZERO;
                return LimitValue.NAN;
            }
        }        
        // Nonzero limit values take the ordinary sign.
        return new LimitValue(transformNumber(value));
    }
    
// treat as constant: gives zero        
    @Override
    protected Expression derive(Expression der) {
        if (NumberUtils.isZero(der)) return BigIntValue.ZERO;
        // here for derivative not zero
        return BigIntValue.ZERO;
    }
}
