package us.evveno.android.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.settings.DebugLog;

/**
 * A banner in the slot: the slot shows only while an ad is loaded and ads are not turned off.
 */
public class AdMobContainer extends AdContainer {
    private final ViewGroup slot;
    private final String adUnitId;
    private AdView adView;

    AdMobContainer(ViewGroup slot, String adUnitId) {
        this.slot = slot;
        this.adUnitId = adUnitId;
    }

    /** A banner as wide as the screen, with the height the ads SDK gives for it. */
    public static AdSize getAdaptiveAdSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
    }

    @Override
    public void onCreate() {
        slot.setVisibility(View.GONE);
        if (!AdUtils.isAdsVisible() || adUnitId == null) {
            return;
        }
        Context context = slot.getContext();
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdaptiveAdSize(context));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                slot.setVisibility(AdUtils.isAdsVisible() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                DebugLog.info("Ads", "banner: " + error);
                slot.setVisibility(View.GONE);
            }
        });
        slot.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** A no-ads state that came while the screen was away hides the slot. */
    @Override
    public void onStart() {
        if (adView != null && !AdUtils.isAdsVisible()) {
            slot.setVisibility(View.GONE);
            onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            slot.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
