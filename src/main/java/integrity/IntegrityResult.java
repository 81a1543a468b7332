package integrity;

/**
 * The outcome of a Play Integrity token request: the token, or the error text, and when it came.
 * RequestParams.addIntegrity sends them to the app's server as "itt", "ite" and "itm".
 */
public class IntegrityResult {
    private final String token;
    private final String error;
    private final long timeMillis;

    public IntegrityResult(String token, String error, long timeMillis) {
        this.token = token;
        this.error = error;
        this.timeMillis = timeMillis;
    }

    public String getToken() {
        return token;
    }

    /** The error text ("pending" before the request), null with a token. */
    public String getEnvelope() {
        return error;
    }

    /** When the result came, in milliseconds. */
    public long getMode() {
        return timeMillis;
    }
}
