/*
 * Stand-in for Firebase Analytics (Google's analytics service can't be reached here): writes what
 * it records, name and params, to the app's log under the tag FirebaseAnalytics.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	/** The params are written as JSON, so a string value shows in quotes. */
	public void logEvent(String name, Bundle params) {
		Map<String, Object> values = new TreeMap<>();
		for (String key : params.keySet()) {
			values.put(key, params.get(key));
		}
		Log.i(TAG, "logEvent " + name + " " + new JSONObject(values));
	}

	public void setUserProperty(String name, String value) {
		Log.i(TAG, "setUserProperty " + name + "=" + value);
	}
}
