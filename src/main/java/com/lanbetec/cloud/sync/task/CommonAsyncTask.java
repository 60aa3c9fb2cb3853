/*
 * Base for Drive tasks run from an activity: subclasses implement the no-argument doInBackground,
 * and the final AsyncTask entry point calls it and turns its exceptions into activity actions. A
 * Play Services error shows a dialog, a recoverable auth error starts the consent screen with
 * REQUEST_AUTHORIZATION, and other errors set RESULT_UPLOAD_FAILURE and finish the activity. Every
 * exception path returns false.
 */
package com.lanbetec.cloud.sync.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanbetec.cloud.sync.DriveActivity;
import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.UploadActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

public abstract class CommonAsyncTask extends
		AsyncTask<Void, Void, Boolean> {
	
	/**
	 * Declared as DriveActivity but set from an UploadActivity, so UploadActivity must be a
	 * DriveActivity.
	 */
	final DriveActivity activity;

	public CommonAsyncTask(
			UploadActivity activity) {
		
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final Boolean doInBackground(Void... ignored) {
		try {
			// Cleared first so a message from a previous run does not remain after a success.
			errorMessage = null;
			return doInBackground();
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
			activity.showGooglePlayServicesAvailabilityErrorDialog(
					availabilityException.getConnectionStatusCode());
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			activity.startActivityForResult(userRecoverableException.getIntent(),
					DriveActivity.REQUEST_AUTHORIZATION);
		} catch (IOException ioe) {
			errorMessage = ioe.getLocalizedMessage();
			Intent intent = new Intent();
			intent.putExtra("uploadCount",0);
			intent.putExtra("errorMessage", errorMessage);
			// Tells the caller the upload failed, with uploadCount 0 and the message.
			activity.setResult(MainActivity.RESULT_UPLOAD_FAILURE, intent);
			activity.finish();
		}catch(Exception e){
			errorMessage = e.getMessage();
			Intent intent = new Intent();
			intent.putExtra("uploadCount",0);
			intent.putExtra("errorMessage", errorMessage);
			activity.setResult(MainActivity.RESULT_UPLOAD_FAILURE, intent);
			activity.finish();
		}
		return false;
	}

	/**
	 * Abstract interface which needs to be implemented specific to Drive SDK
	 * access, minus the exception handling.
	 */
	protected abstract boolean doInBackground() throws IOException, ClassNotFoundException;

	protected String errorMessage;
}
