/*
 * Adds a runtime listener when the application process starts, so that once a Corona runtime has
 * loaded, Firebase Messaging auto-initialization is switched on; the other runtime events are only
 * logged or ignored.
 */
package com.norlador.bingodice;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class CoronaApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// Application onCreate runs before any activity, so the listener is in place before the
		// first runtime loads.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
	}

	/**
	 * Handles events broadcasted by a CoronaRuntime instance.
	 */
	private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {
		@Override
		public void onLoaded(final CoronaRuntime runtime) {
			Log.d("event", "onLoaded");
			// Enabling auto-init here means Firebase token generation starts only after a runtime
			// has loaded.
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			Log.d("event", "onLoadedENDED");
		}

		@Override
		public void onStarted(CoronaRuntime runtime) {
			Log.d("event", "onStarted");
		}

		@Override
		public void onSuspended(CoronaRuntime runtime) {}

		@Override
		public void onResumed(CoronaRuntime runtime) {}

		@Override
		public void onExiting(CoronaRuntime runtime) {}
	}
}
