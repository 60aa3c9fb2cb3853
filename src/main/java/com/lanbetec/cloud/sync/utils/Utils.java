/*
 * Static helpers used across the app. The synced-files record is a HashMap of local path to Drive
 * id, written with Java serialization to a private app file, and every save replaces the whole
 * file. The alert and toast helpers can be called from background threads because they post their
 * UI work with runOnUiThread.
 */
package com.lanbetec.cloud.sync.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lanbetec.cloud.sync.FolderSelectActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers: the synced-files record, screen size, alerts and checksums.
 */
public class Utils {
	/**
	 * Private file holding the map of local path to Drive file id of every synced file.
	 */
	public static final String SYNCED_FILES = "syncedFiles";

	/**
	 * Reads the synced-files map, or null when none has been stored yet.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> deserializeSyncedFiles(String fileName, Context context)
			throws IOException, ClassNotFoundException {
		ObjectInputStream in;
		// Only a missing file means nothing is stored yet; other read errors propagate to the
		// caller.
		try {
			in = new ObjectInputStream(context.openFileInput(fileName));
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			return (Map<String, String>) in.readObject();
		} finally {
			in.close();
		}
	}

	public static void serializeSyncedFiles(Map<String, String> syncedFiles, String fileName,
			Context context) throws IOException {
		// The copy is a HashMap whatever map type the caller passes, so the stored object is
		// always a HashMap of the current entries.
		HashMap<String, String> copy = new HashMap<String, String>(syncedFiles);
		ObjectOutputStream out = new ObjectOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			out.writeObject(copy);
		} finally {
			out.close();
		}
	}

	public static int getShortSide(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// On a 1080x1920 screen this returns 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	public static void showAlert(final Activity activity, String title, String message) {
		final AlertDialog alert = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create();
		// The dialog is shown only on the UI thread, so background tasks may call this method.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				alert.show();
			}
		});
	}

	/**
	 * An alert that offers to open the upload folder screen.
	 */
	public static void showFolderSelectAlert(final Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Select Folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, FolderSelectActivity.class));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	public static void showToast(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Whether the phone is on external power.
	 */
	public static boolean isConnected(Context context) {
		// A null receiver just returns the last sticky battery broadcast without registering
		// anything. EXTRA_PLUGGED is 0 on battery and non-zero for any kind of charger.
		Intent battery = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/**
	 * MD5 of the file's bytes in lower-case hex, as Drive reports md5Checksum.
	 */
	public static String getMD5Checksum(String path) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		FileInputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md5.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// %02x prints each byte as two hex digits, treating it as unsigned: byte -1 gives "ff"
			// and byte 10 gives "0a".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
