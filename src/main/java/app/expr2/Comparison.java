/*
 * Declares a binary-expression kind with an isStrict flag, whose factory builds product nodes by
 * operand types: two expr.Expression operands give Multiplication; a mixed pair gives algebra
 * Product, after the expr.Expression side is converted with MatrixUtils.toMatrix; two algebra
 * operands give Product directly; any other pair gives ProductExpr.
 */
package app.expr2;

import algebra.MatrixUtils;
import algebra.Product;
import expr.Expression;
import expr.Multiplication;
import app.expr.ProductExpr;
import eval.Node;
import config.AnchorToken;

public interface Comparison extends BinaryExpression {
    boolean isStrict();

    abstract class Companion {
        // Picks the implementation that fits the operand kinds.
        public static Comparison create(Node node, Node node2, AnchorToken anchorToken) {
            // Checking expr.Expression first means a node of both kinds takes this branch. A right
            // operand of neither kind reaches the ProductExpr fallback.
            if (node instanceof Expression) {
                if (node2 instanceof Expression) {
                    return new Multiplication((Expression) node, (Expression) node2, anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new Product(MatrixUtils.toMatrix(node), (algebra.Expression) node2, anchorToken);
                }
            } else if (node instanceof algebra.Expression) {
                if (node2 instanceof Expression) {
                    return new Product((algebra.Expression) node, MatrixUtils.toMatrix(node2), anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new Product((algebra.Expression) node, (algebra.Expression) node2, anchorToken);
                }
            }
            return new ProductExpr(node, node2, anchorToken);
        }
    }
}
