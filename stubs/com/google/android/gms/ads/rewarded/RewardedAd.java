/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not resolvable from Maven
   Central): only the members the app calls. It has no ad server: a load finds no ad (no fill) unless a
   test provided one through TestAds. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.TestAds;

public class RewardedAd {
    /** How long a video plays, in ms. */
    public static final long VIDEO_MS = 30000;

    private final String type;
    private final int amount;
    private FullScreenContentCallback callback;

    private RewardedAd(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        final boolean fill = TestAds.takeRewarded();
        final String type = TestAds.rewardType();
        final int amount = TestAds.rewardAmount();
        TestAds.post(() -> {
            if (fill) {
                loadCallback.onAdLoaded(new RewardedAd(type, amount));
            } else {
                loadCallback.onAdFailedToLoad(TestAds.noFill());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Covers the screen, as the SDK's own full-screen activity does: the host screen pauses and the video plays to
     * its end; after VIDEO_MS on the main thread the reward is earned, the ad closes and the host screen resumes.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        TestAds.onFullScreenShown();
        // what the system does to the host when the ad's activity starts over it and, later, finishes
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(activity);
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return amount;
                }

                @Override
                public String getType() {
                    return type;
                }
            });
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
            // the whole resume (fragments and lifecycle too), as when the ad's activity finishes
            try {
                java.lang.reflect.Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
                resume.setAccessible(true);
                resume.invoke(activity, false, "ad closed");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, VIDEO_MS);
    }
}
