package us.evveno.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Makes the view of a house ad (the reward or upgrade promotion).
 */
public interface AdFactory {
    View makeAdView(Context context);
}
