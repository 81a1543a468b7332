/*
 * Base for two-operand expression nodes: it holds non-null left and right children and an optional
 * AnchorToken, while subclasses supply the operator text and precedence. Equality comes in two
 * strengths: equals and equalsShallow compare operator text and children shallowly, and
 * equalsExactly compares the concrete class and the children exactly. appendTo and format print
 * infix text, adding parentheses based on the children's precedence, and hashCode caches its value
 * in the hash field.
 */
package app.expr2;

import eval.Reference;
import eval.Node;
import eval.EvalContext;
import eval.EvalException;
import config.AnchorToken;

public abstract class AbstractBinaryExpression implements BinaryExpression {
    /**
     * Filled lazily by hashCode; 0 means the value has not been computed yet.
     */
    protected int hash;
    protected final Node left;
    protected final AnchorToken info;
    protected final Node right;

    public interface BinaryRewriter {
        Node rewrite(Node node, Node node2) throws EvalException;
    }

    public interface BinaryTransformer {
        Reference transform(Node node, Node node2, EvalContext evalContext) throws EvalException;
    }

    /**
     * Passes a null AnchorToken, so getInfo returns null for nodes built this way.
     */
    public AbstractBinaryExpression(Node node, Node node2) {
        this(node, node2, null);
    }

    public AnchorToken getInfo() {
        return this.info;
    }

    public Node getLeft() {
        return this.left;
    }

    /**
     * Deep match that requires the same concrete class, unlike equals, which compares only
     * operator strings.
     */
    public boolean equalsExactly(Node node) {
        if (node instanceof BinaryExpression) {
            return matchesExact((BinaryExpression) node);
        }
        return false;
    }

    public Node getRight() {
        return this.right;
    }

    /**
     * Two different classes with the same operator text can match here, because only getOperator()
     * and the children's equalsShallow are compared.
     */
    protected boolean matchesStrict(BinaryExpression binaryExpression) {
        return getOperator().equals(binaryExpression.getOperator()) && this.left.equalsShallow(binaryExpression.getLeft()) && this.right.equalsShallow(binaryExpression.getRight());
    }

    protected boolean matchesExact(BinaryExpression binaryExpression) {
        return getClass().equals(binaryExpression.getClass()) && this.left.equalsExactly(binaryExpression.getLeft()) && this.right.equalsExactly(binaryExpression.getRight());
    }

    public boolean equals(Object obj) {
        if (obj instanceof BinaryExpression) {
            return matchesStrict((BinaryExpression) obj);
        }
        return false;
    }

    /**
     * Caches the XOR of the operator hash and both child hashes; when the XOR is 0 it is
     * recomputed on each call. XOR is symmetric, so swapping the children gives the same hash, for
     * example a-b and b-a.
     */
    public int hashCode() {
        if (this.hash == 0) {
            this.hash = getOperator().hashCode() ^ this.left.hashCode() ^ this.right.hashCode();
        }
        return this.hash;
    }

    public String toString() {
        return format(false);
    }

    /**
     * The i argument is ignored, and this node's own precedence decides the parentheses. The left
     * child stays bare when its precedence is at least this node's, and the right child only when
     * its precedence is strictly higher, so chains of equal precedence read left to right: with -,
     * (a-b)-c prints a-b-c, while a-(b-c) keeps its parentheses.
     */
    public void appendTo(StringBuilder sb, int i) {
        int precedence = precedence();
        if (this.left.precedence() >= precedence) {
            this.left.appendTo(sb, precedence);
        } else {
            sb.append("(");
            this.left.appendTo(sb, 0);
            sb.append(")");
        }
        sb.append(getOperator());
        if (this.right.precedence() > precedence) {
            // The right child receives precedence + 1 as its context, and a parenthesized child
            // receives 0.
            this.right.appendTo(sb, precedence + 1);
            return;
        }
        sb.append("(");
        this.right.appendTo(sb, 0);
        sb.append(")");
    }

    public boolean equalsShallow(Node node) {
        if (node instanceof BinaryExpression) {
            return matchesStrict((BinaryExpression) node);
        }
        return false;
    }

    /**
     * Uses the same parenthesis rules as appendTo but returns a new string, recursing with
     * format(z) so z reaches every child; no spaces are put around the operator.
     */
    public String format(boolean z) {
        StringBuilder sb = new StringBuilder();
        if (this.left.precedence() >= precedence()) {
            sb.append(this.left.format(z));
        } else {
            sb.append("(");
            sb.append(this.left.format(z));
            sb.append(")");
        }
        sb.append(getOperator());
        if (this.right.precedence() > precedence()) {
            sb.append(this.right.format(z));
        } else {
            sb.append("(");
            sb.append(this.right.format(z));
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Left is checked before right, so when both are null the message names Left.
     */
    public AbstractBinaryExpression(Node node, Node node2, AnchorToken anchorToken) {
        if (node == null) {
            throw new NullPointerException("Left is null");
        } else if (node2 != null) {
            this.left = node;
            this.right = node2;
            this.info = anchorToken;
        } else {
            throw new NullPointerException("Right is null");
        }
    }
}
