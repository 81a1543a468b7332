/*
 * Declares a binary-expression kind whose factory builds subtraction nodes, chosen by operand
 * types: two expr.Expression operands give Subtraction; an expr.Expression paired with an
 * algebra.Expression gives algebra Subtract, after the expr.Expression side is converted with
 * MatrixUtils.toMatrix; two algebra operands give Subtract directly; every other pair falls back
 * to SubtractExpr.
 */
package app.expr2;

import algebra.MatrixUtils;
import algebra.Subtract;
import expr.Expression;
import expr.Subtraction;
import app.expr.SubtractExpr;
import eval.Node;
import config.AnchorToken;

public interface Arithmetic extends BinaryExpression {

    abstract class Companion {
        // Picks the implementation that fits the operand kinds.
        public static Arithmetic create(Node node, Node node2, AnchorToken anchorToken) {
            // The expr.Expression test runs first, so a node of both kinds takes this branch. When
            // node2 is of neither kind, the inner tests fall through to SubtractExpr.
            if (node instanceof Expression) {
                if (node2 instanceof Expression) {
                    return new Subtraction((Expression) node, (Expression) node2, anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new Subtract(MatrixUtils.toMatrix(node), (algebra.Expression) node2, anchorToken);
                }
            } else if (node instanceof algebra.Expression) {
                if (node2 instanceof Expression) {
                    return new Subtract((algebra.Expression) node, MatrixUtils.toMatrix(node2), anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new Subtract((algebra.Expression) node, (algebra.Expression) node2, anchorToken);
                }
            }
            return new SubtractExpr(node, node2, anchorToken);
        }
    }
}
