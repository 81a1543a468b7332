/*
 * Unary minus node. negateMapper negates numbers; negateSimplifier pushes the sign into numbers,
 * algebra2 expressions and polynomial-like operands, leaving a Negation only when none of these
 * apply; combineOperand negates limits, including bounded ranges and growth rates. simplify and
 * simplifyOperand both go through negateSimplifier.
 */
package expr;

import algebra2.PolyUtils;
import app.expr2.AbstractUnaryExpression;
import calc.expr.ComplexValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.ExpressionMetadata;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;

public class Negation extends UnaryOperation implements app.expr2.UnaryOperation {
    public static final NumberTransformer negateMapper = new NumberTransformer() {
        @Override
        public ComplexValue transformRational(ComplexValue r) {
            return r.negate();
        }

        @Override
        public RealValue transformInteger(RealValue n) {
            return n.negate2();
        }
    };

    public static final AbstractUnaryExpression.UnaryRewriter negateSimplifier =
            new AbstractUnaryExpression.UnaryRewriter() {
                @Override
                public Node rewrite(Node operand) throws EvalException {
                    return simplifyValue((Expression) operand);
                }

                public Expression simplifyValue(Expression expression) throws EvalException {
                    // The operand is simplified first so the type checks below see its reduced
                    // form; a numeric result takes the first branch and is negated directly.
                    Expression operand = expression.simplify();
                    if (operand instanceof Expr) {
                        return ((Expr) operand).negate();
                    }
                    if (operand instanceof algebra2.Expr) {
                        return ((algebra2.Expr) operand).negate();
                    }
                    // Polynomial-like operands are negated in the generic polynomial form and then
                    // simplified again.
                    if (PolyUtils.isPolynomialLike(operand)) {
                        return PolyUtils.toGeneric(operand).negate().simplify();
                    }
                    return new Negation(operand);
                }
            };

    public Negation(Expression operand) {
        super(operand);
    }

    @Override
    protected Expression simplifyOperand(Expression operand) throws EvalException {
        return (Expression) negateSimplifier.rewrite(operand);
    }

    @Override
    protected LimitValue combineOperand(LimitValue operandLimit, LimitPoint point) throws EvalException {
        // For a bounded limit, the range [-1, 2] becomes [-2, 1]: the negated upper bound is the
        // new lower one.
        if (operandLimit.isLimited()) {
            // negating swaps the bounds
            return new LimitValue(
                    negateMapper.transformInteger(operandLimit.getUpperLimit()),
                    negateMapper.transformInteger(operandLimit.getLowerLimit())
            );
        }
        if (operandLimit.isInfinite()) {
            Growth growth = operandLimit.getGrowth();
            // An infinite limit with a known growth keeps it, negated alongside the value; without
            // a growth only the value is negated below.
            if (growth != null) {
                return new LimitValue(negateMapper.transformNumber(operandLimit.getValue()), growth.negate());
            }
        }
        return new LimitValue(negateMapper.transformNumber(operandLimit.getValue()));
    }

    @Override
    protected Expression newInstance(Expression operand) {
        return new Negation(operand);
    }

    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    public boolean isPrefix() {
        return true;
    }



    public Negation(Expression operand, ExpressionMetadata metadata) {
        super(operand, metadata);
    }

    @Override
    public LimitValue evaluateWith(LimitPoint point) throws EvalException {
        // Evaluates the operand's limit at the point and negates it through combineOperand.
        LimitValue operandLimit = ((Expression) operand).evaluateWith(point);
        return combineOperand(operandLimit, point);
    }

    @Override
    public Expression simplify() throws EvalException {
        // Uses the stored operand, while simplifyOperand negates whatever expression it is given.
        return (Expression) negateSimplifier.rewrite(operand);
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        return negateMapper.evaluateNumber(((Expression) operand), ctx);
    }
}
