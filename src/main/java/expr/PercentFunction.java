/*
 * Postfix percent operator that divides its operand by the integer 100, for real and complex
 * values alike, through the shared percentOperation transformer. simplify turns a numeric operand
 * straight into that quotient and keeps a percent node for anything else. Limits and numeric
 * evaluation use the same transformer. Printing puts % directly after real literals and writes *1%
 * after any other operand.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionMetadata;
import eval.EvalContext;
import eval.EvalException;
import limits.LimitPoint;
import limits.LimitValue;

public class PercentFunction extends UnaryOperation {

    public static final NumberTransformer percentOperation = new NumberTransformer() {
        @Override
        public Expr transformRational(ComplexValue value) {
            return value.divide(getHundred());
        }

        @Override
        public RealValue transformInteger(RealValue val) {
            return val.divide(getHundred());
        }
    };

    /**
     * percentOperation reads this through getHundred only when it transforms a value. By then,
     * static initialization has assigned it, even though it is declared later.
     */
    private static final BigIntValue hundred = new BigIntValue(100L);

    static BigIntValue getHundred() {
        return hundred;
    }

    public PercentFunction(Expression expr) {
        super(expr);
    }

    @Override
    public int precedence() {
        // Real literal operands keep the inherited precedence, and any other operand reports 130.
        // appendTo and format compare this against the operand's precedence to decide whether to
        // add parentheses.
        if (this.operand instanceof RealValue) {
            return super.precedence();
        }
        return 130;
    }

    @Override
    protected Expression simplifyOperand(Expression argument) {
        // Zero percent simplifies to the integer zero, and anything else is rewrapped unchanged.
        if (NumberUtils.isZero(argument)) {
            return BigIntValue.ZERO;
        }
        return new PercentFunction(argument);
    }

    @Override
    protected LimitValue combineOperand(LimitValue value, LimitPoint point) throws EvalException {
        return new LimitValue(percentOperation.transformNumber(value.getValue()));
    }

    @Override
    protected Expression newInstance(Expression newOperand) {
        return new PercentFunction(newOperand);
    }

    @Override
    public String getOperator() {
        return "%";
    }

    @Override
    public boolean isPrefix() {
        return false;
    }

    @Override
    public void appendTo(StringBuilder builder, int parentPrecedence) {
        int precedence = precedence();

        if (((Expression) this.operand).precedence() >= precedence) { // not parenthesis are needed
            ((Expression) this.operand).appendTo(builder, precedence);
        } else {
            builder.append("(");
            ((Expression) this.operand).appendTo(builder, 0);
            builder.append(")");
        }
        // A literal 25 prints as 25%. An operand such as a+b, if its precedence is lower, prints
        // as (a+b)*1%.
        if (this.operand instanceof RealValue) {
            builder.append("%");
        } else {
            builder.append("*1%");
        }
    }

    @Override
    public String format(boolean simple) {
        StringBuilder builder = new StringBuilder();

        // Mirrors appendTo but builds its own string and passes the simple flag down to the
        // operand.
        if (((Expression) this.operand).precedence() >= this.precedence()) { // not parenthesis are needed
            builder.append(((Expression) this.operand).format(simple));
        } else {
            builder.append("(");
            builder.append(((Expression) this.operand).format(simple));
            builder.append(")");
        }
        if (this.operand instanceof RealValue) {
            builder.append("%");
        } else {
            builder.append("*1%");
        }
        return builder.toString();
    }

    public PercentFunction(Expression expr, ExpressionMetadata metadata) {
        super(expr, metadata);
    }

    @Override
    public Expression simplify() throws EvalException {
        // simplify is overridden directly, so simplifyOperand's zero shortcut is not used on this
        // path.
        Expression simplified = ((Expression) this.operand).simplify();

        if (simplified instanceof Expr) {
            return percentOperation.transformNumber((Expr) simplified);
        } else {
            return new PercentFunction(simplified);
        }
    }

    @Override
    public Expr evaluateNumeric(EvalContext environment) throws EvalException {
        // Numeric evaluation hands the unsimplified operand and the environment to the
        // transformer.
        return percentOperation.evaluateNumber((Expression) this.operand, environment);
    }
}
