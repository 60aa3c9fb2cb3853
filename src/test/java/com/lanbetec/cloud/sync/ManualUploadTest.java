/*
 * Runs manual uploads end to end against the stub Drive server, started from the photo grid or
 * from a folder row's button on the manual-mode main screen. Each path accepts the Confirm Sync
 * alert, and Phone.runForResult then runs UploadActivity, optionally acting on it, before the
 * calling screen shows the outcome alert that the tests read. Results are then checked in the stub
 * Drive tree, in the synced-files map read by synced and in the phone's own files.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/** Manual upload from the grid and from a folder's button, and its failure results. */
@RunWith(RobolectricTestRunner.class)
public class ManualUploadTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	private static Map<String, String> synced() throws Exception {
		return Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, RuntimeEnvironment.getApplication());
	}

	private static PhotoGridActivity gridUpload(ArrayList<String> photos) {
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent().putStringArrayListExtra("imageUrls", photos)).setup().get();
		// Called directly with a null view, as a button click would call it; it has to raise the
		// Confirm Sync alert before anything is uploaded.
		grid.syncAllImages(null);
		assertEquals("Confirm Sync", Phone.alertTitle());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// With no action given, the upload screen runs on its own until it returns its result to
		// the grid.
		Phone.runForResult(grid, UploadActivity.class, null);
		return grid;
	}

	@Test
	public void syncAllFromGridCreatesDefaultFolderUploadsAndRecords() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg");
		Phone.signIn();

		gridUpload(photos);

		assertEquals("Manual Sync Successful", Phone.alertTitle());
		assertEquals("Files uploaded: 2", Phone.alertMessage());
		// No folder was chosen, so the upload goes into a newly created Drive Sync Images folder,
		// with a subfolder named after the phone folder Camera.
		String id = Phone.drive.idOf("Drive Sync Images/Camera/a.jpg");
		assertArrayEquals(Files.readAllBytes(new File(photos.get(0)).toPath()), Phone.drive.content(id));
		// The synced map links the phone path to the new Drive id.
		assertEquals(id, synced().get(photos.get(0)));
		assertNotNull(synced().get(photos.get(1)));
	}

	@Test
	public void folderButtonOnManualMainScreenUploadsIntoChosenFolderAndDeletes() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg");
		Phone.signIn();
		Phone.chooseUploadFolder("Backup");
		// deleteAfterUploadManual removes the phone file after the upload, as the last assertion
		// checks.
		Phone.prefs().edit().putBoolean("manualSync", true).putBoolean("deleteAfterUploadManual", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.gallery_folders);

		Phone.find(Phone.row(list.getAdapter(), 0), "Sync All").performClick();
		assertEquals("Confirm Sync", Phone.alertTitle());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.runForResult(main, UploadActivity.class, null);

		assertEquals("Manual Sync Successful", Phone.alertTitle());
		String id = Phone.drive.idOf("Backup/Camera/a.jpg");
		assertNotNull(id);
		assertEquals(id, synced().get(photos.get(0)));
		assertFalse(new File(photos.get(0)).exists());
	}

	@Test
	public void cancelButtonStopsTheUpload() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg");
		Phone.signIn();
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent().putStringArrayListExtra("imageUrls", photos)).setup().get();
		grid.syncAllImages(null);
		Phone.press(DialogInterface.BUTTON_POSITIVE);

		// Cancel is pressed as soon as the upload screen is up; neither photo reaches Drive, so
		// the count is 0.
		Phone.runForResult(grid, UploadActivity.class, upload -> upload.findViewById(R.id.syncCancel).performClick());

		assertEquals("Manual Sync Cancelled", Phone.alertTitle());
		assertEquals("Files uploaded before cancel: 0", Phone.alertMessage());
		assertNull(Phone.drive.idOf("Drive Sync Images/Camera/a.jpg"));
	}

	@Test
	public void uploadAfterBackDuringAnEarlierOneStillRuns() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg");
		Phone.signIn();
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent().putStringArrayListExtra("imageUrls", new ArrayList<String>(photos.subList(0, 1)))).setup().get();
		grid.syncAllImages(null);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Backing out of the first upload screen does not stop that upload: after the later upload
		// of b.jpg, a.jpg is on Drive too.
		Phone.runForResult(grid, UploadActivity.class, UploadActivity::onBackPressed);

		gridUpload(new ArrayList<String>(photos.subList(1, 2)));

		assertEquals("Manual Sync Successful", Phone.alertTitle());
		assertNotNull(Phone.drive.idOf("Drive Sync Images/Camera/a.jpg"));
		assertNotNull(Phone.drive.idOf("Drive Sync Images/Camera/b.jpg"));
	}

	@Test
	public void missingOrUncreatableUploadFolderGivesUploadFolderError() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg");
		Phone.signIn();
		// The chosen folder is deleted on Drive, so its stored id points at nothing.
		Phone.drive.delete(Phone.chooseUploadFolder("Gone"));

		gridUpload(photos);
		assertEquals("Upload Folder Error", Phone.alertTitle());
		assertTrue(Phone.alertMessage().startsWith("Please check if the upload folder has been deleted."));

		// With no folder chosen and Drive storage full, the default folder cannot be created, and
		// the alert gives a different message.
		Phone.settings().edit().remove("Drive Sync Images").commit();
		Phone.drive.setStorageFull(true);
		gridUpload(photos);
		assertEquals("Upload Folder Error", Phone.alertTitle());
		assertEquals("Please select an upload folder before syncing.", Phone.alertMessage());
		// Neither run recorded a file, so no synced map exists.
		assertNull(synced());
	}

	@Test
	public void checksumMismatchDeletesDriveCopyAndLeavesFileUnrecorded() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg");
		Phone.signIn();
		Phone.chooseUploadFolder("Backup");
		// From here on, uploads arrive on Drive with content that does not match the phone file.
		Phone.drive.setCorruptUploads(true);

		gridUpload(photos);

		// The Camera folder remains, but the mismatched file is removed from Drive and left out of
		// the synced map.
		assertNotNull(Phone.drive.idOf("Backup/Camera"));
		assertNull(Phone.drive.idOf("Backup/Camera/a.jpg"));
		assertNull(synced().get(photos.get(0)));
	}
}
