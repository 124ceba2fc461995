/*
 * Stand-in for a Firebase Performance trace (Google's service can't be reached here): writes its
 * start to the app's log under the tag FirebasePerformance.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
	private final String name;

	public Trace(String name) {
		this.name = name;
	}

	public void start() {
		Log.i("FirebasePerformance", "trace " + name + " started");
	}
}
