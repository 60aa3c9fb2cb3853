package com.lanbetec.cloud.sync.task;

import android.os.AsyncTask;

import com.lanbetec.cloud.sync.DriveActivity;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

/**
 * Base for Drive tasks of any DriveActivity. Subclasses implement doInBackground() and this class
 * handles its exceptions on the activity, as CommonAsyncTask does for uploads.
 */
public abstract class DriveAsyncTask extends AsyncTask<Void, Void, Boolean> {

	final DriveActivity activity;

	public DriveAsyncTask(DriveActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(Void... ignored) {
		try {
			doInBackground();
			return true;
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
			activity.showGooglePlayServicesAvailabilityErrorDialog(
					availabilityException.getConnectionStatusCode());
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			activity.startActivityForResult(userRecoverableException.getIntent(),
					DriveActivity.REQUEST_AUTHORIZATION);
		} catch (IOException e) {
			Utils.showToast(activity, "Error: " + e.getMessage());
			activity.finish();
		}
		return false;
	}

	/**
	 * The Drive work, minus the exception handling.
	 */
	protected abstract void doInBackground() throws IOException;
}
