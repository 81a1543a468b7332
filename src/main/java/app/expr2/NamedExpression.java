/*
 * Contract for a named node with exactly one argument and Options metadata.
 */
package app.expr2;

import eval.Node;
import config.Options;
import config.Visitable;

public interface NamedExpression extends Node, Visitable {
    Node getArgument();

    Options getInfo();

    String getName();
}
