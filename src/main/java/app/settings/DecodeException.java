package app.settings;

/**
 * Thrown by Codec when a string is not valid Base64.
 */
public class DecodeException extends Exception {
    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
