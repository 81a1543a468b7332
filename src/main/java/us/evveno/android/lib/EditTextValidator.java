/*
 * Attaches itself to an EditText as a TextWatcher when constructed, re-checks the whole text after
 * every edit, and puts an error on the field for the first rule that fails. The rules are: the
 * text is not empty, it is no longer than maxLength, it is not in forbiddenNames, and it has only
 * letters unless allowNonLetters is set. isValid runs the same check on the current text, and
 * isValidName applies the length and letter rules to a plain string without touching any view.
 */
package us.evveno.android.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

import us.evveno.android.R;

public class EditTextValidator implements TextWatcher {
    private final EditText editText;
    private final int maxLength;
    private boolean allowNonLetters = false;
    /**
     * Stays null when the boolean constructor is used, and then the forbidden-name step of
     * validate is skipped.
     */
    private Set forbiddenNames;

    public static final Set reservedNames = new HashSet();

    static {
        reservedNames.add("x");
        reservedNames.add("y");
    }

    /**
     * Registers this object on the field, so checking starts with the next edit; allowNonLetters
     * keeps its false default, so only letters pass.
     */
    EditTextValidator(EditText editText, int maxLength, Set forbiddenNames) {
        this.editText = editText;
        this.maxLength = maxLength;
        this.forbiddenNames = forbiddenNames;
        editText.addTextChangedListener(this);
    }

    EditTextValidator(EditText editText, int maxLength, boolean allowNonLetters) {
        this.editText = editText;
        this.maxLength = maxLength;
        this.allowNonLetters = allowNonLetters;
        editText.addTextChangedListener(this);
    }

    /**
     * With maxLength 5 and allowNonLetters false, "ab1" fails at '1' and "abcdef" fails on length;
     * with allowNonLetters true, any text of 1 to 5 characters passes.
     */
    public static boolean isValidName(String name, int maxLength, boolean allowNonLetters) {
        if (name == null || name.length() == 0 || name.length() > maxLength) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetter(c) && !allowNonLetters) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid() {
        return validate(editText.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate(s);
    }

    /**
     * Checks run in a fixed order: empty, too long, exact (case-sensitive) membership in
     * forbiddenNames, then letters. Each failure sets its own message, requests focus and returns
     * false, so only the first failing rule is shown.
     */
    protected boolean validate(Editable s) {
        if (s.length() == 0) {
            editText.setError(editText.getContext().getString(R.string.error_empty));
            editText.requestFocus();
            return false;
        } else if (s.length() > maxLength) {
            editText.setError(editText.getContext().getString(R.string.error_too_long));
            editText.requestFocus();
            return false;
        } else {
            if (forbiddenNames != null) {
                String name = s.toString();
                if (forbiddenNames.contains(name)) {
                    editText.setError(editText.getContext().getString(R.string.error_name_forbidden));
                    editText.requestFocus();
                    return false;
                }
            }
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetter(c) && !allowNonLetters) {
                editText.setError(editText.getContext().getString(R.string.error_letters_only));
                editText.requestFocus();
                return false;
            }
        }
        // The error is cleared only once every rule has passed.
        if (editText.getError() != null) {
            editText.setError(null);
        }
        return true;
    }
}
