/*
 * Collects a license key and runs its activation as a background task, showing one of four panels
 * (form, status, success, expired) through showStep. The key and the starting step come from the
 * launching intent, while step and result are restored from saved state; a start on STEP_STATUS
 * submits the key again at once. activate validates the field, switches to the status panel and
 * hands a LicenseActivationTask built on this activity to Tasks.execute. Only one task reference
 * is kept, so repeated attempts don't start another task. The OK button calls Activation.complete
 * only when result equals RESULT_OK.
 */
package us.evveno.android.license;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import us.evveno.android.Activation;
import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.concurrent.Tasks;
import us.evveno.android.util.AppConfig;
import us.evveno.android.util.Licenses;

/**
 * Activity which lets the user activate a license key.
 */
public class LicenseActivity extends Activity {
    
    /**
     * Assigned in activate and checked at its start; it is package-private, so other code in the
     * package can read or reset it.
     */
    LicenseActivationTask activationTask = null;
    
    /**
     * Read from the intent extra, then replaced with the field's text on each activation attempt.
     */
    String licenseKey;
    /**
     * Compared with Activity.RESULT_OK by the OK button; it defaults to 0 (RESULT_NONE) and is
     * kept across recreation.
     */
    int result;

    private int step;
    private View formView;
    private View statusView;
    private TextView statusText;
    private View successView;
    TextView successText;
    private View expiredView;
    
    EditText licenseField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.license_activation);
        
        Intent i = getIntent();
        licenseKey = i.getStringExtra(EXTRA_LICENSE_KEY);
        // A step from the saved bundle overrides the one from the intent, which defaults to
        // STEP_FORM.
        step = i.getIntExtra(EXTRA_STEP, STEP_FORM);
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt(EXTRA_STEP, step);
            result = savedInstanceState.getInt(EXTRA_RESULT, RESULT_NONE);
        }
        
        licenseField = (EditText) findViewById(R.id.licenseKey);
        licenseField.setText(licenseKey);
        
        licenseField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The field's custom IME action id, or IME_NULL (sent when Enter is pressed on a
                // hardware keyboard), submits the form; returning true consumes the event.
                if ( (id == R.id.activate) || (id == EditorInfo.IME_NULL) ) {
                    activate();
                    return true;
                }
                return false;
            }
        });

        formView = findViewById(R.id.license_form);
        statusView = findViewById(R.id.license_status);
        statusText = (TextView) findViewById(R.id.licenseStatusText);
        
        findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        successView = findViewById(R.id.license_success);
        successText = (TextView) findViewById(R.id.licenseSuccessText);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a successful result passes Licenses.get of this activity, together with the
                // activity itself, to Activation.complete; any other value just closes the screen.
                if (result == RESULT_OK) {
                    Activation.complete(Licenses.get(LicenseActivity.this), LicenseActivity.this);
                }
                finish();
            }
        });
        
        expiredView = findViewById(R.id.license_expired);
        
        findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the form panel, and showStep also moves focus to the key field.
                showStep(STEP_FORM);
            }
        });

        findViewById(R.id.quitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // A start on the expired step sets the static AppConfig.licenseExpired flag before any
        // panel is shown, so the flag stays set for the rest of the process.
        if (step == STEP_EXPIRED) {
            AppConfig.licenseExpired = true;
        }
        
        // A start on STEP_STATUS calls activate rather than only showing the status panel, so the
        // key in the field is submitted again and must pass activate's checks.
        if (step == STEP_STATUS) {
            activate();
        } else {
            showStep(step);
        }
    }

    final void activate() {
        // While a task reference exists, every further call returns at once, so the button and the
        // Enter key together can't start a second task.
        if (activationTask != null) {
            return;
        }
        // Reset errors.
        licenseField.setError(null);

        // Store values at the time of the activation attempt.
        licenseKey = licenseField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The license key is required.
        if (TextUtils.isEmpty(licenseKey)) {
            licenseField.setError(getString(R.string.field_required_error));
            focusView = licenseField;
            cancel = true;
        } 

        if (cancel) {
            // There was an error; don't attempt to activate and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show the status view and start the background activation task.
            statusText.setText(R.string.license_activating_text);
            // The panel switches before the task starts, so state saved while the task runs
            // records STEP_STATUS and recreation calls activate again.
            showStep(STEP_STATUS);
            activationTask = new LicenseActivationTask(this);
            Tasks.execute(activationTask);
        }
    }

    /**
     * Shows the specified activation step.
     */
    public void showStep(int step) {
        // Each panel's visibility comes from a single comparison, so a step outside 0 to 3 hides
        // all four panels.
        boolean form = step == STEP_FORM;
        boolean status = step == STEP_STATUS;
        boolean success = step == STEP_SUCCESS;
        boolean expired = step == STEP_EXPIRED;

        formView.setVisibility(form ? View.VISIBLE : View.GONE);
        // Focus returns to the key field whenever the form is shown, including after the retry
        // button.
        if (form) {
            licenseField.requestFocus();
        }
        statusView.setVisibility(status ? View.VISIBLE : View.GONE);
        successView.setVisibility(success ? View.VISIBLE : View.GONE);
        expiredView.setVisibility(expired ? View.VISIBLE : View.GONE);
        
        this.step = step;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The key text isn't written here; only step and result are read back in onCreate.
        outState.putInt(EXTRA_STEP, step);
        outState.putInt(EXTRA_RESULT, result);
    }

    /**
     * These values are written to the extras and the saved bundle and choose the panel in
     * showStep; STEP_EXPIRED also sets AppConfig.licenseExpired when it is the starting step.
     */
    final static int STEP_FORM = 0;
    final static int STEP_STATUS = 1;
    final static int STEP_SUCCESS = 2;
    final static int STEP_EXPIRED = 3;

    final static String EXTRA_LICENSE_KEY = "us.evveno.android.license.extra.LICENSE_KEY";
    final static String EXTRA_STEP = "us.evveno.android.license.extra.STEP";
    final static String EXTRA_RESULT = "us.evveno.android.license.extra.RESULT";

    /**
     * Default for result; any value other than RESULT_OK makes the OK button a plain close.
     */
    final static int RESULT_NONE = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker sees the span during which this
        // screen is started.
        CommonApplication.getTracker().activityStart(this);
    }

    @Override
    protected void onStop() {
        CommonApplication.getTracker().activityStop(this);
        super.onStop();
    }
}
