/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not resolvable from Maven
   Central): only the members the app calls. It has no ad server: a load finds no ad (no fill) unless a
   test provided one through TestAds. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The ads a test provides: each load takes one of its kind; without one a load ends in no fill.
 * Loads answer on the main thread, as the SDK does.
 */
public final class TestAds {
    private static int banners;
    private static int interstitials;
    private static int rewarded;
    static int rewardAmount;
    static String rewardType;
    private static int customEvents;
    private static String customEventClass;
    private static String customEventParameter;
    private static int fullScreenShown;

    private TestAds() {
    }

    public static synchronized void provideBanner() {
        banners++;
    }

    public static synchronized void provideInterstitial() {
        interstitials++;
    }

    /** A rewarded ad that, when shown, grants amount of type. */
    public static synchronized void provideRewarded(String type, int amount) {
        rewarded++;
        rewardType = type;
        rewardAmount = amount;
    }

    /**
     * A banner load answered by the mediation waterfall with the app's custom event className (the SDK
     * makes it by name and requests its banner with parameter, as configured on the ad server).
     */
    public static synchronized void provideCustomEvent(String className, String parameter) {
        customEvents++;
        customEventClass = className;
        customEventParameter = parameter;
    }

    /** How many full-screen ads (interstitial or rewarded) were shown. */
    public static synchronized int fullScreenShown() {
        return fullScreenShown;
    }

    public static synchronized void clear() {
        banners = 0;
        interstitials = 0;
        rewarded = 0;
        customEvents = 0;
        fullScreenShown = 0;
    }

    /** The class name and parameter of a provided custom event, or null. */
    static synchronized String[] takeCustomEvent() {
        return customEvents > 0 && customEvents-- > 0 ? new String[] {customEventClass, customEventParameter} : null;
    }

    public static synchronized void onFullScreenShown() {
        fullScreenShown++;
    }

    static synchronized boolean takeBanner() {
        return banners > 0 && banners-- > 0;
    }

    public static synchronized boolean takeInterstitial() {
        return interstitials > 0 && interstitials-- > 0;
    }

    public static synchronized boolean takeRewarded() {
        return rewarded > 0 && rewarded-- > 0;
    }

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String rewardType() {
        return rewardType;
    }

    public static int rewardAmount() {
        return rewardAmount;
    }
}
