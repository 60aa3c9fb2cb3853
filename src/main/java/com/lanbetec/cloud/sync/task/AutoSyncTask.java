/*
 * Runs one background pass that uploads new photos, or videos, from device folders to Google
 * Drive. It holds a partial wake lock and a full Wi-Fi lock from construction until onPostExecute
 * or onCancelled releases them. doInBackground first checks battery, manual-sync, charging,
 * account, midnight-window and Wi-Fi-only settings, and returns false at the first one that fails.
 * It then lists files in each enabled folder that are missing from the persisted synced-files map
 * and uploads them into a Drive subfolder named after the local folder. Each upload is verified by
 * MD5 and the map is saved after every file. Queued deletions, a notification and the next alarm
 * follow the loop.
 */
package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoSyncTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Set true only after every precondition has passed, so a run that returns early never sets
	 * it; onPostExecute clears it.
	 */
	public static boolean isRunning = false;
	
	/**
	 * When true, lets a run in midnight mode skip the hour check; the else branch of that check
	 * clears it, so it covers a single run.
	 */
	public static boolean photoForce = false;
	
	private PowerManager.WakeLock wakeLock;

	private WifiManager.WifiLock wifiLock;

	private Context context;

	private GDSCredential gdsCredential;

	private SharedPreferences autoSyncPrefs;
	
	private SharedPreferences generalPrefs;
	
	private DriveUtils driveUtils;

	/**
	 * Acquires both locks at once, so they are held from construction even before execute; only
	 * onPostExecute or onCancelled releases them, and a failed acquire is only logged.
	 */
	public AutoSyncTask(Context context) {
		this.context = context;
		generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		autoSyncPrefs = context.getSharedPreferences(
				"autosyncPrefsFile", Context.MODE_PRIVATE);
		driveUtils = new DriveUtils(context);
		gdsCredential = driveUtils.getGdsCredential();
		WifiManager wMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wMan.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"WlanSilencerScanLock");

		PowerManager pMan = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"WlanSilencerWakeLock");
		try {
			wakeLock.acquire();
			wifiLock.acquire();
		} catch (Exception ex) {
			Log.e("WlanSilencer", "Error getting Lock: " + ex.getMessage());
		}
	}

	@Override
	protected final Boolean doInBackground(Void... ignored) {

		boolean goodToGo = true;
		// The result of Utils.isConnected is used as the charging state for the battery and
		// charging-only checks below.
		boolean isCharging = Utils.isConnected(context);
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery intent returns the last battery
		// broadcast without subscribing to later ones.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Example: level 14 with scale 100 gives 0.14, below 0.15, so an unplugged device skips
		// the run; at 15 it goes ahead.
		if((float)level / (float)scale < 0.15 && !isCharging){
			goodToGo = false;
		}
		
		if(goodToGo){
			goodToGo = !generalPrefs.getBoolean("manualSync", false);
			
		}
		if(goodToGo){
			// With charging-only set, the run continues only while isCharging is true; without it,
			// charging state does not matter here.
			goodToGo = generalPrefs.getBoolean("autosyncCharging", false) && !isCharging ? false : true; 
		}
		
		if(goodToGo){
			if (gdsCredential.getSelectedAccount() == null) {
				createFailureNotification("Auto Sync Failed",
						"Please select a Google account");
				goodToGo = false;
			}
		}
		
		// An interval of "0" selects midnight mode, which also decides whether an empty run
		// reschedules at the end.
		boolean midnight = generalPrefs.getString("sync_interval", "1800000").equals("0");
		if(goodToGo){
			if(midnight && !photoForce){
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(System.currentTimeMillis());
				// Example: at 03:59 HOUR_OF_DAY is 3 and the run proceeds; at 04:00 it is 4, so
				// the alarm is rescheduled with false and the run stops.
				if (date.get(Calendar.HOUR_OF_DAY) > 3) {
					AlarmReceiver.scheduleAlarms(context.getApplicationContext(), false);
					goodToGo = false;
				}
			}else{
				photoForce = false;
			}
		}

		if(goodToGo){
			boolean wifiOnly = generalPrefs.getBoolean("wifiOnly", false);
	
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
			// CONNECTING also counts as Wi-Fi, and a null NetworkInfo counts as no Wi-Fi.
			boolean hasWifi = wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING;
			if (wifiOnly && !hasWifi) {
				goodToGo = false;
			}
		}
		
		if(!goodToGo){
			return false;
		}

		isRunning = true;

		Map<String, String> uploadedFilesMap = null;
		int uploadCount = 0;
		int failedCount = 0;
		boolean isVideo = false;
		String videoName = "";
		boolean disableNotification = generalPrefs.getBoolean("disableNotification", false);
		boolean uploadVideos = generalPrefs.getBoolean("uploadVideos", false);
		List<String> deletedFiles = new ArrayList<String>();
		
		try {

			Map<String, ?> syncFoldersMap;

			// With syncAll set, every folder that MediaStore reports holding an allowed file is
			// synced; otherwise the folders and their enabled flags come from the autosync prefs
			// file.
			if (generalPrefs.getBoolean("syncAll", false)) {
				syncFoldersMap = getAllFolders();
			} else {
				syncFoldersMap = autoSyncPrefs.getAll();
			}

			// Keys are absolute local paths and values are Drive file ids; a null result starts an
			// empty map.
			uploadedFilesMap = Utils.deserializeSyncedFiles(
					Utils.SYNCED_FILES, context);
			
			if (uploadedFilesMap == null) {
				uploadedFilesMap = new HashMap<String, String>();
			}

			for (String folder : syncFoldersMap.keySet()) {

				// Each value must be a Boolean or the cast throws into the catch below. Once
				// isVideo is set, every later folder is skipped.
				if ((Boolean) syncFoldersMap.get(folder) && !isVideo) {
					List<String> photoList = new ArrayList<String>();
					List<String> videoList = new ArrayList<String>();
					File fPath = new File(folder);
					File[] pathList = fPath.listFiles();
					boolean allowPng = generalPrefs.getBoolean("allowPng", false);
					boolean allowGif = generalPrefs.getBoolean("allowGif", false);
					
					int maxVideoPref = Integer.parseInt(generalPrefs.getString("video_limit", "300"));
					// Example: the default 300 gives 300 * 1024 * 1024 = 314,572,800 bytes, and
					// only videos strictly smaller than that are queued.
					long maxVideoSize =  1024L * 1024 * maxVideoPref;
					if (pathList != null && pathList.length > 0) {
						for (int count = 0; count < pathList.length; count++) {
							if (ImageUtils.isAllowableImageFileType(pathList[count].getName(), allowPng, allowGif)){							
								// A file is queued only if its absolute path is not yet a key in
								// the synced map, so earlier uploads are skipped by path alone.
								if(uploadedFilesMap.get(pathList[count].getAbsolutePath()) == null){
									photoList.add(pathList[count].getAbsolutePath());
								}
							}
							else if(ImageUtils.isVideoFileType(pathList[count].getName())){
								if(uploadVideos && pathList[count].length() < maxVideoSize){
									if(uploadedFilesMap.get(pathList[count].getAbsolutePath()) == null){
										videoList.add(pathList[count].getAbsolutePath());
										// Keeps the name of the last queued video, which the
										// single-video success text shows.
										videoName = pathList[count].getName();
									}
								}								
							}					
						}
					}
					String rootFolderId = driveUtils.getRootFolderId();
					// A missing root folder sets the result to false, but the loop keeps going,
					// and the continue below skips each remaining folder the same way.
					if(rootFolderId == null){
						createFailureNotification("Auto Sync Failed",
								"Please check if upload folder has been selected.");
						goodToGo = false;
					}
					
					if(isCancelled() || rootFolderId == null){
						continue;
					}
					
					List<String> uploadList = photoList.size() > 0 ? photoList : videoList;
					
					// videos are only uploaded when the folder has no new photos
					if(photoList.size() == 0 && videoList.size() > 0){
						// Setting isVideo makes the token be invalidated before every file,
						// changes the success text and stops later folders from being processed.
						isVideo = true;
					}			
					
					// Takes the last path segment, so "/sdcard/DCIM/Camera" gives "Camera"; a
					// folder ending in a slash gives an empty name.
					String subFolderName = folder.substring(folder.lastIndexOf("/")+1, folder.length());
					
					String subFolderId = driveUtils.getSubFolderId(rootFolderId, subFolderName);
					
					com.google.api.services.drive.model.File file = null;
					long startTime = new Date().getTime();
					// Invalidated before each folder's batch so its uploads start with a fresh
					// token.
					gdsCredential.invalidateToken();
					for(String path : uploadList){
						file = null;
						String checkSum = Utils.getMD5Checksum(path);
						// A Drive file already matching this path in the subfolder is not uploaded
						// again; its id is only recorded as synced.
						com.google.api.services.drive.model.File existingFile = driveUtils.getDriveFile(path, subFolderId);
						boolean existingFound = existingFile != null;
						String mimeType = ImageUtils.getMimeType(path);
						long now = new Date().getTime();
						//refresh every 45 minutes
						if(!isVideo && now - startTime > 45 * 60000){
							gdsCredential.invalidateToken();
							startTime = now;
						}
						else if(isVideo){
							gdsCredential.invalidateToken();
						}
						
						if (!existingFound) {
							file = driveUtils.uploadFile(false, path,
									subFolderId, mimeType, null, true);
						} else {
							uploadedFilesMap.put(path,
									existingFile.getId());
						}
						
						// The uploaded file is fetched again so its Drive MD5 can be compared with
						// the local checksum taken before upload.
						if (file != null) {
							com.google.api.services.drive.model.File newFile = driveUtils.getDriveFile(file.getId());
							if(checkSum.equals(newFile.getMd5Checksum())){
								uploadedFilesMap.put(path,
										file.getId());
								boolean resizePhoto = generalPrefs.getBoolean("resizeAfterUpload", false);
								boolean deletePhoto = generalPrefs.getBoolean("deleteAfterUpload", false);
								boolean deleteVideo = generalPrefs.getBoolean("deleteVideoAfterUpload", false);
								// Resizing is skipped when the photo is also set to be deleted.
								if(resizePhoto && !deletePhoto && !ImageUtils.isVideoFileType(path)){
									ImageUtils.resizePhoto(path, context);
								}
								// Deletion is deferred until after all folders, and only paths
								// whose checksum matched get here.
								if(deletePhoto && !ImageUtils.isVideoFileType(path) || deleteVideo && ImageUtils.isVideoFileType(path))
										deletedFiles.add(path);
							}else{
								if(isVideo && !disableNotification){
									createFailureNotification("Video Upload Failed",
											"File corrupted on upload, will auto retry");
								}
								// On mismatch the Drive copy is removed and the path stays out of
								// the map, so a later run uploads it again.
								failedCount++;
								driveUtils.deleteDriveFile(newFile.getId());
							}
						}
						// Counts every processed path, including files already on Drive and failed
						// uploads, so failedCount is part of uploadCount.
						uploadCount++;
						
						// Saving after each file keeps progress if the task throws or is killed
						// midway.
						Utils.serializeSyncedFiles(uploadedFilesMap,
								Utils.SYNCED_FILES, context);
					}
					if (isCancelled()) {
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Progress is saved on any exception, and the task reports false.
			Log.e("AutoSyncTask", "Auto sync failed", ex);
			goodToGo = false;
			// If the exception came before the map was loaded, the map is still null here; a
			// failure while saving is ignored.
			try {
				Utils.serializeSyncedFiles(uploadedFilesMap, Utils.SYNCED_FILES,
					context);
			} catch (Exception exS) {
				goodToGo = false;
			}
			// The video message takes precedence, so an auth error during a video upload does not
			// produce the re-authorize notification.
			if(isVideo && !disableNotification){
				createFailureNotification("Video Upload Failed",
						"Upload timed out, check video size restriction.");
			}
			else if (ex instanceof UserRecoverableAuthIOException) {
				createRecoverableFailureNotification("Auto Sync Failed",
						(UserRecoverableAuthIOException) ex);
			}
		}

		// Runs even after an exception, deleting only files that were queued after a verified
		// upload.
		if (deletedFiles.size() > 0) {
			for (String path : deletedFiles) {
				ImageUtils.deleteFile(path, context);
			}
		}

		// Any processed file reschedules with true unless cancelled; with none, only midnight mode
		// reschedules, with false.
		if(uploadCount > 0){
			if(!disableNotification){
				createSuccessNotification(uploadCount, isVideo, videoName, failedCount);
			}
			
			if (!isCancelled()) {
				AlarmReceiver.scheduleAlarms(context.getApplicationContext(), true);
			}
		}else{
			if (midnight) {
				AlarmReceiver.scheduleAlarms(context.getApplicationContext(), false);
			}
		}

		// Can be false even after uploads, when no root folder is set or an error stopped the run.
		return goodToGo;
	}

	/**
	 * Builds the summary from the counts. Example: 5 processed photos with 2 failed gives "5
	 * uploaded, 2 failed."; a count of 1 gives "1 Photo Uploaded" even if that one failed; one
	 * video shows its file name.
	 */
	private void createSuccessNotification(int uploadCount, boolean isVideo, String videoName, int failedCount) {
		String notifTitle = "Auto Sync Successful";
		// Called from doInBackground, so a cancel request during the run changes the title.
		if(isCancelled()){
			notifTitle = "Auto Sync Cancelled";
		}
		String notifContent = "1 Photo Uploaded";
		if (uploadCount > 1 && !isVideo) {
			if(failedCount == 0){
				notifContent = uploadCount + " photos uploaded.";
			}
			else{
				notifContent = uploadCount + " uploaded, " + failedCount + " failed.";
			}
		} else if (isVideo && uploadCount == 1) {
			notifContent = videoName + " uploaded.";
		} else if (isVideo && uploadCount > 1) {
			notifContent = uploadCount + " videos uploaded.";
		}
		Intent notificationIntent = new Intent(context, MainActivity.class);
		
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.notification_icon);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.notification_icon_small).setLargeIcon(largeIcon)
				.setContentTitle(notifTitle).setContentText(notifContent)
				.setContentIntent(intent).setAutoCancel(true);
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		int mId = 13371337;
		// All three notification methods use this same id, so each new notification replaces the
		// one before it.
		mNotificationManager.notify(mId, mBuilder.build());
	}

	/**
	 * Posts a notification with the given title and message that opens MainActivity when tapped.
	 */
	private void createFailureNotification(String title,
			String errorMessage) {
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.notification_icon);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.notification_icon_small).setLargeIcon(largeIcon)
				.setContentTitle(title).setContentText(errorMessage)
				.setContentIntent(intent).setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int mId = 13371337;
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
/**
 * Tapping opens the intent carried by the auth exception, so the user can grant access again.
 */
private void createRecoverableFailureNotification(String title,
			UserRecoverableAuthIOException ex) {
		
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				ex.getIntent(), 0);

		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.notification_icon);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.notification_icon_small).setLargeIcon(largeIcon)
				.setContentTitle(title).setContentText("Please click to re-authorize app")
				.setContentIntent(intent).setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int mId = 13371337;
		mNotificationManager.notify(mId, mBuilder.build());
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		isRunning = false;
		if (wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock.isHeld())
			wifiLock.release();
	}

	/**
	 * A cancelled run gets no onPostExecute, so the flag and locks are released here too.
	 */
	@Override
	protected final void onCancelled(Boolean result) {
		onPostExecute(result);
	}

	/**
	 * Queries MediaStore images, then videos, newest first, and maps the parent directory of each
	 * existing file of an allowed type to true. Example: "/sdcard/DCIM/Camera/a.jpg" adds
	 * "/sdcard/DCIM/Camera", and repeated folders collapse into one key.
	 */
	private Map<String, Boolean> getAllFolders() {
		Map<String, Boolean> folders = new HashMap<String, Boolean>();
		int fileColumnIndex = 0;
		// Columns to read: file path and ID
		String[] projection = { MediaStore.Files.FileColumns.DATA,
				MediaStore.Images.Media._ID };
		// Create the cursor pointing to the SDCard
		Cursor imagecursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, // Which columns
																// to return
				null, // Return all rows
				null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		for (int i = 0; i < imagecursor.getCount(); i++) {
			imagecursor.moveToPosition(i);
			fileColumnIndex = imagecursor
					.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			String filePath = imagecursor.getString(fileColumnIndex);
			if (filePath != null) {
				File fileCheck = new File(filePath);
				// A lastIndexOf greater than 0 skips paths with no slash or only a leading one.
				if (filePath.lastIndexOf("/") > 0 && fileCheck.exists()) {
					String folderPath = filePath.substring(0,
							filePath.lastIndexOf("/"));
					
					boolean allowPng = generalPrefs.getBoolean(
							"allowPng", false);
					boolean allowGif = generalPrefs.getBoolean(
							"allowGif", false);
					
					if(ImageUtils.isAllowableImageFileType(filePath, allowPng, allowGif)){
						folders.put(folderPath, true);
					}
				}
			}
		}

		projection = new String[] { MediaStore.Files.FileColumns.DATA,
				MediaStore.Video.Media._ID };
		Cursor videocursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, // Which columns
																// to return
				null, // Return all rows
				null, MediaStore.Video.Media.DATE_TAKEN + " DESC");

		for (int i = 0; i < videocursor.getCount(); i++) {
			videocursor.moveToPosition(i);
			fileColumnIndex = videocursor
					.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			String filePath = videocursor.getString(fileColumnIndex);
			File fileCheck = new File(filePath);
			if (filePath.lastIndexOf("/") > 0 && fileCheck.exists()) {
				String folderPath = filePath.substring(0,
						filePath.lastIndexOf("/"));
				if(ImageUtils.isVideoFileType(filePath)){
					folders.put(folderPath, true);
				}
			}
		}

		// Both cursors are closed only after both loops have finished.
		imagecursor.close();
		videocursor.close();
		return folders;
	}
}
