/*
 * Stand-in for Google Play services (a sign-in service that needs the Play services app on the
 * phone): the exception the Google API client's Android credential catches.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
