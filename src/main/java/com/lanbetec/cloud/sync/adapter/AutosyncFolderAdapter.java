/*
 * Backs a list of image folders, one row per key of the folder-to-paths map. Each row shows the
 * folder's last path segment, uploaded/total counts for photos and videos, an Auto Sync checkbox
 * and a strip of up to four thumbnails. Upload status comes from the synced-files map read once in
 * the constructor. The checkbox state is read from and written to the autosync preferences file,
 * keyed by the full folder path. getView draws the thumbnails into one composite bitmap cached per
 * row position, while getViewWithImageViews stacks separate ImageViews cached per file path, both
 * in one byte-bounded LruCache.
 */
package com.lanbetec.cloud.sync.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the list of image folders with their auto sync options.
 *
 */
public class AutosyncFolderAdapter extends BaseAdapter {

	/**
	 * Name of the preferences file holding one boolean per folder path, written by the checkbox
	 * listener and read when a row is built.
	 */
	public static final String AUTOSYNC_PREFS_NAME = "autosyncPrefsFile";

	private Context context;
	private MainActivity parentActivity;

	/**
	 * Folder path to the file paths in it; row positions index the keys in this map's iteration
	 * order, so that order must stay stable while the adapter is in use.
	 */
	private Map<String, ArrayList<String>> imageMap;
	/**
	 * Maps a file's path to a non-null value when it has been uploaded; only non-null lookups are
	 * counted.
	 */
	private Map<String, String> uploadedFiles;
	private SharedPreferences generalPrefs;
	private SharedPreferences appSettings;
	private SharedPreferences autoSyncPrefs;

	/**
	 * Thumbnail edge in pixels, about a third of the screen's short side; e.g. a 1080-pixel short
	 * side gives 360 - 2 = 358.
	 */
	private int imageViewSize;

	/**
	 * Width of the composite strip as a multiple of imageViewSize, with 4 in landscape.
	 */
	private float bitmapMultiple = 2.5f;
	/**
	 * Fraction of imageViewSize each thumbnail is shifted right from the previous one in the
	 * composite, with .8 in landscape.
	 */
	private float overlapPercentage = .5f;

	/**
	 * Read once at construction; when true every row's checkbox is shown checked and cannot be
	 * toggled.
	 */
	private boolean syncAll;

	/**
	 * Shared by both row builders: getView stores composites under the row position as a string,
	 * getViewWithImageViews stores single thumbnails under file paths.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	public AutosyncFolderAdapter(MainActivity ctx,
			Map<String, ArrayList<String>> imagePaths) {
		this.parentActivity = ctx;
		this.context = ctx.getBaseContext();
		this.imageMap = imagePaths;

		// Any failure while loading the synced-files map is ignored and leaves the field null,
		// which the next check turns into an empty map so all upload counts read zero.
		try {
			this.uploadedFiles = Utils.deserializeSyncedFiles(
					Utils.SYNCED_FILES, this.context);
		} catch (Exception e) {
		}
		if (this.uploadedFiles == null) {
			this.uploadedFiles = new HashMap<String, String>();
		}

		generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		appSettings = context.getSharedPreferences("gcsPrefsFile", 0);
		autoSyncPrefs = context.getSharedPreferences(AUTOSYNC_PREFS_NAME, 0);

		// Subtracting 2 keeps three thumbnails slightly under the short side.
		imageViewSize = Utils.getShortSide(context) / 3;
		imageViewSize = imageViewSize - 2;

		// Orientation is sampled only here, so the strip sizes match the orientation the adapter
		// was created in.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			overlapPercentage = .8f;
			bitmapMultiple = 4;
		}

		// use 1/8th of the available memory for this memory cache.
		ActivityManager am = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass();
		// The memory class is in megabytes; e.g. 64 gives 67108864 bytes and a cache budget of
		// 8388608 bytes.
		int maxMem = 1024 * 1024 * memClass;
		final int cacheSize = maxMem / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Counts bytes so the budget above is in bytes; a 358-pixel-tall composite 895 pixels
			// wide in ARGB_8888 costs 895 * 4 * 358 = 1281640 bytes, so about six fit.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		syncAll = generalPrefs.getBoolean("syncAll", false);

	}

	@Override
	public int getCount() {
		// One row per folder key.
		return imageMap.keySet().size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds the same row as getView, but renders thumbnails as separate overlapping ImageViews
	 * inside a horizontal scroller instead of one composite bitmap.
	 */
	public View getViewWithImageViews(int position, View convertView, ViewGroup parent) {

		LinearLayout layout = null;

		// Looks up the folder by its position in the key order; the array is rebuilt on every
		// call.
		final List<String> filePaths = imageMap.get(imageMap.keySet()
				.toArray()[position]);

		int uploadedPhotos = 0;
		// Counts every listed path that has an upload record, without splitting photos from
		// videos.
		for (String path : filePaths) {
			if (uploadedFiles.get(path) != null) {
				uploadedPhotos++;
			}
		}
		int totalPhotos = filePaths.size();

		int totalVideos = 0;
		int uploadedVideos = 0;
		// Videos are counted by scanning the directory that holds the first listed file, not from
		// the list itself.
		if (filePaths.size() > 0) {
			File[] folderItems = new File(filePaths.get(0)).getParentFile()
					.listFiles();
			if (folderItems != null) {
				for (int j = 0; j < folderItems.length; j++) {
					if (ImageUtils.isVideoFileType(folderItems[j]
							.getAbsolutePath())) {
						totalVideos++;
						if (uploadedFiles.get(folderItems[j].getAbsolutePath()) != null) {
							uploadedVideos++;
						}
					}
				}
			}
		}

		// The tag is the Integer position set when the row was built. A reused row is returned as
		// is, so its counts and checkbox are those from when it was created.
		if (convertView != null) {
			layout = (LinearLayout) convertView;
			// A recycled view showing another position must be rebuilt.
			int tag = (Integer) layout.getTag();
			if (tag != position) {
				layout = null;
			}
		}

		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setTag(position);

			LinearLayout labelLinearLayout = new LinearLayout(context);
			LinearLayout photoInfoLinearLayout = new LinearLayout(context);
			LinearLayout videoInfoLinearLayout = new LinearLayout(context);
			labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
			labelLinearLayout.setPadding(0, 0, 10, 0);

			// Label TextView
			String imageFolderName = (String) imageMap.keySet().toArray()[position];
			int index = imageFolderName.lastIndexOf("/");
			String subFolderName = imageFolderName.substring(index + 1, imageFolderName.length());
			TextView folderName = new TextView(context);
			folderName.setText(subFolderName);
			folderName.setPadding(0, 0, 0, 3);
			labelLinearLayout.addView(folderName);
			// End Label TextView

			// Photo info TextViews
			Drawable folderImage = context.getApplicationContext()
					.getResources().getDrawable(R.drawable.folder_icon2);
			ImageView folderIcon = new ImageView(context);
			folderIcon.setImageDrawable(folderImage);

			Drawable videoImage = context.getResources().getDrawable(R.drawable.folder_video);
			ImageView videoIcon = new ImageView(context);
			videoIcon.setImageDrawable(videoImage);

			TextView photoInfo = new TextView(context);
			// Photo figures are the list totals minus the directory's video figures; e.g. 10 paths
			// with 6 uploaded and 3 videos with 2 uploaded show "4/7" and "2/3".
			photoInfo.setText(String.valueOf(uploadedPhotos - uploadedVideos)
					+ "/" + String.valueOf(totalPhotos - totalVideos));
			photoInfo.setPadding(5, 0, 5, 0);

			TextView videoInfo = new TextView(context);
			videoInfo.setText(String.valueOf(uploadedVideos) + "/"
					+ String.valueOf(totalVideos));
			videoInfo.setPadding(5, 0, 5, 0);

			photoInfoLinearLayout.addView(folderIcon);
			photoInfoLinearLayout.addView(photoInfo);

			videoInfoLinearLayout.addView(videoIcon);
			videoInfoLinearLayout.addView(videoInfo);

			labelLinearLayout.addView(photoInfoLinearLayout);
			labelLinearLayout.addView(videoInfoLinearLayout);

			// End Photo info TextViews

			// Autosync checkbox
			LinearLayout autoSyncLinearLayout = new LinearLayout(context);
			autoSyncLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView autoSyncLabel = new TextView(context);
			autoSyncLabel.setText("Auto Sync");
			autoSyncLabel.setPadding(5, 0, 5, 0);
			autoSyncLinearLayout.addView(autoSyncLabel);

			CheckBox checkbox = new CheckBox(context);
			// The tag carries the full folder path, which the checkbox listener uses as the
			// preference key.
			checkbox.setTag(imageFolderName);
			checkbox.setOnClickListener(mCheckboxListener);
			if (syncAll == true) {
				// all are checked for sync, so it would not be correct to pull
				// the status from preferences.
				checkbox.setChecked(true);
				checkbox.setClickable(false);
			} else {
				checkbox.setChecked(autoSyncPrefs.getBoolean(imageFolderName,
						false));
			}
			autoSyncLinearLayout.addView(checkbox);
			labelLinearLayout.addView(autoSyncLinearLayout);
			// End Autosync checkbox

			// Overlapping thumbnails of up to 4 files
			RelativeLayout imageLayout = new RelativeLayout(context);

			// Added from index 3 down to 0, so the first file is added last and drawn on top at
			// the left.
			for (int j = 3; j >= 0; j--) {
				if (j < filePaths.size()) {

					ImageView image = new ImageView(context);
					image.setLayoutParams(new ViewGroup.LayoutParams(imageViewSize,
							imageViewSize));

					Bitmap bm = null;
					Drawable d = null;

					String path = filePaths.get(j);

					// Videos and other files are loaded with different final flags; a loaded
					// thumbnail is cached under its path so later rows reuse it.
					if (mMemoryCache.get(path) == null) {
						if (ImageUtils.isVideoFileType(path)) {
							bm = ImageUtils.loadThumbnailBitmap(path,
									parentActivity, false);
						} else {
							bm = ImageUtils.loadThumbnailBitmap(path,
									parentActivity, true);
						}

						if (bm != null) {
							mMemoryCache.put(path, bm);
						}

					} else {
						bm = mMemoryCache.get(path);
					}

					if (bm != null) {
						image.setImageBitmap(bm);
					} else {
						d = context.getApplicationContext().getResources()
								.getDrawable(R.drawable.thumbnail);
						image.setImageDrawable(d);
					}

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							imageViewSize, imageViewSize);
					// Each thumbnail is offset by 90% of its width; with imageViewSize 358 the
					// step is 322, so index 3 starts at 966.
					int padding = (int) (imageViewSize * .90);

					lp.setMargins(padding * j, 0, 0, 0);

					image.setLayoutParams(lp);
					imageLayout.addView(image);

				}
			}

			Map<String, Object> imageTag = new HashMap<String, Object>();
			// The click listener reads the paths back from this map under the same "imageUrls"
			// key.
			imageTag.put("imageUrls", filePaths);
			imageLayout.setTag(imageTag);

			imageLayout.setOnClickListener(mGalleryListener);

			HorizontalScrollView scroller = new HorizontalScrollView(context);
			scroller.addView(imageLayout);
			layout.addView(labelLinearLayout);
			layout.addView(scroller);

		}

		return layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		LinearLayout layout = null;

		// Same folder lookup and counting as getViewWithImageViews; see there for the worked
		// counts.
		final List<String> filePaths = imageMap.get(imageMap.keySet()
				.toArray()[position]);

		int uploadedPhotos = 0;
		for (String path : filePaths) {
			if (uploadedFiles.get(path) != null) {
				uploadedPhotos++;
			}
		}
		int totalPhotos = filePaths.size();

		int totalVideos = 0;
		int uploadedVideos = 0;
		if (filePaths.size() > 0) {
			File[] folderItems = new File(filePaths.get(0)).getParentFile()
					.listFiles();
			if (folderItems != null) {
				for (int j = 0; j < folderItems.length; j++) {
					if (ImageUtils.isVideoFileType(folderItems[j]
							.getAbsolutePath())) {
						totalVideos++;
						if (uploadedFiles.get(folderItems[j].getAbsolutePath()) != null) {
							uploadedVideos++;
						}
					}
				}
			}
		}

		// Integer tag holds the position the row was built for; a row built for another position
		// is discarded and a new one is created.
		if (convertView != null) {
			layout = (LinearLayout) convertView;
			// The following lines are necessary because getView is not
			// called sequentially. Without this, duplicate content can
			// be displayed because this view may be recycled.
			int tag = (Integer) layout.getTag();
			if (tag != position) {
				// This view has been recycled and must be recreated.
				layout = null;
			}
		}

		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setTag(position);

			LinearLayout labelLinearLayout = new LinearLayout(context);
			LinearLayout photoInfoLinearLayout = new LinearLayout(context);
			LinearLayout videoInfoLinearLayout = new LinearLayout(context);
			labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
			labelLinearLayout.setPadding(0, 0, 10, 0);

			// Label TextView
			String imageFolderName = (String) imageMap.keySet().toArray()[position];
			int index = imageFolderName.lastIndexOf("/");
			String subFolderName = imageFolderName.substring(index + 1, imageFolderName.length());
			TextView folderName = new TextView(context);
			folderName.setText(subFolderName);
			folderName.setPadding(0, 0, 0, 3);
			labelLinearLayout.addView(folderName);
			// End Label TextView

			// Photo info TextViews
			Drawable folderImage = context.getApplicationContext()
					.getResources().getDrawable(R.drawable.folder_icon2);
			ImageView folderIcon = new ImageView(context);
			folderIcon.setImageDrawable(folderImage);

			Drawable videoImage = context.getResources().getDrawable(R.drawable.folder_video);
			ImageView videoIcon = new ImageView(context);
			videoIcon.setImageDrawable(videoImage);

			TextView photoInfo = new TextView(context);
			photoInfo.setText(String.valueOf(uploadedPhotos - uploadedVideos)
					+ "/" + String.valueOf(totalPhotos - totalVideos));
			photoInfo.setPadding(5, 0, 5, 0);

			TextView videoInfo = new TextView(context);
			videoInfo.setText(String.valueOf(uploadedVideos) + "/"
					+ String.valueOf(totalVideos));
			videoInfo.setPadding(5, 0, 5, 0);

			photoInfoLinearLayout.addView(folderIcon);
			photoInfoLinearLayout.addView(photoInfo);

			videoInfoLinearLayout.addView(videoIcon);
			videoInfoLinearLayout.addView(videoInfo);

			labelLinearLayout.addView(photoInfoLinearLayout);
			labelLinearLayout.addView(videoInfoLinearLayout);

			// End Photo info TextViews

			// Autosync checkbox
			LinearLayout autoSyncLinearLayout = new LinearLayout(context);
			autoSyncLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView autoSyncLabel = new TextView(context);
			autoSyncLabel.setText("Auto Sync");
			autoSyncLabel.setPadding(5, 0, 5, 0);
			autoSyncLinearLayout.addView(autoSyncLabel);

			CheckBox checkbox = new CheckBox(context);
			checkbox.setTag(imageFolderName);
			checkbox.setOnClickListener(mCheckboxListener);
			if (syncAll == true) {
				// all are checked for sync, so it would not be correct to pull
				// the status from preferences.
				checkbox.setChecked(true);
				checkbox.setClickable(false);
			} else {
				checkbox.setChecked(autoSyncPrefs.getBoolean(imageFolderName,
						false));
			}
			autoSyncLinearLayout.addView(checkbox);
			labelLinearLayout.addView(autoSyncLinearLayout);
			// End Autosync checkbox

			// Create a bitmap to display in the gallery, composing a maximum of 4 files
			Bitmap bmOverlay = mMemoryCache.get(String.valueOf(position));

			if (bmOverlay == null) {
				// Width is imageViewSize times bitmapMultiple; e.g. 358 * 2.5 = 895 in portrait,
				// 358 * 4 = 1432 in landscape.
				bmOverlay = Bitmap.createBitmap((int) ((double) imageViewSize * bitmapMultiple),
						imageViewSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmOverlay);

				// Loop through up to 4 files and overlay them on a canvas,
				// then save in memory cache
				for (int j = 3; j >= 0; j--) {
					if (j < filePaths.size()) {

						Bitmap bm = null;

						String path = filePaths.get(j);

						if (ImageUtils.isVideoFileType(path)) {
							bm = ImageUtils.loadThumbnailBitmap(path, parentActivity, true);
						} else {
							bm = ImageUtils.loadThumbnailBitmap(path, parentActivity, true);
						}

						if (bmOverlay == null) {
							bmOverlay = Bitmap.createBitmap(bm.getWidth() * 4, bm.getHeight(), bm.getConfig());
							canvas = new Canvas(bmOverlay);
						}

						// Horizontal step and vertical inset per index; with 358 in portrait the
						// step is 179 and the inset 14, so index 3 is a 274-pixel square drawn at
						// x 537, y 42, ending at 811 within the 895 width.
						int padding = (int) ((double) imageViewSize * overlapPercentage);
						int lowerOverlap = (int) (imageViewSize * 0.04);

						// A file without a thumbnail falls back to the placeholder resource, so
						// every slot is drawn.
						if (bm == null) {
							bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail);

						}

						// Each later index is shrunk by twice its inset, keeping it centred
						// vertically inside the strip height.
						bm = Bitmap.createScaledBitmap(bm, imageViewSize - (lowerOverlap * j * 2),
								imageViewSize - (lowerOverlap * j * 2), false);

						canvas.drawBitmap(bm, padding * j, lowerOverlap * j, null);

					}
				}

				// Stored only after all slots are drawn, so a cached composite is always complete.
				mMemoryCache.put(String.valueOf(position), bmOverlay);

			}

			// The tag map lets the gallery listener recover this folder's paths from the clicked
			// view.
			Map<String, Object> imageTag = new HashMap<String, Object>();
			imageTag.put("imageUrls", filePaths);

			layout.addView(labelLinearLayout);

			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(imageViewSize * 4, imageViewSize);
			ImageView image = new ImageView(context);
			image.setImageBitmap(bmOverlay);
			image.setAdjustViewBounds(true);
			image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			image.setTag(imageTag);
			image.setOnClickListener(mGalleryListener);
			layout.addView(image);

		}

		return layout;
	}

	/**
	 * Opens the photo grid for the clicked row; the cast to ArrayList holds because the map's
	 * values are declared as ArrayList, which putStringArrayListExtra requires.
	 */
	private View.OnClickListener mGalleryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<String> imageUrls = (ArrayList<String>) ((Map<String, Object>) v.getTag()).get("imageUrls");
			Intent intent = new Intent(context, PhotoGridActivity.class);
			intent.putStringArrayListExtra("imageUrls", imageUrls);
			parentActivity.startActivity(intent);
		}
	};

	/**
	 * Validates prerequisites, stores the checkbox state under the folder path, and schedules
	 * alarms when the box ends up checked.
	 */
	private View.OnClickListener mCheckboxListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox check = (CheckBox) v;

			// The upload folder id is taken from settings first, then from the "Drive Sync Images"
			// entry of the synced-files map; a failure there leaves it null.
			String folderId = appSettings.getString("Drive Sync Images", null);
			if (folderId == null) {
				// double-check synced files
				try {
					folderId = Utils
							.deserializeSyncedFiles(Utils.SYNCED_FILES, context)
							.get("Drive Sync Images");
				} catch (Exception e) {
				}
			}

			String accountName = appSettings.getString("accountName", null);
			String title;
			String message;
			// A missing upload folder is reported before a missing account, and either case
			// unchecks the box so the value saved below is false.
			if (folderId == null) {
				title = "Upload Folder Not Selected";
				message = "You must select an upload folder before auto sync can be enabled.";
				Utils.showFolderSelectAlert(parentActivity, title, message);
				check.setChecked(false);
			} else if (accountName == null) {
				title = "Enable Auto Sync Error";
				message = "You must select a Google account before auto sync can be enabled.";
				Utils.showAlert(parentActivity, title, message);
				check.setChecked(false);
			}

			boolean isChecked = check.isChecked();
			String key = (String) check.getTag();

			// The state is written in every case, including after an alert has cleared it; commit
			// writes synchronously before alarms are scheduled.
			SharedPreferences.Editor edit = autoSyncPrefs.edit();
			edit.putBoolean(key, isChecked);
			edit.commit();

			// Unchecking only stores false here; alarms are scheduled only when the box remains
			// checked.
			if (isChecked) {
				AlarmReceiver.scheduleAlarms(
						parentActivity.getApplicationContext(), false);
			}
		}
	};
}
