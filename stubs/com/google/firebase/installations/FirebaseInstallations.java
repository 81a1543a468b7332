/* Stand-in for Firebase Installations (com.google.firebase:firebase-installations, not served on Maven
   Central): only the members the app calls. The installation id is made on this device once and kept in the
   app's files (a preferences file of its own), as the service keeps one id per install; no Firebase server
   is asked. */
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public synchronized Task<String> getId() {
        // the app's context, which the real SDK has from FirebaseApp
        Context context = ActivityThread.currentApplication();
        SharedPreferences prefs = context.getSharedPreferences("PersistedInstallation", Context.MODE_PRIVATE);
        String id = prefs.getString("Fid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs.edit().putString("Fid", id).commit();
        }
        return Tasks.forResult(id);
    }
}
