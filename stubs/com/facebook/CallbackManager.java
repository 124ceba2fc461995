/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook's sign-in service can't be reached
 * here): what a login callback is registered with.
 */
package com.facebook;

public class CallbackManager {
	private CallbackManager() {}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
