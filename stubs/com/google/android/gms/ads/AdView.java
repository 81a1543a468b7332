/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not resolvable from Maven
   Central): only the members the app calls. It has no ad server: a load finds no ad (no fill) unless a
   test provided one through TestAds. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private CustomEventBanner customEvent;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = TestAds.takeBanner();
        final String[] event = fill ? null : TestAds.takeCustomEvent();
        TestAds.post(() -> {
            if (adListener == null) {
                return;
            }
            if (fill) {
                adListener.onAdLoaded();
            } else if (event != null) {
                requestCustomEvent(event[0], event[1]);
            } else {
                adListener.onAdFailedToLoad(TestAds.noFill());
            }
        });
    }

    /** As the SDK's mediation does: makes the custom event by name, shows the view it loads, passes its clicks on. */
    private void requestCustomEvent(String className, String parameter) {
        try {
            customEvent = (CustomEventBanner) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            adListener.onAdFailedToLoad(new LoadAdError(0, e.toString(), "com.google.android.gms.ads"));
            return;
        }
        customEvent.requestBannerAd(getContext(), new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                removeAllViews();
                addView(view);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(error.getCode(), error.getMessage(), error.getDomain()));
                }
            }

            @Override
            public void onAdClicked() {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        }, parameter, adSize, new MediationAdRequest() { }, null);
    }

    public void pause() {
        if (customEvent != null) {
            customEvent.onPause();
        }
    }

    public void resume() {
        if (customEvent != null) {
            customEvent.onResume();
        }
    }

    public void destroy() {
        adListener = null;
        if (customEvent != null) {
            customEvent.onDestroy();
            customEvent = null;
        }
    }
}
