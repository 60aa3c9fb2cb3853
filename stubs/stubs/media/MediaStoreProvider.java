/*
 * Stand-in for the phone's media store (a device part): a ContentProvider for authority "media"
 * that answers from the files in external storage as they are at each query. Images and videos
 * are told by their name's ending; a delete removes the file, as the phone's media store does.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each query walks external storage afresh and fills only the id, path and date-taken columns,
 * leaving every other requested column null, unlike the real media store.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String[] IMAGE_ENDINGS = {".jpg", ".jpeg", ".png", ".gif"};
	private static final String[] VIDEO_ENDINGS = {".3gp", ".mp4", ".mkv"};

	private final Map<String, Long> ids = new HashMap<String, Long>();
	private final Map<Long, String> paths = new HashMap<Long, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<File> files = new ArrayList<File>();
		List<String> segments = uri.getPathSegments();
		if (segments.contains("images")) {
			collect(Environment.getExternalStorageDirectory(), IMAGE_ENDINGS, files);
		} else if (segments.contains("video")) {
			collect(Environment.getExternalStorageDirectory(), VIDEO_ENDINGS, files);
		} else {
			collect(Environment.getExternalStorageDirectory(), null, files);
		}
		// Only the exact selection "_data = ?" filters rows here, and any other selection is
		// ignored, whereas the real media store applies any SQL selection.
		if (selection != null && selection.trim().equals(MediaStore.MediaColumns.DATA + " = ?")) {
			List<File> matching = new ArrayList<File>();
			for (File file : files) {
				if (file.getAbsolutePath().equals(selectionArgs[0])) {
					matching.add(file);
				}
			}
			files = matching;
		}
		// Newest first, the media store's order for "datetaken DESC".
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File file : files) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(MediaStore.MediaColumns._ID)) {
					row[i] = idOf(file.getAbsolutePath());
				} else if (projection[i].equals(MediaStore.MediaColumns.DATA)) {
					row[i] = file.getAbsolutePath();
				} else if (projection[i].equals(MediaStore.MediaColumns.DATE_TAKEN)) {
					row[i] = file.lastModified();
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, idOf(values.getAsString(MediaStore.MediaColumns.DATA)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing is written and the values are ignored, unlike the real provider; the count is 1
		// only for an id that was handed out earlier.
		return paths.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String path = paths.get(ContentUris.parseId(uri));
		return path != null && new File(path).delete() ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private synchronized long idOf(String path) {
		Long id = ids.get(path);
		if (id == null) {
			id = (long) ids.size() + 1;
			ids.put(path, id);
			paths.put(id, path);
		}
		return id;
	}

	private static void collect(File dir, String[] endings, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, endings, files);
			} else if (endings == null || endsWithAny(child.getName(), endings)) {
				files.add(child);
			}
		}
	}

	private static boolean endsWithAny(String name, String[] endings) {
		for (String ending : endings) {
			if (name.toLowerCase(Locale.ROOT).endsWith(ending)) {
				return true;
			}
		}
		return false;
	}
}
