/*
 * Stand-in for Firebase Cloud Messaging (Google's push service can't be reached here): turning
 * auto-init on issues a registration token and hands it to the app's messaging service, the one
 * the manifest declares for com.google.firebase.MESSAGING_EVENT.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
	static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	private boolean autoInitEnabled = false;

	public static FirebaseMessaging getInstance() {
		return FirebaseApp.getInstance().get(FirebaseMessaging.class, FirebaseMessaging::new);
	}

	public void setAutoInitEnabled(boolean enabled) {
		if (enabled && !autoInitEnabled) {
			Context context = FirebaseApp.getInstance().getApplicationContext();
			Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
			ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
			if (service != null) {
				context.startService(intent.setClassName(context, service.serviceInfo.name)
						.setAction(NEW_TOKEN).putExtra("token", UUID.randomUUID().toString()));
			}
		}
		autoInitEnabled = enabled;
	}
}
