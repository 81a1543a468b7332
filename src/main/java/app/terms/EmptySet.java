/*
 * Represents the set with no members as one shared instance that also behaves as an Expr. Every
 * arithmetic operation, negation included, returns the set itself, so the empty set absorbs
 * whatever it is combined with. It counts as equal to any ItemList whose count is zero. Building
 * from terms or coercing a value that is not a list produces a TermSet instead.
 */
package app.terms;

import calc.expr.Expr;
import config.Derivation;

import java.util.Collections;
import java.util.List;

/**
 * An empty set.
 */
public class EmptySet extends Expr implements ItemList {

    /**
     * The only instance, since the constructor is private; test with equalsValue rather than
     * identity, because other ItemLists with zero items also match.
     */
    public static final EmptySet EMPTY = new EmptySet();

    private EmptySet() {}

    public ItemList withTerms(List items) {
        // An empty list gives back the shared instance, and any other list becomes a new TermSet
        // holding those items.
        if (items.size() == 0)
            return EMPTY;
        else
            return new TermSet(items);
    }

    public int count() {
        return 0;
    }

    
    @Override
    public boolean isApproximate() {
        return false;
    }

    public List getTerms() {
        return Collections.emptyList();
    }

    
    protected boolean isEmptySet(ItemList set) {
        return set.count() == 0;
    }

    /**
     * Get a string representation of the value.
     * 
     * @param approx true to approximate the value
     * @return the string
     */
    public String format(boolean approx) {
        return "{}";
    }

    
    @Override
    public int precedence() {
        return 200;
    }

    
    @Override
    public boolean equalsValue(Expr value) {
        if (value instanceof ItemList)
            return isEmptySet((ItemList) value);
        else
            return false;
    }

    
    @Override
    public Expr coerceTo(Expr value) {
        // A value that is already an ItemList passes through unchanged; any other value is wrapped
        // in a new TermSet.
        if (value instanceof ItemList)
            return value;
        else
            return new TermSet(value);
    }

    
    @Override
    public Expr negate() {
        return this;
    }

    
    @Override
    public Expr add(Expr e) {
        return this;
    }

    
    @Override
    public Expr subtract(Expr e) {
        return this;
    }

    
    @Override
    public Expr multiply(Expr e) {
        return this;
    }

    
    @Override
    public Expr pow(Expr e) {
        return this;
    }

    
    @Override
    public int signum() {
        return 0;
    }

    
    @Override
    public Expr simplify() {
        return this;
    }

    
    @Override
    public Derivation getInfo() {
        return null;
    }

    
    @Override
    public boolean isSameValue(Expr value) {
        return equalsValue(value);
    }

    
    @Override
    public Expr divide(Expr e) {
        return this;
    }

    
    @Override
    public int hashCode() {
        return 0;
    }

    
    @Override
    public void appendTo(StringBuilder buf, int prec) {
        buf.append("{}");
    }
}
