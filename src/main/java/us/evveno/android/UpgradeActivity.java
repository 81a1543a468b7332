/*
 * Upgrade screen with two steps: step 0 shows the buy offer and an optional reward offer, and step
 * 1 shows the current license status and expiry. The step comes from an intent extra, is replaced
 * by saved state after recreation, and is saved again in onSaveInstanceState. launchUpgrade is the
 * entry point from menus. Pro-upgrade users go straight to the store page, licensed unexpired
 * users open at step 1, and others open at step 0 with a menu caller tag that later feeds the
 * store campaign parameters.
 */
package us.evveno.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;

import java.text.DateFormat;
import java.util.Date;

import us.evveno.android.ads.AdUtils;
import us.evveno.android.reward.RewardActivity;

public class UpgradeActivity extends AppCompatActivity {

    /**
     * Caller tag from the intent extra; it may be null.
     */
    private String caller;
    /**
     * 0 shows the offer form and 1 the status view; any other value hides both.
     */
    private int step;
    private View upgradeForm;
    private View statusView;

    static void launchUpgrade(Context context) {
        if (LicenseState.isProUpgrade()) {
            CommonApplication.getStore().openAppDetailsPage(context,
                    "us.evveno.android.calc.edu",
                    "utm_source=app&utm_medium=menu&utm_campaign=menu_p1");
            CommonApplication.getTracker().trackEvent("Upgrade", "PRO", "click");
        } else {
            Intent intent = new Intent(context, UpgradeActivity.class);
            if (LicenseState.isLicensed() && !LicenseState.isExpired()) {
                intent.putExtra("us.evveno.android.billing.extra.STEP", 1);
            } else {
                intent.putExtra("us.evveno.android.billing.extra.CALLER", "menu_f1");
                CommonApplication.getTracker().trackEvent("upgrade", "upgrade_menu_click", "click");
            }
            context.startActivity(intent);
        }
    }

    private void onCancelClick(View view) {
        CommonApplication.getTracker().trackEvent("upgrade", "upgrade_cancel", "cancel");
        finish();
    }

    private void onOkClick(View view) {
        finish();
    }

    /**
     * Toggles the two panes, fills in the status texts only when that pane is shown, then records
     * the step so onSaveInstanceState keeps it.
     */
    private void showStep(int nextStep) {
        boolean showForm = nextStep == 0;
        boolean showStatus = nextStep == 1;

        upgradeForm.setVisibility(showForm ? View.VISIBLE : View.GONE);
        statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);

        if (showStatus) {
            TextView statusText = statusView.findViewById(R.id.statusText);
            TextView expiresText = statusView.findViewById(R.id.expiresText);

            // handle previous/disabled states
            String noAdsState = SettingsHelper.getNoAdsState(
                    SettingsHelper.getPrefs(this));
            // States beginning with offline or active both show as active; pending has its own
            // text, and any other state shows as free.
            if (noAdsState.startsWith("offline") || noAdsState.startsWith("active")) {
                statusText.setText(R.string.active_text);
            } else if (noAdsState.equals("pending")) {
                statusText.setText(R.string.pending_text);
            } else {
                statusText.setText(R.string.free_text);
            }

            Date expiryDate = LicenseState.getExpiryDate();
            if (expiryDate != null) {
                expiresText.setText(DateFormat.getDateInstance().
                        format(expiryDate));
                Date today = new Date();
                // An expiry date in the past overrides the state text with the expired text, even
                // when the state is active.
                if (today.after(expiryDate)) {
                    statusText.setText(R.string.expired_text);
                }
            } else {
                expiresText.setText(R.string.no_expiration_text);
            }
        }
        step = nextStep;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content draws behind the system bars, which is why the insets listener below pads the
        // bottom.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);

        // Outside debug builds this screen is not shown: it starts the main activity and closes at
        // once, skipping all the setup below.
        if (!AppFlags.isDebugBuild) {
            AppFlags.startMainActivity(this);
            finish();
            return;
        }
        setContentView(R.layout.upgrade);

        Toolbar toolbar = findViewById(R.id.app_toolbar);

        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.upgrade_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
        }
        // Padding for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.upgrade), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Set the bottom inset as bottom padding of the view
            v.setPadding(0, 0, 0, insets.bottom);
            // Returning CONSUMED stops child views from also applying these insets.
            return WindowInsetsCompat.CONSUMED;
        });

        Intent intent = this.getIntent();
        step = intent.getIntExtra("us.evveno.android.billing.extra.STEP", 0);
        caller = intent.getStringExtra("us.evveno.android.billing.extra.CALLER");
        // After recreation the saved step wins over the intent, so a user who switched from the
        // offer to the status view stays on status after rotation.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("us.evveno.android.billing.extra.STEP", step);
        }
        upgradeForm = findViewById(R.id.upgrade_form);

        ((Button)findViewById(R.id.cancelButton)).
                setOnClickListener(this::onCancelClick);

        // The status button is made visible only when license status is available, and it switches
        // to step 1 in place.
        if (LicenseState.isStatusAvailable()) {
            ((Button) findViewById(R.id.statusButton)).
                    setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.statusButton)).
                    setOnClickListener(v -> showStep(1));
        }


        ((Button)findViewById(R.id.okButton)).
                setOnClickListener(this::onOkClick);

        Button rewardOption = findViewById(R.id.rewardOption);

        final boolean isRewardedAds = AdUtils.isRewardedAdsEnabled();
        if (isRewardedAds) {

            rewardOption.setText(getString(R.string.reward_option_text,
                    Integer.toString(AdUtils.getRewardedDays())));

            rewardOption.setVisibility(View.VISIBLE);
            rewardOption.setOnClickListener(v -> {
                CommonApplication.getTracker().trackEvent("reward", "reward_option_click", "click");
                startActivity(new Intent(UpgradeActivity.this, RewardActivity.class));
                finish();
            });
        } else {
            rewardOption.setVisibility(View.GONE);
        }
        ((Button)findViewById(R.id.buyOption)).
                setOnClickListener(v -> {

                    // The medium is "menu" for callers starting with menu and "banner" otherwise.
                    // For example, caller menu_f1 from launchUpgrade gives
                    // utm_medium=menu&utm_campaign=activity_menu_f1.
                    String medium = "banner";
                    if (caller != null && caller.startsWith("menu")) {
                        medium = "menu";
                    }
                    CommonApplication.getTracker().trackEvent("upgrade", "buy_" + medium + "_click", "click");
                    String params = "utm_source=app&utm_medium=" + medium +
                            "&utm_campaign=activity_" + caller;
                    // The screen closes only when the store page opened, so if opening fails the
                    // offer stays on screen.
                    if (CommonApplication.getStore().openAppDetailsPage(
                            UpgradeActivity.this,
                            "us.evveno.android.calc.edu", params)) {
                        UpgradeActivity.this.finish();
                    }
                });
        // Must be found before showStep below, which sets its visibility.
        statusView = findViewById(R.id.upgrade_status);

        this.showStep(step);

        // Only the offer step stores today's value under "uplo" and logs the reward option view;
        // opening straight to status does neither.
        if (step == 0) {
            SharedPreferences prefs = SettingsHelper.getPrefs(this);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putString("uplo", LicenseState.getToday());
            edit.apply();

            if (isRewardedAds) {
                CommonApplication.getTracker().trackEvent("reward", "reward_option_view", "show");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, shown with a clear icon, just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("us.evveno.android.billing.extra.STEP", step);
    }
}
