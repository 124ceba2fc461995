/*
 * Stand-in for the Facebook SDK's AppEventsLogger (Facebook's app-events service can't be reached
 * here): writes each event, name and params, to the app's log under the tag AppEventsLogger.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	/** The params are written as JSON, so a string value shows in quotes. */
	public void logEvent(String eventName, Bundle parameters) {
		Map<String, Object> values = new TreeMap<>();
		for (String key : parameters.keySet()) {
			values.put(key, parameters.get(key));
		}
		Log.i("AppEventsLogger", "logEvent " + eventName + " " + new JSONObject(values));
	}
}
