/*
 * Lists Drive folders as rows so FolderSelectActivity can browse them and pick the upload folder.
 * Tapping a row passes its id to the activity through setFolderId and then refreshView, so the
 * activity reloads with that folder's children. The activity owns the list, and the adapter only
 * reads it. The Select button writes the folder id into "gcsPrefsFile" under
 * FolderSyncTask.ROOT_FOLDER_NAME, which is the first place DriveUtils.getRootFolderId looks.
 */
package com.lanbetec.cloud.sync.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetec.cloud.sync.FolderSelectActivity;
import com.lanbetec.cloud.sync.task.FolderSyncTask;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.services.drive.model.File;

import java.util.List;

/**
 * One row per Drive folder: tapping the row opens the folder, "Select" makes it the upload
 * folder. A row titled ".." opens the parent folder.
 */
public class DriveFolderAdapter extends BaseAdapter {

	private Context context;
	private List<File> folders;
	private FolderSelectActivity parentActivity;

	public DriveFolderAdapter(Context context, List<File> folders, FolderSelectActivity activity) {
		this.context = context;
		this.folders = folders;
		this.parentActivity = activity;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final File folder = folders.get(position);
		LinearLayout row = new LinearLayout(context);
		row.setPadding(10, 10, 10, 10);
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.folder_icon2);
		row.addView(icon);
		TextView title = new TextView(context);
		title.setText(folder.getTitle());
		title.setPadding(10, 0, 10, 0);
		// Zero width with weight 1 lets the title take whatever width the icon and button leave,
		// so the button sits at the right edge.
		row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parentActivity.setFolderId(folder.getId());
				parentActivity.refreshView();
			}
		});
		// The ".." row only navigates up and gets no Select button, so the parent folder cannot be
		// picked from this row.
		if (!"..".equals(folder.getTitle())) {
			Button select = new Button(context);
			select.setText("Select");
			select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences appSettings = context.getSharedPreferences("gcsPrefsFile", 0);
					// commit() writes to disk before returning, rather than in the background.
					appSettings.edit().putString(FolderSyncTask.ROOT_FOLDER_NAME, folder.getId()).commit();
					Utils.showToast(parentActivity, "Upload folder: " + folder.getTitle());
				}
			});
			row.addView(select);
		}
		return row;
	}
}
