package editor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A list of expression rows with one selected row. Subclasses make the rows (createItem,
 * createDerived, fromJson) and read and write the list as JSON.
 */
public abstract class ExpressionHolder {
    protected List expressions = new ArrayList();
    /** Index of the selected row; may lie past the end, where setText appends a row. */
    protected int selected;

    /** A new row with the given text. */
    public abstract Expression createItem(String text);

    /** A row with new text that keeps what else the original row holds. */
    public abstract Expression createDerived(String text, Expression original);

    /** One row from its JSON form. */
    public abstract Expression fromJson(String json) throws JSONException;

    /** Replaces the list and the selection with those of the JSON document. */
    public abstract void restoreJson(String json) throws JSONException;

    public abstract String toJson() throws JSONException;

    /** The texts of the rows joined by the delimiter. */
    public abstract String joinTexts(String delimiter);

    /**
     * Replaces the list with one row per line of the text and selects the last row.
     */
    public void load(String text) {
        expressions = new ArrayList();
        for (String line : text.split("\n", -1)) {
            expressions.add(createItem(line));
        }
        selected = expressions.size() - 1;
    }

    /** The texts of the rows, one per line. */
    public String getText() {
        return joinTexts("\n");
    }

    public int size() {
        return expressions.size();
    }

    public List getItems() {
        return expressions;
    }

    public Expression getItem(int index) {
        return (Expression) expressions.get(index);
    }

    /** The selected row, or null when the selection lies outside the list. */
    public Expression current() {
        return selected >= 0 && selected < expressions.size() ? (Expression) expressions.get(selected) : null;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void select(int index) {
        selected = index;
    }

    /** Adds the row at the end and selects it. */
    public void select(Expression expression) {
        expressions.add(expression);
        selected = expressions.size() - 1;
    }

    public boolean isTappable(int index) {
        return index >= 0 && index < expressions.size();
    }

    /**
     * Gives the selected row the new text, or appends a row with it when the selection lies
     * outside the list. clearNotes tells subclasses that keep undo notes to record the change.
     */
    public void setText(String text, boolean clearNotes) {
        if (selected >= 0 && selected < expressions.size()) {
            expressions.set(selected, createDerived(text, (Expression) expressions.get(selected)));
        } else {
            selected = expressions.size();
            expressions.add(createItem(text));
        }
    }

    /** Inserts a new row with the text at the index (appends past the end). */
    public void insert(int index, String text) {
        expressions.add(Math.min(index, expressions.size()), createItem(text));
    }

    public void add(String text) {
        expressions.add(createItem(text));
    }

    public void move(int from, int to) {
        Object item = expressions.remove(from);
        expressions.add(to, item);
        if (selected == from) {
            selected = to;
        }
    }

    public void removeAt(int index) {
        removeAt(index, true);
    }

    /**
     * Removes the row; the selection stays on the row that followed it, or the new last row.
     */
    public void removeAt(int index, boolean clearNotes) {
        expressions.remove(index);
        if (selected > index || selected >= expressions.size()) {
            selected = Math.max(selected - 1, 0);
        }
    }

    /** Leaves one empty row, selected. */
    public void clearAll(boolean clearNotes) {
        expressions = new ArrayList();
        expressions.add(createItem(""));
        selected = 0;
    }

    /** Every row is made again from its text, so it is parsed and laid out again. */
    public void invalidate() {
        for (int i = 0; i < expressions.size(); i++) {
            Expression old = (Expression) expressions.get(i);
            expressions.set(i, createDerived(old.getText(), old));
        }
    }

    /**
     * Undoes the last change of the row; this list keeps no undo steps.
     */
    public boolean undo(int index) {
        return false;
    }
}
