package editor;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives an expression field its input filters and its editor (as text watcher), and offers the
 * names of the built-in functions that start with the letters before the caret. Choosing one
 * types the rest of the name and an opening bracket.
 */
public class AutoCompleteController implements TextWatcher {
    /** The function names the engine knows. */
    private static final String[] FUNCTIONS = {
            "abs", "adj", "arccos", "arccot", "arccsc", "arcosh", "arcoth", "arcsch", "arcsec", "arcsin",
            "arctan", "arsech", "arsinh", "artanh", "bin", "cbrt", "ceil", "cond", "cos", "cosh", "cot",
            "coth", "csc", "csch", "dec", "deg", "det", "dms", "eigenvalue", "floor", "frac", "gcd", "hex",
            "identity", "int", "lcm", "length", "lim", "ln", "log", "max", "median", "min", "mod", "mode",
            "norm", "oct", "quantile", "rad", "rank", "root", "round", "sec", "sgn", "sin", "sinh", "sort",
            "sqrt", "sum", "tan", "tanh", "tr", "trunc"
    };
    /** Letters typed before suggestions are offered. */
    private static final int MIN_PREFIX = 2;

    private final InputFilter[] filters;
    private EditText editText;
    private BaseEditor editor;
    private ListPopupWindow popup;
    private final List<String> suggestions = new ArrayList<>();

    public AutoCompleteController(EditText editText, InputFilter[] filters) {
        this.filters = filters;
        attach(editText);
    }

    /**
     * Moves the filters, the editor and the suggestions to the field.
     */
    public void attach(EditText editText) {
        if (this.editText != null) {
            this.editText.removeTextChangedListener(this);
            if (editor != null) {
                this.editText.removeTextChangedListener(editor);
            }
        }
        this.editText = editText;
        editText.setFilters(filters);
        if (editor != null) {
            editText.addTextChangedListener(editor);
        }
        editText.addTextChangedListener(this);
        popup = null;
    }

    /**
     * The editor that watches the field's text.
     */
    public void setEditor(BaseEditor editor) {
        if (this.editor != null) {
            editText.removeTextChangedListener(this.editor);
        }
        this.editor = editor;
        if (editor != null) {
            editor.setText(editText.getText());
            // the editor sees each change before the suggestions do
            editText.removeTextChangedListener(this);
            editText.addTextChangedListener(editor);
            editText.addTextChangedListener(this);
        }
    }

    /**
     * The function names that start with the letters right before the caret, when there are at
     * least two of them and they do not already spell a whole name.
     */
    List<String> suggest(CharSequence text, int caret) {
        List<String> names = new ArrayList<>();
        int start = caret;
        while (start > 0 && Character.isLetter(text.charAt(start - 1))) {
            start--;
        }
        // letters right after a digit or letter run are part of a longer token
        if (caret - start < MIN_PREFIX || (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))) {
            return names;
        }
        String prefix = text.subSequence(start, caret).toString();
        for (String name : FUNCTIONS) {
            if (name.startsWith(prefix) && !name.equals(prefix)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Types the rest of the name and "(" after the letters before the caret.
     */
    void complete(String name) {
        Editable text = editText.getText();
        int caret = Selection.getSelectionEnd(text);
        int start = caret;
        while (start > 0 && Character.isLetter(text.charAt(start - 1))) {
            start--;
        }
        text.replace(start, caret, name + "(");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        suggestions.clear();
        int caret = Selection.getSelectionEnd(s);
        if (caret >= 0) {
            suggestions.addAll(suggest(s, caret));
        }
        if (suggestions.isEmpty()) {
            if (popup != null) {
                popup.dismiss();
            }
            return;
        }
        if (editText.getWindowToken() == null) {
            return;
        }
        if (popup == null) {
            popup = new ListPopupWindow(editText.getContext());
            popup.setAnchorView(editText);
            popup.setOnItemClickListener((parent, view, position, id) -> {
                popup.dismiss();
                complete((String) parent.getItemAtPosition(position));
            });
        }
        popup.setAdapter(new ArrayAdapter<>(editText.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<>(suggestions)));
        popup.show();
    }
}
