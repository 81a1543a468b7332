/* Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served on Maven Central):
   only the members the app calls. */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();

    int getLastFetchStatus();
}
