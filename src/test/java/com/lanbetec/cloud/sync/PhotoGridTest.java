/*
 * Robolectric tests of PhotoGridActivity, built from an "imageUrls" extra holding the phone paths
 * that Phone.setUpWith creates. They check the grid's cells and frames, the alert dialogs that
 * guard syncing, the image viewer's delete, and deleting a video. Each test reads the grid through
 * its GridView adapter and the latest alert dialog.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.lanbetec.cloud.sync.adapter.GalleryPhotoAdapter;
import com.lanbetec.cloud.sync.adapter.GalleryVideoAdapter;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.ImageActivity;
import com.lanbetec.drive.sync.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The folder grid, the image viewer and deleting a video. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * setup() takes the activity through create, start and resume. The list is copied, so changes
	 * the activity makes never reach the test's own list.
	 */
	private static ActivityController<PhotoGridActivity> grid(ArrayList<String> photos) {
		return Robolectric.buildActivity(PhotoGridActivity.class,
				new Intent().putStringArrayListExtra("imageUrls", new ArrayList<String>(photos))).setup();
	}

	private static GridView gridView(PhotoGridActivity grid) {
		return (GridView) grid.findViewById(R.id.photoGridView);
	}

	private static View cell(PhotoGridActivity grid, int position) {
		// A null convertView makes a new cell on each call, so a test must fetch a cell again
		// after a click to see its new frame.
		return gridView(grid).getAdapter().getView(position, null, gridView(grid));
	}

	/**
	 * Assumes the cell's background is a ColorDrawable; any other background makes the cast throw.
	 */
	private static int frame(View cell) {
		return ((ColorDrawable) cell.getBackground()).getColor();
	}

	@Test
	public void tapsSelectSyncedAreMarkedResyncClearsAndVideoSwitches() throws Exception {
		// The mp4 stays out of the photo grid, which is why the count asserted below is 2, not 3.
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg", "Camera/c.mp4");
		Utils.serializeSyncedFiles(Collections.singletonMap(photos.get(0), "id"), Utils.SYNCED_FILES,
				RuntimeEnvironment.getApplication());
		PhotoGridActivity grid = grid(photos).get();
		int synced = frame(cell(grid, 0));
		assertEquals(2, gridView(grid).getAdapter().getCount());

		// Tapping a.jpg, which is marked synced, must not select it, so its frame keeps the synced
		// colour.
		cell(grid, 0).performClick();
		assertEquals(synced, frame(cell(grid, 0)));
		View b = cell(grid, 1);
		b.performClick();
		grid.syncSelectedImages(null);
		assertEquals("Confirm Sync", Phone.alertTitle());
		assertTrue(Phone.alertMessage().contains("Photos: 1\n"));
		// A second tap on b.jpg deselects it, leaving nothing to sync.
		b.performClick();
		grid.syncSelectedImages(null);
		assertEquals("No Images Selected", Phone.alertTitle());

		// Resync clears the synced marks, so a.jpg loses its colour and counts as unsynced: 2
		// unsynced photos.
		shadowOf(grid).clickMenuItem(R.id.menu_resync);
		assertFalse(frame(cell(grid, 0)) == synced);
		grid.syncAllImages(null);
		assertTrue(Phone.alertMessage().contains("Unsynced Photos: 2\n"));

		// The video item toggles the adapter and hides the sync-all button; pressing it again
		// brings the photo adapter back.
		shadowOf(grid).clickMenuItem(R.id.menu_video);
		assertTrue(gridView(grid).getAdapter() instanceof GalleryVideoAdapter);
		assertEquals(View.GONE, grid.findViewById(R.id.syncAll).getVisibility());
		shadowOf(grid).clickMenuItem(R.id.menu_video);
		assertTrue(gridView(grid).getAdapter() instanceof GalleryPhotoAdapter);
	}

	@Test
	public void syncNeedsNetworkAndWifiWhenWifiOnly() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg");
		PhotoGridActivity grid = grid(photos).get();

		// wifiOnly is set only after this check, so the first dialog can only come from having no
		// network at all.
		Phone.setNetwork(false, false);
		grid.syncAllImages(null);
		assertEquals("No Network Connectivity", Phone.alertTitle());

		Phone.setNetwork(false, true);
		Phone.prefs().edit().putBoolean("wifiOnly", true).commit();
		grid.syncAllImages(null);
		assertEquals("Wifi Only Selected", Phone.alertTitle());
	}

	@Test
	public void viewerDeletesShownPhotoAndReturnsListAndPosition() throws Exception {
		ArrayList<String> photos = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg", "Camera/c.jpg");
		ActivityController<PhotoGridActivity> controller = grid(photos);
		PhotoGridActivity grid = controller.get();

		shadowOf(grid).clickMenuItem(R.id.menu_show_image);
		// Inside the lambda, the viewer pages to c.jpg (item 2), deletes it and finishes.
		// runForResult then hands its result back to the grid.
		Phone.runForResult(grid, ImageActivity.class, viewer -> {
			((android.support.v4.view.ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(2);
			shadowOf(viewer).clickMenuItem(R.id.menu_delete);
			viewer.finish();
		});
		controller.pause().resume();

		assertFalse(new File(photos.get(2)).exists());
		assertEquals(2, gridView(grid).getAdapter().getCount());
		// Two photos remain after the delete, and the selection must land on 1, the last of them.
		assertEquals(1, gridView(grid).getSelectedItemPosition());
	}

	@Test
	public void videoCanBeDeletedAndLeavesTheGrid() throws Exception {
		ArrayList<String> files = Phone.setUpWith("Camera/a.jpg", "Camera/v.mp4");
		PhotoGridActivity grid = grid(files).get();
		shadowOf(grid).clickMenuItem(R.id.menu_video);
		assertEquals(1, gridView(grid).getAdapter().getCount());

		// Confirming the dialog deletes v.mp4 from the phone and drops it from the adapter, so the
		// count falls from 1 to 0.
		cell(grid, 0).performClick();
		assertEquals("Delete Video", Phone.alertTitle());
		Phone.press(DialogInterface.BUTTON_POSITIVE);

		assertFalse(new File(files.get(1)).exists());
		assertEquals(0, gridView(grid).getAdapter().getCount());
	}
}
