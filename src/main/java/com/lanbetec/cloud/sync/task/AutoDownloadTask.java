package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads Drive photos that are not yet local, recursing into Drive subfolders.
 */
public class AutoDownloadTask extends AsyncTask<Void, Void, Boolean> {

	/** Path where drive downloads are stored. */
	private static final String DOWNLOAD_PATH = "/DCIM/Drive Download/";

	/**
	 * Set only after the account and wifi checks pass, and cleared in onPostExecute.
	 */
	public static boolean isRunning = false;

	/** General Shared preferences */
	private SharedPreferences generalPrefs;

	/** Application context */
	private Context context;
	private GDSCredential credential;

	/** Drive Utilities */
	private DriveUtils driveUtils;

	/** Drive API client */
	protected Drive drive;

	public AutoDownloadTask(Context context) {
		this.context = context;
		generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		driveUtils = new DriveUtils(context);
		credential = driveUtils.getGdsCredential();
	}

	/**
	 * Background task that automatically downloads photos to the phone.
	 */
	@Override
	protected final Boolean doInBackground(Void... params) {

		// only run if the user has set it to be enabled
		boolean autoSync = true;
		boolean manualSync = generalPrefs.getBoolean("manualSync", false);

		if (manualSync) {
			autoSync = false;
		}
		if (!autoSync) {
			return false;
		}

		if (credential.getSelectedAccount() == null) {
			return false;
		}

		// get sync on wifi only perference
		boolean wifiOnly = generalPrefs.getBoolean("wifiOnly", false);
		boolean wifiConnected = false;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();

		if (wifiState == NetworkInfo.State.CONNECTED
				|| wifiState == NetworkInfo.State.CONNECTING) {
			wifiConnected = true;
		}
		if (wifiOnly && !wifiConnected) {
			return false;
		}

		AutoDownloadTask.isRunning = true;
		boolean retVal = true;
		int downloadCount = 0;
		boolean disableNotification = generalPrefs.getBoolean(
				"disableNotification", false);

		try {
			String folderId = driveUtils.getRootFolderId();
			boolean useSDCardDownload = generalPrefs.getBoolean(
					"useSDCardDownload", false);
			// The SD card path is used only when the preference is on and this environment
			// variable exists. Otherwise primary external storage is used.
			String SDPath = System.getenv("SECONDARY_STORAGE");

			String downloadFolder;
			if (useSDCardDownload && SDPath != null) {
				downloadFolder = SDPath + DOWNLOAD_PATH;
			} else {
				downloadFolder = Environment.getExternalStorageDirectory()
						+ DOWNLOAD_PATH;

			}
			downloadCount = downloadPhotos(folderId, downloadFolder);

		} catch (Exception e) {
			// If downloadPhotos throws, downloadCount stays 0, so no notification is shown even
			// for files already written.
			retVal = false;
		}
		if (downloadCount > 0) {
			if (!disableNotification) {
				createSuccessNotification(downloadCount);
			}
		}
		return retVal;
	}

	// create success notification
	private void createSuccessNotification(int downloadCount) {
		String contentTitle = "Auto Sync Successful";
		String contentText = "1 photo downloaded";
		// 1 gives "1 photo downloaded", while 3 gives "3 photos downloaded."
		if (downloadCount > 1) {
			contentText = downloadCount + " photos downloaded.";
		}

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.notification_icon);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.notification_icon_small)
				.setLargeIcon(icon).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(pIntent)
				.setAutoCancel(true);

		NotificationManager mNotificationManager =
		  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		int mId = 13371337;
		// Success and failure notifications share this id, so each replaces the other.
		mNotificationManager.notify(mId, mBuilder.build());
	}

	// create failure notification
	private void createFailureNotification(String text) {
		String contentTitle = "Auto Download Failed";

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.notification_icon);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.notification_icon_small)
				.setLargeIcon(icon).setContentTitle(contentTitle)
				.setContentText(text).setContentIntent(pIntent)
				.setAutoCancel(true);

		NotificationManager mNotificationManager =
		  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		int mId = 13371337;
		mNotificationManager.notify(mId, mBuilder.build());
	}

	/**
	 * Download all the photos located in the folder ID and return the number of
	 * photos downloaded.
	 */
	private int downloadPhotos(String folderId, String baseDownloadFolder)
			throws Exception {

		int downloadCount = 0;
		boolean useUploadFolders = generalPrefs.getBoolean(
				"useUploadFolders", false);

		// Get list of files in this folder
		List<File> driveFiles = driveUtils.getDriveFiles(folderId);
		String downloadFolder = baseDownloadFolder;

		List<String> photosToUpdate = new ArrayList<String>();

		// used to retrieve the list of already uploaded files
		Map<String, String> uploadedFiles = Utils
				.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
		if (uploadedFiles == null) {
			uploadedFiles = new HashMap<String, String>();
		}

		// Downloads go to the local folder from which the last listed Drive file was uploaded,
		// unless that folder lies under DOWNLOAD_PATH.
		if (useUploadFolders && driveFiles.size() > 0) {
			// determine the local folder of the last file in the list
			String recentFileId = driveFiles.get(driveFiles.size() - 1).getId();
			String recentFolder = null;

			// iterate through the list path -> file id of uploaded files and
			// find folder
			for (String filePath : uploadedFiles.keySet()) {
				String fileId = uploadedFiles.get(filePath);
				if (fileId.equals(recentFileId)) {
					java.io.File recentFile = new java.io.File(filePath);
					String justFolder = recentFile.getParent();
					recentFolder = justFolder + "/";
					break;
				}
			}

			// overwrite the download folder to that folder
			if (recentFolder != null
					&& !recentFolder.contains(DOWNLOAD_PATH)) {
				downloadFolder = recentFolder;
			}
		}

		// Get list of photos not yet downloaded or are not in downloaded photos
		// locally
		List<File> downloadPhotos = new ArrayList<File>();

		for (File file : driveFiles) {
			// A file is skipped when its id is already in the synced map, whether uploaded or
			// downloaded earlier, or when a local file with its title already exists.
			boolean uploadContains = uploadedFiles.values().contains(
					file.getId());
			java.io.File localFile = new java.io.File(downloadFolder + file.getTitle());

			// skip titles that would resolve outside the download folder
			if (!isInsideFolder(new java.io.File(downloadFolder), localFile)) {
				continue;
			}

			// if we already downloaded it, skip it
			if (uploadContains || localFile.exists()) {
				continue;
			}

			downloadPhotos.add(file);
		}

		// Make sure the download folder exists
		java.io.File downloadFolderFile = new java.io.File(downloadFolder);

		// The folder is created only when something will be downloaded, so empty Drive folders
		// leave no local directory.
		if (!downloadFolderFile.exists() && downloadPhotos.size() > 0) {
			downloadFolderFile.mkdirs();
		}

		// loop over files that have not been downloaded and download them
		for (File file : downloadPhotos) {
			// create file in filesystem
			java.io.File f = new java.io.File(downloadFolder + file.getTitle());

			// download the file
			InputStream downloadStream = driveUtils.downloadFile(file);

			if (downloadStream != null) {
				OutputStream outStream = null;
				try {
					outStream = new FileOutputStream(f);

					byte[] buffer = new byte[1024];
					int length;

					// Copies in 1 KB chunks until end of stream.
					while ((length = downloadStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, length);
					}
				} catch (IOException e) {
					// A part left behind would count as downloaded on later runs.
					f.delete();
					throw e;
				} finally {
					downloadStream.close();
					if (outStream != null) {
						outStream.close();
					}
				}

				// Recording the absolute path against the Drive id makes later runs skip the file,
				// and lets AutoDeleteTask delete it if the Drive copy is trashed.
				uploadedFiles.put(f.getAbsolutePath(), file.getId());
				photosToUpdate.add(f.getAbsolutePath());

				downloadCount++;
				
				// resize image if necessary
        ImageUtils.resizePhoto(f.getAbsolutePath(), context);
			}
		}

		String[] appArray = photosToUpdate.toArray(new String[photosToUpdate
				.size()]);
		// Scanning makes the new files visible to the media store.
		MediaScannerConnection.scanFile(context, appArray, null, null);
		Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);

		// get folders
		List<File> subFolders = driveUtils.getDriveFolders(folderId);
		boolean downloadSubFolders = generalPrefs.getBoolean(
				"createDownloadSubFolders", false);

		for (File file : subFolders) {
			String subFolder = downloadFolder + file.getTitle() + "/";
			// Without the preference, or with a name that escapes the folder, subfolder contents
			// are placed flat in the current folder.
			if (downloadSubFolders
					&& isInsideFolder(new java.io.File(downloadFolder),
							new java.io.File(subFolder))) {
				downloadCount += downloadPhotos(file.getId(), subFolder);
			} else {
				downloadCount += downloadPhotos(file.getId(), downloadFolder);
			}
		}
		return downloadCount;
	}

	@Override
	protected final void onPostExecute(Boolean retVal) {
		super.onPostExecute(retVal);

		AutoDownloadTask.isRunning = false;
	}

	/**
	 * Returns true if the given file resolves to a location below the folder.
	 */
	private static boolean isInsideFolder(java.io.File folder, java.io.File file)
			throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator stops "/a/b" from matching "/a/bc". The folder itself never
		// counts as inside.
		if (!base.endsWith(java.io.File.separator)) {
			base = base + java.io.File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Tries to determine the external SD card path.
	 * 
	 * @return The mount point of the last dev_mount entry in vold.fstab, or
	 *         null if it can't be found.
	 */
	@SuppressWarnings("resource")
	private String getExternalSDPath() {
		java.io.File file = new java.io.File("/system/etc/vold.fstab");
		FileReader fstab = null;
		BufferedReader buffReader = null;
		try {
			fstab = new FileReader(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String extSD = null;
		try {
			if (fstab != null) {
				buffReader = new BufferedReader(fstab);
				String line = buffReader.readLine();
				while (line != null) {
					if (line.startsWith("dev_mount")) {
						String[] tokens = line.split("\\s");
						extSD = tokens[2]; // mount_point
					}
					line = buffReader.readLine();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fstab != null) {
					fstab.close();
				}
				if (buffReader != null) {
					buffReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return extSD;
	}
}
