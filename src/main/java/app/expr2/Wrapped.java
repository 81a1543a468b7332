/*
 * Lets a wrapper node hand back the node it encloses; ExpressionWrapper returns its wrapped field.
 */
package app.expr2;

import eval.Node;

public interface Wrapped {
    Node unwrap();
}
