package com.lanbetec.cloud.sync.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the upload notification's delete intent (see FileUploadProgressListener) and cancels
 * the running auto sync.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FileUploadProgressListener.cancelled = true;
		AutoSyncService.cancelAutoSync();
	}
}
