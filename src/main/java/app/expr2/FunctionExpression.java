/*
 * Contract for a named call over a list of argument nodes, with Options metadata.
 */
package app.expr2;

import java.util.List;

import eval.Node;
import config.Options;
import config.Visitable;

public interface FunctionExpression extends Node, Visitable {
    List getArguments();

    Options getInfo();

    String getName();
}
