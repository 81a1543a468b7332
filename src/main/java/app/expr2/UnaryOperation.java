/*
 * Declares the unary kind whose factory picks a negation node by operand type: Negation for
 * expr.Expression, algebra Negate for algebra.Expression, and NegateExpr for any other node. The
 * expr.Expression test runs first, so a node of both kinds becomes Negation.
 */
package app.expr2;

import eval.Node;
import config.ExpressionMetadata;
import expr.Expression;
import expr.Negation;
import algebra.Negate;
import app.expr.NegateExpr;

public interface UnaryOperation extends UnaryExpression {

    abstract class Companion {
        // Picks the implementation that fits the operand kind.
        public static UnaryOperation create(Node node, ExpressionMetadata expressionMetadata) {
            if (node instanceof Expression) {
                return new Negation((Expression) node, expressionMetadata);
            } else if (node instanceof algebra.Expression) {
                return new Negate((algebra.Expression) node, expressionMetadata);
            } else {
                return new NegateExpr(node, expressionMetadata);
            }
        }
    }
}
