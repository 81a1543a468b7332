/*
 * Base for a name applied to exactly one argument node, printed as name(argument) with the
 * argument always in parentheses. Both comparison strengths check the name first, then the
 * argument with equalsShallow or equalsExactly; hashCode caches the XOR of the name and argument
 * hashes. The argument is not null-checked, yet hashing, comparison and printing all dereference
 * it.
 */
package app.expr2;

import eval.Node;
import config.Options;

public abstract class NamedFunction implements NamedExpression {
    protected Node argument;
    /**
     * Filled lazily by hashCode; 0 means the value has not been computed yet.
     */
    protected int hash;
    protected Options info;
    protected String name;

    /**
     * Same as FunctionCall, and above the unary 150.
     */
    public int precedence() {
        return 170;
    }

    public NamedFunction(String str, Node node) {
        this.argument = node;
        this.name = str;
    }

    /**
     * Exact comparison goes through matchesLoose; the concrete class is checked only with
     * instanceof NamedFunction.
     */
    public boolean equalsExactly(Node node) {
        if (node instanceof NamedFunction) {
            return matchesLoose((NamedFunction) node);
        }
        return false;
    }

    /**
     * Equal names plus a shallow argument match; the info field takes no part in equality.
     */
    protected boolean matchesStrict(NamedFunction namedFunction) {
        return this.name.equals(namedFunction.name) && this.argument.equalsShallow(namedFunction.argument);
    }

    protected boolean matchesLoose(NamedFunction namedFunction) {
        return this.name.equals(namedFunction.name) && this.argument.equalsExactly(namedFunction.argument);
    }

    public boolean equals(Object obj) {
        if (obj instanceof NamedFunction) {
            return matchesStrict((NamedFunction) obj);
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    public Node getArgument() {
        return this.argument;
    }

    /**
     * When the XOR is 0 it is recomputed on each call.
     */
    public int hashCode() {
        if (this.hash == 0) {
            this.hash = this.name.hashCode() ^ this.argument.hashCode();
        }
        return this.hash;
    }

    public String toString() {
        return format(false);
    }

    /**
     * The i argument is ignored, and the argument always gets parentheses and context 0 whatever
     * its precedence, so f(x) and f(a+b) follow the same form.
     */
    public void appendTo(StringBuilder sb, int i) {
        sb.append(this.name);
        sb.append("(");
        this.argument.appendTo(sb, 0);
        sb.append(")");
    }

    public boolean equalsShallow(Node node) {
        if (node instanceof NamedFunction) {
            return matchesStrict((NamedFunction) node);
        }
        return false;
    }

    /**
     * Same text as appendTo: no spaces, the argument always in parentheses.
     */
    public String format(boolean z) {
        return this.name + "(" + this.argument.format(z) + ")";
    }

    public Options getInfo() {
        return this.info;
    }

    /**
     * The two-argument constructor leaves info null.
     */
    public NamedFunction(String str, Node node, Options options) {
        this.argument = node;
        this.name = str;
        this.info = options;
    }
}
