/*
 * Cube-root node: a RootExpression fixed at degree three that takes a floating-point shortcut for
 * real arguments and prints as cbrt(...).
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

public class Cbrt extends RootExpression {
    
    public Cbrt(Expression argument) {
        super(argument,BigIntValue.THREE);
        name = "cbrt";
    }

    public Cbrt(Expression argument, Options opt) {
        super(argument,BigIntValue.THREE,opt);
        name = "cbrt";
    }

    @Override
    protected Expr evaluateRoot(Expr value, EvalContext ctx) throws EvalException {
        // Every real, negative ones included, goes through Math.cbrt, which keeps the sign: -8
        // gives -2.0 as a DoubleValue. Other values fall back to the general root evaluation.
        if (value instanceof RealValue) {
            double nat = NumberUtils.toDouble(value);
            return new DoubleValue(Math.cbrt(nat));
        } 
        else return super.evaluateRoot(value, ctx);        
    }
    
    @Override
    public void appendTo(StringBuilder b, int prec) {
        b.append("cbrt(");
        // The argument is printed at precedence 0 because the surrounding parentheses already
        // group it.
        argument.appendTo(b,0);
        b.append(")");
    }

    @Override
    public String format(boolean standard) {
        return "cbrt("+argument.format(standard)+")";
    }

}
