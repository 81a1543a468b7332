/*
 * Holds an intent and a host and starts the intent for a result with request code 2, doing nothing
 * when the intent is null.
 */
package app.service;

import android.content.Intent;

import internal.ActivityHost;

final class ActivityStarter extends ActivityStarterBase {

    final Intent intent;
    
    final ActivityHost activity;

    /**
     * The int argument is accepted but not stored.
     */
    ActivityStarter(Intent intent, ActivityHost activity, int i) {
        super();
        this.intent = intent;
        this.activity = activity;
    }

    @Override
    public final void startActivity() {
        if (this.intent != null) this.activity.startActivityForResult(
            this.intent, 2);
    }
}
