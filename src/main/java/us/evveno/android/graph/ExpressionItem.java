/*
 * Holds one graph-list entry: its expression text, two sets of range bounds kept as unparsed
 * strings, a type code, a second line, a checked flag, and parallel lists of arguments and values.
 * The copy constructor builds a replacement entry with new text that keeps the other settings.
 */
package us.evveno.android.graph;

import java.util.List;

import editor.Expression;

/**
 * An expression in the graphing list.
 */
public class ExpressionItem implements Expression {
    private String text;
    private String rangeStart;
    private String rangeEnd;
    private String rangeStep;
    private String rangeStart1;
    private String rangeEnd1;
    private String rangeStep1;
    /**
     * Set by the editor to the field it is writing, and not copied to derived items.
     */
    private String pendingText;
    private int order;
    private boolean checked;
    /**
     * Parallel lists, in which args[i] pairs with values[i].
     */
    private List args;
    private String type;
    private List values;
    private String line1;
    /**
     * Kept across text changes by the copy constructor and by ExpressionList.setText.
     */
    private final int identifier;

    public ExpressionItem(String text, int identifier) {
        this.text = text;
        this.identifier = identifier;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValues(List values) {
        this.values = values;
    }

    /**
     * Always -1, because no selection end is stored.
     */
    @Override
    public int getSelEnd() {
        return -1;
    }

    public List getArgs() {
        return args;
    }

    public int getIdentifier() {
        return identifier;
    }

    public String getLine1() {
        return line1;
    }

    public String getPendingText() {
        return pendingText;
    }

    public String getRangeEnd() {
        return rangeEnd;
    }

    public String getRangeEnd1() {
        return rangeEnd1;
    }

    @Override
    public String getText() {
        return text;
    }

    public String getRangeStart() {
        return rangeStart;
    }

    public String getRangeStart1() {
        return rangeStart1;
    }

    public String getRangeStep() {
        return rangeStep;
    }

    public String getRangeStep1() {
        return rangeStep1;
    }

    public int getOrder() {
        return order;
    }

    public String getType() {
        return type;
    }

    public List getValues() {
        return values;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setArgs(List args) {
        this.args = args;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
    }

    public void setRangeEnd(String rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public void setRangeEnd1(String rangeEnd1) {
        this.rangeEnd1 = rangeEnd1;
    }

    public void setRangeStart(String rangeStart) {
        this.rangeStart = rangeStart;
    }

    public void setRangeStart1(String rangeStart1) {
        this.rangeStart1 = rangeStart1;
    }

    public void setRangeStep(String rangeStep) {
        this.rangeStep = rangeStep;
    }

    public void setRangeStep1(String rangeStep1) {
        this.rangeStep1 = rangeStep1;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Takes the other settings from old, except checked and pendingText, which start at their
     * defaults. args and values are the same list objects as old's, so edits through either item
     * show in both.
     */
    public ExpressionItem(String newString, int identifier, ExpressionItem old) {
        this.text = newString;
        this.identifier = identifier;
        rangeStart = old.rangeStart;
        rangeEnd = old.rangeEnd;
        rangeStep = old.rangeStep;
        rangeStart1 = old.rangeStart1;
        rangeEnd1 = old.rangeEnd1;
        rangeStep1 = old.rangeStep1;
        order = old.order;
        type = old.type;
        line1 = old.line1;
        args = old.args;
        values = old.values;
    }
}
