/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not resolvable from Maven
   Central): only the members the app calls. It has no ad server: a load finds no ad (no fill) unless a
   test provided one through TestAds. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public final class MobileAds {
    private MobileAds() {
    }

    /** No mediation adapters are installed, so the status lists none. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        TestAds.post(() -> listener.onInitializationComplete(new InitializationStatus() {
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                return Collections.emptyMap();
            }
        }));
    }
}
