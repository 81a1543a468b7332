package us.evveno.android.store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class AmazonAppStore extends AppStore {

    @Override
    public boolean openAppDetailsPage(Context context, String appPackageName, String referrer) {
        if (appPackageName == null) {
            // Null means this app, which is what the one-argument overload passes.
            appPackageName = context.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("amzn://apps/android?p=" + appPackageName));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            // With no handler for the amzn scheme, a long toast is shown and false returned
            // instead of throwing.
            Toast.makeText(
                    context,
                    "Amazon AppStore is not installed",
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
