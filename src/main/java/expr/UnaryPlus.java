/*
 * Unary plus node that acts as the identity throughout. The mapper returns numbers unchanged,
 * simplification and rebuilding hand back the operand and so drop the plus, and limits pass
 * through untouched.
 */
package expr;

import calc.expr.ComplexValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.ExpressionMetadata;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import limits.LimitPoint;
import limits.LimitValue;

public class UnaryPlus extends UnaryOperation implements app.expr2.UnaryOperation {
    public static final NumberTransformer plusMapper = new NumberTransformer() {
        // Overriding transformNumber as well returns any value directly, whether real or complex.
        @Override
        public Expr transformNumber(Expr value) {
            return value;
        }

        @Override
        public ComplexValue transformRational(ComplexValue r) {
            return r;
        }

        @Override
        public RealValue transformInteger(RealValue n) {
            return n;
        }
    };

    public static final app.expr2.AbstractUnaryExpression.UnaryRewriter plusSimplifier =
            new app.expr2.AbstractUnaryExpression.UnaryRewriter() {
                @Override
                public Node rewrite(Node operand) throws EvalException {
                    return simplifyValue((Expression) operand);
                }

                // Only the operand's simplification remains, so +x simplifies to x.
                public Expression simplifyValue(Expression expression) throws EvalException {
                    return expression.simplify();
                }
            };

    public UnaryPlus(Expression operand, ExpressionMetadata metadata) {
        super(operand, metadata);
    }

    @Override
    protected Expression simplifyOperand(Expression operand) throws EvalException {
        return (Expression) plusSimplifier.rewrite(operand);
    }

    @Override
    protected LimitValue combineOperand(LimitValue operandLimit, LimitPoint point) {
        // A plus sign changes no limit, bound or growth.
        return operandLimit;
    }

    @Override
    protected Expression newInstance(Expression operand) {
        return operand;
    }

    @Override
    public String getOperator() {
        return "+";
    }

    @Override
    public boolean isPrefix() {
        return true;
    }


    @Override
    public Expression simplify() throws EvalException {
        return (Expression) plusSimplifier.rewrite(operand);
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        return plusMapper.evaluateNumber(((Expression) operand), ctx);
    }
}
