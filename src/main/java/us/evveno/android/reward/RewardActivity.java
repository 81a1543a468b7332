/*
 * Runs a rewarded-video flow as a four-step screen: intro (0), loading (1), success (2) and
 * failure (3), each shown as a fragment swapped into the container. Going from intro to loading
 * starts an ad load. The load callback then shows the ad, and the show callback either extends a
 * no-ads license or reports failure. Ad callbacks are static and reach the screen through the
 * static activeActivity, which is set in onCreate and onResume and cleared in onPause. Results
 * that arrive while it is null are parked in pendingRewardItem or pendingFailure and replayed in
 * onResume. isRewardActive separately decides whether the reward offer is due.
 */
package us.evveno.android.reward;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.settings.DebugLog;
import app.settings.Flags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;

import rewardui.RewardIntroFragment;
import rewardui.RewardLoadingFragment;
import rewardui.RewardMessageFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import androidx.core.view.WindowCompat;

import us.evveno.android.R;

import us.evveno.android.CommonApplication;
import us.evveno.android.ads.AdUtils;

public class RewardActivity extends AppCompatActivity {
    private static final String EXTRA_STEP = "us.evveno.android.reward.extra.STEP";

    /**
     * Non-null only between onCreate/onResume and onPause, so the static callbacks change
     * fragments only on a resumed screen and otherwise fall back to the pending fields below.
     */
    private static RewardActivity activeActivity;
    /**
     * Holds the ad from the latest successful load. It is kept across instances so a loading step
     * recreated later can show it, and it is cleared on cancel, dismissal or finishing.
     */
    private static RewardedAd loadedAd;
    /**
     * Holds a reward earned while no instance was active; onResume shows the success step for it
     * and then clears it.
     */
    private static RewardItem pendingRewardItem;
    /**
     * Set when a failure is reported while no instance is active. onResume replays it, and
     * onCreate discards it on a fresh start.
     */
    private static boolean pendingFailure;

    /**
     * Current step: 0 intro, 1 loading, 2 success, 3 failure.
     */
    private int step;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.reward);

        Toolbar appToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.reward_title);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // Content draws behind the system bars, so the container is padded by the navigation-bar
        // bottom inset; returning CONSUMED stops child views from applying the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), (v, windowInsets) -> {
            int navInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, 0, 0, navInset);
            return WindowInsetsCompat.CONSUMED;
        });

        if (state != null) {
            step = state.getInt(EXTRA_STEP, step);
        }
        final Intent intent = getIntent();
        // The intent extra is read after the saved state, so a step carried by the intent wins
        // even on recreation.
        if (intent.hasExtra(EXTRA_STEP)) {
            step = intent.getIntExtra(EXTRA_STEP, 0);
        }
        // Runs before activeActivity is set; on recreation this replaces the restored fragment
        // with a fresh one for the same step.
        showStep(null);
        activeActivity = this;
        // A loading step recreated after the ad finished loading shows it at once; activeActivity
        // was just set, which showRewardedAd needs.
        if (step == 1 && loadedAd != null) {
            showRewardedAd(loadedAd);
        }
        // Opening the intro records today under rwlo, which makes isRewardActive skip its
        // countdown from then on.
        if (step == 0) {
            SharedPreferences prefs = SettingsHelper.getPrefs(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("rwlo", LicenseState.getToday());
            editor.apply();
        }
        // A fresh start with no saved state drops a failure left from an earlier session; on
        // recreation it stays for onResume to show.
        if (pendingFailure && state == null) {
            pendingFailure = false;
        }

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        // System back runs the same step logic as the on-screen back button.
        dispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                RewardActivity.this.onBackClick(null);
            }
        });
    }

    @Override
    protected void onPause() {
        // Cleared so that ad results arriving while the screen is not resumed are parked instead
        // of committing fragment changes.
        activeActivity = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        activeActivity = this;
        // A pending reward takes precedence over a pending failure, and each is cleared once
        // shown.
        if (pendingRewardItem != null) {
            showRewardedStep(pendingRewardItem);
            pendingRewardItem = null;
        } else if (pendingFailure) {
            showFailureStep();
            pendingFailure = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt(EXTRA_STEP, step);
    }

    /**
     * Builds the fragment for the current step. Step 2 passes no message when message is null,
     * while step 3 falls back to reward_failure. Any other step leaves the current fragment in
     * place.
     */
    private void showStep(String message) {
        Fragment f = null;
        switch (step) {
            case 0:
                f = new RewardIntroFragment();
                break;
            case 1:
                f = new RewardLoadingFragment();
                break;
            case 2:
                f = new RewardMessageFragment();
                Bundle args = new Bundle();
                if (message != null) {
                    args.putString("us.evveno.android.reward.extra.MESSAGE", message);
                }
                args.putInt("us.evveno.android.reward.extra.IMAGE", R.drawable.ic_done_white_36dp);
                f.setArguments(args);
                break;
            case 3:
                f = new RewardMessageFragment();
                args = new Bundle();
                if (message != null) {
                    args.putString("us.evveno.android.reward.extra.MESSAGE", message);
                } else {
                    args.putString("us.evveno.android.reward.extra.MESSAGE", getString(R.string.reward_failure));
                }
                args.putInt("us.evveno.android.reward.extra.IMAGE", R.drawable.ic_error_white_36dp);
                f.setArguments(args);
                break;
        }
        if (f != null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.container, f, "rewardFragment");
            // Transition 0 means no transition animation.
            t.setTransition(0);
            t.commit();
        }
    }

    /**
     * Loads asynchronously. With a null ad unit id nothing loads, and the screen stays on the
     * loading step until the user presses back or next.
     */
    protected void loadRewardedAd() {
        String adUnit = AdUtils.getRewardedId();

        if (adUnit != null) {
            Log.i("Ads", "rewardedId: " + adUnit);
            RewardedAd.load(this, adUnit, new AdRequest.Builder().build(), new AdLoadCallback());
        }
    }

    /**
     * Static so the load callback can call it. It shows on activeActivity, so it must only be
     * called while that is non-null. One callback object receives both the full-screen events and
     * the reward.
     */
    protected static void showRewardedAd(final RewardedAd rewardedAd) {
        CommonApplication.getTracker().trackEvent("reward", "reward_video_play", "play");
        AdShowCallback callback = new AdShowCallback(activeActivity);
        rewardedAd.setFullScreenContentCallback(callback);
        rewardedAd.show(activeActivity, callback);
    }

    /** Shows the failure step with the default failure message. */
    private void showFailureStep() {
        step = 3;
        showStep(getString(R.string.reward_failure));
    }

    /** Shows the success step. */
    private void showRewardedStep(RewardItem r) {
        step = 2;
        showStep(null);
    }

    /**
     * Dropping loadedAd means a recreated loading step will not show this ad.
     */
    private void onAdCancelled() {
        CommonApplication.getTracker().trackEvent("reward", "reward_video_cancel", "cancel");
        loadedAd = null;
    }

    /**
     * Steps 0, 2 and 3 close the screen; step 1 cancels the ad and returns to the intro (1 - 1 =
     * 0).
     */
    public void onBackClick(View view) {
        boolean finishing = step == 0 || step == 2 || step == 3;
        if (step == 1) {
            onAdCancelled();
        }
        if (finishing) {
            finish();
        } else {
            step--;
            showStep(null);
        }
    }

    /**
     * At the intro this starts the load and advances to loading. Pressing next while loading gives
     * up and shows the failure step instead of advancing. Success and failure clear the ad and
     * close.
     */
    public void onNextClick(View view) {
        boolean finishing = step == 2 || step == 3;
        if (step == 0) {
            CommonApplication.getTracker().trackEvent("reward", "reward_video_load", "load");
            loadRewardedAd();
        } else if (step == 1) {
            onAdCancelled();
            showFailureStep();
            return;
        }
        if (finishing) {
            loadedAd = null;
            finish();
        } else {
            step++;
            showStep(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for an unlicensed user with rewarded ads enabled only when neither uplo nor
     * rwlo is stored and the rwtc countdown just reached zero. Each call in that state decrements
     * a positive rwtc. A stored 2 becomes 1 and returns false; the next call turns 1 into 0 and
     * returns true; later calls see 0 and return false. Flags.forceReward makes the result true
     * regardless.
     */
    public static boolean isRewardActive(SharedPreferences prefs) {
        boolean rewardAvailable = false;
        if (!LicenseState.isLicensed() && AdUtils.isRewardedAdsEnabled()) {
            String offerDate = null;
            String subscriptionLinkOffered = prefs.getString("uplo", null);
            if (subscriptionLinkOffered != null) {
                offerDate = subscriptionLinkOffered;
            }
            // Either key being set is enough to skip the countdown; rwlo is read last, so it wins
            // as offerDate.
            String linkOffered = prefs.getString("rwlo", null);
            if (linkOffered != null) {
                offerDate = linkOffered;
            }
            if (offerDate == null) {
                // The default of -1 means no countdown is stored, and it is never decremented.
                int rewardCount = prefs.getInt("rwtc", -1);
                if (rewardCount > 0) {
                    rewardCount--;
                    rewardAvailable = rewardCount == 0;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("rwtc", rewardCount);
                    editor.apply();
                }
            }
        }

        return rewardAvailable || Flags.forceReward;
    }

    /**
     * Shows the failure step now if an instance is resumed; otherwise parks it for onResume.
     */
    private static void handleRewardFailure() {
        RewardActivity activity = getActiveActivity();
        if (activity != null) {
            activity.showFailureStep();
        } else {
            pendingFailure = true;
        }
    }

    /**
     * Extends the no-ads license by AdUtils.getRewardedDays() days, counted from the current
     * expiry when a licensed user has one and from now otherwise. For example, an expiry 10 days
     * out plus 3 rewarded days gives a key 13 days out. Today is recorded under rwlv, and the
     * success step is shown now or parked for onResume.
     */
    private static void grantReward(Context context, RewardItem r) {
        RewardActivity activity = getActiveActivity();

        CommonApplication.getTracker().trackEvent("reward", "reward_video_success", "success");
        java.util.Date expDate;
        if (LicenseState.isLicensed() && LicenseState.getExpiryDate() != null) {
            expDate = LicenseState.getExpiryDate();
        } else {
            expDate = new java.util.Date();
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(expDate);
        calendar.add(Calendar.DAY_OF_MONTH, AdUtils.getRewardedDays());
        String licenseKey = "reward" + LicenseState.formatDateTime(calendar);
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        SettingsHelper.putNoAdsState(editor, licenseKey);
        editor.putString("rwlv", LicenseState.getToday());
        // apply() updates the in-memory preferences at once, so parseLicense on the next line
        // already sees the new key.
        editor.apply();
        LicenseState.parseLicense(prefs);
        if (activity != null) {
            activity.showRewardedStep(r);
        } else {
            pendingRewardItem = r;
        }
    }

    static RewardActivity getActiveActivity() {
        return activeActivity;
    }

    static RewardItem getPendingRewardItem() {
        return pendingRewardItem;
    }

    static void setLoadedAd(RewardedAd ad) {
        loadedAd = ad;
    }

    static void onRewardEarned(Context context, RewardItem item) {
        grantReward(context, item);
    }

    static void onRewardFailed() {
        handleRewardFailure();
    }

    private static final class AdLoadCallback extends RewardedAdLoadCallback {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            DebugLog.info("Ads", "onRewardedAdLoaded");
            // The ad is kept even with no active instance, so a recreated loading step can show it
            // in onCreate. An active instance that has left the loading step drops it.
            RewardActivity activity = getActiveActivity();
            if (activity != null && activity.step != 1) {
                return;
            }
            setLoadedAd(ad);
            if (activity != null) {
                RewardActivity.showRewardedAd(ad);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            DebugLog.info("Ads", "onRewardedAdFailedToLoad: " + adError);
            CommonApplication.getTracker().trackEvent("reward", "reward_video_failed", "failed");
            // The rewarded ad failed to load.
            handleRewardFailure();
        }
    }

    /**
     * Handles one show of an ad. The rewarded flag records whether this show earned a reward, so a
     * dismissal that follows onUserEarnedReward is not reported as a failure.
     */
    private static final class AdShowCallback extends FullScreenContentCallback implements OnUserEarnedRewardListener {
        /**
         * Holds the activity that was active when the ad was shown; it is only used as the context
         * for writing the reward to preferences.
         */
        private final Context context;
        private boolean rewarded;

        AdShowCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            DebugLog.info("Ads", "onRewardedAdClosed");
            // The ad has been used, so it is dropped and cannot be shown again by a recreated
            // loading step.
            setLoadedAd(null);
            RewardItem r = getPendingRewardItem();
            // A reward earned while no instance is active is parked in pendingRewardItem. A null
            // here with no reward earned for this show is treated as closing without earning it.
            if (r == null && !rewarded) {
                // The user closed the rewarded ad without viewing it completely.
                RewardActivity.handleRewardFailure();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError e) {
            DebugLog.info("Ads", "onRewardedAdFailedToShow: " + e);
            CommonApplication.getTracker().trackEvent("reward", "reward_video_failed", "failed");
            // The rewarded ad failed to show.
            RewardActivity.handleRewardFailure();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            DebugLog.info("Ads", "onRewardedAdOpened");
        }

        @Override
        public void onUserEarnedReward(RewardItem r) {
            DebugLog.info("Ads", "onRewarded: " + r.getAmount() + " " + r.getType());
            // User earned the reward.
            rewarded = true;
            RewardActivity.onRewardEarned(context, r);
        }
    }
}
