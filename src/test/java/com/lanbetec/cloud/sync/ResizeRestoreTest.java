package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Resizing uploaded photos and restoring deleted ones, from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeRestoreTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	private static void synced(Map<String, String> files) throws Exception {
		Utils.serializeSyncedFiles(files, Utils.SYNCED_FILES, RuntimeEnvironment.getApplication());
	}

	/**
	 * Checking the title first makes sure the positive button pressed belongs to this action's
	 * confirm dialog.
	 */
	private static void confirm(MainActivity main, int menu, String title) {
		shadowOf(main).clickMenuItem(menu);
		assertEquals(title, Phone.alertTitle());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void resizesSyncedPhotosOver500KbKeepingExif() throws Exception {
		// big.jpg is 1600 px of noise, over 500 KB; small.jpg is 200x150, so only big.jpg should
		// be resized.
		ArrayList<String> paths = Phone.setUpWith("Camera/big.jpg", "Camera/small.jpg");
		Phone.signIn();
		ExifInterface exif = new ExifInterface(paths.get(0));
		// The EXIF date is written before syncing, so the test can check that the resized file
		// kept it.
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
		exif.saveAttributes();
		long smallSize = new File(paths.get(1)).length();
		Map<String, String> files = new HashMap<String, String>();
		files.put(paths.get(0), "id0");
		files.put(paths.get(1), "id1");
		synced(files);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		confirm(main, R.id.menu_resize_photos, "Confirm Resize Photos");
		// The resize runs as an AsyncTask, so the result dialog is only there once the serial
		// executor has drained.
		Phone.drainTasks();

		assertEquals("Resize Complete", Phone.alertTitle());
		assertEquals("1 photos resized.", Phone.alertMessage());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(paths.get(0), bounds);
		assertTrue(bounds.outWidth < 1600);
		assertEquals("2020:01:02 03:04:05", new ExifInterface(paths.get(0)).getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals(smallSize, new File(paths.get(1)).length());
	}

	@Test
	public void restoresMissingSyncedPhotosButNotTrashedOnes() throws Exception {
		ArrayList<String> paths = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg", "Camera/c.jpg");
		Phone.signIn();
		String backup = Phone.chooseUploadFolder("Backup");
		byte[] a = Files.readAllBytes(new File(paths.get(0)).toPath());
		Map<String, String> files = new HashMap<String, String>();
		for (String path : paths) {
			files.put(path, Phone.drive.put(backup, new File(path).getName(), "image/jpeg",
					Files.readAllBytes(new File(path).toPath())));
		}
		files.put("Drive Sync Images", backup);
		synced(files);
		// b.jpg is trashed on Drive and deleted on the phone, so restore must skip it. a.jpg is
		// only deleted locally, so it comes back byte for byte.
		Phone.drive.trash(files.get(paths.get(1)));
		new File(paths.get(0)).delete();
		new File(paths.get(1)).delete();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		confirm(main, R.id.menu_restore_photos, "Confirm Restore Photos");
		// Until the restore ends, the latest dialog is "Confirm Restore Photos", which does not
		// start with "Restore".
		Phone.waitFor(() -> Phone.alertTitle().startsWith("Restore"));

		assertEquals("Restore Complete", Phone.alertTitle());
		assertArrayEquals(a, Files.readAllBytes(new File(paths.get(0)).toPath()));
		assertFalse(new File(paths.get(1)).exists());
	}

	@Test
	public void restoreCutShortLeavesNoPartOfThePhoto() throws Exception {
		ArrayList<String> paths = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg");
		Phone.signIn();
		String backup = Phone.chooseUploadFolder("Backup");
		synced(Collections.singletonMap(paths.get(0), Phone.drive.put(backup, "a.jpg", "image/jpeg",
				Files.readAllBytes(new File(paths.get(0)).toPath()))));
		new File(paths.get(0)).delete();
		// Downloads fail partway, and the test expects no partial a.jpg to be left at its path.
		Phone.drive.setBrokenDownloads(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		confirm(main, R.id.menu_restore_photos, "Confirm Restore Photos");
		Phone.waitFor(() -> Phone.alertTitle().startsWith("Restore"));

		assertEquals("Restore Incomplete", Phone.alertTitle());
		assertFalse(new File(paths.get(0)).exists());
	}

	@Test
	public void resizeAndRestoreNeedAnAccount() throws Exception {
		// With no account saved and no synced-files map, each menu item shows a "No Photos" dialog
		// in place of a confirm dialog.
		Phone.setUpWith("Camera/a.jpg");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_resize_photos);
		assertEquals("No Photos to Resize", Phone.alertTitle());
		shadowOf(main).clickMenuItem(R.id.menu_restore_photos);
		assertEquals("No Photos to Restore", Phone.alertTitle());
	}
}
