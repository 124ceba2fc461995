/*
 * Stand-in for the Corona runtime's CoronaEnvironment (an engine that no registry serves): the
 * process-wide runtime listeners and the current Corona activity.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
	/** Listeners may be added while they are being told of an event. */
	static final List<CoronaRuntimeListener> runtimeListeners = new CopyOnWriteArrayList<>();
	private static volatile CoronaActivity coronaActivity;
	private static volatile Context applicationContext;

	private CoronaEnvironment() {}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}

	/** Null when no Corona activity is alive. */
	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
		if (activity != null) {
			applicationContext = activity.getApplicationContext();
		}
	}
}
