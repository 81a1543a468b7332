package editor;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Keeps control characters, such as line breaks and tabs, out of a one-line expression field.
 */
public class CharFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        SpannableStringBuilder kept = null;
        for (int i = end - 1; i >= start; i--) {
            if (Character.isISOControl(source.charAt(i))) {
                if (kept == null) {
                    kept = new SpannableStringBuilder(source, start, end);
                }
                kept.delete(i - start, i - start + 1);
            }
        }
        // null keeps the input as typed
        return kept;
    }
}
