package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import com.lanbetec.cloud.sync.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManualUploadTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	@Test
	public void syncAllFromGridUploadsIntoUploadFolderAndRecordsFiles() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg");
		Phone.signIn();
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent().putStringArrayListExtra("imageUrls", photos)).setup().get();

		grid.syncAllImages(null);
		assertEquals("Confirm Sync", Phone.alertTitle());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.runForResult(grid, UploadActivity.class);

		assertEquals("Manual Sync Successful", Phone.alertTitle());
		String id = Phone.drive.idOf("Drive Sync Images/Camera/a.jpg");
		assertNotNull(id);
		Map<String, String> synced = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, RuntimeEnvironment.getApplication());
		assertEquals(id, synced.get(photos.get(0)));
	}
}
