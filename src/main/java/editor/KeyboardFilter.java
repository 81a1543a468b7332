package editor;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import resources2.Settings;

/**
 * Takes the on-screen keyboard's input for one text field (KeyboardController calls it as its
 * {@link Settings} listener) and filters what is typed: only the allowed characters, if any are
 * given, and at most maxLength characters, if that is above 0.
 * <ul>
 * <li>{@link #configure(String, int, boolean)}: types text at the selection; the offset is the
 * caret position within the typed text, and replace puts the text in place of all of it;</li>
 * <li>{@link #hasFlag(int)}: moves the caret by the given number of characters (-1 left, 1 right);</li>
 * <li>{@link #isReady()}: the enter key, taken by the field;</li>
 * <li>{@link #isClosed()}: the keyboard is closing; the field lets it.</li>
 * </ul>
 */
public class KeyboardFilter implements InputFilter, Settings {
    private final String allowed;
    private int maxLength;
    private boolean enabled = true;
    /** The text typed into. */
    protected Editable text;

    public KeyboardFilter() {
        this(null, 0);
    }

    public KeyboardFilter(String allowed, int maxLength) {
        this.allowed = allowed;
        this.maxLength = maxLength;
        this.text = new SpannableStringBuilder();
    }

    /**
     * An Editable, such as an EditText's, is edited in place from now on; any other text replaces
     * the content of the current one.
     */
    public void setText(CharSequence text) {
        if (text instanceof Editable) {
            this.text = (Editable) text;
        } else {
            this.text.replace(0, this.text.length(), text == null ? "" : text);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean allowsNavigation() {
        return enabled;
    }

    public boolean acceptsDeletion() {
        return enabled;
    }

    public boolean acceptsInput() {
        return enabled;
    }

    /**
     * @param len the caret position within symbol once it is typed
     * @param function whether symbol is a function name
     */
    public boolean allowsInsert(String symbol, int len, boolean function) {
        return acceptsInput();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        if (allowed != null) {
            kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (allowed.indexOf(source.charAt(i)) >= 0) {
                    kept.append(source.charAt(i));
                }
            }
        }
        if (maxLength > 0) {
            // room left once the replaced range [dstart, dend) is gone
            int room = maxLength - (dest.length() - (dend - dstart));
            int length = kept != null ? kept.length() : end - start;
            if (length > room) {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, end));
                }
                kept.setLength(Math.max(room, 0));
            }
        }
        // null keeps the input as typed
        if (kept == null || kept.length() == end - start) {
            return null;
        }
        return kept.toString();
    }

    @Override
    public boolean hasFlag(int flags) {
        if (!allowsNavigation()) {
            return false;
        }
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        if (start < 0) {
            start = end = text.length();
        }
        // A selection collapses to its left or right end first.
        int pos;
        if (start != end) {
            pos = flags < 0 ? Math.min(start, end) : Math.max(start, end);
        } else {
            pos = Math.max(0, Math.min(text.length(), end + flags));
        }
        Selection.setSelection(text, pos);
        syncSelection(pos, pos);
        return pos != end || start != end;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean configure(String key, int index, boolean value) {
        if (key == null || !allowsInsert(key, index, key.length() > 1)) {
            return false;
        }
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        if (value || start < 0) {
            start = value ? 0 : text.length();
            end = text.length();
        }
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        // This filter applies to keyboard input even where it is not one of the field's filters.
        CharSequence kept = filter(key, 0, key.length(), text, from, to);
        int length = text.length();
        text.replace(from, to, kept != null ? kept : key);
        // The filters may have dropped part of the text, so the caret is kept within what went in.
        int typed = text.length() - length + Math.abs(end - start);
        Selection.setSelection(text, from + Math.max(0, Math.min(index, typed)));
        return typed > 0;
    }

    /**
     * Called when the caret or selection moved to [start, end).
     */
    public void syncSelection(int start, int end) {
    }
}
