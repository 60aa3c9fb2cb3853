/*
 * Static helpers for media files on external storage: cached square thumbnails, type checks by
 * file name ending, downscaling photos in place with selected EXIF tags kept, and deleting files
 * through the media store. loadThumbnailBitmap looks for a cached JPEG mirrored under the
 * .driveSync folder. On a miss, getCroppedBitmap decodes a video frame or a subsampled image,
 * built with getOptions and getScale, then centre-crops and scales it, and the result is written
 * to the cache. makeNoMedia marks that cache folder so media scanners skip it. deleteFile picks a
 * delete route by SDK level and storage location, then reports success only by whether the file is
 * gone.
 */
package com.lanbetec.cloud.sync.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to manipulate images
 */
public class ImageUtils {
	
	/**
	 * Creates .nomedia file to avoid scanning of that particular folder 
	 */
	public static void makeNoMedia() {
        // The marker sits in the cache root, so every mirrored thumbnail directory created beneath
        // it is covered by the same file.
        File nomediafile = new File(Environment.getExternalStorageDirectory() + "/.driveSync", ".nomedia");
        if(!nomediafile.exists()) {
        	try {
        		// The cache root may not exist yet, and createNewFile throws IOException when the
        		// parent directory is missing, so it is created first.
        		nomediafile.getParentFile().mkdirs();
        		nomediafile.createNewFile();
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Loads a thumbnail from cache if exists, either creates a new one based on size
	 * @param input_path
	 * @param activity
	 * @param reducedSize
	 * @return
	 */
	public static Bitmap loadThumbnailBitmap(String input_path, Activity activity, boolean reducedSize) {
		//size of the image is decided upon the screen's short side
		double size = Utils.getShortSide(activity)/2.8;

		File inputfile = new File(input_path);
		Bitmap retval = null;

		// The cache path appends the source path to the cache root plus ".tb", e.g.
		// "/sdcard/DCIM/a.jpg" becomes "<external>/.driveSync/sdcard/DCIM/a.jpg.tb", so each
		// source has exactly one cache file.
		String thumbnail_file = Environment.getExternalStorageDirectory() + "/.driveSync" + inputfile.getPath() + ".tb";
		File outputfile = new File(thumbnail_file);

		//if already exists, load from cache
		if(outputfile.exists()) {
			// The cached file's own bounds are read here, so the sample size is computed against
			// the stored thumbnail rather than the original.
			BitmapFactory.Options options = getOptions(outputfile.getAbsolutePath(), (int)size, (int)size);
			if(reducedSize) {
				// reducedSize overrides whatever getScale chose with a fixed 2, halving each side
				// of the decoded thumbnail.
				options.inSampleSize = 2;
			}
			retval = BitmapFactory.decodeFile(outputfile.getAbsolutePath(), options);
		} else {
			//if doesn't exists, create it
			Bitmap bitmap = getCroppedBitmap(input_path, size, activity);
			if(bitmap != null) {
				// Recreates the mirrored directory tree for the cache file; FileOutputStream fails
				// if it is missing.
				outputfile.getParentFile().mkdirs();
				try {
					OutputStream fOut = new FileOutputStream(outputfile);
					// Always JPEG at quality 50, whatever the source format, which is why cache
					// hits decode a JPEG even for PNG sources.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut); 
					fOut.flush();
					fOut.close();
				} catch(java.io.IOException ex) {}
				// The cropped bitmap is returned whether or not the cache write succeeded, because
				// write errors are swallowed above.
				retval = bitmap;
			}
			
		}

		// Null when decoding fails on either branch, or when cropping returned null.
		return retval;

	}
	
	/**
	 * Returns square cropped bitmap using size
	 * @param input
	 * @param size
	 * @param activity
	 * @return
	 */
	private static Bitmap getCroppedBitmap(String input, double size, Activity activity) {
		//cropped bitmap.
		Bitmap croppedBitmap = null;

		Bitmap bitmap = null;
		// Videos are handled by extension only; their bitmap is a frame thumbnail, while images
		// are decoded subsampled towards the target size.
		if(isVideoFileType(input)) {
			bitmap = getVideoThumbnail(input, activity);
		} else {
			BitmapFactory.Options options = getOptions(input, (int)size, (int)size);
			bitmap = BitmapFactory.decodeFile(input, options);
		}

		if(bitmap != null) {
			try {
				//Read the Exif orientation
				ExifInterface exif = new ExifInterface(input);

				// A missing orientation tag falls back to NORMAL, which leaves the matrix
				// unrotated.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				boolean landscape = false;
				
				// A square image counts as portrait; both crop branches give the same square in
				// that case.
				if(width > height) {
					landscape = true;
				} 

				Matrix matrix = new Matrix();
				// Only the three plain rotations are applied. Any other value, mirrored ones
				// included, is left unrotated.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.postRotate(270);
				}

				float	scale_factor;
				if(landscape) {
					// The factor maps the short side onto size. Example: a 400x300 bitmap with
					// size 200 is landscape, so the factor is 200/300, about 0.667, and the
					// 300x300 crop comes out at 200x200.
					scale_factor = (float)size / height;
				} else {
					scale_factor = (float)size / width;
				}

				matrix.postScale(scale_factor, scale_factor);

				if(landscape) {
					// The crop is centred horizontally: for 400x300 the x offset is (400-300)/2 =
					// 50, taking columns 50 to 349. Rotating a square crop does not change its
					// size.
					croppedBitmap = Bitmap.createBitmap(bitmap, ((width-height)/2), 0, height, height, matrix, true);
				} else {
					croppedBitmap = Bitmap.createBitmap(bitmap, 0, ((height-width)/2), width, width, matrix, true);
				}
				// Only the crop is kept; the subsampled source is released here.
				bitmap.recycle();

			} catch (IOException e) {}
		}

		// Null when decoding failed or when reading EXIF threw IOException, since the crop is
		// never made in that case.
		return croppedBitmap;
	}
	
	/**
	 * is that an image file
	 * @param filename
	 * @param allow_png
	 * @param allow_gif
	 * @return
	 */
	public static boolean isAllowableImageFileType(String filename, boolean allow_png, boolean allow_gif) {
		// Matching uses the bare ending without a dot, and only all-lower or all-upper case: "Jpg"
		// is rejected. Any path containing ".driveSync" is rejected whatever its ending, which
		// keeps the cache tree out.
		return 
				(filename.endsWith("jpg") || filename.endsWith("jpeg") || filename.endsWith("JPG") || filename.endsWith("JPEG") || 
						((filename.endsWith("png") || filename.endsWith("PNG")) && allow_png) || 
						((filename.endsWith("gif") || filename.endsWith("GIF")) && allow_gif)) && 
						(!filename.contains(".driveSync"));
	}
	
	/**
	 * is that a video file
	 * @param filename
	 * @return
	 */
	public static boolean isVideoFileType(String filename) {
		// Same suffix rule as the image check; getCroppedBitmap uses this to choose the video
		// thumbnail route.
		return 
				(filename.endsWith("3gp") || 
						filename.endsWith("3GP") || 
						filename.endsWith("mp4") || 
						filename.endsWith("MP4") || 
						filename.endsWith("mkv") || 
						filename.endsWith("MKV"));
	}
	
	/**
	 * gets mimetype
	 * @param filename
	 * @return
	 */
	public static String getMimeType(String filename) {
		// Unmatched names return the empty string; "jpeg", "mkv" and mixed-case endings all fall
		// through to it.
		String retval = "";
		if(filename.endsWith("jpg") || filename.endsWith("JPG")) {
			retval = "image/jpeg";
		} else if(filename.endsWith("png") || filename.endsWith("PNG")) {
			retval = "image/png";
		} else if(filename.endsWith("gif") || filename.endsWith("GIF")) {
			retval = "image/gif";
		} else if(filename.endsWith("3gp") || filename.endsWith("3GP")) {
			retval = "video/3gpp";
		} else if(filename.endsWith("mp4") || filename.endsWith("MP4")) {
			retval = "video/mp4v-es";
		}
		return retval;
	}
	
	/**
	 * whether to upload the file directly
	 * @param filename
	 * @return false for .3gp and .mp4 files, true otherwise
	 */
	public static boolean getDirectUpload(String filename) {
		// Defaults to true, so only 3gp and mp4 endings give false; the jpg and png branches just
		// confirm the default.
		boolean retval = true;
		if(filename.endsWith("jpg") || filename.endsWith("JPG")) {
			retval = true;
		} else if(filename.endsWith("png") || filename.endsWith("PNG")) {
			retval = true;
		} else if(filename.endsWith("3gp") || filename.endsWith("3GP")) {
			retval = false;
		} else if(filename.endsWith("mp4") || filename.endsWith("MP4")) {
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Gets the sample scale for the current image
	 * @param width
	 * @param height
	 * @param newMinWidth
	 * @param newMinHeight
	 * @return
	 */
	public static int getScale(int width, int height, int newMinWidth, int newMinHeight) {
		int scale = 1;
		// Sampling happens only when either side exceeds its target, and the ratio is taken from
		// the shorter source side. Example: 4000x3000 with target 300x300 uses height,
		// round(3000/300) = 10. A 500x100 image against 300x300 enters through width but rounds
		// 100/300 to 0.
		if(width > newMinWidth || height > newMinHeight) {
			if(width < height) {
				scale = Math.round((float)width / (float)newMinWidth);
			} else {
				scale = Math.round((float)height / (float)newMinHeight);
			}
		}
		return scale;
	}
	
	/**
	 *  Gets the options for the current image
	 * @param input
	 * @param width
	 * @param height
	 * @return
	 */
	public static BitmapFactory.Options getOptions(String input, int width, int height){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, without allocating pixels, so the
		// sample size is known before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(input, options);
		options.inSampleSize = getScale(options.outWidth, options.outHeight, width, height);
		// Must be reset, or the caller's decode with these options would return no bitmap.
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        return options;
	}
	
	/**
	 * load the main bitmap
	 * @param input
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap loadBitmap(String input, int width, int height) {
		// Reads the file twice: once for bounds inside getOptions, then for pixels.
		BitmapFactory.Options options = getOptions(input, width, height);
		return BitmapFactory.decodeFile(input, options);
	}
	
	/**
	 * thumbnail of the video
	 * @param path
	 * @param activity
	 * @return
	 */
	public static Bitmap getVideoThumbnail(String path, Activity activity) {
		  return ThumbnailUtils.createVideoThumbnail(path,MediaStore.Video.Thumbnails.MINI_KIND);
	}
	
	/**
	 * resize the photo to device resolution
	 * @param input
	 * @param context
	 * @return
	 * @throws IOException
	 */
	public static boolean resizePhoto(String input, Context context) throws IOException {
		boolean retval = false;
		// The target is the screen's long side in pixels, taken from the default display.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int longside = 0;
		if(width > height) {
			longside = width;
		} else {
			longside = height;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A fixed quarter sample keeps memory low; the result is scaled back up by the matrix
		// below.
		options.inSampleSize = 4;

		Bitmap bitmap = BitmapFactory.decodeFile(input, options);
		// Resizing happens only when the quarter-size bitmap, times four, still exceeds the screen
		// on both axes. Example: a 1080x1920 screen and a 4000x3000 photo decode to 1000x750, and
		// 4000 > 1080 and 3000 > 1920, so it proceeds.
		if(bitmap != null && 
				bitmap.getHeight() * 4 > height && bitmap.getWidth() * 4 > width) {
			// The tags are read before the file is overwritten, because Bitmap.compress writes a
			// JPEG without the old metadata.
			ExifInterface exif = new ExifInterface(input);
			String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			String exifLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String exifLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String exifLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String exifLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			String exifGPSDateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			String exifGPSTimeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
			String exifGPSAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			String exifGPSAltitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
			String exifGPSProcessingMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			String exifDateTime  = exif.getAttribute(ExifInterface.TAG_DATETIME);
			

			Matrix matrix = new Matrix();
			boolean landscape = false;

			if(bitmap.getWidth() > bitmap.getHeight()) {
				landscape = true;
			} 
			float scale_factor;

			if(landscape) {
				// The long side is scaled to the screen's long side: continuing the example,
				// 1920/1000 = 1.92 turns 1000x750 into 1920x1440.
				scale_factor = (float)longside / bitmap.getWidth();
			} else {
				scale_factor = (float)longside / bitmap.getHeight();
			}
			matrix.postScale(scale_factor, scale_factor);
			Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			File file = new File(input);
			
			// The original file is overwritten in place, always as JPEG at quality 85, whatever
			// its extension.
			OutputStream fOut = new FileOutputStream(file);
			resized.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
			// The newly written file is reopened so that the saved tags can be written back to it.
			ExifInterface newexif = new ExifInterface(input);

			if (exifOrientation != null) {
				newexif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
			}

			if(exifLatitude != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLatitude);
			}

			if(exifLatitudeRef != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLatitudeRef);
			}

			if(exifLongitude != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLongitude);
			}

			if(exifLongitudeRef != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLongitudeRef);
			}
			
			if(exifGPSDateStamp != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, exifGPSDateStamp);
			}
			
			if(exifGPSTimeStamp != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, exifGPSTimeStamp);
			}
			
			if(exifGPSAltitude != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifGPSAltitude);
			}
			
			if(exifGPSAltitudeRef != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, exifGPSAltitudeRef);
			}
			
			if(exifGPSProcessingMethod != null){
				newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, exifGPSProcessingMethod);
			}
			
			if(exifDateTime != null) {
				newexif.setAttribute(ExifInterface.TAG_DATETIME, exifDateTime);
			}
			// The dimension tags are set to the resized pixels, not the values read from the
			// original.
			newexif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(resized.getHeight()));
			newexif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(resized.getWidth()));
			// Rewrites the file with the restored tags; an IOException here, as from the earlier
			// writes, reaches the caller.
			newexif.saveAttributes();
			retval = true;
		}

		// False when the decode failed or the image was not larger than the screen; in both cases
		// the file is left untouched.
		return retval;
	}

	/**
	 * delete file depending on the type of OS/complete delete
	 * @param path
	 * @param context
	 * @return
	 */
	public static boolean deleteFile(String path, Context context) {
		boolean retval = false;
		// The secondary storage root comes from the SECONDARY_STORAGE environment variable and may
		// be null.
		String secondary_sd = System.getenv("SECONDARY_STORAGE");
		boolean after_kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		// On KitKat and later, paths on secondary storage skip both delete helpers, so the result
		// then rests only on the existence check.
		boolean provide_fail = after_kitkat && (secondary_sd != null && path.startsWith(secondary_sd));
		if(!after_kitkat) {
			deleteFileStandard(path, context);
		} else if(!provide_fail) {
			deleteFileViaContentProvider(path, context);	
		}
		
		File f = new File(path);	
		// The helpers' results are ignored; success means only that the path no longer exists, so
		// a path that never existed also reports true.
		boolean deleted = !f.exists();
		if(deleted) {
			retval = true;
		}
		return retval;
	}

	/**
	 * old file delete
	 * @param path
	 * @param context
	 */
	private static void deleteFileStandard(String path, Context context) {
		String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = { path };
        
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        // Looks up the image row whose DATA column equals the exact path.
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            // An indexed image is removed through its media store row rather than through
            // File.delete.
            contentResolver.delete(deleteUri, null, null);
        } else {
        	File f = new File(path);
        	// When the path has no image row, the file is deleted directly and then rescanned, so
        	// the media store can pick up the change.
        	f.delete();
        	String[] paths={path};
        	MediaScannerConnection.scanFile(context, paths, null, null);
        }
        c.close();
	}
	
	/**
	 * delete a file through the media content provider
	 * @param fullname
	 * @param context
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean deleteFileViaContentProvider(String fullname, Context context)
	{
	    boolean retVal = false;
	    Uri uri = getFileUri(context, fullname);
	    if (uri != null) {
	        try {
	            ContentResolver resolver = context.getContentResolver();

	            // mark the entry as an image before deleting it
	            ContentValues contentValues = new ContentValues();
	            // Every exception is swallowed below, so any failure simply leaves the result
	            // false.
	            contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
	                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
	            resolver.update(uri, contentValues, null, null);
	            // Only a positive row count counts as success; deleteFile checks the file itself
	            // instead.
	            int count = resolver.delete(uri, null, null);
	            if (count > 0)
	            	retVal = true;
	        } catch (Exception e) {
	        }
	    }
	    return retVal;
	}
	
	/**
	 * content uri of a file
	 * @param context
	 * @param fullname
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Uri getFileUri(Context context, String fullname)
	{
	    Uri uri = null;
	    Cursor cursor;
	    try {
	        ContentResolver contentResolver = context.getContentResolver();
	        if (contentResolver == null) {
	        	return null;
	        }

	        // The files table covers all media types, unlike the images table used by the older
	        // delete route.
	        uri = MediaStore.Files.getContentUri("external");
	        cursor = contentResolver.query(
	                uri,
	                new String[] { MediaStore.Files.FileColumns._ID,
	                        MediaStore.Files.FileColumns.DATA },
	                MediaStore.Files.FileColumns.DATA + " = ? ",
	                new String[] { fullname },
	                MediaStore.Files.FileColumns._ID
	        );

	        // Rows are ordered by _ID, so with duplicates the lowest id is used.
	        if (cursor != null) {
	            try {
	                if (cursor.getCount() > 0) {
	                    cursor.moveToFirst();
	                    int idxData = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
	                    String fileName = cursor.getString(idxData);
	                    // The exact string comparison guards the match; on any difference the
	                    // method returns null instead of a content URI.
	                    if (fileName.equals(fullname)) {
	                        int idxFilesId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
	                        long filesId = cursor.getLong(idxFilesId);
	                        uri = MediaStore.Files.getContentUri("external",filesId);
	                    } else {
	                        uri = null;
	                    }
	                } else {
	                    // With no row for the path, a row is inserted so the file can still be
	                    // deleted through the provider; the URI of the inserted row is returned.
	                    ContentValues values = new ContentValues();
	                    values.put(MediaStore.Files.FileColumns.DATA, fullname);
	                    uri = MediaStore.Files.getContentUri("external");
	                    uri = contentResolver.insert(uri, values);
	                }
	            } finally {
	                cursor.close();
	            }
	        }
	    } catch (Throwable e) {
	    	// Any throwable gives null, which makes deleteFileViaContentProvider do nothing.
	    	return null;
	    }

	    return uri;
	}
}
