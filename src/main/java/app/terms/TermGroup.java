/*
 * Holds a brace-delimited group of expressions that starts as raw terms and, through resolve, may
 * become a list of rounded values. Terms stay in the terms list until resolve finds every one
 * reducible to an Expr; then they move into resolved, terms becomes null, and size, getTerm and
 * format read resolved instead. The simplified list keeps each term's simplified form from the
 * last pass, and values prefers resolved, then simplified, then terms. The ordered flag picks how
 * resolve treats the terms and is rewritten by it, and a non-null list passed to setOrdering stops
 * resolved values from being sorted.
 */
package app.terms;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.engine.FormatSettings;
import calc.expr.ComplexValue;
import calc.expr.Expr;
import expr.Expression;
import plot.ExpressionEngine;

public class TermGroup {
    /**
     * Fixed-size view over the per-term forms of the last resolve pass; entries are Expr values or
     * simplified expressions that could not be evaluated.
     */
    protected List simplified;
    /**
     * Only its nullness is checked here: when set, resolved values keep their order instead of
     * being sorted by ComplexValue.COMPARATOR.
     */
    protected List ordering;
    /**
     * Set by resolve when simplifying or evaluating altered a term, and returned from it.
     */
    protected boolean changed;
    /**
     * Cleared by resolve when evaluating any term throws EvalException.
     */
    protected boolean succeeded;
    protected Variable context;
    /**
     * False makes resolve simplify and round each term, true makes it evaluate non-Expr terms in
     * place; the unordered pass then overwrites it with whether rounding or evaluation altered any
     * value.
     */
    protected boolean ordered;
    protected List terms;
    protected String open;
    protected String close;
    /**
     * Shared by reference with copies; getExtras substitutes an empty list for null.
     */
    protected List extras;
    protected List resolved;

    public TermGroup(final Variable context, final boolean ordered, final List terms) {
        this.context = context;
        this.ordered = ordered;
        this.terms = terms;
        this.open = "{";
        this.close = "}";
    }

    public int size() {
        final List list = this.terms;
        return (list != null) ? list.size() : this.resolved.size();
    }

    /**
     * Callers get the immutable empty list instead of null, so they can iterate without a check.
     */
    public List getExtras() {
        final List extras = this.extras;
        return (extras == null) ? Collections.EMPTY_LIST : extras;
    }

    public Expression getTerm(final int n) {
        final List list = this.terms;
        return (Expression) ((list == null) ? this.resolved : list).get(n);
    }

    public List getTerms() {
        return this.terms;
    }

    public String getOpen() {
        return this.open;
    }

    public List getSimplified() {
        return this.simplified;
    }

    public String getClose() {
        return this.close;
    }

    public List values() {
        // A resolved group hands out a fresh ArrayList so callers may change it; simplified and
        // terms are returned as the live lists.
        if (this.resolved != null) {
            final List list = new ArrayList();
            list.addAll(this.resolved);
            return list;
        }
        if (this.simplified != null) {
            return this.simplified;
        }
        return this.terms;
    }

    public List getOrdering() {
        return this.ordering;
    }

    public List getResolved() {
        return this.resolved;
    }

    public Variable getContext() {
        return this.context;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    public boolean isOrdered() {
        return this.ordered;
    }

    // Simplifies and evaluates the terms; when all of them become values they move to the resolved list.
    public boolean resolve(final FormatSettings formatSettings) throws EvalException {
        // An already resolved group only needs sorting, and only when no ordering was set; it
        // reports no change.
        if (this.terms == null) {
            if (this.resolved != null && this.ordering == null) {
                Collections.sort(this.resolved, ComplexValue.COMPARATOR);
            }
            return false;
        }
        // Terms kept next to resolved values mean an earlier pass produced display values without
        // full resolution, so nothing is recomputed.
        if (this.resolved != null) {
            return false;
        }
        final int size = this.terms.size();
        // array gathers display values and array2 the simplified forms that become the simplified
        // list; both are indexed like terms.
        final Expr[] array = new Expr[size];
        final Expression[] array2 = new Expression[size];
        this.changed = false;
        this.succeeded = true;
        final ExpressionEngine expressionEngine = new ExpressionEngine(formatSettings);
        int n;
        // Unordered pass: n stays 1 only while every term becomes an Expr whose display text
        // matches the original; the local flag records whether rounding or evaluation altered any
        // value.
        if (!this.ordered) {
            boolean ordered = false;
            n = 1;
            for (int i = 0; i < size; ++i) {
                final Expression expression = (Expression) this.terms.get(i);
                if (expression instanceof Expr) {
                    // Terms that are already values are only rounded, and a mismatch with the
                    // exact original marks a value as altered.
                    array[i] = expressionEngine.roundForDisplay((Expr)expression, this.ordered);
                    if (!array[i].equalsExactly(expression)) {
                        ordered = true;
                    }
                    array2[i] = array[i];
                }
                else {
                    final Expression simplify = expression.simplify();
                    // A simplification that is not an Expr is kept symbolically and then evaluated
                    // numerically; whether that works or throws, n drops to 0 so the group stays
                    // unresolved.
                    if (!(simplify instanceof Expr)) {
                        if (!simplify.toString().equals(expression.toString())) {
                            this.changed = true;
                        }
                        array2[i] = simplify;
                        try {
                            array[i] = expressionEngine.roundForDisplay(expressionEngine.evaluateRounded(simplify, new EvalContext()), this.ordered);
                            this.changed = true;
                            n = 0;
                            ordered = true;
                        }
                        catch (EvalException ex) {
                            // The array slot stays null on failure, which is why resolved is only
                            // built from array while succeeded is still true.
                            n = 0;
                            this.succeeded = false;
                        }
                    }
                    else {
                        final Expr roundForDisplay = expressionEngine.roundForDisplay((Expr)simplify, this.ordered);
                        if (!roundForDisplay.equalsExactly(simplify)) {
                            ordered = true;
                        }
                        // A lone value gets angle-mode adjustment when settings are given and is
                        // turned into a fraction otherwise; larger groups keep the rounded value.
                        if (size == 1) {
                            if (formatSettings != null) {
                                array[i] = expressionEngine.applyAngleMode(roundForDisplay, false, true);
                                if (!roundForDisplay.isSameValue(array[i])) {
                                    ordered = true;
                                }
                            }
                            else {
                                array[i] = expressionEngine.toFraction(roundForDisplay);
                            }
                        }
                        else {
                            array[i] = roundForDisplay;
                        }
                        array2[i] = array[i];
                        // Matching text writes the value back into terms in its Expr form;
                        // different text marks a change and blocks full resolution. Example: two
                        // terms that both simplify to Expr values with unchanged text keep n at 1,
                        // so the group moves into resolved.
                        if (array[i].toString().equals(expression.toString())) {
                            this.terms.set(i, array[i]);
                        }
                        else {
                            this.changed = true;
                            n = 0;
                        }
                    }
                }
            }
            // Written after the loop, so a later resolve on a still unresolved group takes the
            // ordered branch if any value was altered.
            this.ordered = ordered;
        }
        else {
            // Ordered pass: each non-Expr term is evaluated, rounded and written back into terms;
            // the first EvalException ends the loop and clears ordered and succeeded, while
            // changed stays false.
            boolean b = true;
            for (int j = 0; j < size; ++j) {
                array2[j] = (Expression) this.terms.get(j);
                if (!(array2[j] instanceof Expr)) {
                    try {
                        final Expr roundForDisplay2 = expressionEngine.roundForDisplay(expressionEngine.evaluateRounded(array2[j], new EvalContext()), this.ordered);
                        this.terms.set(j, roundForDisplay2);
                        array2[j] = roundForDisplay2;
                        continue;
                    }
                    catch (EvalException ex2) {
                        b = false;
                        this.ordered = false;
                        this.succeeded = false;
                    }
                    break;
                }
            }
            n = (b ? 1 : 0);
        }
        // Replaced on every pass that reaches this point.
        this.simplified = Arrays.asList(array2);
        // Full resolution: every entry of terms is an Expr by now, so the Expr iterator holds;
        // with terms null, later resolve calls only re-sort.
        if (n != 0) {
            this.resolved = new ArrayList();
            final Iterator<Expr> iterator = this.terms.iterator();
            while (iterator.hasNext()) {
                this.resolved.add(iterator.next());
            }
            this.terms = null;
            if (this.ordering == null) {
                Collections.sort(this.resolved, ComplexValue.COMPARATOR);
            }
        }
        else if (this.changed && this.succeeded) {
            // Partial result: display values are exposed through resolved while terms stays in
            // place, so size, getTerm and format still use terms.
            this.resolved = Arrays.asList(array);
        }
        return this.changed;
    }

    public TermGroup copy() throws EvalException {
        // A resolved group is returned itself rather than duplicated.
        if (this.terms == null) {
            return this;
        }
        final ArrayList list = new ArrayList(this.terms.size());
        final Iterator<Expression> iterator = this.terms.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next().simplify());
        }
        // The copy holds simplified terms and is ordered only when this group was ordered and had
        // no resolved values; extras and delimiters carry over, while ordering, simplified and
        // resolved do not.
        final TermGroup termGroup = new TermGroup(this.context, this.ordered && this.resolved == null, list);
        termGroup.extras = this.extras;
        termGroup.open = this.open;
        termGroup.close = this.close;
        return termGroup;
    }

    public void setOrdering(final List ordering) {
        this.ordering = ordering;
    }

    public String format(final boolean b) {
        final StringBuilder sb = new StringBuilder();
        if (this.open != null) {
            sb.append(this.open);
        }
        boolean b2 = true;
        // Each entry is cast to Node, which throws ClassCastException for any other type; entries
        // are joined by a comma and space, and a null delimiter is skipped.
        final List list = (this.terms == null) ? this.resolved : this.terms;
        final Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            final Node node = (Node) iterator.next();
            if (!b2) {
                sb.append(", ");
            }
            sb.append(node.format(b));
            b2 = false;
        }
        if (this.close != null) {
            sb.append(this.close);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return this.format(false);
    }

    public TermGroup(final Variable context, final boolean ordered, final List terms, final List extras) {
        this.context = context;
        this.ordered = ordered;
        this.terms = terms;
        this.extras = extras;
        this.open = "{";
        this.close = "}";
    }

    /**
     * The ordered flag stays false with this form.
     */
    public TermGroup(final Variable context, final Expression... array) {
        this.context = context;
        this.terms = Arrays.asList(array);
        this.open = "{";
        this.close = "}";
    }

    public TermGroup(final Variable context, final boolean ordered, final Expression... array) {
        this.context = context;
        this.ordered = ordered;
        this.terms = Arrays.asList(array);
        this.open = "{";
        this.close = "}";
    }

    /**
     * Expr arguments select this overload over the Expression one as the more specific varargs
     * type; they go straight into resolved, leaving terms null, so the group starts resolved.
     */
    public TermGroup(final Variable context, final boolean ordered, final Expr... array) {
        this.context = context;
        this.ordered = ordered;
        this.resolved = Arrays.asList(array);
        this.open = "{";
        this.close = "}";
    }
}
