/*
 * Contract for two-operand nodes: left and right children, an operator string and an AnchorToken.
 */
package app.expr2;

import eval.Node;
import config.Visitable;
import config.AnchorToken;

public interface BinaryExpression extends Node, Visitable {
    AnchorToken getInfo();

    Node getLeft();

    String getOperator();

    Node getRight();
}
