/*
 * Base for calls written as a name followed by a parenthesized argument list; a null list prints
 * the name alone. Shallow equality uses List.equals on the arguments, exact equality uses
 * ListUtil.equalsExactly, and both require equal names. hashCode caches its value, and appendTo
 * and format print the same call with different argument separators.
 */
package app.expr2;

import java.util.List;

import eval.Node;
import config.Options;

public abstract class FunctionCall implements FunctionExpression {
    /**
     * May be null, which prints as the bare name; an empty list prints as name().
     */
    protected List arguments;
    /**
     * Filled lazily by hashCode; 0 means the value has not been computed yet.
     */
    protected int hash;
    protected Options info;
    protected String name;

    /**
     * Same as NamedFunction and above the 150 of unary nodes, so a call used as a unary operand
     * prints without parentheses.
     */
    public int precedence() {
        return 170;
    }

    public FunctionCall(String str, List list) {
        this.name = str;
        this.arguments = list;
    }

    /**
     * Exact comparison goes through matchesLoose; the concrete class is checked only with
     * instanceof FunctionCall.
     */
    public boolean equalsExactly(Node node) {
        if (node instanceof FunctionCall) {
            return matchesLoose((FunctionCall) node);
        }
        return false;
    }

    /**
     * List.equals compares elements with their equals, which is the shallow comparison; two null
     * lists also match.
     */
    protected boolean matchesStrict(FunctionCall functionCall) {
        if (this.name.equals(functionCall.name)) {
            List list = this.arguments;
            List list2 = functionCall.arguments;
            return list == null ? list2 == null : list.equals(list2);
        }
        return false;
    }

    /**
     * A null list matches only a null list; otherwise both lists must be non-null and
     * ListUtil.equalsExactly decides.
     */
    protected boolean matchesLoose(FunctionCall functionCall) {
        if (this.name.equals(functionCall.name)) {
            List list = this.arguments;
            List list2 = functionCall.arguments;
            return list == null ? list2 == null : list2 != null && ListUtil.equalsExactly(list, list2);
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (obj instanceof FunctionCall) {
            return matchesStrict((FunctionCall) obj);
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    /**
     * XOR of the name hash and the list hash (0 for a null list), recomputed while the result is
     * 0. Once a value is cached, later changes to the list contents no longer affect it.
     */
    public int hashCode() {
        if (this.hash == 0) {
            int hashCode = this.name.hashCode();
            List list = this.arguments;
            this.hash = hashCode ^ (list == null ? 0 : list.hashCode());
        }
        return this.hash;
    }

    public List getArguments() {
        return this.arguments;
    }

    public String toString() {
        return format(false);
    }

    /**
     * The i argument is ignored. Arguments are joined by a bare comma and stay without parentheses
     * only when their precedence is above 10, so two such arguments print as f(a,b).
     */
    public void appendTo(StringBuilder sb, int i) {
        sb.append(this.name);
        if (this.arguments != null) {
            sb.append("(");
            for (int i2 = 0; i2 < this.arguments.size(); i2++) {
                if (i2 > 0) {
                    sb.append(",");
                }
                Node node = (Node) this.arguments.get(i2);
                if (node.precedence() > 10) {
                    // A bare argument receives 11 as its context, and a parenthesized one receives
                    // 0.
                    node.appendTo(sb, 11);
                } else {
                    sb.append("(");
                    node.appendTo(sb, 0);
                    sb.append(")");
                }
            }
            sb.append(")");
        }
    }

    public boolean equalsShallow(Node node) {
        if (node instanceof FunctionCall) {
            return matchesStrict((FunctionCall) node);
        }
        return false;
    }

    /**
     * Same layout as appendTo, but arguments are separated by ", ", so the outputs differ: f(a, b)
     * here against f(a,b) there. toString uses this form with z false.
     */
    public String format(boolean z) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        if (this.arguments != null) {
            sb.append("(");
            for (int i = 0; i < this.arguments.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                Node node = (Node) this.arguments.get(i);
                if (node.precedence() > 10) {
                    sb.append(node.format(z));
                } else {
                    sb.append("(");
                    sb.append(node.format(z));
                    sb.append(")");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    public Options getInfo() {
        return this.info;
    }

    /**
     * The two-argument constructor leaves info null.
     */
    public FunctionCall(String str, List list, Options options) {
        this.name = str;
        this.arguments = list;
        this.info = options;
    }
}
