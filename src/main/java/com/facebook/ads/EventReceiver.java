/*
 * Relays broadcasts meant for one interstitial ad to that ad's listeners. register builds a filter
 * of four action names, each ending in ":" plus the ad's uniqueId, and passes it with this
 * receiver to p.a(context); onReceive strips that suffix and picks the listener callback.
 */
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.a.p;

class EventReceiver extends BroadcastReceiver {
	final InterstitialAd ad;

	EventReceiver(InterstitialAd ad) {
		this.ad=ad;
	}

	public void register() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.facebook.ads.interstitial.displayed" + ":"
				+ this.ad.uniqueId);
		intentFilter.addAction("com.facebook.ads.interstitial.dismissed" + ":"
				+ this.ad.uniqueId);
		intentFilter.addAction("com.facebook.ads.interstitial.clicked" + ":"
				+ this.ad.uniqueId);

		intentFilter.addAction("com.facebook.ads.interstitial.impression.logged" + ":"
				+ this.ad.uniqueId);

		p.a(this.ad.context).a(this,
				intentFilter);
	}

	public void unregister() {
		// Any exception from the call is swallowed, so unregister never throws.
		try {
			p.a(this.ad.context)
					.a(this);
		} catch (Exception localException) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// For example, "com.facebook.ads.interstitial.clicked:42" yields
		// "com.facebook.ads.interstitial.clicked".
		String str = intent.getAction().split(":")[0];
		// Impression events pass without an adListener because they go to impListener, whose null
		// check is at 51.
		if ((this.ad.adListener != null) || (str.equals("com.facebook.ads.interstitial.impression.logged"))) {
			if ("com.facebook.ads.interstitial.clicked".equals(str)) {
				this.ad.adListener.onAdClicked(this.ad);
			} else if ("com.facebook.ads.interstitial.dismissed".equals(str)) {
				this.ad.adListener.onInterstitialDismissed(this.ad);
			} else if ("com.facebook.ads.interstitial.displayed".equals(str)) {
				this.ad.adListener.onInterstitialDisplayed(this.ad);
			} else if (("com.facebook.ads.interstitial.impression.logged".equals(str)) && (this.ad.impListener!=null)) {
				this.ad.impListener.onLoggingImpression(this.ad);
			}
		}
	}
}
