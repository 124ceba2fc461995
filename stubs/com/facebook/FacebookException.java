/*
 * Stand-in for the Facebook SDK's FacebookException (Facebook's sign-in service can't be reached
 * here): a failed login.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
