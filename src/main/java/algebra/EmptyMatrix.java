/*
 * Stands for a missing matrix expression. It prints as "?", equals every other EmptyMatrix
 * whatever its token, and returns itself from substitute and simplify. toMatrix and
 * evaluateNumeric throw EvalException, and the input token is kept and returned by getInfo.
 */
package algebra;

import config.TextToken;
import config.Visitable;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Represents empty expression
 */
public class EmptyMatrix implements Expression, Visitable {
    /**
     * Input token.
     */
    protected TextToken source;

    /**
     * Constructor.
     */
    public EmptyMatrix(TextToken input) {
        // Stores the token that getInfo later returns.
        source = input;
    }

    @Override
    public int precedence() {
        return 200;
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Matrix;
    }

    @Override
    public boolean equalsExactly(Node another) {
        // Both equality checks, and equals below, ignore the token, so any two placeholders
        // compare equal.
        return another instanceof EmptyMatrix;
    }

    @Override
    public boolean equalsShallow(Node another) {
        return another instanceof EmptyMatrix;
    }

    /**
     * Appends nothing, so the placeholder adds no text to the builder.
     */
    @Override
    public void appendTo(StringBuilder sb, int indent) {
    }

    @Override
    public Matrix2 toMatrix() throws EvalException {
        // Any request for a value fails, so an expression that contains the placeholder cannot be
        // evaluated or turned into a matrix.
        throw new EvalException("Empty expression");
    }

    @Override
    public String toString() {
        return format(false);
    }

    @Override
    public String format(boolean raw) {
        return "?";
    }

    @Override
    public boolean equals(Object another) {
        return another instanceof EmptyMatrix;
    }

    @Override
    public TextToken getInfo() {
        return source;
    }

    public boolean hasValue() {
        return hasValue;
    }

    protected boolean hasValue;

    @Override
    public Expression substitute(Variable var, Node value) {
        // Substitution and simplification leave the placeholder unchanged, so it survives
        // rewriting and fails only when a value is requested.
        return this;
    }

    @Override
    public Expression simplify() {
        return this;
    }

    @Override
    public Matrix2 evaluateNumeric(EvalContext c) throws EvalException {
        throw new EvalException("Empty expression");
    }
}
