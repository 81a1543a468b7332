/*
 * Builds a banner view from a local layout that opens the upgrade screen when tapped. It is served
 * two ways: through the Google Mobile Ads custom-event banner callbacks, and directly through
 * makeAdView(Context). requestBannerAd passes its listener and requested size to the
 * three-argument makeAdView, which sizes the text from the requested dimensions. That method also
 * wires a click handler that reports the click back to the listener when one is given. The pause,
 * resume and destroy callbacks hold no resources and do nothing.
 */
package us.evveno.android.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import app.settings.DebugLog;
import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.billing.UpgradeActivity;
import us.evveno.android.util.AdState;

/**
 * Custom event banner that opens the upgrade screen when clicked.
 */
public class UpgradeBanner implements CustomEventBanner, AdFactory {
    private static final String TAG = "UpgradeBanner";

    @Override
    public void requestBannerAd(final Context context, CustomEventBannerListener listener, String serverParameter,
                                  AdSize adSize, MediationAdRequest mediationAdRequest, Bundle extras) {
        DebugLog.info(TAG, "requestBannerAd " + hashCode());
        View adView = makeAdView(context, listener, adSize);
        if (adView != null) {
            listener.onAdLoaded(adView);
        } else {
            // Reports a no-fill error with the "local" domain when no view was built.
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", "local"));
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public View makeAdView(final Context context) {
        // Passing null for the listener and size makes the banner fall back to smart-banner size
        // and skip the onAdClicked report.
        return makeAdView(context, null, null);
    }

    public View makeAdView(final Context context, final CustomEventBannerListener listener, AdSize adSize) {
        int heightDp;
        int widthDp;

        if (adSize == null) {
            adSize = AdSize.SMART_BANNER;
        }

        heightDp = adSize.getHeight();
        widthDp = adSize.getWidth();
        // Auto-height sizes such as SMART_BANNER report placeholder values instead of dp, so the
        // real pixel size for this context is divided by display density; e.g. 150 px at density
        // 3.0 gives 50 dp.
        if (adSize.isAutoHeight()) {
            DisplayMetrics _displayMetrics = context.getResources().getDisplayMetrics();
            heightDp = Math.round(adSize.getHeightInPixels(context) / _displayMetrics.density);
            widthDp = Math.round(adSize.getWidthInPixels(context) / _displayMetrics.density);
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("ConstantConditions") View adView = layoutInflater.inflate(R.layout.ad_banner, null);

        float textScaleFactor = 1;
        // Only 90 dp tall slots get larger text: 728 dp or wider scales by 1.5, 468 to 727 dp by
        // 1.2, and narrower slots stay at 1; e.g. a 728x90 slot gives 1.5.
        if (heightDp == 90) {
            if (widthDp >= 728) {
                textScaleFactor = 1.5f;
            } else if (widthDp >= 468) {
                textScaleFactor = 1.2f;
            }
        }

        TextView textView = (TextView) adView.findViewById(R.id.text);
        if (!TextUtils.isEmpty(AdState.price)) {
            // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX to scale the
            // current size exactly.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScaleFactor * textView.getTextSize());
        }
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonApplication.getTracker().trackEvent("upgrade", "upgrade_library_click", "click");
                Intent i = new Intent(context, UpgradeActivity.class);
                i.putExtra("us.evveno.android.billing.extra.CALLER", "banner_int_f2");
                context.startActivity(i);
                // The listener is null when the view was built through makeAdView(Context), so
                // only the custom-event path reports clicks.
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        return adView;

    }
}
