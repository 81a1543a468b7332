/*
 * Extends the cycling keyboard controller so that each layout in the cycle keeps its own shift and
 * lock state, and stores those states plus a per-orientation visibility choice in
 * SharedPreferences. selectCycleIndex saves the state of the layout being left, restores the one
 * being entered, and reports the change to an optional KeyboardListener. attachToEditText binds a
 * text field to this keyboard: unless the field's private IME options are "-1", the system
 * keyboard is kept hidden, and on focus the allowed layouts listed in those options are enforced.
 * loadState fills the state map from preferences, and saveState writes it back in the same
 * "code:shift:lock" form.
 */
package app.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import android.util.SparseArray;

import editor.KeyboardFilter;

import us.evveno.android.kbd.KeyboardController;
import us.evveno.android.kbd.KeyboardView;

/**
 * Keyboard controller that remembers its {@link KeyState key states}
 */
public class KeyboardStateController extends KeyboardController {

    /**
     * Holds the state of a key: the code, its shift state, and its lock state
     */
    private static class KeyState {
        /**
         * The layout's code from cycleCodes; it is also the key under which this state is stored
         * in keyStates.
         */
        int keyCode;
        int shiftState;
        int lockState;

        /**
         * Parses one saved entry of the form "code:shift:lock"; for example, "3:1:0" gives key
         * code 3, shift 1 and lock 0. Fewer than three parts throws
         * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
         */
        KeyState(String desc) {
            String[] values = desc.split(":");
            keyCode = Integer.parseInt(values[0]);
            shiftState = Integer.parseInt(values[1]);
            lockState = Integer.parseInt(values[2]);
        }

        /**
         * Creates a state with shift and lock left at 0, Java's default for int fields.
         */
        KeyState(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public String toString() {
            // Produces exactly the format the string constructor parses, so saved entries
            // round-trip.
            return keyCode + ":" + shiftState + ":" + lockState;
        }
    }

    /**
     * Listener that is notified when a key is changed
     */
    public interface KeyboardListener {
        /**
         * Receives the cycle index that selectCycleIndex has just switched to.
         */
        void onKeyChanged(int keyboardCode);

        void onHide();

        void onShow();

        KeyboardStateController getKeyboard();

        void onReset();
    }

    /**
     * Maps each layout's key code to its KeyState; entries are added one at a time by saveKeyState
     * and in bulk by loadState.
     */
    private final SparseArray keyStates = new SparseArray();
    /**
     * Visibility choice for the current orientation, read from and written to "landscapeKeyboard"
     * or "portraitKeyboard". When true, notifyListener calls onHide; when false, it calls onShow.
     */
    private boolean landscapeLayout;
    /**
     * Optional second listener; every notification in this class checks it for null first.
     */
    private KeyboardListener listener2;

    public KeyboardStateController(KeyboardView view, int[] cycleValues) {
        super(view, cycleValues);
    }

    private void notifyListener() {
        if (listener2 != null) {
            if (landscapeLayout) {
                listener2.onHide();
            } else {
                listener2.onShow();
            }
        }
    }

    public void setListener2(KeyboardListener listener) {
        listener2 = listener;
    }

    /**
     * The close key (-5) also hides the keyboard sheet.
     */
    @Override
    public void onKey(int primaryCode, String keyName) {
        super.onKey(primaryCode, keyName);
        if (primaryCode == -5 && listener2 != null) {
            listener2.onShow();
        }
    }

    @Override
    public void selectCycleIndex(int index) {
        // Re-selecting the current index does nothing, so its state is neither saved nor
        // reapplied.
        if (index != currentIndex) {
            // The state is saved before the super call so that it is recorded for the layout being
            // left; applyKeyState then reads currentIndex after the switch.
            saveKeyState(currentIndex);
            super.selectCycleIndex(index);
            applyKeyState(currentIndex);
            if (listener2 != null) {
                listener2.onKeyChanged(currentIndex);
            }
        }
    }

    /**
     * Attach this keyboard controller to an EditText.
     *
     * @param context the context
     * @param editText the EditText
     */
    public void attachToEditText(final Context context, final EditText editText,
                                 KeyboardFilter filter) {
        // Private IME options hold either "-1", which leaves the system keyboard behaviour alone
        // and only shows this keyboard on focus, or a comma-separated list of allowed cycle
        // indices such as "2,0".
        final String cycleOpts = editText.getPrivateImeOptions();
        final boolean lockKeyboard = "-1".equals(cycleOpts);

        // do not show system keyboard unless required
        if (!lockKeyboard) {
            editText.setShowSoftInputOnFocus(false);

            // On each touch the system keyboard is dismissed and the listener is told to hide;
            // returning false lets the EditText still handle the touch itself.
            editText.setOnTouchListener((v, event) -> {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                if (listener2 != null) {
                    listener2.onHide();
                }
                return false;
            });
        }

        // reconfigure and show keyboard when the EditText receives focus
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && v.isEnabled()) {
                EditText tv = (EditText) v;
                if (lockKeyboard) {
                    if (listener2 != null) {
                        listener2.onShow();
                    }
                } else if (cycleOpts != null) {
                    // Each entry's first character is read as a digit. With "2,0" and a current
                    // index of 1, no entry matches, so layout 2 is selected. An empty entry makes
                    // charAt(0) throw.
                    String[] cycleValues = cycleOpts.split(",");
                    boolean found = false;
                    for (String cycleValue : cycleValues) {
                        int idx = cycleValue.charAt(0) - '0';
                        if (idx == currentIndex) {
                            found = true;
                            break;
                        }
                    }

                    // switch to the first allowed layout unless the current one is allowed
                    if (!found) {
                        selectCycleIndex(cycleValues[0].charAt(0) - '0');
                    }
                }

                // Each time the field gains focus, the filter receives the field's editable text
                // and is registered through setListener.
                if (filter != null) {
                    filter.setText(tv.getText());
                    setListener(filter);
                }
            }
        });
    }

    protected void applyKeyState(int currentIndex) {
        // Ignores calls made before a keyboard and cycle codes exist, as well as indices outside
        // the cycle; it leaves the keyboard untouched when no state was saved for that layout.
        if (keyboard == null || cycleCodes == null || currentIndex < 0
                || currentIndex >= cycleCodes.length) {
            return;
        }

        int keyCode = cycleCodes[currentIndex];
        KeyState keyState = (KeyState) keyStates.get(keyCode);
        if (keyState != null) {
            // Shift and lock are pushed only to keyboards that have those keys.
            if (keyboard.hasShiftKey()) {
                keyboard.setShiftState(keyState.shiftState);
            }

            if (keyboard.hasLockKey()) {
                keyboard.setLockState(keyState.lockState);
            }

            view.invalidateAll();
        }
    }

    /**
     * Load the saved state of this keyboard
     */
    public void loadState(Context context, SharedPreferences prefs) {
        if (view != null) {
            // When these preferences were never written, feedback defaults to on and resizing to
            // off.
            boolean vibrationFeedback = prefs.getBoolean("vibrationFeedback", true);
            boolean soundFeedback = prefs.getBoolean("soundFeedback", true);
            boolean resizeKeyboard = prefs.getBoolean("resizeKeyboard", false);

            view.setVisibility(View.VISIBLE);
            view.setHapticFeedbackEnabled(vibrationFeedback);
            view.setSoundEffectsEnabled(soundFeedback);
            view.setResizeKeyboard(resizeKeyboard);
        }

        // Saved entries are merged into keyStates by key code, overwriting any entry with the same
        // code.
        String state = prefs.getString("keyboardState", null);
        if (state != null) {
            String[] lines = state.split(";");
            for (String line : lines) {
                KeyState keyState = new KeyState(line);
                keyStates.put(keyState.keyCode, keyState);
            }
        } else if (prefs.getBoolean("hideFunctionKeys", false)) {
            // With no saved string, hideFunctionKeys seeds the first layout with shift state 1 and
            // lock 0.
            KeyState keyState = new KeyState(cycleCodes[0] + ":1:0");
            keyStates.put(keyState.keyCode, keyState);
        }

        // apply the loaded state
        if (keyboard != null) {
            applyKeyState(currentIndex);
        }

        // Each orientation has its own preference, both defaulting to true, so by default
        // notifyListener reports hide.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeLayout = prefs.getBoolean("landscapeKeyboard", true);
        } else {
            landscapeLayout = prefs.getBoolean("portraitKeyboard", true);
        }

        notifyListener();
    }

    protected void saveKeyState(int currentIndex) {
        // Requires currentIndex to lie within cycleCodes; an index outside it throws.
        if (keyboard == null || cycleCodes == null) {
            return;
        }

        int keyCode = cycleCodes[currentIndex];
        KeyState keyState = (KeyState) keyStates.get(keyCode);
        // The first save for a layout creates its entry, so the map holds only layouts that were
        // saved or loaded.
        if (keyState == null) {
            keyState = new KeyState(cycleCodes[currentIndex]);
            keyStates.put(keyState.keyCode, keyState);
        }

        if (keyboard.hasShiftKey()) {
            keyState.shiftState = keyboard.getShiftState();
        }

        if (keyboard.hasLockKey()) {
            keyState.lockState = keyboard.getLockState();
        }
    }

    /**
     * Save the state of this keyboard
     */
    public void saveState(Context context, SharedPreferences.Editor editor) {
        // The flag is stored under the current orientation's key, the same key loadState chose to
        // read.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            editor.putBoolean("landscapeKeyboard", landscapeLayout);
        } else {
            editor.putBoolean("portraitKeyboard", landscapeLayout);
        }
        // Captures the active layout's live shift and lock before serialising; otherwise its
        // latest changes would not be written.
        saveKeyState(currentIndex);

        // Entries are joined with ';'; for example, codes 3 and 7 give "3:1:0;7:0:1", which
        // loadState splits back apart.
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < keyStates.size(); i++) {
            KeyState keyState = (KeyState) keyStates.valueAt(i);
            if (i > 0) {
                buff.append(';');
            }
            buff.append(keyState.toString());
        }

        // An empty map writes nothing, leaving any earlier stored string in place.
        if (buff.length() > 0) {
            editor.putString("keyboardState", buff.toString());
        }
    }
}
