/*
 * Stand-in for Google Play services' availability check. Play services count as present when
 * the phone can hold Google accounts, as the token stand-in (GoogleAuthUtil) needs.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.ACCOUNT_SERVICE) != null ? SUCCESS : SERVICE_MISSING;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are missing (error " + errorCode + ").")
				.setPositiveButton("OK", null)
				.create();
	}
}
