/*
 * Wraps another node and forwards precedence, evaluation, substitution, simplification, type,
 * hashing and printing to it, handing the node back through unwrap. Only equality and metadata
 * follow their own rules: equals compares two wrappers by their inner nodes, equalsExactly also
 * matches a bare node, and getInfo returns null.
 */
package app.expr2;

import eval.Reference;
import eval.Node;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;
import config.Derivation;
import config.Visitable;

public abstract class ExpressionWrapper implements Wrapped, Node, Visitable {
    /**
     * Not final and not null-checked; every forwarding method dereferences it.
     */
    protected Node wrapped;

    public int precedence() {
        return this.wrapped.precedence();
    }

    public ExpressionWrapper(Node node) {
        this.wrapped = node;
    }

    /**
     * Removes one level of wrapping from the other side, so a wrapper matches both another wrapper
     * around an equal node and the bare node itself; a wrapper inside a wrapper is unwrapped only
     * once.
     */
    public boolean equalsExactly(Node node) {
        if (node instanceof ExpressionWrapper) {
            node = ((ExpressionWrapper) node).wrapped;
        }
        return this.wrapped.equalsExactly(node);
    }

    /**
     * Always null; the wrapper carries no Derivation of its own.
     */
    public Derivation getInfo() {
        return null;
    }

    public Reference evaluateNumeric(EvalContext evalContext) throws EvalException {
        return this.wrapped.evaluateNumeric(evalContext);
    }

    protected boolean matchesStrict(ExpressionWrapper expressionWrapper) {
        return this.wrapped.equalsShallow(expressionWrapper.wrapped);
    }

    /**
     * Accepts only another ExpressionWrapper, so a wrapper never equals its bare node, even though
     * both return the same hashCode.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ExpressionWrapper) {
            return matchesStrict((ExpressionWrapper) obj);
        }
        return false;
    }

    public int hashCode() {
        return this.wrapped.hashCode();
    }

    /**
     * The result comes from the wrapped node and is not wrapped again, so the wrapper itself is
     * absent from the returned tree; simplify below works the same way.
     */
    public Node substitute(Variable variable, Node node) throws EvalException {
        return this.wrapped.substitute(variable, node);
    }

    public Node simplify() throws EvalException {
        return this.wrapped.simplify();
    }

    public String toString() {
        return format(false);
    }

    public Node.ArgumentType type() {
        return this.wrapped.type();
    }

    public void appendTo(StringBuilder sb, int i) {
        this.wrapped.appendTo(sb, i);
    }

    public boolean equalsShallow(Node node) {
        if (node instanceof ExpressionWrapper) {
            return matchesStrict((ExpressionWrapper) node);
        }
        return false;
    }

    public String format(boolean z) {
        return this.wrapped.format(z);
    }

    public Node unwrap() {
        return this.wrapped;
    }
}
