package com.lanbetec.cloud.sync.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Downloads synced photos that are missing locally back to their original paths, then asks the
 * media scanner to index them.
 */
public class RestoreTask extends AsyncTask<Void, Void, Boolean>{
	private DriveUtils driveUtils;
	private GDSCredential credential;
	private String errorMessage;
	private MainActivity activity;
	/** Include settings for GDS. */
	private SharedPreferences generalPrefs;
	protected Drive drive;
	
	/**
	 * Initialize RestoreTask task
	 * 
	 * @param activity activity object
	 */	
	public RestoreTask(MainActivity activity) {
		this.activity = activity;
		this.generalPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.driveUtils = new DriveUtils(activity);
		this.credential = driveUtils.getGdsCredential();		
	}

	    @Override
	    protected final Boolean doInBackground(Void... ignore) {
		// These early false returns leave errorMessage null.
		if (credential.getSelectedAccount() == null) {
			return false;
		}
		boolean wifiOnly = this.generalPrefs.getBoolean("wifiOnly", false);
		ConnectivityManager conMan = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// CONNECTING counts as available, as in the upload listener.
		boolean hasWifi =  wifiInfo != null && (wifiInfo.getState() == NetworkInfo.State.CONNECTED || wifiInfo
				.getState() == NetworkInfo.State.CONNECTING);		
		if (wifiOnly && !hasWifi){
			return false;
		}
		boolean retVal = true;
		ArrayList<String> restoredPhotos = new ArrayList<String>();
		try {
			Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES,activity);
			if (uploadedFiles == null){
				return false;
			}
			
			for (String file : uploadedFiles.keySet()){
				File downloadFile = new File(file);
				// The photo is present locally. try the next one.
				if (downloadFile.exists()) {
					continue;
				}
				// check if trashed.
				com.google.api.services.drive.model.File driveFile = null;
				// A file Drive no longer knows is skipped; any other error fails the restore, and
				// the remaining photos are still tried.
				try{
					driveFile = driveUtils.getDriveFile(uploadedFiles.get(file));	
				}catch (Exception e){
					errorMessage = e.getMessage();
					retVal = false;
				}
				
				// getExplicitlyTrashed returns a Boolean that may be null. The null check comes
				// first so unboxing cannot throw.
				if (driveFile == null || (driveFile.getExplicitlyTrashed() != null
						&& driveFile.getExplicitlyTrashed()) ){
					continue;
				}
				InputStream is = driveUtils.downloadFile(driveFile);
				if (is != null){
					downloadFile = new File(file);
					// Recreates the original directory tree if it has been removed.
					if (!downloadFile.getParentFile().exists()) {
						downloadFile.getParentFile().mkdirs(); 
					}

					OutputStream os = null;
					try {
						os = new FileOutputStream(downloadFile);
						byte[] buffer = new byte[1024];
						int bytesRead;
						while ((bytesRead = is.read(buffer)) != -1) {
							os.write(buffer, 0, bytesRead);
						}
					} catch (IOException e) {
						// A part of a photo is not left at its original path.
						downloadFile.delete();
						throw e;
					} finally {
						is.close();
						if (os != null) {
							os.close();
						}
					}
					restoredPhotos.add(file);
				}
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			retVal = false;
		} catch (ClassNotFoundException cno){
			errorMessage = cno.getMessage();
			retVal = false;
		} finally {
			String[] resultPaths = restoredPhotos.toArray(new String[restoredPhotos.size()]);				
			// Only files written in this run are scanned, also those written before an error.
			MediaScannerConnection.scanFile(activity, resultPaths, null, null);
		}
		return retVal;
	    }

	    /**
		 * Attached to home screen. Used to update User about number of 
		 * files restored and also about result.
		 * @param success Whether the restore task completed successfully
		 */
		protected final void onPostExecute(Boolean success){
			super.onPostExecute(success);
			activity.completeRestore(success,errorMessage);
		}  

}
