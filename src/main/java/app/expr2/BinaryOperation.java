/*
 * Declares a binary-expression kind whose factory builds addition nodes, chosen by operand types:
 * two expr.Expression operands give AddExpression; a mixed pair gives MatrixAdd, after the
 * expr.Expression side is converted with MatrixUtils.toMatrix; two algebra.Expression operands
 * give MatrixAdd as they are; anything else falls back to AddExpr.
 */
package app.expr2;

import eval.Node;
import config.AnchorToken;
import algebra.MatrixAdd;
import algebra.MatrixUtils;
import expr.AddExpression;
import expr.Expression;
import app.expr.AddExpr;

public interface BinaryOperation extends BinaryExpression {

    abstract class Companion {
        // Picks the implementation that fits the operand kinds.
        public static BinaryOperation create(Node node, Node node2, AnchorToken anchorToken) {
            // The expr.Expression test runs first, so a node of both kinds goes here. A right
            // operand of neither kind drops through to AddExpr.
            if (node instanceof Expression) {
                if (node2 instanceof Expression) {
                    return new AddExpression((Expression) node, (Expression) node2, anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new MatrixAdd(MatrixUtils.toMatrix(node), (algebra.Expression) node2, anchorToken);
                }
            } else if (node instanceof algebra.Expression) {
                if (node2 instanceof Expression) {
                    return new MatrixAdd((algebra.Expression) node, MatrixUtils.toMatrix(node2), anchorToken);
                } else if (node2 instanceof algebra.Expression) {
                    return new MatrixAdd((algebra.Expression) node, (algebra.Expression) node2, anchorToken);
                }
            }
            return new AddExpr(node, node2, anchorToken);
        }
    }
}
