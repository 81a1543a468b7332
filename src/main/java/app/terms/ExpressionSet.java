package app.terms;

import app.expr2.ListUtil;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A set of expressions representing a collection.
 */
public class ExpressionSet implements Node {

    /**
     * Order matters: addIfDistinct and itemsEqual compare by position.
     */
    protected List items;
    
    /**
     * Null prefix or suffix means none in format(), but appendTo substitutes braces.
     */
    protected String prefix;
    
    protected String suffix;
    
    protected String separator;
    
    protected boolean flat;
    
    protected boolean prefixOnly;

    /**
     * Instances come only from the factories or substitute, which set every field.
     */
    protected ExpressionSet() {}
    
    /**
     * Create a flat set without braces.
     * 
     * @param separator the separator string
     * @return the expression set
     */
    public static ExpressionSet flat(String separator) {
        // Flat marks the set only; formatting here does not read it.
        ExpressionSet set = new ExpressionSet();
        set.items = new ArrayList();
        set.prefix = null;
        set.suffix = null;
        set.separator = separator;
        set.flat = true;
        set.prefixOnly = false;
        return set;
    }

    /**
     * Create a set without braces.
     * 
     * @param separator the separator string
     * @return the expression set
     */
    public static ExpressionSet joined(String separator) {
        ExpressionSet set = new ExpressionSet();
        set.items = new ArrayList();
        set.prefix = null;
        set.suffix = null;
        set.separator = separator;
        set.flat = false;
        set.prefixOnly = false;
        return set;
    }
    
    /**
     * Create an expression set from a list.
     * <p>
     * This is a factory for creating a sequence of 
     * expressions such as {e1,e2,...}.
     * 
     * @param elements the elements
     * @return the expression set
     */
    public static ExpressionSet fromList(List elements) {
        ExpressionSet set = new ExpressionSet();
        // Copies the list, so later changes to the argument do not reach this set.
        set.items = new ArrayList(elements);
        set.prefix = "{";
        set.suffix = "}";
        set.separator = ",";
        set.flat = false;
        set.prefixOnly = false;
        return set;
    }

    /**
     * Create an expression set from an array.
     * <p>
     * This is a factory for creating a sequence of 
     * expressions such as {e1,e2,...}.
     * 
     * @param elements the elements
     * @return the expression set
     */
    public static ExpressionSet fromArray(Node... elements) {
        ExpressionSet set = new ExpressionSet();
        // Copied into a new ArrayList, so the set can still grow.
        set.items = new ArrayList(Arrays.asList(elements));
        set.prefix = "{";
        set.suffix = "}";
        set.separator = ",";
        set.flat = false;
        set.prefixOnly = false;
        return set;
    }

    /**
     * Create an expression set with a prefix.
     * 
     * @param prefix the prefix
     * @return the expression set
     */
    public static ExpressionSet prefixed(String prefix) {
        ExpressionSet set = new ExpressionSet();
        set.items = new ArrayList();
        set.prefix = prefix;
        set.suffix = null;
        // Null separator makes format() join items with a single space.
        set.separator = null;
        set.flat = false;
        set.prefixOnly = true;
        return set;
    }

    
    public int precedence() {
        // A bare list with one item takes that item's precedence; with several it gets 10, so
        // callers wrap it; bracketed or prefix-only sets get 190.
        if (!prefixOnly && (prefix == null || suffix == null))
            if (items.size() == 1)
                return ((Node) items.get(0)).precedence();
            else
                return 10;
        else
            return 190;
    }

    
    public boolean equalsExactly(Node node) {
        if (node instanceof ExpressionSet) {
            ExpressionSet set = (ExpressionSet) node;
            // Only items are compared; prefix, suffix and separator are ignored.
            return ListUtil.equalsExactly(items, set.items);
        } else
            return false;
    }

    /**
     * Get the suffix at end, if any.
     * 
     * @return the suffix, null if none
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Return true if this set is flat.
     * 
     * @return true if flat
     */
    public boolean isFlat() {
        return flat;
    }
    
    /**
     * Return true if this object only has a prefix.
     * 
     * @return true if only a prefix
     */
    public boolean isPrefixOnly() {
        return prefixOnly;
    }
    
    /**
     * Get the length of the sequence.
     * 
     * @return the length
     */
    public int size() {
        return items.size();
    }
    
    
    public Node substitute(Variable var, Node expr) throws EvalException {
        // Builds a new set with the same formatting; this set is left unchanged.
        List items2 = new ArrayList();
        for (Iterator it = items.iterator(); it.hasNext();) {
            items2.add(((Node) it.next()).substitute(var, expr));
        }
        ExpressionSet expr2 = new ExpressionSet();
        expr2.items = items2;
        expr2.prefix = prefix;
        expr2.suffix = suffix;
        expr2.separator = separator;
        expr2.flat = flat;
        expr2.prefixOnly = prefixOnly;
        return expr2;
    }

    
    public Node simplify() {
        return this;
    }

    /**
     * Get the number of items.
     * 
     * @return the count
     */
    public int count() {
        return items.size();
    }

    /**
     * Insert an element at a position.
     * 
     * @param index the position
     * @param node the node to insert
     * @return this set
     */
    public ExpressionSet insert(int index, Node node) {
        // Mutates in place and returns this for chaining; no duplicate check.
        items.add(index, node);
        return this;
    }

    /**
     * Add an element at the end.
     * 
     * @param node the node to add
     * @return this set
     */
    public ExpressionSet add(Node node) {
        items.add(node);
        return this;
    }

    
    public Reference evaluateNumeric(EvalContext ctxt) throws EvalException {
        throw new EvalException("ExpressionSet");
    }

    /**
     * Add elements to the set
     * 
     * @param elements the elements to add
     */
    public void addAll(List elements) {
        for (Iterator it = elements.iterator(); it.hasNext();) {
            // Only duplicates of the immediately preceding item are dropped: adding a, a, b, a
            // yields a, b, a.
            addIfDistinct((Node) it.next());
        }
    }

    
    /**
     * Hash covers only the items, like the equality methods.
     */
    public int hashCode() {
        return items.hashCode();
    }

    /**
     * Add an element if it is distinct from the last element added.
     * 
     * @param node the node to add
     * @return true if added
     */
    public boolean addIfDistinct(Node node) {
        if (items.size() > 0) {
            Node lastItem = (Node) items.get(items.size() - 1);
            // Compared by text, so distinct nodes that format alike count as duplicates.
            if (lastItem.toString().equals(node.toString()))
                return false;
        }
        return items.add(node);
    }
    
    protected boolean itemsEqual(ExpressionSet set) {
        int count = items.size();
        if (count != set.items.size())
            return false;
        for (int i = 0; i < count; i++) {
            if (!((Node) items.get(i)).equalsShallow((Node) set.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Get the separator between each pair of items.
     * 
     * @return the separator string
     */
    public String getSeparator() {
        return separator;
    }
    
    /**
     * Get the items of this set.
     * 
     * @return a list of nodes
     */
    public List getItems() {
        // Returns the live list; changes made through it alter this set.
        return items;
    }

    /**
     * Get the prefix string at start, if any.
     * 
     * @return the prefix, null if none.
     */
    public String getPrefix() {
        return prefix;
    }

    
    public String toString() {
        return format(false);
    }

    
    public void appendTo(StringBuilder buf, int prec) {
        // Unlike format(), missing brackets default to braces and a missing separator to a bare
        // comma.
        if (prefix != null)
            buf.append(prefix);
        else
            buf.append('{');
        boolean first = true;
        for (Iterator it = items.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            if (!first) {
                if (separator != null)
                    buf.append(separator);
                else
                    buf.append(",");
            }
            // Items are written at precedence 11, so lower-precedence items can be parenthesized
            // by their own appendTo.
            node.appendTo(buf, 11);
            first = false;
        }
        if (suffix != null)
            buf.append(suffix);
        else
            buf.append('}');
    }

    
    public boolean equalsShallow(Node node) {
        if (node instanceof ExpressionSet)
            return itemsEqual((ExpressionSet) node);
        else
            return false;
    }

    
    public String format(boolean approx) {
        StringBuilder buf = new StringBuilder();
        if (prefix != null)
            buf.append(prefix);
        boolean first = true;
        for (Iterator it = items.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            if (!first) {
                if (separator != null) {
                    buf.append(separator);
                    // A comma separator gains a trailing space: x and y with "," give "{x, y}"
                    // here, "{x,y}" from appendTo.
                    if (",".equals(separator))
                        buf.append(" ");
                }
                else
                    buf.append(" ");
            }
            buf.append(node.format(approx));
            first = false;
        }
        if (suffix != null)
            buf.append(suffix);
        return buf.toString();
    }

    
    public ArgumentType type() {
        return ArgumentType.Set;
    }
}
