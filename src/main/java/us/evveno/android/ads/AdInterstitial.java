package us.evveno.android.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * A full-screen ad: loaded when the user starts something (opens the library, picks a file) and
 * shown, once, when it comes back.
 */
public class AdInterstitial {
    private final String adUnitId;
    private InterstitialAd ad;

    AdInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load(Activity activity) {
        if (ad != null) {
            return;
        }
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loaded) {
                ad = loaded;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                ad = null;
            }
        });
    }

    public void show(Activity activity) {
        if (ad != null && AdUtils.isAdsVisible()) {
            InterstitialAd shown = ad;
            ad = null;
            shown.show(activity);
        }
    }
}
