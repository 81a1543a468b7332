/*
 * Base for one-operand nodes with a non-null operand, optional metadata and a fixed precedence of
 * 150; subclasses give the operator text and say whether it is prefix. Equality follows the binary
 * base: equals and equalsShallow compare the operator, the prefix flag and a shallow operand
 * match, while equalsExactly also requires the same class. Printing places the operator before or
 * after the operand and puts parentheses around operands whose precedence is below 150.
 */
package app.expr2;

import eval.Reference;
import eval.Node;
import eval.EvalContext;
import eval.EvalException;
import config.ExpressionMetadata;

public abstract class AbstractUnaryExpression implements UnaryExpression {
    /**
     * Filled lazily by hashCode; 0 means the value has not been computed yet.
     */
    protected int hash;
    protected final ExpressionMetadata info;
    protected final Node operand;

    public interface UnaryRewriter {
        Node rewrite(Node node) throws EvalException;
    }

    public interface UnaryTransformer {
        Reference transform(Node node, EvalContext evalContext) throws EvalException;
    }

    /**
     * Passes null metadata, so getInfo returns null for nodes built this way.
     */
    public AbstractUnaryExpression(Node node) {
        this(node, null);
    }

    /**
     * Every unary node gets 150 unless a subclass overrides it; a FunctionCall operand (170)
     * therefore prints without parentheses.
     */
    public int precedence() {
        return 150;
    }

    public ExpressionMetadata getInfo() {
        return this.info;
    }

    public boolean equalsExactly(Node node) {
        if (node instanceof UnaryExpression) {
            return matchesExact((UnaryExpression) node);
        }
        return false;
    }

    /**
     * Prefix and postfix forms with the same operator and operand differ here, but the concrete
     * class is not compared.
     */
    protected boolean matchesStrict(UnaryExpression unaryExpression) {
        return getOperator().equals(unaryExpression.getOperator()) && isPrefix() == unaryExpression.isPrefix() && getOperand().equalsShallow(unaryExpression.getOperand());
    }

    /**
     * Same class and prefix flag, then an exact operand match; the operator string is not compared
     * separately.
     */
    protected boolean matchesExact(UnaryExpression unaryExpression) {
        return getClass().equals(unaryExpression.getClass()) && isPrefix() == unaryExpression.isPrefix() && getOperand().equalsExactly(unaryExpression.getOperand());
    }

    public boolean equals(Object obj) {
        if (obj instanceof UnaryExpression) {
            return matchesStrict((UnaryExpression) obj);
        }
        return false;
    }

    public Node getOperand() {
        return this.operand;
    }

    /**
     * XOR of the operator and operand hashes, with every bit flipped (^ -1) for the prefix form,
     * so prefix and postfix nodes that otherwise match hash differently; a result of 0 is
     * recomputed on each call.
     */
    public int hashCode() {
        if (this.hash == 0) {
            this.hash = getOperator().hashCode() ^ this.operand.hashCode();
            if (isPrefix()) {
                this.hash ^= -1;
            }
        }
        return this.hash;
    }

    public String toString() {
        return format(false);
    }

    /**
     * The i argument is ignored. The operand stays bare when its precedence is at least 150, so
     * nested prefix operators print without parentheses: - applied to -x prints --x.
     */
    public void appendTo(StringBuilder sb, int i) {
        boolean isPrefix = isPrefix();
        if (isPrefix) {
            sb.append(getOperator());
        }
        int precedence = precedence();
        if (this.operand.precedence() >= precedence) {
            this.operand.appendTo(sb, precedence);
        } else {
            sb.append("(");
            this.operand.appendTo(sb, 0);
            sb.append(")");
        }
        if (!isPrefix) {
            sb.append(getOperator());
        }
    }

    public boolean equalsShallow(Node node) {
        if (node instanceof UnaryExpression) {
            return matchesStrict((UnaryExpression) node);
        }
        return false;
    }

    /**
     * Same layout as appendTo but returns a new string and passes z on to the operand.
     */
    public String format(boolean z) {
        StringBuilder sb = new StringBuilder();
        boolean isPrefix = isPrefix();
        if (isPrefix) {
            sb.append(getOperator());
        }
        if (this.operand.precedence() >= precedence()) {
            sb.append(this.operand.format(z));
        } else {
            sb.append("(");
            sb.append(this.operand.format(z));
            sb.append(")");
        }
        if (!isPrefix) {
            sb.append(getOperator());
        }
        return sb.toString();
    }

    /**
     * Only the operand is required; the metadata may be null.
     */
    public AbstractUnaryExpression(Node node, ExpressionMetadata expressionMetadata) {
        if (node != null) {
            this.operand = node;
            this.info = expressionMetadata;
            return;
        }
        throw new NullPointerException("Expr is null");
    }
}
