/*
 * Stand-in for Firebase's FirebaseApp (Google's services can't be reached here): the default app
 * that FirebaseInitProvider makes when the app starts, holding each service's instance for it.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseApp {
	private static volatile FirebaseApp defaultApp;
	private final Context applicationContext;
	private final Map<Class<?>, Object> services = new HashMap<>();

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	public static FirebaseApp initializeApp(Context context) {
		defaultApp = new FirebaseApp(context.getApplicationContext());
		return defaultApp;
	}

	public static List<FirebaseApp> getApps(Context context) {
		return defaultApp == null ? Collections.<FirebaseApp>emptyList() : Collections.singletonList(defaultApp);
	}

	public static FirebaseApp getInstance() {
		if (defaultApp == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
		}
		return defaultApp;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	/** This app's instance of a service, made on first use. */
	public synchronized <T> T get(Class<T> type, Supplier<T> make) {
		Object service = services.get(type);
		if (service == null) {
			service = make.get();
			services.put(type, service);
		}
		return type.cast(service);
	}
}
