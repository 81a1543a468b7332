/* Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served on Maven Central):
   only the members the app calls. It has no Play Store behind it: it answers as for an account that bought
   nothing; only a test's own call (TestPurchases.add) puts a purchase in it. */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
