/*
 * Stand-in for Firebase Authentication's FirebaseUser (Google's sign-in service can't be reached
 * here): a signed-in user.
 */
package com.google.firebase.auth;

public class FirebaseUser {
	private final String uid;

	FirebaseUser(String uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		return "FirebaseUser " + uid;
	}
}
