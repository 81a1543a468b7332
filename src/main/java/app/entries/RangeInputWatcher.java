/*
 * Validates a pair of numeric text fields as a strictly increasing range while the user types. The
 * constructor registers the watcher on both fields, and after any edit afterTextChanged reruns
 * validateRange. That check sets an error on the offending field and may move focus to it. The
 * cached validity is reported to the listener only when it flips.
 */
package app.entries;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import us.evveno.android.R;

public class RangeInputWatcher implements TextWatcher {
    private final EditText firstInput;
    private final EditText secondInput;
    /**
     * Starts true without checking the fields, so isValid reports true until the first edit
     * triggers validation.
     */
    private boolean valid = true;
    private ValidityListener listener;

    public RangeInputWatcher(EditText firstEditText, EditText secondEditText) {
        firstInput = firstEditText;
        secondInput = secondEditText;
        firstInput.addTextChangedListener(this);
        secondInput.addTextChangedListener(this);
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean newValid = validate();
        // Fires only on transitions; repeated invalid edits set errors again but call the listener
        // once.
        if (valid != newValid) {
            valid = newValid;
            if (listener != null) {
                listener.onValidityChanged(newValid);
            }
        }
    }

    public void setListener(ValidityListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do
    }

    protected boolean validate() {
        return validateRange(firstInput.getText(), secondInput.getText());
    }

    /**
     * Checks in a fixed order and stops at the first failure: first empty, second empty, first
     * unparseable, second unparseable, then from >= to. For example "5" and "5" fails the last
     * step with rangeInvalid on the second field, while "1" and "2.5" passes.
     */
    protected boolean validateRange(Editable firstSet, Editable secondSet) {
        if (firstSet.length() == 0) {
            firstInput.setError(firstInput.getContext().getString(R.string.firstValueRequired));
            firstInput.requestFocus();
            return false;
        } else if (secondSet.length() == 0) {
            secondInput.setError(secondInput.getContext().getString(R.string.secondValueRequired));
            // Focus moves to the empty second field only when the first is not focused, so typing
            // in the first field is not interrupted.
            if (!firstInput.hasFocus()) {
                secondInput.requestFocus();
            }
            return false;
        } else {
            double from;
            try {
                from = Double.parseDouble(firstSet.toString());
            } catch (NumberFormatException e) {
                firstInput.setError(firstInput.getContext().getString(R.string.invalidNumber));
                firstInput.requestFocus();
                return false;
            }
            double to;
            try {
                to = Double.parseDouble(secondSet.toString());
            } catch (NumberFormatException e) {
                secondInput.setError(secondInput.getContext().getString(R.string.invalidNumber));
                secondInput.requestFocus();
                return false;
            }
            if (from >= to) {
                secondInput.setError(secondInput.getContext().getString(R.string.rangeInvalid));
                secondInput.requestFocus();
                return false;
            }
            // Errors are cleared only once every check has passed.
            if (firstInput.getError() != null) firstInput.setError(null);
            if (secondInput.getError() != null) secondInput.setError(null);
            return true;
        }
    }
}
