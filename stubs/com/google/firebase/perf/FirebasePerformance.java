/*
 * Stand-in for Firebase Performance Monitoring (Google's service can't be reached here): makes
 * traces that write to the app's log.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
	private static final FirebasePerformance INSTANCE = new FirebasePerformance();

	public static FirebasePerformance getInstance() {
		return INSTANCE;
	}

	public Trace newTrace(String name) {
		return new Trace(name);
	}
}
