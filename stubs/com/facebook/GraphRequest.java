/*
 * Stand-in for the Facebook SDK's GraphRequest (Facebook's Graph service can't be reached here):
 * the /me request, answered on the main thread with the signed-in account's fields named by the
 * parameter "fields", from the settings facebook.email, facebook.first_name and facebook.last_name.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		Map<String, String> account = new HashMap<>();
		account.put("id", accessToken.getUserId());
		account.put("email", System.getProperty("facebook.email"));
		account.put("first_name", System.getProperty("facebook.first_name"));
		account.put("last_name", System.getProperty("facebook.last_name"));
		Map<String, String> me = new HashMap<>();
		for (String field : parameters.getString("fields", "id").split(",")) {
			String value = account.get(field.trim());
			if (value != null) {
				me.put(field.trim(), value);
			}
		}
		final JSONObject object = new JSONObject(me);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(object, new GraphResponse());
			}
		});
	}
}
