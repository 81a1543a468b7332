/*
 * Stores an intent, an activity and a request code, and when executed starts that activity for a
 * result with them; a null intent does nothing.
 */
package app.service;

import android.app.Activity;
import android.content.Intent;

final class ActivityLaunchTask extends ActivityStarterBase {
    final Intent intent;
    final Activity activity;
    final int requestCode;

    ActivityLaunchTask(Intent intent, Activity activity, int i) {
        super();
        this.intent = intent;
        this.activity = activity;
        this.requestCode = i;
    }

    @Override
    public final void execute() {
        Intent intent = this.intent;
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }
}
