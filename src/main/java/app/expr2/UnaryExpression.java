/*
 * Contract for one-operand nodes, with an operator string, metadata and a flag telling whether the
 * operator comes before the operand.
 */
package app.expr2;

import eval.Node;
import config.ExpressionMetadata;
import config.Visitable;

public interface UnaryExpression extends Node, Visitable {
    ExpressionMetadata getInfo();

    Node getOperand();

    String getOperator();

    boolean isPrefix();
}
