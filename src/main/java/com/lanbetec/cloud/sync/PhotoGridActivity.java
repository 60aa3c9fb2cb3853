/*
 * Shows a three-column grid either of the photo paths passed in the launching intent or of the
 * video files found in the same folder, and marks each file already recorded in the stored
 * synced-files map. The user can upload the chosen photos or all unsynced photos: each path builds
 * a file list and a size summary, and syncImages checks the running tasks and the network before
 * it asks for confirmation and starts UploadActivity. State is shared through the path lists and
 * two position-keyed maps (selectedImages, selectedVideos). onCreate must fill these before
 * onResume binds them to an adapter, and onActivityResult updates them when an upload or the image
 * viewer returns.
 */
package com.lanbetec.cloud.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.lanbetec.cloud.sync.adapter.GalleryPhotoAdapter;
import com.lanbetec.cloud.sync.adapter.GalleryVideoAdapter;
import com.lanbetec.cloud.sync.task.AutoDownloadTask;
import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.ImageActivity;
import com.lanbetec.drive.sync.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotoGridActivity extends Activity {
	
    /**
     * Used both as the request code for the image viewer and as a result code matched in
     * onActivityResult, whose switch is on resultCode.
     */
    public static final int RESULT_PHOTO_RETURN = 10;

    private ArrayList<String> imageUrls;
    private List<String> videoUrls;
    private SharedPreferences prefs;

    /**
     * Values held in selectedImages and selectedVideos; a position with no entry is neither synced
     * nor chosen.
     */
    public static final Integer IMAGE_SYNCED = 0;
    public static final Integer IMAGE_TO_SYNC = 1;

    /**
     * Keys are positions in imageUrls, so the map must be rebuilt whenever imageUrls is replaced,
     * as initSelectedImages does.
     */
    private HashMap<Integer, Integer> selectedImages;
    private HashMap<Integer, Integer> selectedVideos;

    /**
     * Only whether a path has a non-null value is checked here; it is loaded from
     * Utils.SYNCED_FILES in onCreate.
     */
    private Map<String, String> uploadedFiles;
    
	/**
	 * Sent to UploadActivity with each upload; set true by the resync menu item and never reset in
	 * this class.
	 */
	private boolean allowResync = false;

	private boolean showVideo = false;

	/**
	 * Grid position to scroll to, set by syncSelectedImages or by the image viewer's result.
	 */
	private int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    setContentView(R.layout.activity_photo_grid);
		} else {
		    setContentView(R.layout.activity_photo_grid_landscape);
		}
		// retrieve data set from activity parameters
		if (getIntent().getExtras() != null) {
			imageUrls = getIntent().getExtras().getStringArrayList("imageUrls");
		}
		
		// retrieve list of previously uploaded images
		try {
			// If reading fails the exception is swallowed and uploadedFiles stays null, which the
			// next check replaces with an empty map.
			uploadedFiles = Utils.deserializeSyncedFiles(
					Utils.SYNCED_FILES, this);
		} catch (IOException  | ClassNotFoundException e) {
			// stored list could not be read
		}

		if (uploadedFiles == null) {
			// if it's not found create a new instance
			uploadedFiles = new HashMap<String, String>();
		} 
		
		initSelectedImages();
		
		videoUrls = new ArrayList<String>();
		// Videos come from listing the folder of the first image path, not from the intent list;
		// for example, a first path /a/b/x.jpg lists every entry of /a/b and keeps those
		// isVideoFileType accepts.
		if (imageUrls.size() > 0) {
			File file = new File(imageUrls.get(0));
			File parent = file.getParentFile();
			File[] files = parent.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (ImageUtils.isVideoFileType(files[i].getAbsolutePath())) {
						videoUrls.add(files[i].getAbsolutePath());
					}
				}
			}
		}
		
		// Reverses the order that listFiles returned.
		Collections.reverse(videoUrls);

		// Drops any video path that was also in the image list, so each video appears only in the
		// video grid.
		imageUrls.removeAll(videoUrls);
		
		// Starts in video mode only when every passed path was a video.
		showVideo = (imageUrls.size() == 0);
		
		// Must run after videoUrls is complete, because its keys are positions in that list.
		refreshSelectedVideos();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

	}
	
	private void refreshSelectedVideos() {
		// Rebuilt from scratch so the keys match positions after a video is removed and later ones
		// shift down.
		selectedVideos = new HashMap<Integer, Integer>();
		for (int i=0; i < videoUrls.size(); i++) {
			String url = videoUrls.get(i);
			if (uploadedFiles.get(url) != null) {
				selectedVideos.put(i, IMAGE_SYNCED);
			} 
		}
	}
	
	private void initSelectedImages() {
		// Example: imageUrls [p0, p1, p2] with only p1 in uploadedFiles gives {1: IMAGE_SYNCED}.
		selectedImages = new HashMap<Integer, Integer>();
		for (int i=0; i < imageUrls.size(); i++) {
			String url = imageUrls.get(i);
			if (uploadedFiles.get(url) != null) {
				selectedImages.put(i, IMAGE_SYNCED);
			} 
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onActivityResult runs before onResume, so rebinding here shows marks it has just
		// changed.
		refreshView();
	}

	void refreshView() {
		GridView gridview = (GridView) findViewById(R.id.photoGridView);
		
		if (!showVideo) {
			// The adapter gets the same map instance, so any marks it records are what the sync
			// methods later read.
			gridview.setAdapter(new GalleryPhotoAdapter(this, imageUrls, selectedImages));
			// set column width for 3 column grid
			gridview.setColumnWidth(Utils.getShortSide(getBaseContext()) / 3 - 5);
		} else {
			gridview.setAdapter(new GalleryVideoAdapter(this, videoUrls, selectedVideos));
			// set column width for 3 column grid
			gridview.setColumnWidth(Utils.getShortSide(getBaseContext()) / 3 - 5);
		}		

		// Limits the selection to the last image position.
		if (index < imageUrls.size()) {
			gridview.setSelection(index);
		} else {
			gridview.setSelection(imageUrls.size()-1);
		}
	}
	
	public void removeVideo(String videoUrl) {
		// Positions after the removed video shift down by one, so the map is rebuilt before the
		// grid is rebound.
		videoUrls.remove(videoUrl);
		refreshSelectedVideos();
		refreshView();
	}
	
    public void syncSelectedImages(View v){
    	// The same checks are repeated in syncImages; returning here skips summing the file sizes.
    	if (AutoSyncTask.isRunning || AutoDownloadTask.isRunning) {
    		Utils.showAlert(this, "Auto Sync Task Running", 
    				"An auto sync task is currently running.  You can't perform a manual "
    				+ "upload until the auto sync task is complete.");
    		return;
    	} 

    	// check active sync task
		if (UploadActivity.isSyncTaskActive()) {
    		Utils.showAlert(this, "Sync Task Running", 
    				"A sync task is currently running.  You can't perform another manual "
    				+ "upload until the sync task is complete.");
    		return;
    	}

		ArrayList<String> selectedImageUrls = new ArrayList<String>();
		double fileSize = 0; // file size in bytes
		
		Set<Integer> keys = selectedImages.keySet();
		// HashMap key order is unspecified, so this.index ends as whichever chosen position comes
		// last in that order, not necessarily the highest one.
		for (Integer index : keys) {
			if (selectedImages.get(index) == IMAGE_TO_SYNC) {
				selectedImageUrls.add(imageUrls.get(index));
				File f = new File(imageUrls.get(index));
				// File.length returns 0 for a missing file, so such a file adds nothing to the
				// total.
				fileSize += f.length();
				this.index = index;
			}
		}
		
		// convert size to megabytes
		double megaBytes = fileSize / (1024.0 * 1024.0);
		
		StringBuffer msg = new StringBuffer();
		msg.append("Would you like to sync all selected photos?\n\n");		
		msg.append("Photos: " + selectedImageUrls.size() + "\n");
		msg.append("Total size: " +
				String.format("%.2f", megaBytes) + " MB");
		
		syncImages(msg, selectedImageUrls);
    }
    
    public void syncAllImages(View v){
    	if (AutoSyncTask.isRunning || AutoDownloadTask.isRunning) {
    		Utils.showAlert(this, "Auto Sync Task Running", 
    				"An auto sync task is currently running.  You can't perform a manual "
    				+ "upload until the auto sync task is complete.");
    		return;
    	} 

    	// check active sync task
		if (UploadActivity.isSyncTaskActive()) {
    		Utils.showAlert(this, "Sync Task Running", 
    				"A sync task is currently running.  You can't perform another manual "
    				+ "upload until the sync task is complete.");
    		return;
    	}

		ArrayList<String> selectedImageUrls = new ArrayList<String>();
		double fileSize = 0; // file size in bytes
		
		for (int i=0; i < imageUrls.size(); i++) {
			// Counts every photo not marked IMAGE_SYNCED, both positions with no entry and those
			// marked IMAGE_TO_SYNC.
			if (selectedImages.get(i) == null || 
					selectedImages.get(i) != IMAGE_SYNCED) {
				selectedImageUrls.add(imageUrls.get(i));
				File f = new File(imageUrls.get(i));
				fileSize += f.length();
			}
		}
		
		// convert size to megabytes
		double megaBytes = fileSize / (1024.0 * 1024.0);
		
		StringBuffer msg = new StringBuffer();
		msg.append("Would you like to sync all photos?\n\n");		
		msg.append("Unsynced Photos: " + selectedImageUrls.size() + "\n");
		msg.append("Total size: " +
				String.format("%.2f", megaBytes) + " MB");
		
		syncImages(msg, selectedImageUrls);
    }
    
    
    
	/**
	 * The imageUrls parameter hides the field; only this list is sent to UploadActivity.
	 */
	public void syncImages(StringBuffer msg, ArrayList<String> imageUrls) {
		
    	if (AutoSyncTask.isRunning || AutoDownloadTask.isRunning) {
    		Utils.showAlert(this, "Auto Sync Task Running", 
    				"An auto sync task is currently running.  You can't perform a manual "
    				+ "upload until the auto sync task is complete.");
    		return;
    	} 

    	// check active sync task
		if (UploadActivity.isSyncTaskActive()) {
    		Utils.showAlert(this, "Sync Task Running", 
    				"A sync task is currently running.  You can't perform another manual "
    				+ "upload until the sync task is complete.");
    		return;
    	}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stays DISCONNECTED when the system has no info for that network type; wifi uses the same
		// default below.
		State mobile = State.DISCONNECTED;
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			mobile = mobileInfo.getState();
			}
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State wifi = wifiInfo == null ? State.DISCONNECTED : wifiInfo.getState();
		boolean hasMobile = false;
		boolean hasWifi = false;
		
		
        // A network that is still CONNECTING counts as available.
        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
          hasMobile = true;
        }
        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
        	hasWifi = true;
        }
        if (!hasWifi) {
        	// Appended before the message is set on the builder, so the dialog shows it.
        	msg.append("\n\nWarning: you are not connected to a Wifi network, data charges may apply.");
        }
		
		builder.setTitle("Confirm Sync");
		builder.setMessage(msg);
		
		// Built before the dialog is shown; the Yes listener captures it and uses it only on
		// confirmation.
		Intent intent = new Intent(getBaseContext(), UploadActivity.class);
		intent.putStringArrayListExtra("imageUrls",  imageUrls);
		intent.putExtra("allowResync", allowResync);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The result comes back to onActivityResult, which switches on the result code
            	// UploadActivity sets.
            	startActivityForResult(intent, MainActivity.REQUEST_UPLOAD);
                dialog.dismiss();
            }
        });
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
		
		AlertDialog alert = builder.create();
		
		boolean wifiOnly = prefs.getBoolean("wifiOnly", false);
		
		// Checks run in order and the dialog shows only if all pass; for example, wifi off, mobile
		// on and wifiOnly true shows the wifi-only alert.
		if (!hasMobile && !hasWifi) {
		    Utils.showAlert(this, "No Network Connectivity", 
		    		"You are not currently connected to mobile data or wifi.");
		} else if (!hasWifi && wifiOnly) {
		    Utils.showAlert(this, "Wifi Only Selected", 
		    		"You are not currently not connected to a wifi network.");
		} else if (imageUrls.size() == 0) {
		    Utils.showAlert(this, "No Images Selected", 
		    		"You have not selected any new images to upload.");
        }
        else {
        	alert.show();
        }
	}
	
    /**
     * Switches on resultCode, not requestCode. The MainActivity.RESULT_ codes come from the upload
     * flow, where RESULT_NOT_AUTHORISED is set by UploadActivity when authorization is denied.
     * RESULT_PHOTO_RETURN comes from the image viewer.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case MainActivity.RESULT_UPLOAD_SUCCESS: 
			
			// success
			int uploadCount = data.getIntExtra("uploadCount", 0);
			// Only positions that already have an entry become IMAGE_SYNCED; uploadedFiles is not
			// changed here.
			Set<Integer> keys = selectedImages.keySet();
			for (Integer index : keys) {
				selectedImages.put(index, IMAGE_SYNCED);
			}
			
			Utils.showAlert(this, "Manual Sync Successful", 
					"Files uploaded: " + uploadCount);
			break;
		case MainActivity.RESULT_UPLOAD_FAILURE: 
			String errorMessage = data.getStringExtra("errorMessage");
			// With no errorMessage extra, no alert is shown.
			if (errorMessage != null) {
				int errorUploadCount = data.getIntExtra("uploadCount", 0);
				String message = "Error uploading files: " + errorMessage +
						"\n\nFiles uploaded: " + errorUploadCount + "\n\n Please try again later.";
				Utils.showAlert(this, "Photo Sync Error", message);
			}
			break;
		case MainActivity.RESULT_NOT_AUTHORISED: 
			// Google Play Services Access
			Utils.showAlert(this, "Google Account Access Required", 
					"This application requires permission to access your Google Drive to sync images.");
			break;
		case MainActivity.RESULT_UPLOAD_CANCELLED: 
			// cancelled
			int uploadCountCancel = data.getIntExtra("uploadCount", 0);
			Utils.showAlert(this, "Manual Sync Cancelled", 
					"Files uploaded before cancel: " + uploadCountCancel);
			break;
		case MainActivity.RESULT_ROOT_FOLDER_DELETED:
			// bad upload directory
			String message = 
				"Please check if the upload folder has been deleted. \n\n" +
				"You might need to select a new upload folder.";

			Utils.showAlert(this, "Upload Folder Error", message);
			break;
		case MainActivity.RESULT_ROOT_FOLDER_NOT_SELECTED:
			// no upload folder selected
			Utils.showAlert(this, "Upload Folder Error", 
					"Please select an upload folder before syncing.");
			break;
		case RESULT_PHOTO_RETURN: 
			// The viewer returns a replacement list and position, and the position map is rebuilt
			// for that list.
			imageUrls = data.getStringArrayListExtra("imageUrls");
			index = data.getIntExtra("index", 0);
			initSelectedImages();
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_grid, menu);

		if (showVideo) {
			// Starting in video mode shows the icon for switching back to photos.
			MenuItem menuItem = menu.findItem(R.id.menu_video);
			menuItem.setIcon(R.drawable.ic_action_switch_camera);
		}
		return true;
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean methodStatus = true;

	    switch (item.getItemId()) {
	        case R.id.menu_resync:
	            // Removing the synced marks lets syncAllImages include those photos again, and
	            // allowResync is sent with the upload.
	            allowResync();
	            refreshView();
	            break;
			case R.id.menu_show_image: 
				Intent intent = new Intent(this, ImageActivity.class);
				intent.putStringArrayListExtra("imageUrls", imageUrls);
				intent.putExtra("position", 0);
				startActivityForResult(intent, RESULT_PHOTO_RETURN);
				break;
			case R.id.menu_video:
				// toggle showVideo flag
				showVideo = !showVideo;
				
				// The sync buttons are hidden in video mode because the sync methods only upload
				// imageUrls.
				Button syncSelected = (Button) findViewById(R.id.syncSelected);
				Button syncAll = (Button) findViewById(R.id.syncAll);
				
				if (!showVideo) {
					item.setIcon(R.drawable.ic_action_switch_video);
					setTitle(R.string.title_activity_photo_grid);
					syncSelected.setVisibility(View.VISIBLE);
					syncAll.setVisibility(View.VISIBLE);

				} else {
					item.setIcon(R.drawable.ic_action_switch_camera);
					setTitle(R.string.title_activity_play_video_grid);
					syncSelected.setVisibility(View.GONE);
					syncAll.setVisibility(View.GONE);					
				}
				refreshView();
				break;
	        default:
	            methodStatus = super.onOptionsItemSelected(item);
	    }
	    return methodStatus;
	}
	
	private void allowResync() {
		// Keys are copied into a separate set because removing entries while iterating the map's
		// own keySet would throw ConcurrentModificationException.
		Set<Integer> keys = new HashSet<Integer>();
		keys.addAll(selectedImages.keySet());
		for (Integer i : keys) {
			if (selectedImages.get(i) == IMAGE_SYNCED) {
				selectedImages.remove(i);
			}
		}
		allowResync = true;
	}
	
}
