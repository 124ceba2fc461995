/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service can't be reached
 * here), made from the Bundle that the push service delivers: "from", the notification under
 * "gcm.notification." keys, and the data under the other keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private static final String BODY = "gcm.notification.body";
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
				data.put(key, String.valueOf(bundle.get(key)));
			}
		}
		return data;
	}

	/** Null when the message carries no notification. */
	public Notification getNotification() {
		return bundle.containsKey(BODY) ? new Notification(bundle.getString(BODY)) : null;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
