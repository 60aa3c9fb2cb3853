/*
 * Lets the user browse Drive folders, starting at the "root" alias and listing the subfolders of
 * the current folderId in a ListView. Each onResume calls refreshView. When no auto sync or auto
 * download task is running and the account checks pass, it shows a progress dialog and starts a
 * DriveTask. The menu's new-folder dialog routes through createFolder to a DriveTask that first
 * creates the folder inside the current one and then lists that folder. getFolderId, setFolderId
 * and isRootFolder expose the current folder, and DriveFolderAdapter is handed this activity when
 * it is built.
 */
package com.lanbetec.cloud.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.adapter.DriveFolderAdapter;
import com.lanbetec.cloud.sync.task.AutoDownloadTask;
import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.cloud.sync.task.DriveAsyncTask;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectActivity extends DriveActivity {

	private ProgressDialog dialog;

	private TextView headerView;
	private String folderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces the layout set by super.onCreate; the credential and Drive client built
		// there are kept.
		setContentView(R.layout.activity_merge);
		ListView listView = (ListView) findViewById(R.id.drive_folders);
		headerView = new TextView(this);
		headerView.setPadding(0, 0, 0, 5);
		headerView.setTextAppearance(getApplicationContext(), R.style.boldText);
		listView.addHeaderView(headerView);
		headerView.setText(R.string.title_activity_merge_grid);
		folderId = "root";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_folder_select, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemClicked = true;
		switch (item.getItemId()) {
			case R.id.menu_new_folder:
				showNewFolderDialog();
				break;
			default:
				itemClicked = super.onOptionsItemSelected(item);
		}
		return itemClicked;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because this runs on every resume, returning from the account picker or the Play
		// services dialog triggers a fresh listing.
		refreshView();
	}

	@SuppressLint("NewApi")
	public void refreshView() {
		// While either static flag is set, no listing happens, and dismissing the alert closes the
		// activity.
		if (!AutoSyncTask.isRunning
			&& !AutoDownloadTask.isRunning)
		{
			if (checkGooglePlayServicesAvailable() && haveGooglePlayServices()) {
				dialog = ProgressDialog.show(this, "", "Loading Folders...", true);
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
				// used to avoid waiting behind other tasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					new DriveTask(this, folderId, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new DriveTask(this, folderId, null).execute();
				}
			}
		} else {
			showAutoSyncAlert(this, "Auto Sync Task Running",
			"An auto sync task is currently running.  You can't select a new upload folder until the auto sync task is complete.");
		}
	}

	public void showNewFolderDialog() {
		final EditText folderName = new EditText(this);
		folderName.setHint("New Folder");
		new AlertDialog.Builder(this)
			.setTitle("Create New Folder")
			.setView(folderName)
			.setPositiveButton("Create", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newFolderName = folderName.getText().toString();
					// An empty entry falls back to the same name shown as the hint.
					if (newFolderName.equals(""))
						newFolderName = "New Folder";
					createFolder(newFolderName);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
	}

	public void createFolder(String folderName) {
		// The dialog field must be set before the task is built, because the task copies it at
		// construction.
		dialog = ProgressDialog.show(this, "", "Loading Folders...", true);
		new DriveTask(this, folderId, folderName).execute();
	}

	public boolean isRootFolder() {
		// Only the literal alias counts as root here, not the root folder's real ID.
		return folderId.equals("root");
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	private void showAutoSyncAlert(final Activity activity, final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.finish();
			}
		});

		final AlertDialog alert = builder.create();

		// The alert is built on the calling thread but shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				alert.show();
			}
		});
	}

	/**
	 * folderId and the progress dialog shown for this run are copied when the task is built, so
	 * changing the activity's folder or showing another dialog during a run doesn't affect that run.
	 */
	private class DriveTask extends DriveAsyncTask {
		/**
		 * Filled in the background and handed to the adapter once the task finishes; a ".." parent
		 * entry, when present, comes first.
		 */
		final List<File> fileList = new ArrayList<File>();
		final ProgressDialog progressDialog = FolderSelectActivity.this.dialog;
		DriveActivity activity;
		DriveUtils driveUtils;
		String folderId, newFolderName;

		DriveTask(DriveActivity activity, String folderId, String newFolderName) {
			super(activity);
			this.activity = activity;
			this.folderId = folderId;
			this.newFolderName = newFolderName;
			driveUtils = new DriveUtils(activity);
		}

		@Override
		protected void doInBackground() throws IOException {
			if (newFolderName != null) {
				// For the root, a null parent is passed instead of the alias.
				if (folderId.equals("root")) {
					driveUtils.createDriveFolder(newFolderName, null);
				} else {
					driveUtils.createDriveFolder(newFolderName, folderId);
				}
			}
			// For a non-root folder, its first parent is fetched and renamed ".." in the local
			// copy only. For example, a folder with parents [A, B] shows A as "..".
			if (!folderId.equals("root")) {
				Drive.Files.Get getFolder = FolderSelectActivity.this.drive.files().get(folderId);
				File folder = getFolder.execute();
				if (folder.getParents().size() > 0) {
					ParentReference parentRef = folder.getParents().get(0);
					Drive.Files.Get getParent = FolderSelectActivity.this.drive.files().get(parentRef.getId());
					File parent = getParent.execute();
					parent.setTitle("..");
					fileList.add(parent);
				}
			}
			// The query selects non-trashed folders whose parents include folderId; the "root"
			// alias is accepted here too.
			String q = "(mimeType='application/vnd.google-apps.folder')"
					+ " and (\'" + folderId + "\' in parents)"
					+ " and (trashed = false)";
			Drive.Files.List request = FolderSelectActivity.this.drive.files().list().setQ(q);
			// Each page is appended and its next-page token is carried forward; a null or empty
			// token ends the loop, so three pages mean three requests.
			do {
				FileList files = request.execute();
				fileList.addAll(files.getItems());
				request.setPageToken(files.getNextPageToken());
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		}

		@Override
		protected final void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			DriveFolderAdapter driveAdapt = new DriveFolderAdapter(activity.getBaseContext(), fileList, FolderSelectActivity.this);
			ListView listView = (ListView) activity.findViewById(R.id.drive_folders);
			listView.setAdapter(driveAdapt);
			try {
				progressDialog.cancel();
			} catch (Exception e) {}
		}
	}
}
