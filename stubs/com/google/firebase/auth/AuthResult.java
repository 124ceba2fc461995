/*
 * Stand-in for Firebase Authentication's AuthResult (Google's sign-in service can't be reached
 * here): the outcome of a sign-in, of which the project reads nothing.
 */
package com.google.firebase.auth;

public class AuthResult {
}
