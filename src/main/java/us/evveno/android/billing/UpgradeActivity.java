/*
 * Presents upgrade options on three panels chosen by step: 0 for the options, 1 for account status
 * and 2 for the purchased screen. Which options appear depends on global state. The status button
 * shows only when LicenseState reports status as available. Either a rewarded-ads link or a pay
 * link is shown, never both, and they open RewardActivity or PurchaseActivity. A buy-pro link
 * opens a store page with tracking parameters built from the caller extra. Prices from AdState are
 * inserted as HTML, showing the options panel records today's date under "uplo", and step and
 * reason survive recreation.
 */
package us.evveno.android.billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;

import app.settings.LicenseState;
import app.settings.SettingsHelper;
import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.ads.AdUtils;
import us.evveno.android.reward.RewardActivity;
import us.evveno.android.util.AdState;

/**
 * Upgrade activity
 */
public class UpgradeActivity extends AppCompatActivity {
    // Current step
    private int step;

    // Extras
    private String reason;
    /**
     * Caller tag from the intent, e.g. "banner_int_f2" from the upgrade banner; used only for
     * buy-pro tracking.
     */
    private String caller;

    // Steps
    private View initialView;
    private View purchasedView;
    private View statusView;
    /**
     * Shows a reason that is restored only from saved state, never from the intent.
     */
    private TextView reasonText;

    /**
     * Upgrade activity lifecycle method
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without billing, the activity hands off to AdState and finishes before any view exists.
        if (AdState.billingAvailable) {
            setTitle(R.string.upgrade_name);
            setContentView(R.layout.upgrade_legacy);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
            }

            final Intent intent = getIntent();
            step = intent.getIntExtra("us.evveno.android.billing.extra.STEP", 0);
            caller = intent.getStringExtra("us.evveno.android.billing.extra.CALLER");
            if (savedInstanceState != null) {
                // A saved step overrides the intent's step.
                step = savedInstanceState.getInt("us.evveno.android.billing.extra.STEP", step);
                reason = savedInstanceState.getString("us.evveno.android.billing.extra.REASON");
            }

            // initialize steps
            initialView = findViewById(R.id.mainScreen);
            if (LicenseState.isStatusAvailable()) {
                final View uploButton = findViewById(R.id.upload_button);
                uploButton.setVisibility(View.VISIBLE);
                uploButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches to the status panel within this activity instead of opening a
                        // new screen.
                        setStep(1);
                    }
                });
            }

            boolean rewardedAdsEnabled = AdUtils.isRewardedAdsEnabled();
            final View rewardTextView = findViewById(R.id.reward_text);
            final View payTextView = findViewById(R.id.pay_text);
            // Exactly one of the reward and pay links is visible, and each one finishes this
            // activity after starting its target.
            if (rewardedAdsEnabled) {
                rewardTextView.setVisibility(View.VISIBLE);
                rewardTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonApplication.getTracker().trackEvent("reward", "reward_option_click", "click");
                        startActivity(new Intent(UpgradeActivity.this, RewardActivity.class));
                        finish();
                    }
                });
                payTextView.setVisibility(View.GONE);
            } else {
                rewardTextView.setVisibility(View.GONE);
                payTextView.setVisibility(View.VISIBLE);
                payTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(UpgradeActivity.this, PurchaseActivity.class));
                        finish();
                    }
                });
            }
            final View buyProTextView = findViewById(R.id.buy_pro_text);
            buyProTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String source = "banner";
                    // A caller starting with "menu" gives source "menu"; anything else, including
                    // null, gives "banner". E.g. "banner_int_f2" tracks buy_banner_click with
                    // utm_medium=banner and utm_campaign=activity_banner_int_f2, and a null caller
                    // gives activity_null.
                    if (caller != null && caller.startsWith("menu")) {
                        source = "menu";
                    }
                    CommonApplication.getTracker().trackEvent("upgrade", "buy_" + source + "_click", "click");
                    final String data = "utm_source=app&utm_medium=" + source + "&utm_campaign=activity_" + caller;
                    // The activity finishes only if the store page opened; otherwise the user
                    // stays on the options.
                    if (CommonApplication.getStore().openAppDetailsPage(UpgradeActivity.this, "us.evveno.android.calc.edu", data)) {
                        finish();
                    }
                }
            });
            String priceText = "";
            // priceText stays empty when no price is known; a price extra is appended inside a red
            // font tag, which Html.fromHtml renders as coloured text.
            if (!TextUtils.isEmpty(AdState.price)) {
                priceText = AdState.price;
                if (!TextUtils.isEmpty(AdState.priceExtra)) {
                    priceText += " <font color='#cc0000'>" + AdState.priceExtra + "</font>";
                }
            }
            // The pay text is always formatted, even with an empty price, while the buy-pro label
            // gets the price in parentheses only when one is known.
            Spanned htmlPriceText = Html.fromHtml(getString(R.string.pay_5_text, priceText));
            ((TextView) payTextView).setText(htmlPriceText);
            if (!TextUtils.isEmpty(priceText)) {
                htmlPriceText = Html.fromHtml(getString(R.string.buy_pro_text) + " (" + priceText + ")");
                ((TextView) buyProTextView).setText(htmlPriceText);
            }

            purchasedView = findViewById(R.id.paid);
            reasonText = (TextView) findViewById(R.id.reason);
            if (reason != null) {
                reasonText.setText(reason);
            }
            statusView = findViewById(R.id.account_status);

            // initial state
            setStep(step);

            // record when the upgrade screen was shown
            if (step == 0) {
                // Only the options panel counts as a view of the upgrade screen; apply writes the
                // date without blocking the UI thread.
                SharedPreferences.Editor editor = SettingsHelper.getPrefs(this).edit();
                editor.putString("uplo", LicenseState.getToday());
                editor.apply();
                if (rewardedAdsEnabled) {
                    CommonApplication.getTracker().trackEvent("reward", "reward_option_view", "show");
                }
            }
        } else {
            AdState.onBillingUnavailable(this);
            finish();
        }
    }

    /**
     * Shows the upgrade activity steps
     *
     * @param step 0 for the upgrade options, 1 for the account status, 2 for the purchased screen
     */
    public void setStep(int step) {
        // A value outside 0 to 2 hides all three panels; the status panel is refilled from
        // preferences each time it is entered.
        boolean first = step == 0;
        boolean third = step == 2;
        boolean status = step == 1;

        initialView.setVisibility(first ? View.VISIBLE : View.GONE);
        purchasedView.setVisibility(third ? View.VISIBLE : View.GONE);
        statusView.setVisibility(status ? View.VISIBLE : View.GONE);
        if (status) {
            TextView statusText = (TextView) statusView.findViewById(R.id.premium_status);
            TextView expirationText = (TextView) statusView.findViewById(R.id.expires_text);
            SharedPreferences prefs = SettingsHelper.getPrefs(this);
            final String account = SettingsHelper.getNoAdsState(prefs);

            // States starting with "offline" or "active" read as active, exactly "pending" reads
            // as pending, and anything else reads as free.
            if (account.startsWith("offline") || account.startsWith("active")) {
                statusText.setText(R.string.active_text);
            } else if (account.equals("pending")) {
                statusText.setText(R.string.pending_text);
            } else {
                statusText.setText(R.string.free_text);
            }

            Date expirationDate = LicenseState.getExpiryDate();
            if (expirationDate != null) {
                expirationText.setText(DateFormat.getDateInstance().format(expirationDate));
                Date currentTime = new Date();
                // A past expiry date overrides the active, pending or free label with expired,
                // while the date itself is shown in the default locale format.
                if (currentTime.after(expirationDate)) {
                    statusText.setText(R.string.expired_text);
                }
            } else {
                expirationText.setText(R.string.no_expiration_text);
            }
        }

        this.step = step;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Caller is not saved here; after recreation it is read again from the intent, which the
        // activity keeps.
        outState.putInt("us.evveno.android.billing.extra.STEP", step);
        outState.putString("us.evveno.android.billing.extra.REASON", reason);
    }

    public void onCancelClick(View view) {
        CommonApplication.getTracker().trackEvent("upgrade", "upgrade_cancel", "cancel");
        finish();
    }

    public void onFinishClick(View view) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommonApplication.getTracker().activityStart(this);
    }

    @Override
    protected void onStop() {
        CommonApplication.getTracker().activityStop(this);
        super.onStop();
    }
}
