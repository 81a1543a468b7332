package us.evveno.android.billing;

import android.content.Context;
import android.content.Intent;

import us.evveno.android.util.AppSettings;
import us.evveno.android.util.LicenseKeys;
import us.evveno.android.util.Store;
import us.evveno.android.util.Licensing;

/**
 * Receiver that sets up licensing and billing before passing the intent
 * on to {@link BaseReceiver}, unless the purchase is already recorded.
 *
 */
public class NoAdsBillingReceiver extends BaseReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Once the purchase is recorded, setup is skipped and the intent goes straight to the base
		// receiver. Settings and store are initialized before Licensing.init, which reads the
		// store.
		if (!Purchases.isPurchased()) {
			final Context ctx = context.getApplicationContext();
    		
			AppSettings.init(ctx);
	        Store.initialize();
	        LicenseKeys.setPublicKey(
	        		new String[] { "YOUR_BASE64_PUBLIC_KEY" });	        
	        Licensing.init(Store.get(ctx), ctx);
	        
	        BillingHelper.start(ctx);
		}
    	super.onReceive(context, intent);
	}
}
