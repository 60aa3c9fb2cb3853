/*
 * Builds the rows of a folder list: one row per key of imageMap, in the map's key iteration order,
 * then one extra row for videoList when it is non-empty. A folder row shows synced/total counts
 * for pictures and videos, a sync button and a strip of up to four stacked thumbnails drawn into
 * one bitmap. The video row shows up to eleven overlapping video thumbnails in a horizontal
 * scroller. Both kinds of bitmap share one byte-sized LruCache. Click listeners read the map
 * stored in the clicked view's tag: the sync button checks running tasks and the network, then
 * asks for confirmation and starts UploadActivity for a result, while thumbnail clicks open
 * PhotoGridActivity.
 */
package com.lanbetec.cloud.sync.adapter;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.UploadActivity;
import com.lanbetec.cloud.sync.task.AutoDownloadTask;
import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryFolderAdapter extends BaseAdapter 
{
	/**
	 * Keyed by folder path; the text after the last slash becomes the row title. The key order
	 * must stay the same between getCount and getView, because rows are found by index into
	 * keySet().
	 */
	private Map<String, ArrayList<String>> imageMap = null;
	private ArrayList<String> videoList = null;
	/**
	 * A path counts as synced when its value is non-null; this snapshot is loaded once, so counts
	 * do not change until a new adapter is built.
	 */
	private Map<String, String> uploadedFiles;
	private MainActivity parentActivity;
	private Context context;
	private SharedPreferences prefs;
	private int imageViewSize;
	
	/**
	 * Width of the stacked-thumbnail bitmap as a multiple of imageViewSize: 2.5 in portrait,
	 * raised to 4 in landscape by the constructor.
	 */
	private float bitmapMultiple = 2.5f;
	/**
	 * Horizontal step between stacked thumbnails, as a fraction of imageViewSize.
	 */
	private float overlapPercentage = 0.5f;
	
	private int buttonWidth;
	
	/**
	 * Holds folder composites under their row position as a string and video thumbnails under
	 * their file path, all within one byte budget.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	public GalleryFolderAdapter(MainActivity act, Map<String, ArrayList<String>> map, ArrayList<String> videoList) 
	{
		this.context = act.getBaseContext();
		this.imageMap = map;
		this.videoList = videoList;
		this.parentActivity = act;
		
		try
		{
			// Any load failure is swallowed; the null check below then falls back to an empty map,
			// so every file counts as unsynced.
			this.uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, act);
		}
		catch(Exception e) { }
		
		if(this.uploadedFiles == null)
			this.uploadedFiles = new HashMap<String, String>();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(act);
		
		int shortDimension = Utils.getShortSide(context);
		// Three thumbnails across the short side, less 2 px; for example, a short side of 720
		// gives 238.
		imageViewSize =  (shortDimension / 3) - 2;
		
		// In landscape the composite is wider and the thumbnails spread further: with a size of
		// 238, portrait gives a 595 px bitmap with a 119 px step, and landscape gives 952 px with
		// a 190 px step.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			overlapPercentage = 0.8f;
			bitmapMultiple = 4;
		}
		
		int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes, so the cache gets one eighth of it in bytes; for
		// example, 64 gives 8,388,608.
		int cacheSize = 1024 * 1024 * memClass / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) 
		{
			// For example, a 595x238 ARGB_8888 composite has 2,380 row bytes and weighs 566,440
			// bytes.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) 
			{
			    // The cache size will be measured in bytes rather than number of items.
			    return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 100 dp converted to pixels; at density 2.0 the button is 200 px wide.
		buttonWidth = (int) (100 * metrics.density);
	}
	
	@Override
	public int getCount() 
	{
		// One row per folder, plus the videos row when there are videos.
		return imageMap.keySet().size() + (videoList != null && videoList.size() > 0 ? 1 : 0);
	}

	@Override
	public Object getItem(int position) 
	{
		return position;
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;
		// Positions below the folder count map to folders; the single position after them is the
		// video row.
		if(position < imageMap.size())
		{
			List<String> imageUrls = imageMap.get(imageMap.keySet().toArray()[position]);
			view = getPhotoView(imageUrls, position, convertView);
		}
		else
		{
			view = getVideoView(videoList, position, convertView);
		}
		
		return view;
	}
	
	private View getPhotoView(List<String> imageUrls, int position, View convertView)
	{
		// Counts every listed path found in uploadedFiles, videos included if the list holds any.
		int uploadedCount = 0;
		for(String f : imageUrls)
		{
			if(uploadedFiles.get(f) != null)
				uploadedCount++;
		}
		
		int videoCount = 0;
		int videoUploadCount = 0;
		if(imageUrls.size() > 0)
		{
			// Video counts come from scanning the folder on disk that holds the first listed file,
			// not from the list itself; listFiles may return null, and then both counts stay zero.
			File parentDir = (new File(imageUrls.get(0))).getParentFile();
			File[] files = parentDir.listFiles();
			for(int i = 0; files != null && i < files.length; i++) 
			{
				if(ImageUtils.isVideoFileType(files[i].getAbsolutePath()))
				{
					videoCount++;
					if(uploadedFiles.get(files[i].getAbsolutePath()) != null)
						videoUploadCount++;
				}
			}
		}
		
		List<String> unsyncedImageUrls = new ArrayList<String>();
		
		// A recycled row is reused only if it was built for this same position; otherwise a new
		// row is built. The Integer tag is unboxed for the comparison.
		LinearLayout parentLayout = null;
		if(convertView != null)
		{
			parentLayout = (LinearLayout)convertView;
			Integer pos = (Integer) parentLayout.getTag();
			if(pos != position)
			{
				parentLayout = null;
			}
		}
		
		
		//Add the folder view stuff if it isn't already there
		if(parentLayout == null)
		{
			parentLayout = new LinearLayout(context);
			parentLayout.setTag(position);
			
			LinearLayout folderLayout = new LinearLayout(context);
			LinearLayout photoCountLayout = new LinearLayout(context);
			LinearLayout videoLayout = new LinearLayout(context);
			
			folderLayout.setOrientation(LinearLayout.VERTICAL);	
			folderLayout.setPadding(0, 0, 10, 0);
			String parentFolder = (String) imageMap.keySet().toArray()[position];
			// If the path has no slash, lastIndexOf gives -1 and the whole path is used.
			String foldername = parentFolder.substring(parentFolder.lastIndexOf("/") + 1, parentFolder.length());
			TextView titleView = new TextView(context);
			titleView.setText(foldername);
			folderLayout.addView(titleView);
			
			Drawable resIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.folder_icon2);
			ImageView folderIcon = new ImageView(context);
			folderIcon.setImageDrawable(resIcon);
			
			Drawable resVideo = context.getResources().getDrawable(R.drawable.folder_video);
			ImageView videoIcon = new ImageView(context);
			videoIcon.setImageDrawable(resVideo);
			
			TextView pictureCountView = new TextView(context);
			// Picture counts are the totals minus the video counts: 5 uploaded with 2 uploaded
			// videos, out of 12 files with 3 videos, shows "3/9".
			pictureCountView.setText((uploadedCount - videoUploadCount) + "/" + (imageUrls.size() - videoCount));
			pictureCountView.setPadding(5, 0, 5, 0);
			TextView videoCountView = new TextView(context);
			videoCountView.setText(videoUploadCount + "/" + videoCount);
			videoCountView.setPadding(5, 0, 5, 0);
			
			photoCountLayout.addView(folderIcon);
			photoCountLayout.addView(pictureCountView);
			videoLayout.addView(videoIcon);
			videoLayout.addView(videoCountView);
			
			folderLayout.addView(photoCountLayout);
			folderLayout.addView(videoLayout);
			
			Button b = new Button(context);
			b.setOnClickListener(mSyncListener);
			b.setTextColor(Color.WHITE);
			b.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			//Disable the option for the button if there are no files to upload
			int filesToUpload = 0;
			boolean disableButton = true;
			double megabytes = 0;
			// These preferences decide whether PNG and GIF files are eligible for upload.
			boolean allowPng = prefs.getBoolean("allowPng", false);
			boolean allowGif = prefs.getBoolean("allowGif", false);
			for(String i : imageUrls)
			{
				// A file is queued only if it is unsynced and of an allowed type. Its size is
				// summed in bytes here and converted to megabytes after the loop.
				if(uploadedFiles.get(i) == null && ImageUtils.isAllowableImageFileType(i, allowPng, allowGif))
				{
					disableButton = false;
					megabytes += new File(i).length();
					filesToUpload++;
					unsyncedImageUrls.add(i);
				}
			}
			
			b.setEnabled(!disableButton);
			if(!disableButton)
			{
				// "Update" when some listed files are not queued because they are already synced
				// or of a disallowed type; for example, 4 eligible out of 10 gives "Update". "Sync
				// All" when every listed file is queued.
				if(filesToUpload < imageUrls.size())
					b.setText("Update");
				else
					b.setText("Sync All");
			}
			else
			{
				b.setText("Done");
			}
			
			// Bytes to megabytes: 3,145,728 becomes 3.0.
			megabytes = megabytes / 1024 / 1024;
			
			// mSyncListener reads these keys and casts unsyncedCount to Integer and megabytes to
			// Double, so the names and boxed types must stay matched.
			HashMap<String, Object> tag = new HashMap<String, Object>();
			tag.put("imageUrls", unsyncedImageUrls);
			tag.put("subFolderName", foldername);
			tag.put("unsyncedCount", filesToUpload);
			tag.put("megabytes", megabytes);
			
			b.setTag(tag);
			folderLayout.addView(b);
			
			//Get the image, or create it
			Bitmap bmOverlay = mMemoryCache.get(position + "");
			if(bmOverlay == null)
			{
				bmOverlay = Bitmap.createBitmap((int) (imageViewSize * bitmapMultiple), imageViewSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmOverlay);
	
				// Draws from index 3 down to 0, so the first file is painted last and ends up on
				// top. Each deeper thumbnail is smaller and offset right and down; with a size of
				// 238 the small step is 9, so i=3 gives a 184 px thumbnail at (357, 27).
				for(int i = 3; i >= 0; i--)
				{
					if(i < imageUrls.size())
					{
						String url = imageUrls.get(i);
						
						Bitmap bitmap;
						if(!ImageUtils.isVideoFileType(url))
						{
							bitmap = ImageUtils.loadThumbnailBitmap(url, parentActivity, true);
						}
						else
						{
							bitmap = ImageUtils.loadThumbnailBitmap(url, parentActivity, true);
						}
						
						if(bmOverlay == null)
						{
							bmOverlay = Bitmap.createBitmap(bitmap.getWidth() * 4, bitmap.getHeight(), bitmap.getConfig());
							canvas = new Canvas(bmOverlay);
						}
						
						int overlap = (int) (imageViewSize * overlapPercentage);
						int lowerOverlap = (int) (imageViewSize * 0.04);
						// A thumbnail that fails to load is replaced by the bundled placeholder
						// drawable.
						if(bitmap == null)
							bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail);

						canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, imageViewSize - (lowerOverlap * i * 2), imageViewSize - (lowerOverlap * i * 2), false), (overlap * i), (lowerOverlap * i), null);
					}
				}
				
				mMemoryCache.put(position + "", bmOverlay);
			}
		
			// The gallery tag carries the full folder list, synced files included, unlike the
			// button's unsynced list.
			HashMap<String, Object> imageTag = new HashMap<String, Object>();
			imageTag.put("imageUrls", imageUrls);
	
			parentLayout.addView(folderLayout);
			
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(imageViewSize * 4, imageViewSize);
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bmOverlay);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setTag(imageTag);
			imageView.setOnClickListener(mGalleryListener);
			
			parentLayout.addView(imageView);
		}
		
		return parentLayout;
	}
	
	/**
	 * Builds the video row, reusing a recycled view only when it was built for the same position.
	 */
	private View getVideoView(List<String> videoUrls, int position, View convertView)
	{
		LinearLayout parentLayout = null;
		if(convertView != null)
		{
			parentLayout = (LinearLayout)convertView;
			Integer pos = (Integer) parentLayout.getTag();
			if(pos != position)
			{
				parentLayout = null;
			}
		}
		
		if(parentLayout == null)
		{
			parentLayout = new LinearLayout(context);
			parentLayout.setTag(position);
			
			LinearLayout folderLayout = new LinearLayout(context);
			LinearLayout photoCountLayout = new LinearLayout(context);
			
			folderLayout.setOrientation(LinearLayout.VERTICAL);	
			folderLayout.setPadding(0, 0, 10, 0);
			TextView titleView = new TextView(context);
			titleView.setText("Videos");
			folderLayout.addView(titleView);
			
			Drawable resIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.folder_icon2);
			ImageView folderIcon = new ImageView(context);
			folderIcon.setImageDrawable(resIcon);
			TextView pictureCountView = new TextView(context);
			// Shows only the total number of videos, with no synced count.
			pictureCountView.setText(videoUrls.size() + "");
			pictureCountView.setPadding(5, 0, 5, 0);
			
			photoCountLayout.addView(folderIcon);
			photoCountLayout.addView(pictureCountView);
			
			folderLayout.addView(photoCountLayout);
			
			RelativeLayout scrollLayout = new RelativeLayout(context);		        
				      
			// Adds up to eleven thumbnails from index 10 down to 0; later children of a
			// RelativeLayout are drawn above earlier ones, so the first video sits on top.
			for(int i = 10; i >= 0; i--)
			{ 
				if(i < videoUrls.size())
				{
					ImageView imageView = new ImageView(context);
					String url = videoUrls.get(i);
					
					
					Bitmap vthumb;
					// Thumbnails are cached by path; a null result is not cached, so that video is
					// retried the next time the row is built.
					if(mMemoryCache.get(url) == null)
					{
						vthumb = ImageUtils.getVideoThumbnail(url, parentActivity);
						if(vthumb != null)
							mMemoryCache.put(url, vthumb);
					}
					else
					{
						vthumb = mMemoryCache.get(url);
					}
					
					if(vthumb != null)
					{
						imageView.setImageBitmap(vthumb);	
					}
					else
					{
						Drawable noImage = context.getApplicationContext().getResources().getDrawable(R.drawable.thumbnail);
						imageView.setImageDrawable(noImage);
					}
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageViewSize, imageViewSize);
					// The cast applies before the multiply: with a size of 238, the step is 202
					// px, so index 10 gets a left margin of 2,020 px.
					lp.setMargins((int) (imageViewSize * 0.85)  * i, 0, 0, 0);
					
					imageView.setLayoutParams(lp);
					scrollLayout.addView(imageView);	
				}

			}
			
			HashMap<String, Object> imageTag = new HashMap<String, Object>();
			imageTag.put("videoUrls", videoUrls);
			// The whole strip responds to clicks; the listener reads "videoUrls" from this tag.
			scrollLayout.setTag(imageTag);
			scrollLayout.setOnClickListener(mVideoListener);
			
			// Lets the overlapping strip grow wider than the screen and be scrolled.
			HorizontalScrollView scrollView = new HorizontalScrollView(context);
			scrollView.addView(scrollLayout);
			
			parentLayout.addView(folderLayout);
			parentLayout.addView(scrollView);
		}
		
		return parentLayout;
	}
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	private View.OnClickListener mSyncListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			
			// Manual uploads are refused while an auto sync, an auto download or another upload
			// task reports it is running.
			if(AutoSyncTask.isRunning || AutoDownloadTask.isRunning)
			{
				Utils.showAlert(parentActivity,
						"Auto Sync Task Running", 
						"An auto sync task is currently running.  You can't perform a manual " +
						"upload until the auto sync task is complete.");
			}
			else if(UploadActivity.isSyncTaskActive())
			{
				Utils.showAlert(parentActivity,
						"Sync Task Running", 
						"A sync task is currently running.  You can't perform another manual " +
						"upload until the sync task is complete.");
			}
			else
			{
				// Reads the tag built in getPhotoView; imageUrls there holds only the files queued
				// for upload.
				Map<String, Object> t = (Map<String, Object>) v.getTag();
				@SuppressWarnings("unchecked")
				ArrayList<String> imageUrls = (ArrayList<String>) t.get("imageUrls");

				String subFolderName = (String) t.get("subFolderName");
				int unsyncedCount = (Integer) t.get("unsyncedCount");
				double megabytes = (Double) t.get("megabytes");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				StringBuffer msg = new StringBuffer();
				msg.append("Would you like to sync the folder " + subFolderName + "?\n\n");
				msg.append("Unsynced Photos: " + unsyncedCount + "\n");
				// Formats with the default locale, so the decimal separator can vary.
				msg.append("Total size: " + String.format("%.2f", megabytes) + " MB");
				
				//Check for a cellular data connection
				boolean con3G = false;
				boolean conWifi = false;
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
				NetworkInfo.State wifi;

				// getNetworkInfo can return null, for example on a device without that network
				// type; the state then stays DISCONNECTED. A CONNECTING state counts as connected.
				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(mobileInfo != null)
				{
					mobile = mobileInfo.getState();
				}
				
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				wifi = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
					con3G = true;
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
					conWifi = true;

				//Warn about possible data charges when not on wifi
				if(!conWifi)
					msg.append("\n\nWarning: you are not connected to a Wifi network, data charges may apply.");
				
				
				builder.setTitle("Confirm Sync");
				builder.setMessage(msg);
				
				// The confirmation's Yes button uses this intent. Starting it with REQUEST_UPLOAD
				// returns the outcome to MainActivity's result handling.
				Intent intent = new Intent(parentActivity.getBaseContext(), UploadActivity.class);
				intent.putStringArrayListExtra("imageUrls", imageUrls);
				
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						parentActivity.startActivityForResult(intent, MainActivity.REQUEST_UPLOAD);
						dialog.dismiss();
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				// No network at all comes first, then mobile-only with the wifiOnly preference
				// set; only otherwise does the confirm dialog show, carrying the data-charge
				// warning when wifi is off.
				boolean wifiOnly = prefs.getBoolean("wifiOnly", false);

				if(!con3G && !conWifi) //No connectivity
				{
					Utils.showAlert(parentActivity,
							"No Network Connectivity", 
							"You are not currently connected to mobile data or wifi.");
				}
				else if(!conWifi && wifiOnly)
				{
					Utils.showAlert(parentActivity,
							"Wifi Only Selected", 
							"You are not currently not connected to a wifi network.");
				}
				else
				{
					alert.show();
				}
			}
		}	
	};
	
	private View.OnClickListener mGalleryListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Opens the photo grid with every file in the folder, taken from the thumbnail's tag.
			Map<String, Object> t = (Map<String, Object>) v.getTag();
			@SuppressWarnings("unchecked")
			ArrayList<String> urls = (ArrayList<String>) t.get("imageUrls");

			Intent intent = new Intent(parentActivity.getBaseContext(), PhotoGridActivity.class);
			intent.putStringArrayListExtra("imageUrls", urls);
			parentActivity.startActivity(intent);
		}		
	};
	
	private View.OnClickListener mVideoListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// The tag is the one set on the video strip's RelativeLayout in getVideoView.
			Map<String, Object> t = (Map<String, Object>) v.getTag();
			@SuppressWarnings("unchecked")
			ArrayList<String> urls = (ArrayList<String>) t.get("videoUrls");

			// The grid reads only "imageUrls"; it lists the videos of the first entry's folder.
			Intent intent = new Intent(parentActivity.getBaseContext(), PhotoGridActivity.class);
			intent.putStringArrayListExtra("imageUrls", urls);
			parentActivity.startActivity(intent);
		}		
	};
}
