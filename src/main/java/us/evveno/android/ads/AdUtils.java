package us.evveno.android.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Map;

import app.settings.LicenseState;
import us.evveno.android.CommonApplication;
import us.evveno.android.R;

/**
 * The app's ads: ad units and the reward length come from the resources (R.string.adUnitBanner,
 * adUnitInterstitial, adUnitRewarded, R.integer.rewardedDays); an empty unit shows no ad. A
 * licensed install (a purchase or an active reward) sees none.
 */
public abstract class AdUtils {
    /** The mediation adapters the ads SDK reported at initialization. */
    public static final Adapters adapters = new Adapters();

    private static boolean initialized;

    public static class Adapters {
        private volatile String summary = "";

        void set(InitializationStatus status) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, AdapterStatus> e : status.getAdapterStatusMap().entrySet()) {
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(e.getKey()).append(":").append(e.getValue().getInitializationState());
            }
            summary = b.toString();
        }

        public String getSummary() {
            return summary;
        }
    }

    private static String getUnit(int resId) {
        String id = CommonApplication.getContext().getString(resId);
        return TextUtils.isEmpty(id) ? null : id;
    }

    private static void initialize(Context context) {
        if (!initialized) {
            initialized = true;
            MobileAds.initialize(context.getApplicationContext(), adapters::set);
        }
    }

    /** Ads are shown to an install without a licence. */
    static boolean isAdsVisible() {
        return !LicenseState.isLicensed();
    }

    public static String getRewardedId() {
        return getUnit(R.string.adUnitRewarded);
    }

    public static boolean isRewardedAdsEnabled() {
        return getRewardedId() != null;
    }

    /** The reward menu item: rewarded ads exist and the install has no licence yet. */
    public static boolean isRewardedAdsVisible() {
        return isRewardedAdsEnabled() && isAdsVisible();
    }

    /** Days of no ads a rewarded video gives. */
    public static int getRewardedDays() {
        return CommonApplication.getContext().getResources().getInteger(R.integer.rewardedDays);
    }

    /** Null when there is no interstitial unit or ads are off. */
    public static AdInterstitial getAdInterstitial(Activity activity) {
        String id = getUnit(R.string.adUnitInterstitial);
        if (id == null || !isAdsVisible()) {
            return null;
        }
        initialize(activity);
        return new AdInterstitial(id);
    }

    /**
     * The banner slot (R.id.adLayout) of a screen layout, or the slot itself.
     */
    public static AdContainer getAdContainer(View layout) {
        ViewGroup slot = layout.findViewById(R.id.adLayout);
        initialize(layout.getContext());
        return new AdMobContainer(slot, getUnit(R.string.adUnitBanner));
    }
}
