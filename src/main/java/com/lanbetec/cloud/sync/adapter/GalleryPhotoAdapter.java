/*
 * Shows a folder's photos as square cells in PhotoGridActivity's grid and lets the user pick
 * unsynced ones. Selection state lives in a map keyed by position that the activity passes in and
 * shares, so toggles made here are what the activity later reads; a position with no entry is
 * unselected. getView builds each cell, loads its thumbnail through the overridable loadThumbnail
 * and colours its frame with mark. onCellClick updates the map and re-marks the cell.
 */
package com.lanbetec.cloud.sync.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;

import java.util.HashMap;
import java.util.List;

/**
 * Grid cells of a folder's photos. Synced photos get a green frame; tapping an unsynced photo
 * selects it for upload (blue frame, IMAGE_TO_SYNC in the shared selection map) or unselects it.
 */
public class GalleryPhotoAdapter extends BaseAdapter {

	static final int SYNCED_COLOR = Color.rgb(67, 160, 71);
	static final int SELECTED_COLOR = Color.rgb(30, 136, 229);

	protected PhotoGridActivity activity;
	protected List<String> urls;
	protected HashMap<Integer, Integer> selected;
	private int cellSize;

	public GalleryPhotoAdapter(PhotoGridActivity activity, List<String> urls,
			HashMap<Integer, Integer> selected) {
		this.activity = activity;
		this.urls = urls;
		this.selected = selected;
		// Three cells fit across the short screen side, each less 5 px for spacing: on a phone
		// 1080 px wide each cell is 1080 / 3 - 5 = 355 px.
		cellSize = Utils.getShortSide(activity) / 3 - 5;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageView cell = new ImageView(activity);
		cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
		cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cell.setPadding(8, 8, 8, 8);
		Bitmap thumbnail = loadThumbnail(urls.get(position));
		if (thumbnail != null) {
			cell.setImageBitmap(thumbnail);
		} else {
			// A thumbnail that fails to load falls back to the placeholder drawable.
			cell.setImageResource(R.drawable.thumbnail);
		}
		mark(cell, position);
		cell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCellClick(cell, position);
			}
		});
		return cell;
	}

	/**
	 * Hook for subclasses; GalleryVideoAdapter returns a video frame here instead.
	 */
	protected Bitmap loadThumbnail(String path) {
		return ImageUtils.loadThumbnailBitmap(path, activity, false);
	}

	protected void onCellClick(ImageView cell, int position) {
		Integer state = selected.get(position);
		// Synced photos cannot be unselected or queued again, so taps on them do nothing.
		if (state == PhotoGridActivity.IMAGE_SYNCED) {
			return;
		}
		if (state == PhotoGridActivity.IMAGE_TO_SYNC) {
			selected.remove(position);
		} else {
			selected.put(position, PhotoGridActivity.IMAGE_TO_SYNC);
		}
		mark(cell, position);
	}

	private void mark(ImageView cell, int position) {
		Integer state = selected.get(position);
		if (state == PhotoGridActivity.IMAGE_SYNCED) {
			cell.setBackgroundColor(SYNCED_COLOR);
		} else if (state == PhotoGridActivity.IMAGE_TO_SYNC) {
			cell.setBackgroundColor(SELECTED_COLOR);
		} else {
			cell.setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
