/*
 * Starts one auto sync round per start command: an AutoSyncTask and, when enabled, the download
 * and Drive-delete tasks. All three run on the application context rather than the service.
 */
package com.lanbetec.cloud.sync.task;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Started by AlarmReceiver's alarm. Runs AutoSyncTask, then AutoDownloadTask and AutoDeleteTask
 * when their settings are on.
 */
public class AutoSyncService extends Service {

	/** The auto sync started last, which NotificationDismissedReceiver cancels. */
	private static AutoSyncTask autoSyncTask;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// While any of the three tasks is still running, a new alarm starts nothing.
		if (!AutoSyncTask.isRunning && !AutoDownloadTask.isRunning && !AutoDeleteTask.isRunning) {
			// Clears the flag that a dismissed notification set, so the new round is not cancelled
			// at once.
			FileUploadProgressListener.cancelled = false;
			autoSyncTask = new AutoSyncTask(getApplicationContext());
			autoSyncTask.execute();
			if (prefs.getBoolean("autoDownload", false)) {
				new AutoDownloadTask(getApplicationContext()).execute();
			}
			if (prefs.getBoolean("syncDriveDeletes", false)) {
				new AutoDeleteTask(getApplicationContext()).execute();
			}
		}
		return START_NOT_STICKY;
	}

	static void cancelAutoSync() {
		if (autoSyncTask != null) {
			autoSyncTask.cancel(false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
