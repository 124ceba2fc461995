/*
 * Stand-in for Firebase Authentication (Google's sign-in service can't be reached here): anonymous
 * sign-in makes a user with a new uid, who stays signed in for the app's run.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAuth {
	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() {
		return FirebaseApp.getInstance().get(FirebaseAuth.class, FirebaseAuth::new);
	}

	/** Null until signed in. */
	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public Task<AuthResult> signInAnonymously() {
		currentUser = new FirebaseUser(UUID.randomUUID().toString());
		return Tasks.forResult(new AuthResult());
	}
}
