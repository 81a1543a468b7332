/*
 * Builds a Play Store details URL for a package, optionally with a URL-encoded referrer, and opens
 * it with a view intent pinned to the Play Store app. Returns whether an activity started.
 */
package us.evveno.android.store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.settings.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GooglePlayStore extends AppStore {

    @Override
    public boolean openAppDetailsPage(Context context, String appPackageName, String referrer) {
        String store = "https://play.google.com/store/apps/details?id=";
        if (appPackageName == null) {
            // Null means this app's own package.
            appPackageName = context.getPackageName();
        }
        String appStore  =  store + appPackageName;
        if (referrer != null) {
            try {
                // Encoding keeps the referrer a single query value, e.g. "utm_source=x&y" becomes
                // "utm_source%3Dx%26y". If encoding throws, the URL is sent without it.
                appStore += "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appStore));
        // Pinning the package means a device without the Play Store app raises
        // ActivityNotFoundException below, rather than opening the URL in another app.
        intent.setPackage("com.android.vending");
        DebugLog.info("GooglePlayStore", "Launching: " +appStore);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(
                    context,
                    "Google Play Store is not installed",
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
