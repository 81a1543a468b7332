/*
 * Builds a local banner that shows either the reward-video variant leading to RewardActivity or
 * the plain upgrade variant leading to UpgradeActivity. It acts as both a mediation adapter and a
 * custom banner event for the ads SDK. requestBannerAd turns the server parameter into a 0/1
 * choice and always reports a loaded view; makeAdView(Context) picks the choice at random. Both go
 * through the private makeAdView, which also needs rewarded ads enabled before it uses the video
 * variant and sets the video field.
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

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import app.settings.DebugLog;

import java.util.List;

import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.UpgradeActivity;
import us.evveno.android.reward.RewardActivity;

public class UpgradeAdEvent extends Adapter implements CustomEventBanner, AdFactory {
    private static final String TAG = "UpgradeAds";
    /**
     * Set to true once this instance has built a video view and never reset. Each click handler
     * uses the variant of its own view.
     */
    private boolean video = false;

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
    public View makeAdView(Context context) {
        // Chooses the video variant with probability one half; the listener and size are null, so
        // the adaptive size is used and clicks notify no listener.
        return makeAdView(context, null, null, Math.random() < 0.5 ? 1 : 0);
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String param, AdSize adSize, MediationAdRequest request, Bundle extras) {
        DebugLog.info(TAG, "requestBannerAd " + hashCode());
        // 1 asks for the video variant, 0 for the upgrade variant; any parameter not starting with
        // "Video" leaves 0.
        int adbanner = 0;

        if (param != null && param.startsWith("Video")) {
            int n = param.indexOf(':');

            if (n != -1) {
                try {
                    String s = param.substring(n + 1);
                    // The suffix after ':' is a probability: "Video:0.25" yields 1 on about a
                    // quarter of requests, and a value of 1 or more always does; an unparsable
                    // suffix keeps 0.
                    double t = Double.parseDouble(s);
                    adbanner = Math.random() < t ? 1 : 0;
                } catch (RuntimeException ignore) {
                }
            } else {
                // "Video" with no suffix always asks for the video variant.
                adbanner = 1;
            }
        }

        // Every request ends in a loaded view; no fill failure is ever reported here.
        View adView = makeAdView(context, listener, adSize, adbanner);
        listener.onAdLoaded(adView);
    }

    private View makeAdView(Context context, CustomEventBannerListener listener, AdSize adSize, int adbanner) {
        if (adSize == null) {
            adSize = AdMobContainer.getAdaptiveAdSize(context);
        }

        // Sizes are in dp; auto-height sizes report a special constant, so both values are
        // recomputed from pixels divided by density.
        int height = adSize.getHeight();
        int width = adSize.getWidth();

        if (adSize.isAutoHeight()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            height = Math.round(adSize.getHeightInPixels(context) / metrics.density);
            width = Math.round(adSize.getWidthInPixels(context) / metrics.density);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layout;

        // Rewarded ads must also be enabled, or the upgrade layout is used even when video was
        // asked for.
        final boolean isVideo = AdUtils.isRewardedAdsEnabled() && adbanner == 1;
        if (isVideo) {
            video = true;
            layout = R.layout.adbanner_video;
        } else {
            layout = R.layout.adbanner;
        }

        View adView = inflater.inflate(layout, null);
        ImageView image = adView.findViewById(R.id.adBannerImage);
        Drawable draw = image.getDrawable();
        int h = draw.getIntrinsicHeight();
        int w = draw.getIntrinsicWidth();

        // Crops when the slot's height/width exceeds the drawable's h/w, tested by
        // cross-multiplying in integers; a 320x50 slot with a 640x80 drawable gives 32000 > 25600,
        // so crop.
        if (height * w > width * h) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        adView.setOnClickListener(v -> {
            if (isVideo) {
                CommonApplication.getTracker().trackEvent("reward", "reward_banner_click", "click");

                Intent intent = new Intent(context, RewardActivity.class);
                context.startActivity(intent);
            } else {
                CommonApplication.getTracker().trackEvent("upgrade", "upgrade_banner_click", "click");

                Intent intent = new Intent(context, UpgradeActivity.class);
                // Passes a fixed caller string to UpgradeActivity under the billing caller extra
                // key.
                intent.putExtra("us.evveno.android.billing.extra.CALLER", "banner_int_g1");
                context.startActivity(intent);
            }

            // Null for views built through makeAdView(Context), so only mediation-loaded banners
            // report clicks.
            if (listener != null) {
                listener.onAdClicked();
            }
        });

        // Only clicks are tracked here; building the view logs no event.
        return adView;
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
}
