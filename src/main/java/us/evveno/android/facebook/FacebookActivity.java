/*
 * Walks the user through linking a Facebook account as a series of panels from the
 * facebook_activation layout, and showStep keeps at most one of them visible. The starting step
 * comes from the launching intent and, after recreation, from the saved bundle; a start on
 * STEP_LINK begins activation at once. activate switches to the status panel, logs a tracker event
 * and calls facebook.a with a listener built on this activity. onActivityResult forwards results
 * with the matching request code to facebook.a on a new thread. step and result are saved in
 * onSaveInstanceState so a recreated activity resumes on the same panel.
 */
package us.evveno.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.util.AppConfig;

public class FacebookActivity extends Activity {
    
    /**
     * Static, so a single instance is shared by every FacebookActivity and outlives recreation of
     * the activity; it is built once, when the class is first loaded.
     */
    public static final com.facebook.a.b facebook = new com.facebook.a.b("YOUR_FACEBOOK_APP_ID");
    
    /**
     * Saved and restored together with step; it falls back to RESULT_NONE (0) when the saved
     * bundle lacks it, and it is package-private, so code in this package can set it.
     */
    int result;
    /**
     * The current panel, holding one of the STEP_ constants; showStep keeps it in sync with what
     * is on screen.
     */
    private int step;
    private View formView;
    private View statusView;
    private TextView statusText;
    private View successView;
    TextView successText;
    private View noLikeView;
    private View errorView;
    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With Facebook support switched off in AppConfig, control passes to
        // AppConfig.onFacebookDisabled and the activity closes before setContentView, so none of
        // the view fields are assigned.
        if (!AppConfig.facebookEnabled) {
            AppConfig.onFacebookDisabled(this);
            finish();
            return;
        }
        
        setContentView(R.layout.facebook_activation);
        
        // The intent extra picks the first step, with STEP_FORM when it is absent; a saved bundle
        // overrides it and keeps the intent value as its fallback. Example: launched with 0 and
        // rotated while on STEP_ERROR (4), the recreated activity restores 4.
        step = getIntent().getIntExtra(FB_EXTRA_STEP, STEP_FORM);
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt(FB_EXTRA_STEP, step);
            result = savedInstanceState.getInt(FB_EXTRA_RESULT, RESULT_NONE);
        }
        
        formView = findViewById(R.id.facebook_form);
        statusView = findViewById(R.id.facebook_status);
        statusText = (TextView) findViewById(R.id.facebookStatusText);
        
        findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        successView = findViewById(R.id.facebook_success);
        successText = (TextView) findViewById(R.id.facebookSuccessText);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        noLikeView = findViewById(R.id.facebook_nolike);
        errorView = findViewById(R.id.facebook_error);
        errorText = (TextView) findViewById(R.id.facebookErrorText);

        if (step != STEP_LIKE) {
        }
        // STEP_LINK reruns the whole of activate rather than only showing the status panel, so a
        // restored activity calls facebook.a again; every other step is just redisplayed.
        if (step == STEP_LINK) {
            activate();
        } else {
            showStep(step);
        }
    }
    
    final void activate() {
        // Show the status view and start the Facebook login.
        statusText.setText(R.string.facebook_activating_text);
        // The step changes before facebook.a is called, so state saved during the call records
        // STEP_LINK and recreation runs activate again.
        showStep(STEP_LINK);

        CommonApplication.getTracker().trackEvent("Facebook", "Like", "click");

        // Passes this activity, the single permission string user_likes, REQUEST_CODE and a
        // listener that is given this activity twice; onActivityResult checks for the same
        // REQUEST_CODE.
        facebook.a(this, new String[] {"user_likes"}, REQUEST_CODE, new FacebookLoginListener(this, this));
    }

    /**
     * Shows the specified activation step.
     */
    public void showStep(int step) {
        // Each panel is tested against one constant, so a value outside 0 to 4 hides every panel,
        // while the field update at the end still runs.
        boolean form = step == STEP_FORM;
        boolean status = step == STEP_LINK;
        boolean success = step == STEP_SUCCESS;
        boolean nolike = step == STEP_LIKE;
        boolean error = step == STEP_ERROR;

        formView.setVisibility(form ? View.VISIBLE : View.GONE);
        statusView.setVisibility(status ? View.VISIBLE : View.GONE);
        successView.setVisibility(success ? View.VISIBLE : View.GONE);
        noLikeView.setVisibility(nolike ? View.VISIBLE : View.GONE);
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
        
        this.step = step;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results for other request codes are ignored. The parameters are final so that the
        // Runnable can capture them, and the facebook.a call runs on a fresh thread while this
        // method returns at once.
        if (requestCode == REQUEST_CODE) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    facebook.a(requestCode, resultCode, data);
                }
            });
            t.start();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Written under the same keys that onCreate reads back.
        outState.putInt(FB_EXTRA_STEP, step);
        outState.putInt(FB_EXTRA_RESULT, result);
    }

    /**
     * Takes a View argument, which is the form Android requires for a method named by an
     * android:onClick layout attribute.
     */
    public void onCancelClick(View v) {
        finish();
    }
    
    /**
     * Restarts activation from the beginning, including a new tracker event and a new facebook.a
     * call.
     */
    public void onRetryClick(View v) {
        activate();
    }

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

    /**
     * These values are the integers stored in the intent extra and the saved bundle; each one
     * selects one panel in showStep, and STEP_LINK selects the status panel.
     */
    final static int STEP_FORM = 0;
    final static int STEP_LINK = 1;
    final static int STEP_SUCCESS = 2;
    final static int STEP_LIKE = 3;
    final static int STEP_ERROR = 4;
    
    final static String FB_EXTRA_STEP = "us.evveno.android.facebook.extra.STEP";
    final static String FB_EXTRA_RESULT = "us.evveno.android.facebook.extra.RESULT";
    
    final static int REQUEST_CODE = 12345;
    
    final static int RESULT_NONE = 0;

    /**
     * The account counts as linked only when the preference fbUid exists and is non-empty: a
     * missing key returns null through the default, and an empty string also counts as unlinked.
     */
    public static boolean isLinked(SharedPreferences prefs) {
        String fbUid = prefs.getString("fbUid", null);
        return fbUid != null && fbUid.length() > 0;
    }
}
