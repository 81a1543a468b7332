package us.evveno.android.billing;

/**
 * Response codes of the market billing service, in the order of their numbers (0 to 6).
 */
public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /** An unknown number counts as RESULT_ERROR. */
    public static ResponseCode fromInt(int code) {
        ResponseCode[] values = values();
        return code < 0 || code >= values.length ? RESULT_ERROR : values[code];
    }
}
