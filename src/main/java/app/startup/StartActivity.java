/*
 * Base start screen that runs a subclass's prepareStart only while AppFlags.useTestServer is
 * false, sets that flag, and then lets the subclass decide through shouldFinish whether to close.
 * AppFlags.isDebugBuild records that finishStart has run and is carried across recreation in the
 * "started" bundle entry.
 */
package app.startup;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.settings.AppFlags;
import app.settings.DebugLog;

public abstract class StartActivity extends FragmentActivity {

	private void finishStart() {

		DebugLog.info("StartActivity", "finishStart");

		if (shouldFinish()) {
			finish();
		}

		AppFlags.isDebugBuild = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		DebugLog.info("StartActivity", "onCreate: " + savedInstanceState);

		super.onCreate(savedInstanceState);

		// A fresh launch clears the flag, and a recreated activity restores it from its saved
		// bundle.
		if (savedInstanceState != null) {
			AppFlags.isDebugBuild = savedInstanceState.getBoolean("started", false);
		} else {
			AppFlags.isDebugBuild = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("started", AppFlags.isDebugBuild);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AppFlags.premiumFlag = false;

		// Later starts skip preparation: if finishStart has not run yet it runs now, otherwise the
		// activity just finishes.
		if (AppFlags.useTestServer) {
			if (!AppFlags.isDebugBuild) {
				finishStart();
			} else {
				finish();
			}
		} else {
			long startTime = System.currentTimeMillis();
			prepareStart();

			AppFlags.useTestServer = true;

			// keep the start screen visible for at least 250 ms
			long t = startTime + 250 - System.currentTimeMillis();
			// Example: if prepareStart took 100 ms, t is 150 and the thread sleeps 150 ms; if it
			// took 250 ms or more, there is no sleep.
			if (t > 0) {
				try {
					Thread.sleep(t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			finishStart();
		}
	}

	public abstract void prepareStart();

	public abstract boolean shouldFinish();
}
