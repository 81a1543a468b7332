/*
 * Serves a locally built banner that opens the reward screen, acting as both a mediation adapter
 * and a custom banner event for the ads SDK. requestBannerAd reads the server parameter and
 * applies per-day show caps kept in a static map. It then either reports no fill or builds the
 * view; makeAdView(Context) builds the same view without a listener. Both paths meet in the
 * private makeAdView, which sizes the image to the slot, sends clicks to RewardActivity and logs a
 * view event.
 */
package us.evveno.android.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import app.settings.DebugLog;
import app.settings.LicenseState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.reward.RewardActivity;

public class RewardBanner extends Adapter implements CustomEventBanner, AdFactory {
    private static final String TAG = "RewardBannerAds";
    /**
     * Per-day show counts keyed by "<today>:<spec>", shared by every instance for the life of the
     * process, so counts start over when the process restarts.
     */
    private static final Map<String, Integer> caps = new HashMap<>();

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(1, 0, 0);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback initializationCompleteCallback, @NonNull List<MediationConfiguration> list) {
        // Nothing needs preparing, so initialisation reports success at once.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void onPause() {
        // nothing to do
    }

    @Override
    public void onResume() {
        // nothing to do
    }

    @Override
    public void onDestroy() {
        // nothing to do
    }

    @Override
    public View makeAdView(Context context) {
        // Builds with a null listener and size, so the private overload falls back to the adaptive
        // size and clicks notify no listener.
        return makeAdView(context, null, null);
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String param, AdSize adSize, MediationAdRequest request, Bundle extras) {
        DebugLog.info(TAG, "requestBannerAd " + hashCode());
        // Stays false unless a spec starting "VideoAds" passes while rewarded ads are enabled;
        // each such spec overwrites it, so the last matching spec decides.
        boolean adbanner = false;

        if (param != null) {
            // The parameter is a comma-separated list such as "VideoAds:3,Other"; specs not
            // starting with "VideoAds" are ignored.
            String[] splits = param.split(",");

            for (String spec : splits) {
                if (spec.startsWith("VideoAds") && AdUtils.isRewardedAdsEnabled()) {
                    int limit = 0;
                    int n = spec.indexOf(':');

                    if (n != -1) {
                        // A missing or unparsable ":n" suffix leaves limit at 0, which means no
                        // cap for that spec.
                        try {
                            limit = Integer.parseInt(spec.substring(n + 1));
                        } catch (RuntimeException ignore) {
                        }
                    }

                    if (limit > 0) {
                        String date = LicenseState.getToday();
                        // The key holds the whole spec, so "VideoAds:3" and "VideoAds:5" are
                        // counted apart, and a new date starts a fresh count.
                        String key = date + ":" + spec;
                        Integer count = caps.get(key);

                        // A spec is refused once its stored count for the day is above the limit;
                        // otherwise the count is raised by one, the first show storing 1.
                        if (count != null && count > limit) {
                            adbanner = false;
                            continue;
                        }

                        int value = count == null ? 1 : count + 1;
                        caps.put(key, value);
                    }

                    adbanner = true;
                }
            }
        }

        // A null parameter, no matching spec, or a capped last spec all end here with a no-fill
        // error, and no view is built.
        if (!adbanner) {
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "Over limit", "local"));
            return;
        }

        View adView = makeAdView(context, listener, adSize);
        listener.onAdLoaded(adView);
    }

    private View makeAdView(Context context, CustomEventBannerListener listener, AdSize adSize) {
        if (adSize == null) {
            adSize = AdMobContainer.getAdaptiveAdSize(context);
        }

        // AdSize width and height are in dp, but auto-height sizes report a special constant, so
        // for those both values are recomputed from pixels divided by screen density.
        int height = adSize.getHeight();
        int width = adSize.getWidth();

        if (adSize.isAutoHeight()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            height = Math.round(adSize.getHeightInPixels(context) / metrics.density);
            width = Math.round(adSize.getWidthInPixels(context) / metrics.density);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View adView = inflater.inflate(R.layout.adbanner_video, null);
        ImageView image = adView.findViewById(R.id.adBannerImage);
        Drawable draw = image.getDrawable();
        int h = draw.getIntrinsicHeight();
        int w = draw.getIntrinsicWidth();

        // Cross-multiplied aspect test that crops when the slot is relatively taller than the
        // drawable. For a 320x50 dp slot and a 640x80 drawable, 50*640=32000 > 320*80=25600, so
        // the image is cropped; a 640x100 drawable gives 32000 = 32000 and keeps the layout's
        // scale type.
        if (height * w > width * h) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        adView.setOnClickListener(v -> {
            CommonApplication.getTracker().trackEvent("reward", "reward_banner_click", "click");

            Intent intent = new Intent(context, RewardActivity.class);
            context.startActivity(intent);

            // The listener is null for views built through makeAdView(Context), so only
            // mediation-loaded banners report the click.
            if (listener != null) {
                listener.onAdClicked();
            }
        });

        // Counted each time a view is built, not when it is actually displayed.
        CommonApplication.getTracker().trackEvent("reward", "reward_banner_view", "show");

        return adView;
    }
}
