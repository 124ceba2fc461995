/*
 * Stand-in for Firebase Remote Config (Google's service can't be reached here). The server's
 * template is a JSON object in the file named by the setting "remoteconfig"; fetched values reach
 * the getters only once activated.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
	private Map<String, String> fetched;
	private long fetchedAt;
	private Map<String, String> active = new HashMap<>();

	public static FirebaseRemoteConfig getInstance() {
		return FirebaseApp.getInstance().get(FirebaseRemoteConfig.class, FirebaseRemoteConfig::new);
	}

	/** Served from the cache within cacheSeconds of the last successful fetch. */
	public Task<Void> fetch(long cacheSeconds) {
		long now = System.currentTimeMillis();
		if (fetched != null && now - fetchedAt < cacheSeconds * 1000) {
			return Tasks.forResult(null);
		}
		String template = System.getProperty("remoteconfig");
		try {
			if (template == null) {
				throw new FileNotFoundException("the setting remoteconfig names no template");
			}
			JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(template)), StandardCharsets.UTF_8));
			Map<String, String> values = new HashMap<>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, json.getString(key));
			}
			fetched = values;
			fetchedAt = now;
			return Tasks.forResult(null);
		} catch (IOException | JSONException e) {
			return Tasks.forException(e);
		}
	}

	/** True when the fetched values differ from the active ones. */
	public Task<Boolean> activate() {
		boolean changed = fetched != null && !fetched.equals(active);
		if (changed) {
			active = fetched;
		}
		return Tasks.forResult(changed);
	}

	public double getDouble(String key) {
		try {
			return Double.parseDouble(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getLong(String key) {
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public String getString(String key) {
		String value = active.get(key);
		return value == null ? "" : value;
	}
}
