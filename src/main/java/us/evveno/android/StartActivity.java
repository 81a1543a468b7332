/*
 * Runs startup work before the app shows its screens: it restores or parses the saved license,
 * initializes or restarts billing and reopens the last activity. It can then stack a rate-app or
 * reward-upgrade screen and the setup screen on top. License state is parsed before the checks
 * that read it, and each later startActivity call opens above the earlier ones.
 */
package us.evveno.android;

import android.content.Intent;
import android.content.SharedPreferences;

import app.billing.BillingUtil;
import app.settings.Flags;
import app.settings.LicenseState;
import app.settings.RequestParams;
import app.settings.SettingsHelper;

import us.evveno.android.reward.RewardActivity;
import us.evveno.android.setup.SetupActivity;

public class StartActivity extends app.startup.StartActivity {

    @Override
    public void prepareStart() {

    }

    @Override
    public boolean shouldFinish() {
        // Always returns true. The rate-app and reward screens exclude each other, while setup
        // starts whenever terms were never accepted or setup is forced.
        SharedPreferences prefs = SettingsHelper.getPrefs(this);

        // load saved license after a network error
        if (RequestParams.isNetworkError(this, null)) {
            LicenseState.loadOrMigrate(prefs, this);
        }
        // parse license
        LicenseState.parseLicense(prefs);

        // initialize billing or restart its setup
        if (!BillingUtil.initialized) {
            BillingUtil.initialize(prefs, getApplicationContext());
        } else {
            BillingUtil.startSetup(null, getApplicationContext());
        }

        // open last activity, then rate app, upgrade and terms activities
        BaseActivity.openLastActivity(prefs, this, getIntent().getData());

        if (RateAppActivity.shouldShowRateApp(prefs) || Flags.forceRateApp) {
            Intent intent = new Intent(this, RateAppActivity.class);
            startActivity(intent);
        } else if (RewardActivity.isRewardActive(prefs)) {
            Intent intent = new Intent(this, UpgradeActivity.class);
            intent.putExtra("us.evveno.android.billing.extra.CALLER", "reward_timer");
            startActivity(intent);
        }
        if (prefs.getString("acceptedTerms", null) == null || Flags.forceSetup) {
            startActivity(new Intent(this, SetupActivity.class));
        }

        return true;
    }
}
