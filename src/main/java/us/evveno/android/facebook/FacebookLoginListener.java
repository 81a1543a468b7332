package us.evveno.android.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.a.b;

/**
 * Receives the Facebook sign-in's answer for the "like to unlock" screen. A sign-in alone unlocks
 * nothing: the screen asks for the like. An error shows the error step with its message.
 */
class FacebookLoginListener implements b.DialogListener {
    private final Activity context;
    private final FacebookActivity activity;

    FacebookLoginListener(Activity context, FacebookActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onComplete(Bundle values) {
        context.runOnUiThread(() -> activity.showStep(FacebookActivity.STEP_LIKE));
    }

    @Override
    public void onError(final String message) {
        context.runOnUiThread(() -> {
            activity.errorText.setText(message);
            activity.showStep(FacebookActivity.STEP_ERROR);
        });
    }
}
