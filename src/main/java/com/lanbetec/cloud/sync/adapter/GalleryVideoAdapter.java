package com.lanbetec.cloud.sync.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.utils.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Grid cells of a folder's videos, synced ones framed green. Tapping a video offers to delete it
 * from the phone, after which the grid drops it.
 */
public class GalleryVideoAdapter extends GalleryPhotoAdapter {

	public GalleryVideoAdapter(PhotoGridActivity activity, List<String> urls,
			HashMap<Integer, Integer> selected) {
		super(activity, urls, selected);
	}

	@Override
	protected Bitmap loadThumbnail(String path) {
		return ImageUtils.getVideoThumbnail(path, activity);
	}

	@Override
	protected void onCellClick(ImageView cell, int position) {
		final String url = urls.get(position);
		new AlertDialog.Builder(activity)
				.setTitle("Delete Video")
				.setMessage("Delete " + new File(url).getName() + " from the phone?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (ImageUtils.deleteFile(url, activity)) {
							activity.removeVideo(url);
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
