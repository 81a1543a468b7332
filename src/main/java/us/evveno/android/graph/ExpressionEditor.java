/*
 * Edits one part of the current expression in an ExpressionList through a single EditText and
 * pushes each accepted change to a GraphView. The inherited fieldName picks the part: null is the
 * expression text, and the other names pick a range bound, "line1", or an entry "argN"/"valueN" of
 * the item's parallel args and values lists. selectField loads that part into the editor text and
 * sets the mode. afterTextChanged writes edits back into the item and calls commitChanges, while
 * onDelete moves to the next part or row and removeCurrent clears or removes it. applyMode rewires
 * the delete and action buttons around the EditText when the mode switches between Normal and
 * Table.
 */
package us.evveno.android.graph;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.R;

import app.engine.FormatSettings;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import editor.BaseEditor;
import plot.ExpressionEngine;

public final class ExpressionEditor extends BaseEditor {
    private final EditText editText;
    /**
     * Starts null, so the first applyMode call always finds a change and sets up the buttons.
     */
    private EditorMode mode;
    private final GraphView callbacks;

    ExpressionEditor(ExpressionList holder, GraphView callbacks, EditText editText) {
        super(holder);
        // Row cap used by onDelete: a row is added only while the list is growable or below this
        // count, and a list that grows past it is trimmed.
        maxRows = 8;
        this.callbacks = callbacks;
        this.editText = editText;
    }

    /**
     * Pads the item's args list with empty strings until index is valid, creating and storing the
     * list when it is null, and returns it. For example, a list of size 1 with index 3 gets three
     * "" entries and ends at size 4.
     */
    private List ensureArgs(ExpressionItem item, int index) {
        List args = item.getArgs();
        if (args == null) {
            args = new ArrayList();
            item.setArgs(args);
        }
        while (args.size() <= index) {
            args.add("");
        }
        return args;
    }

    /**
     * Pads the values list in the same way as ensureArgs.
     */
    private List ensureValues(ExpressionItem item, int index) {
        List values = item.getValues();
        if (values == null) {
            values = new ArrayList();
            item.setValues(values);
        }
        while (values.size() <= index) {
            values.add("");
        }
        return values;
    }

    /**
     * Does nothing when the mode is unchanged. Table mode takes effect only under a Graph2DView;
     * with other callbacks the Normal button layout is used, though mode still records Table.
     */
    private void applyMode(EditorMode newMode) {
        if (this.mode != newMode) {
            // The buttons are looked up among the EditText's siblings, so the layout must give
            // them the same parent.
            final ViewGroup controls = (ViewGroup) editText.getParent();
            final View deleteButton = controls.findViewById(R.id.buttonDelete);
            final View actionButton = controls.findViewById(R.id.buttonAction);
            if (newMode == EditorMode.Table && callbacks instanceof Graph2DView) {
                deleteButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                // Tapping the read-only field acts as a press of the action button.
                editText.setOnClickListener(v -> actionButton.callOnClick());
                editText.setCursorVisible(false);
                editText.setFocusable(false);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                // Focus and cursor are restored only when leaving Table, since only Table mode
                // turned them off.
                if (mode == EditorMode.Table) {
                    editText.setEnabled(true);
                    editText.setOnClickListener(null);
                    editText.setCursorVisible(true);
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                }
            }
            mode = newMode;
        }
    }

    /**
     * Shows an error on the EditText when a non-empty value does not evaluate to a finite real
     * number or, with positive set, to a number above zero, and otherwise clears any shown error.
     * With positive, "0" and "-1" fail and "0.5" passes. Empty text is left unchecked. The value
     * is only flagged, and callers still store it.
     */
    private void validateConstant(String value, boolean positive) {
        if (!TextUtils.isEmpty(value)) {
            Expr result =
                    new ExpressionEngine(new FormatSettings()).evaluateString(value);
            if (result instanceof RealValue) {
                double d = NumberUtils.toDouble(result);
                if (Double.isNaN(d) || Double.isInfinite(d) || (positive && !(d > 0))) {
                    editText.setError("Not a valid constant");
                    return;
                }
            } else {
                editText.setError("Not a valid constant");
                return;
            }
            if (editText.getError() != null) {
                editText.setError(null);
            }
        }
    }

    /**
     * Sends the whole list to the view, or resets the view when the list is empty.
     */
    @Override
    public void commitChanges() {
        if (holder.size() > 0) {
            callbacks.setDataSeries((ExpressionList) holder, fieldName);
        } else {
            callbacks.reset();
        }
    }

    /**
     * Writes the edited text into the part named by fieldName and commits only when it differs
     * from the stored value, so reloading an unchanged part causes no redraw. Nothing happens
     * while the list is empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (holder.size() == 0) {
            return;
        }
        String newValue = text.toString();
        ExpressionItem item = (ExpressionItem) holder.current();
        if (item != null) {
            // The item's pending text is set to the current field name before anything is stored.
            item.setPendingText(fieldName);
        }
        // With no current item the text is always stored, which lets holder.setText append a new
        // item. For the expression text it is stored only on change.
        if (item == null || fieldName == null) {
            if (item == null || !newValue.equals(item.getText())) {
                holder.setText(newValue, false);
                commitChanges();
            }
            return;
        }
        // The unsuffixed names and the "0" range names read and write the same rangeStart,
        // rangeEnd and rangeStep properties, and the "1" names use the second set.
        if ("rangeStart".equals(fieldName)) {
            validateConstant(newValue, false);
            if (!newValue.equals(item.getRangeStart())) {
                item.setRangeStart(newValue);
                commitChanges();
            }
        } else if ("rangeEnd".equals(fieldName)) {
            validateConstant(newValue, false);
            if (!newValue.equals(item.getRangeEnd())) {
                item.setRangeEnd(newValue);
                commitChanges();
            }
        } else if ("rangeStep".equals(fieldName)) {
            // Step fields must be positive, while start and end accept any finite value.
            validateConstant(newValue, true);
            if (!newValue.equals(item.getRangeStep())) {
                item.setRangeStep(newValue);
                commitChanges();
            }
        } else if ("rangeStart0".equals(fieldName)) {
            validateConstant(newValue, false);
            if (!newValue.equals(item.getRangeStart())) {
                item.setRangeStart(newValue);
                commitChanges();
            }
        } else if ("rangeEnd0".equals(fieldName)) {
            validateConstant(newValue, false);
            if (!newValue.equals(item.getRangeEnd())) {
                item.setRangeEnd(newValue);
                commitChanges();
            }
        } else if ("rangeStep0".equals(fieldName)) {
            validateConstant(newValue, true);
            if (!newValue.equals(item.getRangeStep())) {
                item.setRangeStep(newValue);
                commitChanges();
            }
        } else if ("rangeStart1".equals(fieldName)) {
            validateConstant(newValue, false);
            if (!newValue.equals(item.getRangeStart1())) {
                item.setRangeStart1(newValue);
                commitChanges();
            }
        } else if ("rangeEnd1".equals(fieldName)) {
            validateConstant(newValue, false);
            if (!newValue.equals(item.getRangeEnd1())) {
                item.setRangeEnd1(newValue);
                commitChanges();
            }
        } else if ("rangeStep1".equals(fieldName)) {
            validateConstant(newValue, true);
            if (!newValue.equals(item.getRangeStep1())) {
                item.setRangeStep1(newValue);
                commitChanges();
            }
        } else if ("line1".equals(fieldName)) {
            if (!newValue.equals(item.getLine1())) {
                item.setLine1(newValue);
                commitChanges();
            }
        } else if (fieldName.startsWith("arg")) {
            // The digits after "arg" are the list index, so "arg2" edits args[2]. The list is
            // padded first so set cannot go out of range.
            int index = Integer.parseInt(fieldName.substring(3));
            List args = ensureArgs(item, index);
            if (!newValue.equals(args.get(index))) {
                args.set(index, newValue);
                commitChanges();
            }
        } else if (fieldName.startsWith("value")) {
            int index = Integer.parseInt(fieldName.substring(5));
            // args is padded to the same index, which keeps args at least as long as values.
            ensureArgs(item, index);
            List values = ensureValues(item, index);
            if (!newValue.equals(values.get(index))) {
                values.set(index, newValue);
                commitChanges();
            }
        }
    }

    /**
     * Advances editing from the current part to the next one, or from the expression text to
     * another row, and returns true in every case. Range start moves to range end, range end and
     * step go back to the expression text, and an item of type "T" goes from its text to line1.
     */
    @Override
    public boolean onDelete() {
        final int selected = holder.getSelectedIndex();
        if (fieldName == null) {
            ExpressionItem item = (ExpressionItem) holder.current();
            if (item != null && "T".equals(item.getType())) {
                selectField(selected, "line1");
                // selectField has already replaced fieldName, so the view is told about the newly
                // selected part.
                callbacks.update(selected, fieldName);
                return true;
            }
        } else if ("rangeStart".equals(fieldName)) {
            selectField(selected, "rangeEnd");
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeEnd".equals(fieldName)) {
            selectField(selected, null);
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeStep".equals(fieldName)) {
            selectField(selected, null);
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeStart0".equals(fieldName)) {
            selectField(selected, "rangeEnd0");
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeEnd0".equals(fieldName)) {
            selectField(selected, null);
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeStep0".equals(fieldName)) {
            selectField(selected, null);
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeStart1".equals(fieldName)) {
            selectField(selected, "rangeEnd1");
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeEnd1".equals(fieldName)) {
            selectField(selected, null);
            callbacks.update(selected, fieldName);
            return true;
        } else if ("rangeStep1".equals(fieldName)) {
            selectField(selected, null);
            callbacks.update(selected, fieldName);
            return true;
        } else if (fieldName.startsWith("arg")) {
            ExpressionItem item = (ExpressionItem) holder.current();
            int index = Integer.parseInt(fieldName.substring(3));
            List args = item.getArgs();
            if (args != null && args.size() > index) {
                selectField(selected, "value" + fieldName.substring(3));
                callbacks.update(selected, fieldName);
            }
            return true;
        } else if (fieldName.startsWith("value")) {
            int index = Integer.parseInt(fieldName.substring(5));
            // valueN moves to the next argument, so "value2" goes to "arg3", even past the end of
            // args, where selectField loads "".
            selectField(selected, "arg" + (index + 1));
            callbacks.update(selected, fieldName);
            return true;
        }
        // Reached for the expression text of items not of type "T" and for parts with no case
        // above, such as line1. A row is added or entered only when the text is non-empty, more
        // than one row is allowed, and the list is growable or below maxRows.
        final int length = text.length();
        final int size = holder.size();
        if (length != 0 && maxRows != 1 && (growable || maxRows > size)) {
            final int selectionEnd = Selection.getSelectionEnd(text);
            // With the cursor at the start, a blank row is inserted at the current index when on
            // the first row with room or when the row above is non-empty.
            if (selectionEnd == 0) {
                if (selected == 0 && size < maxRows || selected > 0 && holder.getItem(selected - 1).getText().length() > 0) {
                    holder.insert(selected, "");
                    selectField(selected, null);
                }
            } else if (selected >= size - 1) {
                holder.insert(size, "");
                selectField(size, null);
            } else if (holder.getItem(selected + 1).getText().length() > 0) {
                holder.insert(selected + 1, "");
                selectField(selected + 1, null);
            } else {
                selectField(selected + 1, null);
            }
            // An insertion can push the list one row past maxRows.
            if (holder.size() > maxRows) {
                trim(0);
            }
            commitChanges();
        }
        return true;
    }

    /**
     * Table mode permits navigation and every insertion, and other modes defer to the base editor.
     */
    @Override
    public boolean allowsNavigation() {
        return this.mode == EditorMode.Table ? true : super.allowsNavigation();
    }

    @Override
    public boolean allowsInsert(String symbol, int len, boolean function) {
        return this.mode == EditorMode.Table ? true : super.allowsInsert(symbol, len, function);
    }

    /**
     * For the expression text the base editor removes the row. An emptied argN or valueN removes
     * index N from both args and values so the pairs stay aligned: args [a, "", c] with values [1,
     * 2, 3] at arg1 become [a, c] and [1, 3]. Any other part just has its text cleared.
     */
    @Override
    public void removeCurrent() {
        if (fieldName == null) {
            super.removeCurrent();
        } else if ((fieldName.startsWith("arg") || fieldName.startsWith("value")) && text.length() == 0) {
            int index = Integer.parseInt(fieldName.substring(fieldName.startsWith("arg") ? 3 : 5));
            ExpressionItem item = (ExpressionItem) holder.current();
            List args = item.getArgs();
            List values = item.getValues();
            if (args != null && args.size() > index) {
                args.remove(index);
            }
            if (values != null && values.size() > index) {
                values.remove(index);
            }
            // Reselecting the same name loads the entry that moved into index N, or "" if none
            // did.
            selectField(holder.getSelectedIndex(), fieldName);
            item.setPendingText("");
            commitChanges();
        } else {
            setText("", -1);
        }
    }

    /**
     * Loads the chosen part into the editor and picks the mode, setting fieldName before any text
     * is loaded.
     */
    @Override
    public void selectField(int index, String field) {
        String tempText = null;
        EditorMode newMode;
        this.fieldName = field;
        if (field == null) {
            super.selectField(index, field);
            newMode = EditorMode.Normal;
            ExpressionItem item = (ExpressionItem) holder.current();
            if (item != null) {
                // An item of type "P" selected by its expression text switches to Table mode.
                if ("P".equals(item.getType())) {
                    newMode = EditorMode.Table;
                }
            }
        } else {
            // Named parts select the row directly and always use Normal mode.
            holder.select(index);
            newMode = EditorMode.Normal;
            ExpressionItem item = (ExpressionItem) holder.current();
            if (item != null) {
                if ("rangeStart".equals(field)) {
                    tempText = item.getRangeStart();
                } else if ("rangeEnd".equals(field)) {
                    tempText = item.getRangeEnd();
                } else if ("rangeStep".equals(field)) {
                    tempText = item.getRangeStep();
                } else if ("rangeStart0".equals(field)) {
                    tempText = item.getRangeStart();
                } else if ("rangeEnd0".equals(field)) {
                    tempText = item.getRangeEnd();
                } else if ("rangeStep0".equals(field)) {
                    tempText = item.getRangeStep();
                } else if ("rangeStart1".equals(field)) {
                    tempText = item.getRangeStart1();
                } else if ("rangeEnd1".equals(field)) {
                    tempText = item.getRangeEnd1();
                } else if ("rangeStep1".equals(field)) {
                    tempText = item.getRangeStep1();
                } else if ("line1".equals(field)) {
                    tempText = item.getLine1();
                } else if (field.startsWith("arg")) {
                    int argIndex = Integer.parseInt(field.substring(3));
                    List args = item.getArgs();
                    // A missing list or an out-of-range index leaves tempText null, which is
                    // loaded as "".
                    if (args != null && argIndex >= 0 && argIndex < args.size()) {
                        tempText = (String) args.get(argIndex);
                    }
                } else if (field.startsWith("value")) {
                    int valueIndex = Integer.parseInt(field.substring(5));
                    List values = item.getValues();
                    if (values != null && valueIndex >= 0 && valueIndex < values.size()) {
                        tempText = (String) values.get(valueIndex);
                    }
                }
                // When there is no current item, the editor text is left as it was.
                setText(tempText == null ? "" : tempText, -1);
            }
        }
        applyMode(newMode);
    }

    /**
     * Replaces the whole editor text and places the cursor. A negative cursorPosition means the
     * end, and other values are masked to their low 12 bits and capped at the text length, so 5 on
     * "abc" gives 3. Any error from an earlier validation is cleared first.
     */
    @Override
    public void setText(String newValue, int cursorPosition) {
        if (editText != null) {
            editText.setError(null);
        }
        text.replace(0, text.length(), newValue);
        if (cursorPosition >= 0) {
            Selection.setSelection(text, Math.min(cursorPosition & 0xfff, text.length()));
        } else {
            Selection.setSelection(text, text.length());
        }
    }

    /**
     * selectField only ever chooses Normal or Table.
     */
    enum EditorMode {Normal, Table, Point}
}
