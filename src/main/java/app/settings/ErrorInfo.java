/*
 * Carries an error either as a name with a throwable or as a plain message; toString prefers the
 * throwable's text and falls back to the message.
 */
package app.settings;

import androidx.annotation.NonNull;

public class ErrorInfo {
    public Throwable cause;
    public String message;
    public String name;

    /**
     * message stays null here, so toString relies on cause.
     */
    public ErrorInfo(String name, Throwable cause) {
        this.name = name;
        this.cause = cause;
    }

    public ErrorInfo(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return cause != null ? cause.toString() : message;
    }
}
