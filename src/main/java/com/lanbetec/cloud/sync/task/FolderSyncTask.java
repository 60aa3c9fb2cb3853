package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.UploadActivity;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uploads photoList into a Drive subfolder under ROOT_FOLDER_NAME. Each local path is recorded
 * against its Drive file id so later runs skip it.
 */
public class FolderSyncTask extends CommonAsyncTask{
	public static final String ROOT_FOLDER_NAME = "Drive Sync Images";
	private DriveUtils driveUtils;
	public ProgressBar progressBar;
	public TextView uploadText;
	public TextView uploadFileText;
	private List<String> photoList;
	private String subFolderName;
	private GDSCredential credential;
	private int count;
	private boolean isVideo;
	/** Include settings for GDS. */
	private SharedPreferences generalPrefs;
	
	/**
	 * Initialize FolderSyncTask task
	 * @param activity activity object
	 * @param progressBar reference to progressbar
	 * @param uploadText reference to progress textview 
	 * @param uploadFileText reference to current file textview
	 * @param photoList list of photos to upload
	 * @param subFolderName sub folder into which these photos are to be uploaded.
	 */	
	public FolderSyncTask(UploadActivity activity, ProgressBar progressBar, TextView uploadText, 
			TextView uploadFileText, List<String> photoList, String subFolderName) {
		super(activity);
		this.progressBar = progressBar;
		this.uploadText = uploadText;
		this.uploadFileText = uploadFileText;
		this.photoList = photoList;
		this.subFolderName = subFolderName;
		this.count = 0;
		// photoList must be non-empty. The first entry alone decides whether the whole batch
		// counts as video, which sets the notification wording.
		this.isVideo = ImageUtils.isVideoFileType(photoList.get(0));
		this.generalPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
	}
	
	/**
	 * Where the main logic resides. Connects to google drive and uploads files.
	 * 
	 * @throws IOException IOException
	 * @throws ClassNotFoundException class not found exception. 
	 */
	protected boolean doInBackground() throws IOException, ClassNotFoundException {
		this.driveUtils = new DriveUtils(this.activity);
		this.credential = driveUtils.getGdsCredential();
		Map<String, String> uploadedFiles = null;
		List<String> deletedFiles = new ArrayList<String>();
		try {
			uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES,activity);
			if (uploadedFiles == null){
				uploadedFiles = new HashMap<String, String>();
			}

			// When the root folder is not found, it is created only if no id for it was ever
			// stored, either in "gcsPrefsFile" or in the synced-files map under ROOT_FOLDER_NAME.
			// A stored id that no longer resolves ends the task with RESULT_ROOT_FOLDER_DELETED
			// rather than creating a second folder. A failed create ends it with
			// RESULT_ROOT_FOLDER_NOT_SELECTED.
			String rootFolderId = driveUtils.getRootFolderId();
			if (rootFolderId == null) {
				// Sentinel, compared by equals, that tells "no stored id" apart from a real one.
				String rootFolderDefaultId = "-XXXXXX";
		        SharedPreferences appSettings = 
						activity.getSharedPreferences("gcsPrefsFile", 0);
				rootFolderId = appSettings.getString(ROOT_FOLDER_NAME, rootFolderDefaultId);
				if (rootFolderId.equals(rootFolderDefaultId) && uploadedFiles.get(ROOT_FOLDER_NAME) != null) {
					rootFolderId = uploadedFiles.get(ROOT_FOLDER_NAME);
				}

				if (!rootFolderDefaultId.equals(rootFolderId)) {
					activity.setResult(MainActivity.RESULT_ROOT_FOLDER_DELETED);
					activity.finish();
					return false;
				}
				try {
					File file = driveUtils.createDriveFolder(ROOT_FOLDER_NAME, null);
					rootFolderId = file.getId();
				}
				catch (Exception e) {
					activity.setResult(MainActivity.RESULT_ROOT_FOLDER_NOT_SELECTED);
					activity.finish();
					return false;
				}
			} 
			String subFolderId = driveUtils.getSubFolderId(rootFolderId, subFolderName);

			if (!isCancelled()){
				int progress = 0;
				// Percent per half-step, since each file moves the bar twice. For 10 files,
				// 100/20 = 5: the bar moves 5 on start and 5 on finish, ending at 100. For 200
				// files each step is 0.25, so the bar still moves.
				float increment = 100f/(photoList.size()*2);
				final String zeroCount = "Completed "+count+"/"+photoList.size();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						uploadText.setText(zeroCount);
					}
				});
				long startTime = (new Date()).getTime();
				// Invalidated once before the first file, then again whenever more than 2 700 000
				// ms (45 minutes) of wall-clock time have passed between files.
				credential.invalidateToken();
				for (final String src : photoList){
					long currentTime = (new Date()).getTime();
					// refresh the token every 45 minutes
					if (currentTime-startTime > (45 * 60 * 1000)){
						credential.invalidateToken();
						startTime = currentTime;
					}
					progress += 1;
					progressBar.setProgress((int) (progress*increment));
					final String displayCount = "Completed "+count+"/"+photoList.size();
					final String currentFile = "Uploading: "+src;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							uploadText.setText(displayCount);
							uploadFileText.setText(currentFile);
						}
					});
					UploadActivity uploadActivity = (UploadActivity) activity;
					// Already-synced paths are skipped unless the activity allows resync.
					if (uploadedFiles.get(src) == null || uploadActivity.isAllowResync()){
						// check if this file exists on the drive.
						File file = driveUtils.getDriveFile(src, subFolderId);
						// A file already in the subfolder is only recorded, not uploaded again.
						if (file == null) {
							String mimeType = ImageUtils.getMimeType(src);
							file = driveUtils.uploadFile( false, src, subFolderId, mimeType, null, false);
							if (file != null) {				
								boolean deleteAfterUpload = this.generalPrefs.getBoolean("deleteAfterUploadManual", false);
								//check the md5 checksum
								String checksum = Utils.getMD5Checksum(src);
								File savedFile = driveUtils.getDriveFile(file.getId());
								// On a checksum mismatch the Drive copy is deleted and the path
								// stays unrecorded, so a later run uploads it again. Only verified
								// uploads are queued for local deletion.
								if (checksum.equals(savedFile.getMd5Checksum())){
									uploadedFiles.put(src, file.getId());
									if (deleteAfterUpload){
										deletedFiles.add(src);
									}
								} else {
									driveUtils.deleteDriveFile(savedFile.getId());
								}
							}				
						} else {
							uploadedFiles.put(src, file.getId());
						}
						// Saved after every handled file, so a crash or error keeps the progress
						// made so far.
						Utils.serializeSyncedFiles(uploadedFiles,Utils.SYNCED_FILES,activity);
					}
					// Counts every processed file, including skipped and mismatched ones.
					// uploadCount is therefore files handled, not files uploaded.
					count += 1;
					progress += 1;
					progressBar.setProgress((int) (progress*increment));
					if (isCancelled()){
						break;
					}
				}

				// Local deletes wait until the loop ends. They still run after a cancel break, but
				// never after an IOException leaves the loop.
				if (deletedFiles.size() > 0){
					for (String file : deletedFiles){
						ImageUtils.deleteFile(file, this.activity);
					}
				}
			}
		}
		catch (IOException e) {
			// save progress so far, then rethrow
			Utils.serializeSyncedFiles(uploadedFiles,Utils.SYNCED_FILES,activity);
			errorMessage = e.getMessage();
			throw e;
		}
		if (isCancelled()){
			Intent i = new Intent();
			// Marks a cancelled run and carries how many files were handled before it stopped.
			i.putExtra("uploadCount",count);
			activity.setResult(MainActivity.RESULT_UPLOAD_CANCELLED, i);
			activity.finish();	
			return false;
		}					
		return true;
	}

	/**
	 * Attached to home screen. Used to update User about number of
	 * files uploaded and also about the result.
	 * @param success Whether the upload task completed successfully
	 */
	protected final void onPostExecute(Boolean success){
		super.onPostExecute(success);
		boolean disableNotification = PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("disableNotification", false);
		// RESULT_UPLOAD_SUCCESS or RESULT_UPLOAD_FAILURE, both with the handled-file count. The
		// failure result also carries errorMessage.
		if (success){
			Intent i = new Intent();
			i.putExtra("uploadCount",count);
			activity.setResult(MainActivity.RESULT_UPLOAD_SUCCESS, i);
			if (!disableNotification){
				this.createSuccessNotification(count);
			}
		}
		else{
			Intent i = new Intent();
			i.putExtra("uploadCount",count);
			i.putExtra("errorMessage", errorMessage);
			activity.setResult(MainActivity.RESULT_UPLOAD_FAILURE, i);
			if (!disableNotification){
				this.createFailureNotification(count);
			}
		}
		activity.finish();
	}
	
	private void createSuccessNotification(int count){
		String title = "Sync Successful";
		String message = "1 Photo Uploaded";
		if (this.isVideo){
			message = "Video uploaded";
		} else {
			// For a video batch the message is fixed, whatever the count.
			if (count > 1){
				message = count+" photos uploaded.";
			}
		}
		Intent intent = new Intent(activity, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
	    Bitmap largeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.notification_icon);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(activity)
		        .setSmallIcon(R.drawable.notification_icon_small)
	    		.setLargeIcon(largeIcon)
		        .setContentTitle(title)
		        .setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		NotificationManager mNotificationManager =
		    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId = 13371337;
		mNotificationManager.notify(mId, mBuilder.build());		
	}
	
	private void createFailureNotification(int count){
		String title = "Sync has stopped unexpectedly";
		String message = "1 Photo Uploaded";
		if (this.isVideo){
			message = "Upload Failed";
		} else {
			// For videos any count gives "Upload Failed". For photos every count other than 1
			// shows the number, including 0.
			if (count != 1){
				message = count+" photos uploaded.";
			}
		}
		Intent intent = new Intent(activity, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
	    Bitmap largeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.notification_icon);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(activity)
		        .setSmallIcon(R.drawable.notification_icon_small)
	    		.setLargeIcon(largeIcon)
		        .setContentTitle(title)
		        .setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		NotificationManager mNotificationManager =
		    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId = 13371337;		
		mNotificationManager.notify(mId, mBuilder.build());		
	}
	
}
