/* Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served on Maven Central):
   only the members the app calls. It has no Play Store behind it: it answers as for an account that bought
   nothing; only a test's own call (TestPurchases.add) puts a purchase in it. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The purchases the stand-in's account owns: none until a test adds one. */
public final class TestPurchases {
    static final List<Purchase> owned = new ArrayList<>();

    private TestPurchases() {
    }

    public static synchronized void add(Purchase purchase) {
        owned.add(purchase);
    }

    public static synchronized void clear() {
        owned.clear();
    }

    static synchronized List<Purchase> list() {
        return new ArrayList<>(owned);
    }
}
