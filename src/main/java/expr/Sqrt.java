/*
 * Square-root node: a RootExpression of degree two that evaluates non-negative reals with
 * Math.sqrt and prints as sqrt(...).
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;

public class Sqrt extends RootExpression {
    /**
     * Shared node for the square root of the integer 2.
     */
    public static final Sqrt SQRT_INSTANCE = new Sqrt(BigIntValue.TWO);

    /**
     * Shared node for the square root of the integer 3; it is still a degree-two root.
     */
    public static final Sqrt SQRT_ALT = new Sqrt(BigIntValue.THREE);
    
    public Sqrt(Expression argument) {
        super(argument,BigIntValue.TWO);
        name = "sqrt";
    }

    public Sqrt(Expression argument, Options opt) {
        super(argument,BigIntValue.TWO,opt);
        name = "sqrt";
    }

    @Override
    protected Expr evaluateRoot(Expr value, EvalContext ctx) throws EvalException {
        if (value instanceof RealValue) {
            // Negative reals go to the general root evaluation, since Math.sqrt would give NaN for
            // them; on the fast path, 9 becomes 3.0.
            if (value.signum() < 0) return super.evaluateRoot(value,ctx);
            double nat = NumberUtils.toDouble(value);
            return new DoubleValue(Math.sqrt(nat));
        } 
        else return super.evaluateRoot(value, ctx);        
    }
    
    @Override
    public void appendTo(StringBuilder b, int prec) {
        b.append("sqrt(");
        argument.appendTo(b,0);
        b.append(")");
    }

    @Override
    public String format(boolean standard) {
        return "sqrt("+argument.format(standard)+")";
    }

}
