package editor;

/**
 * An edit queued while the text watchers run: replace [start, end) with replacement. Edits are
 * chained through next and applied in that order.
 */
public class PendingEdit {
    public final String replacement;
    public final int start;
    public final int end;
    public PendingEdit next;

    public PendingEdit(String replacement, int start, int end) {
        this.replacement = replacement;
        this.start = start;
        this.end = end;
    }
}
