/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook's sign-in service can't be reached here).
 * It signs in the account that the settings facebook.email, facebook.first_name and
 * facebook.last_name give, and issues its id and access token itself; with no account set, the
 * login is cancelled. The outcome reaches the registered callback on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = this.callback;
		final String email = System.getProperty("facebook.email");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (email == null) {
					callback.onCancel();
				} else {
					String userId = Long.toString(email.hashCode() & 0xffffffffL);
					callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), userId)));
				}
			}
		});
	}
}
