package editor;

/**
 * The text as it was before a change, with the change as TextWatcher.beforeTextChanged reports
 * it: before characters at start become after new ones.
 */
public class TextSnapshot {
    public final String text;
    public final int start;
    public final int before;
    public int after;

    public TextSnapshot(String text, int start, int before, int after) {
        this.text = text;
        this.start = start;
        this.before = before;
        this.after = after;
    }
}
