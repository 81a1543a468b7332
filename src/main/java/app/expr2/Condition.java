/*
 * Declares a binary-expression kind with isInclusive and isOrdered flags, whose factory builds its
 * node by operand types: two expr.Expression operands give Multiplication2; a mixed pair gives
 * CrossProduct, after the expr.Expression side is converted with MatrixUtils.toMatrix; two algebra
 * operands give CrossProduct directly; any other pair gives QuotientExpr.
 */
package app.expr2;

import algebra.CrossProduct;
import algebra.MatrixUtils;
import expr.Expression;
import expr.Multiplication2;
import app.expr.QuotientExpr;
import eval.Node;
import config.AnchorToken;

public interface Condition extends BinaryExpression {
    boolean isInclusive();

    boolean isOrdered();

    abstract class Companion {
        // Picks the implementation that fits the operand kinds.
        public static Condition create(Node node, Node node2, AnchorToken anchorToken) {
            // The expr.Expression test comes first, so a node of both kinds is handled here. A
            // right operand of neither kind falls through to QuotientExpr.
            if (node instanceof Expression) {
                if (node2 instanceof Expression) {
                    return new Multiplication2((Expression) node, (Expression) node2, anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new CrossProduct(MatrixUtils.toMatrix(node), (algebra.Expression) node2, anchorToken);
                }
            } else if (node instanceof algebra.Expression) {
                if (node2 instanceof Expression) {
                    return new CrossProduct((algebra.Expression) node, MatrixUtils.toMatrix(node2), anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new CrossProduct((algebra.Expression) node, (algebra.Expression) node2, anchorToken);
                }
            }
            return new QuotientExpr(node, node2, anchorToken);
        }
    }
}
