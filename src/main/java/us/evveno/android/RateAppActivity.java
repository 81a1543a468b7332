package us.evveno.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsHelper;

/**
 * Asks the user to rate the app; "Rate" opens the app's store page. Offered once, at the
 * RATE_AFTER_STARTS-th start, unless the user already answered; the menu opens it at any time.
 */
public class RateAppActivity extends AppCompatActivity {
    static final int RATE_AFTER_STARTS = 10;

    /** Counts the start and tells whether this start offers the rate prompt. */
    public static boolean shouldShowRateApp(SharedPreferences prefs) {
        if (prefs.getBoolean("rateAppDone", false)) {
            return false;
        }
        int starts = prefs.getInt("rateAppStarts", 0) + 1;
        prefs.edit().putInt("rateAppStarts", starts).apply();
        return starts == RATE_AFTER_STARTS;
    }

    public static void launch(Activity activity, String source) {
        CommonApplication.getTracker().trackEvent("rate", "rate_open", source);
        activity.startActivity(new Intent(activity, RateAppActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_app);
        findViewById(R.id.rateNow).setOnClickListener(v -> {
            answered("rate");
            CommonApplication.getStore().openAppDetailsPage(this);
            finish();
        });
        findViewById(R.id.rateLater).setOnClickListener(v -> {
            CommonApplication.getTracker().trackEvent("rate", "rate_answer", "later");
            finish();
        });
        findViewById(R.id.rateNever).setOnClickListener(v -> {
            answered("never");
            finish();
        });
    }

    private void answered(String answer) {
        SharedPreferences prefs = SettingsHelper.getPrefs(this);
        prefs.edit().putBoolean("rateAppDone", true).apply();
        CommonApplication.getTracker().trackEvent("rate", "rate_answer", answer);
    }
}
