/* Stand-in for the old Facebook Android SDK's sign-in class (com.facebook.android.Facebook, here under its
   minified name com.facebook.a.b), which no registry serves: only the members the app calls. There is no
   Facebook sign-in here: an authorize request ends at once in the listener's error, so nothing is ever
   linked or unlocked through it. */
package com.facebook.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class b {
    /** The sign-in's answer: signed in (the granted values) or an error. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onError(String message);
    }

    private final String appId;

    public b(String appId) {
        this.appId = appId;
    }

    /** authorize(activity, permissions, requestCode, listener): no sign-in service, so an error. */
    public void a(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
        listener.onError("Facebook sign-in is not available (app " + appId + ")");
    }

    /** authorizeCallback(requestCode, resultCode, data): no sign-in was started, so nothing to finish. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
