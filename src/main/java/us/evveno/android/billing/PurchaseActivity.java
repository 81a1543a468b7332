/*
 * Runs a one-time in-app purchase on four panels, one shown at a time by step: 0 for terms and the
 * purchase button, 1 for waiting, 2 for success and 3 for error. startPurchase creates a
 * PurchaseFlow, which checks connectivity, sets up BillingHelper and then launches the purchase
 * with request code 57642. onActivityResult forwards that result to the flow's helper. The
 * purchase callback validates the purchase, records the check date and shows either the success or
 * the error panel. Every path that ends a purchase disposes the flow and clears purchaseFlow, so a
 * retry can start a new one. step, result and reason are kept across activity recreation.
 */
package us.evveno.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import app.settings.Flags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;
import billing.BillingHelper;
import billing.IabResult;
import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.util.AdState;
import us.evveno.android.util.Network;

/**
 * Activity that shows the purchasing stages. Invoked from {@link UpgradeActivity}
 */
public class PurchaseActivity extends AppCompatActivity {
    /**
     * Index of the visible panel, from 0 to 3, as used by setStep.
     */
    private int step;
    /**
     * Set to RESULT_OK once a purchase validates, and saved with the instance state; the restored
     * default is RESULT_CANCELED.
     */
    private int result;
    /**
     * Bracketed error description shown on the error panel; restored after recreation so the error
     * stays visible.
     */
    private String reason;

    private View firstStepView;
    private View secondStepView;
    private TextView waitingText;
    private View thirdStepView;
    private TextView successText;
    private View fourthStepView;
    private TextView errorText;

    /**
     * Non-null only while a purchase is in progress; startPurchase uses it to avoid starting a
     * second flow.
     */
    private PurchaseFlow purchaseFlow;

    /**
     * Sets up the purchase steps, or finishes when billing is not available.
     * @param icicle Bundle
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Without billing, the activity hands off to AdState and finishes before any layout is
        // inflated, so none of the view fields are set.
        if (AdState.billingAvailable) {
            setTitle(R.string.upgrade_offline_title);
            setContentView(R.layout.purchase);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
            }

            Intent intent = getIntent();

            step = intent.getIntExtra("us.evveno.android.billing.extra.STEP", 0);
            if (icicle != null) {
                // A saved step overrides the intent's step, so recreation returns to the panel
                // last shown.
                step = icicle.getInt("us.evveno.android.billing.extra.STEP", step);
                result = icicle.getInt("us.evveno.android.billing.extra.RESULT", Activity.RESULT_CANCELED);
                reason = icicle.getString("us.evveno.android.billing.extra.REASON");
            }

            // initialize steps
            firstStepView = findViewById(R.id.first_step);
            secondStepView = findViewById(R.id.second_step);
            waitingText = (TextView) findViewById(R.id.waiting_text);
            final View purchaseButton = findViewById(R.id.purchase_button);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonApplication.getTracker().trackEvent("upgrade", "purchase_start", "start");
                    startPurchase();
                }
            });
            CheckBox tosBox = (CheckBox) findViewById(R.id.tos_box);
            // The purchase button starts in the same state as the terms box and is enabled only
            // while the box is checked.
            purchaseButton.setEnabled(tosBox.isChecked());
            tosBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    purchaseButton.setEnabled(isChecked);
                }
            });
            thirdStepView = findViewById(R.id.third_step);
            successText = (TextView) findViewById(R.id.success_text);
            fourthStepView = findViewById(R.id.error_step);
            errorText = (TextView) findViewById(R.id.purchase_error_text);
            if (reason != null) {
                errorText.setText(reason);
            }

            // initial state
            if (step == 3) {
            }

            // Step 1 means a purchase is in progress, but the flow object is not kept across
            // recreation, so a fresh purchase is started instead of showing a waiting panel with
            // nothing behind it.
            if (step == 1) {
                startPurchase();
            } else {
                setStep(step);
            }
        } else {
            AdState.onBillingUnavailable(this);
            finish();
        }
    }

    private void startPurchase() {
        // Repeated taps or retries while a flow exists are ignored; the waiting text and panel are
        // set before the billing setup begins.
        if (purchaseFlow == null) {
            waitingText.setText(R.string.purchase_waiting_text);
            setStep(1);
            purchaseFlow = new PurchaseFlow();
            purchaseFlow.queryPurchases();
        }
    }

    /**
     * A value outside 0 to 3 hides all four panels.
     */
    public void setStep(int step) {
        boolean first = step == 0;
        boolean second = step == 1;
        boolean third = step == 2;
        boolean fourth = step == 3;

        firstStepView.setVisibility(first ? View.VISIBLE : View.GONE);
        secondStepView.setVisibility(second ? View.VISIBLE : View.GONE);
        thirdStepView.setVisibility(third ? View.VISIBLE : View.GONE);
        fourthStepView.setVisibility(fourth ? View.VISIBLE : View.GONE);

        this.step = step;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the request code passed to launchPurchaseFlow, and only while a flow
        // exists, go to the billing helper; all other results get the default handling.
        if (requestCode == 57642 && purchaseFlow != null) {
            purchaseFlow.billing.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys as the intent extras are used, so onCreate reads both sources the same
        // way.
        outState.putInt("us.evveno.android.billing.extra.STEP", step);
        outState.putInt("us.evveno.android.billing.extra.RESULT", result);
        outState.putString("us.evveno.android.billing.extra.REASON", reason);
    }

    public void onCancelClick(View view) {
        CommonApplication.getTracker().trackEvent("upgrade", "purchase_cancel", "cancel");
        finish();
    }

    public void onFinishClick(View view) {
        finish();
    }

    public void onRetryClick(View view) {
        // Works only after dispose has cleared purchaseFlow; otherwise startPurchase ignores the
        // call.
        startPurchase();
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

    /**
     * Runs one purchase and receives the billing setup and purchase callbacks
     */
    public class PurchaseFlow implements BillingHelper.OnSetupFinishedListener, BillingHelper.OnPurchaseFinishedListener {
        /**
         * Created per flow and disposed at the end of the flow, so each purchase attempt gets its
         * own helper.
         */
        private BillingHelper billing;

        public PurchaseFlow() {
            billing = new BillingHelper();
            billing.enableDebugLogging(Flags.debug);
        }

        /**
         * Starts the purchase flow
         */
        protected void queryPurchases() {
            // When offline, error -1009 is reported without contacting billing, and the flow is
            // disposed at once.
            if (Network.isOffline(Network.getState())) {
                onPurchaseError(new IabResult(-1009, null));
                dispose();
            } else {
                // Setup runs asynchronously and reports back to onSetupFinished with this flow as
                // the listener.
                billing.startSetup(PurchaseActivity.this, this);
            }
        }

        @Override
        public void onSetupFinished(IabResult result) { // billing setup finished or failed
            if (result.isSuccess()) {
                String sku = BillingConfig.getSku("offline");
                // The device id is sent as the account for the "offline" SKU purchase.
                final String account = SettingsHelper.getDeviceId(PurchaseActivity.this);
                try {
                    billing.launchPurchaseFlow(PurchaseActivity.this, sku, 57642, this, account, false);
                } catch (IllegalStateException ignore) {
                    // If the launch throws IllegalStateException, error -1008 is shown and the
                    // flow is ended instead of being left waiting.
                    onPurchaseError(new IabResult(-1008, null));
                    dispose();
                }
            } else {
                onPurchaseError(result);
                dispose();
            }
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
                // A successful billing result is still checked by the validator; a purchase that
                // fails validation is reported as error -1008.
                if (BillingConfig.validator.validate(purchase, false)) {
                    String time = LicenseState.getToday();
                    SharedPreferences.Editor editor = SettingsHelper.getPrefs(PurchaseActivity.this).edit();
                    editor.putString("noAdsLastCheckTime", time);
                    // commit writes today's date under noAdsLastCheckTime synchronously, before
                    // the success panel is shown.
                    editor.commit();
                    PurchaseActivity.this.result = RESULT_OK;
                    onPurchaseSuccess();
                    dispose();
                } else {
                    onPurchaseError(new IabResult(-1008, null));
                    dispose();
                }
            } else {
                onPurchaseError(result);
                dispose();
            }
        }

        /**
         * Shows screen for successful purchase (step 3)
         */
        public void onPurchaseSuccess() {
            // Panel and text changes are posted with runOnUiThread so they run on the UI thread;
            // dispose still runs immediately after the post.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    successText.setText(R.string.purchase_sucess_text);
                    setStep(2);
                    double price = (double) AdState.priceMicros * 0.7 / 1000000d;
                    CommonApplication.getTracker().trackEvent("upgrade", "purchase_success", "success");
                }
            });
        }

        /**
         * Shows screen for error (step 4)
         * @param result Error object
         */
        public void onPurchaseError(final IabResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored in the field so onSaveInstanceState keeps the message; the response
                    // code is turned into text and wrapped in square brackets.
                    reason = "[" + BillingHelper.describeResponse(result.getResponse()) + "]";
                    errorText.setText(reason);
                    setStep(3);
                    CommonApplication.getTracker().trackEvent("upgrade", "purchase_error", "error");
                }
            });
        }

        /**
         * Disposes the {@link BillingHelper} and removes the reference from the {@link PurchaseActivity}
         */
        public void dispose() {
            if (billing != null) {
                billing.dispose();
            }
            // Clearing the activity's reference lets startPurchase begin a new flow, e.g. from the
            // retry button.
            purchaseFlow = null;
        }
    }
}
