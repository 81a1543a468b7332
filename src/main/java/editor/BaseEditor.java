package editor;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;

import java.util.List;

import org.json.JSONException;

/**
 * Edits the rows of an {@link ExpressionHolder} through one text field: the field shows the
 * selected row (or the named field of it, for subclasses with more fields), typing changes the
 * row, and the enter key, backspace and the row actions add, remove and select rows.
 * commitChanges tells the views that the rows changed.
 */
public abstract class BaseEditor extends KeyboardFilter implements TextWatcher {
    protected ExpressionHolder holder;
    /** The field of the selected row being edited; null for its text. */
    protected String fieldName;
    /** The most rows the enter key adds up to; 0 for no limit. */
    protected int maxRows;
    /** Whether rows past maxRows may be added, dropping the first row. */
    protected boolean growable = true;
    /** Whether the subclass helps with typing (brackets and the like). */
    protected boolean editing = true;
    private boolean active = true;
    private boolean hidden;
    private int precision;

    public BaseEditor(ExpressionHolder holder) {
        this.holder = holder;
    }

    /**
     * The rows changed: subclasses render them.
     */
    public void commitChanges() {
    }

    // TextWatcher implementation

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Expression current = holder.current();
        String newText = text.toString();
        if (fieldName == null && (current == null || !newText.equals(current.getText()))) {
            holder.setText(newText, false);
            commitChanges();
        }
    }

    // keyboard

    @Override
    public boolean acceptsInput() {
        return active && super.acceptsInput();
    }

    /**
     * The enter key adds a row.
     */
    @Override
    public boolean isReady() {
        return onDelete();
    }

    /**
     * Adds an empty row after the selected one and selects it, while maxRows allows. Returns
     * whether the key was taken.
     */
    public boolean onDelete() {
        int size = holder.size();
        if (maxRows != 1 && (growable || maxRows == 0 || maxRows > size)) {
            int index = Math.min(holder.getSelectedIndex() + 1, size);
            holder.insert(index, "");
            selectField(index, null);
            if (maxRows > 0 && holder.size() > maxRows) {
                trim(0);
            }
            commitChanges();
        }
        return true;
    }

    /**
     * Adds an empty row at the end and selects it.
     */
    public void addExpression() {
        if (maxRows == 0 || holder.size() < maxRows) {
            holder.insert(holder.size(), "");
            selectField(holder.size() - 1, null);
            commitChanges();
        }
    }

    /**
     * The delete button.
     */
    public void delete() {
        if (acceptsDeletion()) {
            handleBackspace();
        }
    }

    /**
     * Deletes the selection or the character before the caret; in an empty row, removes the row.
     * Returns whether anything changed.
     */
    public boolean handleBackspace() {
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        if (start < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
            return true;
        }
        if (end > 0) {
            text.delete(end - 1, end);
            return true;
        }
        if (text.length() == 0 && holder.size() > 1) {
            removeCurrent();
            return true;
        }
        return false;
    }

    /**
     * Removes the selected row and selects the one before it; the last row is only emptied.
     */
    public void removeCurrent() {
        int index = holder.getSelectedIndex();
        if (holder.size() > 1 && index >= 0 && index < holder.size()) {
            holder.removeAt(index, true);
            selectField(Math.max(index - 1, 0), null);
            commitChanges();
        } else {
            setText("", -1);
        }
    }

    /**
     * Removes the row at the index, keeping the selection on the same row.
     */
    public void trim(int index) {
        holder.removeAt(index, false);
    }

    /**
     * Long press on delete: clears every row; clearNotes keeps them for undo.
     */
    public void handleDialogAction(boolean clearNotes) {
        holder.clearAll(clearNotes);
        reload();
        commitChanges();
    }

    /**
     * Selects the row and shows its field (its text for null) in the text field.
     */
    public void selectField(int index, String field) {
        holder.select(index);
        fieldName = field;
        Expression current = holder.current();
        if (current != null) {
            setText(current.getText(), current.getSelEnd());
        }
    }

    public void selectIndex(int index) {
        selectField(index, null);
    }

    /**
     * Selects the row at the index for editing with the given field of it (null: its text), as
     * a row's pending text names it, and shows that in the text field.
     */
    public void updateItem(int index, String field) {
        if (index >= 0 && index < holder.size()) {
            selectField(index, field);
        }
    }

    /** The field being edited: null for the row's text. */
    public String getCurrentText() {
        return fieldName;
    }

    /**
     * Replaces the text of the field; the caret goes to the low 12 bits of the position (the
     * higher bits carry flags), or to the end for a negative one.
     */
    public void setText(String newText, int position) {
        text.replace(0, text.length(), newText);
        if (position >= 0) {
            Selection.setSelection(text, Math.min(position & 0xfff, text.length()));
        } else {
            Selection.setSelection(text, text.length());
        }
    }

    /**
     * Shows the selected row again after the rows were replaced, keeping the selection in the
     * list and the list non-empty.
     */
    public void reload() {
        if (holder.size() == 0) {
            holder.add("");
        }
        int index = holder.getSelectedIndex();
        if (index < 0 || index >= holder.size()) {
            index = holder.size() - 1;
        }
        selectField(index, null);
    }

    /**
     * Takes the rows of the list (the holder's own, or others), selects the last one and shows the
     * field.
     */
    public void setItems(List items, String field) {
        if (items != holder.getItems()) {
            holder.getItems().clear();
            holder.getItems().addAll(items);
        }
        selectField(holder.size() - 1, field);
        commitChanges();
    }

    /**
     * Loads the rows of a JSON document; a document that does not parse is logged and leaves the
     * rows as they are.
     */
    public void loadJson(String json) {
        try {
            holder.restoreJson(json);
        } catch (JSONException e) {
            Log.e("BaseEditor", "loadJson: " + e.getMessage(), e);
            return;
        }
        reload();
        commitChanges();
    }

    /**
     * Loads one row per line of the text.
     */
    public void loadText(String rows) {
        holder.load(rows == null ? "" : rows);
        reload();
        commitChanges();
    }

    /**
     * Clears the rows and the field; clearNotes keeps them for undo.
     */
    public void reset(boolean clearNotes) {
        holder.clearAll(clearNotes);
        fieldName = null;
        setText("", -1);
        commitChanges();
    }

    public void setLimit(int limit) {
        maxRows = limit;
    }

    public int getMaxExpressions() {
        return maxRows;
    }

    public void setAutoFormat(boolean autoFormat) {
        editing = autoFormat;
    }

    /**
     * Whether the editor takes the keyboard's input.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The number of digits results show; a change lays the rows out again.
     */
    public void setPrecision(int precision) {
        if (this.precision != precision) {
            this.precision = precision;
            holder.invalidate();
            commitChanges();
        }
    }

    /**
     * Whether results are hidden; a change lays the rows out again.
     */
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            holder.invalidate();
            commitChanges();
        }
    }
}
