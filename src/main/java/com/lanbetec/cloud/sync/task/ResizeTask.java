/*
 * Resizes the local copies of previously synced photos in the background and hands a summary to
 * MainActivity. The constructor builds a Drive client for the account name saved in
 * "gcsPrefsFile". doInBackground reads the synced-files map and passes each existing local file
 * larger than 512000 bytes to ImageUtils.resizePhoto. onPostExecute then forwards the flag and
 * message to completeResize.
 */
package com.lanbetec.cloud.sync.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ResizeTask extends AsyncTask<Void, Void, Boolean>{
	private String resultMessage = null;
	MainActivity activity;
	private SharedPreferences appSettings;
	/**
	 * The transport and JSON factory used by the Drive client built in the constructor.
	 */
	private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	private final JsonFactory jsonFactory = new GsonFactory();	
	protected Drive drive;
	private GoogleAccountCredential credential;
	
	public ResizeTask(MainActivity activity){
		this.activity = activity;
		this.appSettings = 
				activity.getSharedPreferences("gcsPrefsFile", 0);
		Collection<String> scopes = new ArrayList<String>();
		scopes.add("https://www.googleapis.com/auth/drive");
		scopes.add("https://www.googleapis.com/auth/drive.metadata.readonly");	
		credential = GoogleAccountCredential.usingOAuth2(activity,
				scopes);
		String accountName = appSettings.getString("accountName", null);
		credential.setSelectedAccountName(accountName);		
		drive = new Drive.Builder(transport, jsonFactory, credential)
			.setApplicationName("GalleryDriveSync/1.5").build();		
	}

	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	int successFiles = 0;
	    	int failedFiles = 0;
	    	try{
				Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES,activity);
				
				if (uploadedFiles == null){
					// With no synced-files map there is nothing to resize, so completeResize gets
					// false with a null message.
					return false;
				}				
				
				if (!isCancelled()){
					// Only paths in the synced-files map are visited, so files that were never
					// synced are left alone.
					for (String file : uploadedFiles.keySet()){
						File localFile = new File(file); 
						// Skips files that are missing locally and files of 512000 bytes or less.
						if (localFile.exists() && localFile.length() > 512000){
							if (ImageUtils.resizePhoto(file, activity.getBaseContext())){
								// Counts only the files that resizePhoto reports as resized.
								successFiles += 1;
							}
						}
					}		
				}
			}catch (IOException e){
				// An IOException ends the loop and adds one to failedFiles, however many files
				// remained. Files resized before it are still counted.
				failedFiles += 1;
			} catch (ClassNotFoundException e ){
				// Ends with false and no message.
				return false;
			}
	    	// Returns true even after a failure. resultMessage carries the summary that
	    	// completeResize shows.
	    	resultMessage  = successFiles+" photos resized.";
	    	if (failedFiles > 0){
	    		resultMessage += "\n\n"+failedFiles+" photos on the external SD card could not be resized.";
	    	}
	        return true;
	    }

	   

	    /**
		 * Attached to home screen. Used to update User about number of 
		 * files resized and also about result.
		 * @param success Whether the resize task completed successfully
		 */
		protected final void onPostExecute(Boolean success){
			super.onPostExecute(success);
			// MainActivity receives the flag and summary on the UI thread.
			activity.completeResize(success,resultMessage);
		}
		
		private String getChecksum(String id) throws IOException{
			// Fetches one Drive file's metadata by id and returns its MD5 checksum. A Google JSON
			// error response leaves the result null.
			Drive.Files.Get file = drive.files().get(id);
			String checkSum = null;
			try{
				com.google.api.services.drive.model.File gFile = file.execute();
				checkSum = gFile.getMd5Checksum();
			} catch (GoogleJsonResponseException e){
				
			}
			return checkSum;
		}
}
