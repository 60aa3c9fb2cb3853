package com.lanbetec.cloud.sync;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbetec.cloud.sync.task.FolderSyncTask;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.List;

/**
 * Runs a single FolderSyncTask held in a static field. Recreated instances, for example after
 * rotation or after leaving with back, attach to that same task.
 */
public class UploadActivity extends DriveActivity {
	public static final String TAG = "UploadActivity";

	public static final String PREF_ACCOUNT_NAME = "accountName";

	private ProgressBar progressBar;
	private TextView uploadText;
    private TextView uploadFileText;
	private List<String> imageUrls;
	private String subFolderName;
	/**
	 * Shared by all instances. isSyncTaskActive reads it from PhotoGridActivity.
	 */
	private static FolderSyncTask syncTask;
	private boolean allowResync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		uploadText = (TextView) findViewById(R.id.uploadText);
		uploadFileText = (TextView) findViewById(R.id.uploadFileText1);
		progressBar = (ProgressBar) findViewById(R.id.uploadProgress);
		
		if (getIntent().getExtras() != null) {
			imageUrls = getIntent().getExtras().getStringArrayList("imageUrls");
			allowResync = getIntent().getExtras().getBoolean("allowResync");
		}

		// Requires a non-empty imageUrls. For /sdcard/DCIM/Camera/a.jpg, subFolderName is
		// "Camera".
		File f = new File(imageUrls.get(0));
		String folderName = f.getParent();
		subFolderName = folderName.substring(folderName.lastIndexOf("/") + 1, folderName.length());
		
		// A running task is taken over (rotation); a new one is made when there is none or the
		// old one has FINISHED, as it may have after its screen was gone.
		if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
			syncTask = new FolderSyncTask(this, progressBar, uploadText, uploadFileText, imageUrls,
					subFolderName);
		} 
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		
		// update pointers if orientation config change occurs
		uploadText = (TextView) findViewById(R.id.uploadText);
		uploadFileText = (TextView) findViewById(R.id.uploadFileText1);
		progressBar = (ProgressBar) findViewById(R.id.uploadProgress);
		
		if (syncTask != null) {
			syncTask.uploadText = uploadText;
			syncTask.uploadFileText = uploadFileText;
			syncTask.progressBar = progressBar;
			
			// Only a PENDING task is started, because an AsyncTask can execute only once.
			if (checkGooglePlayServicesAvailable() && haveGooglePlayServices() &&
					syncTask.getStatus() == AsyncTask.Status.PENDING) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    // Code for Honeycomb and newer version
					syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
			    	// code for pre-Honeycomb versions
					syncTask.execute();
				}
			}
		}
	}

	/**
	 * Called when an activity launched here (specifically, AccountPicker
	 * and authorization) exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 * @param requestCode code indicating which activity result is incoming.
	 * @param resultCode code indicating the result of the incoming
	 *     activity result.
	 * @param data Intent (containing result data) returned by incoming
	 *     activity result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_GOOGLE_PLAY_SERVICES:
			// Google Play Services request
			if (resultCode == Activity.RESULT_OK) {
				haveGooglePlayServices();
			} else {
				checkGooglePlayServicesAvailable();
			}
			break;
		case REQUEST_AUTHORIZATION:
			// authorization request
			if (resultCode == Activity.RESULT_OK) {
				// The fresh task is PENDING, so the next onResume starts it.
				syncTask = new FolderSyncTask(this, progressBar, uploadText, uploadFileText, imageUrls,
						subFolderName);
			} else {
				// didn't allow permission to access google account 
				Intent i = new Intent();
				// PhotoGridActivity reads this result as Google account access being denied.
				setResult(MainActivity.RESULT_NOT_AUTHORISED, i);
				finish();
			}
			break;
		case REQUEST_ACCOUNT_PICKER:
			// account picker request
			if (resultCode == Activity.RESULT_OK && data != null &&
			data.getExtras() != null) {
				String accountName =
						data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					SharedPreferences appSettings =
							getSharedPreferences("gcsPrefsFile",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = appSettings.edit();
					editor.putString(PREF_ACCOUNT_NAME, accountName);
					editor.commit();
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// call to reset the task to null
		if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.FINISHED) {
			syncTask = null;
		}
	}

	@Override
	public Drive getDrive() {
		return this.drive;
	}

	@Override
	public void onBackPressed() {
		Utils.showToast(this, "Upload will continue in background");
		super.onBackPressed();
	}

	public void cancelUpload(View view) {
		if (syncTask != null) {
			// cancel(false) does not interrupt the worker thread; the task has to notice the
			// cancellation itself.
			syncTask.cancel(false);
		}
		Utils.showToast(this, "Cancelling Upload");
	}

	public boolean isAllowResync() {
		return allowResync;
	}
	
	public static boolean isSyncTaskActive() {
		return (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING);		
	}

}
