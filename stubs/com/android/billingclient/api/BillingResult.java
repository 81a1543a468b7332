/* Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served on Maven Central):
   only the members the app calls. It has no Play Store behind it: it answers as for an account that bought
   nothing; only a test's own call (TestPurchases.add) puts a purchase in it. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
