/*
 * Shows a Drive media upload's progress as a single notification, and holds the upload while Wi-Fi
 * is required but not available. The constructor reads preferences and builds the notification
 * once. progressChanged is called by MediaHttpUploader on each upload state change, and it reuses
 * that builder and id so each update replaces the previous notification. The static cancelled flag
 * is shared by all listeners and stops the percentage updates.
 */
package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

public class FileUploadProgressListener implements MediaHttpUploaderProgressListener{

	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Every notify call uses this id, so each update replaces the one notification instead of
	 * adding another.
	 */
	private int mId = 13371337;
	private String title;
	private boolean wifiOnly;
	private ConnectivityManager conMan;
	private long startTime;
	private boolean disableNotification;
	/**
	 * Static, so every listener sees the same value. When true, percentage updates are no longer
	 * posted, but the pause, initiation and completion notices still are.
	 */
	public static boolean cancelled = false;

	public FileUploadProgressListener(Context context, String fileName, boolean autosync){
		SharedPreferences generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	
		// Kept in a field so the title can be put back after a pause replaces it.
		title = "Auto Sync File Upload";
		if (!autosync){
			title = "Manual Sync File Upload";
		}

	    mNotifyManager =
	            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		    
	    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
	    Intent intent = new Intent(context, MainActivity.class);
	    // Tapping the notification opens MainActivity.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		mBuilder	= new NotificationCompat.Builder(context)
	    		.setSmallIcon(R.drawable.notification_icon_small)
	    		.setLargeIcon(largeIcon)
	    		.setContentTitle(title)
	    		.setContentText(fileName)
	    		.setContentIntent(pendingIntent);	
		
		boolean allowCancelAutosync = generalPrefs.getBoolean("allowCancelAutosync", false);
		if (allowCancelAutosync){
			// Only when this preference is set does dismissing the notification send a broadcast
			// to NotificationDismissedReceiver.
			mBuilder.setDeleteIntent(createOnDismissedIntent(context, mId));
		}
		
		// Read once here, so a change to the preference during an upload is not seen.
		this.wifiOnly = generalPrefs.getBoolean("wifiOnly", false);
		this.conMan = (ConnectivityManager) context
    			.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		disableNotification = generalPrefs.getBoolean("disableNotification", false);
				
	}
	
	private boolean hasWifi() {
    	NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	// CONNECTING counts as Wi-Fi, so an upload paused for Wi-Fi resumes as soon as a
    	// connection starts.
    	return wifiInfo != null && (
    			wifiInfo.getState() == NetworkInfo.State.CONNECTED ||
    					wifiInfo.getState() == NetworkInfo.State.CONNECTING);
    }
	
	public void progressChanged(MediaHttpUploader uploader) throws IOException {
				
	    switch (uploader.getUploadState()) {
	      case INITIATION_STARTED:
	        Log.i("Uploader", "Upload Initiation has started.");
			startTime = new Date().getTime();
	        break;
	      case INITIATION_COMPLETE:
	        Log.i("Uploader", "Upload Initiation is Complete.");
	    	if (!disableNotification){
				// Shows a determinate bar at 0 of 100 before any media bytes are sent.
				mBuilder.setProgress(100, 0, false);
				mNotifyManager.notify(mId, mBuilder.build());				
			}
	        break;
	      case MEDIA_IN_PROGRESS:
	    	// pause the upload while wifi is required but not available
	    	while (this.wifiOnly && !this.hasWifi()){
	    	  try{
		    	if (!disableNotification){
		    		mBuilder.setContentTitle("File Upload Paused");
					mNotifyManager.notify(mId, mBuilder.build());					
				}
		    	synchronized(uploader){
		    		// Waits up to 120 seconds on the uploader's monitor, then the loop checks
		    		// Wi-Fi again. A notify on the uploader from another thread wakes it early,
		    		// and wait requires holding this lock.
		    		uploader.wait(120 * 1000);
		    	}
	    	  } catch (InterruptedException e){
	    		  // An interrupted or cancelled upload stops here instead of waiting on.
	    		  Log.e("Wait error", "Upload interrupted while paused");
	    		  // Because progressChanged declares IOException, this propagates to the uploader
	    		  // that called the listener.
	    		  throw new InterruptedIOException("Upload interrupted while paused");
	    	  }
	    	}
	    	// getProgress is a fraction from 0 to 1. For example, 0.375 becomes 37.5, and the cast
	    	// below shows 37.
	    	double progress = uploader.getProgress() * 100;
	    	if (!disableNotification && !cancelled) {
	    		// Puts back the auto or manual title that a pause replaced.
	    		mBuilder.setContentTitle(title);
		    	mBuilder.setProgress(100, (int) progress, false);
				mNotifyManager.notify(mId, mBuilder.build());				
	    	}
			break;
	      case MEDIA_COMPLETE:
	        Log.i("Uploader", "Upload is Complete!");
	    	if (!disableNotification){
				// Fills the bar once the upload is complete.
				mBuilder.setProgress(100, 100, false);
				mNotifyManager.notify(mId, mBuilder.build());				
			}
	        break;
	      default:	
	        break;
	    }		
	}
	
	private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
	    Intent intent = new Intent(context, NotificationDismissedReceiver.class);
	    // The id travels with the broadcast and is also the request code, which ties the intent to
	    // this notification.
	    intent.putExtra("notificationId", notificationId);
	    
	    PendingIntent pendingIntent =
	        PendingIntent.getBroadcast(context.getApplicationContext(), 
	                                   notificationId, intent, 0);
	    return pendingIntent;
	}	

	}
