package com.lanbetec.cloud.sync.task;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

/**
 * The Google account credential the sync tasks hold, for the account saved in "gcsPrefsFile".
 */
public class GDSCredential extends GoogleAccountCredential {

	public GDSCredential(Context context, String accountName) {
		super(context, "oauth2:" + DriveScopes.DRIVE + " " + DriveScopes.DRIVE_METADATA_READONLY);
		setSelectedAccountName(accountName);
	}

	/**
	 * Drops the current token, so the next request fetches a fresh one.
	 */
	public void invalidateToken() {
		try {
			GoogleAuthUtil.clearToken(getContext(), getToken());
		} catch (Exception e) {
			// no token to drop: the next request asks for one anyway
		}
	}
}
