package app.entries;

/**
 * Called only when validity changes, not on every edit.
 */
public interface ValidityListener {
    void onValidityChanged(boolean valid);
}
