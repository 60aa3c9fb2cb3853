/*
 * Exercises the Drive folder chooser against the stub Drive server: browsing, going up, selecting,
 * creating a folder, the loading dialogs around a listing and the refusal while an auto sync runs.
 * Listings load in the background and each one replaces the list's adapter, so folders waits for a
 * wrapped adapter other than the one seen before. title reads the Drive file model behind a row.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.drive.sync.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.drive.DriveServer;

/** Choosing the Drive upload folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderSelectTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** The folder list, once it differs from the one shown before. */
	private static ListAdapter folders(FolderSelectActivity screen, ListAdapter before) {
		ListView list = (ListView) screen.findViewById(R.id.drive_folders);
		// Passing null accepts the first listing, while passing the previous adapter keeps the
		// wait going until the next listing replaces it.
		Phone.waitFor(() -> list.getAdapter() instanceof android.widget.HeaderViewListAdapter
				&& ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != before);
		return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String title(ListAdapter adapter, int position) {
		// Each row holds a Drive file model object, so the title comes from the item and not from
		// the row view.
		return ((com.google.api.services.drive.model.File) adapter.getItem(position)).getTitle();
	}

	@Test
	public void browsesFoldersGoesUpSelectsAndCreates() throws Exception {
		Phone.setUpWith();
		Phone.signIn();
		String photos = Phone.drive.put(null, "Photos", DriveServer.FOLDER, null);
		String trips = Phone.drive.put(photos, "Trips", DriveServer.FOLDER, null);
		Phone.drive.put(null, "notes.txt", "text/plain", new byte[] {1});
		FolderSelectActivity screen = Robolectric.buildActivity(FolderSelectActivity.class).setup().get();

		ListAdapter root = folders(screen, null);
		// Only folders are listed, so notes.txt at the root still leaves a single row.
		assertEquals(1, root.getCount());
		assertEquals("Photos", title(root, 0));
		Phone.row(root, 0).performClick();
		ListAdapter inPhotos = folders(screen, root);
		// Below the root a '..' row comes first, followed by the subfolders.
		assertEquals("..", title(inPhotos, 0));
		assertEquals("Trips", title(inPhotos, 1));

		Phone.find(Phone.row(inPhotos, 1), "Select").performClick();
		// Select stores the chosen folder's id under the same settings key that the upload tests
		// use for the upload folder.
		assertEquals(trips, Phone.settings().getString("Drive Sync Images", null));

		shadowOf(screen).clickMenuItem(R.id.menu_new_folder);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		ListAdapter withNew = folders(screen, inPhotos);
		// The new folder sits at index 2 because '..' and Trips come before it inside Photos.
		assertEquals("New Folder", title(withNew, 2));
		assertNotNull(Phone.drive.idOf("Photos/New Folder"));

		Phone.row(withNew, 0).performClick();
		// The '..' row returns to the root, which again lists only Photos.
		ListAdapter up = folders(screen, withNew);
		assertEquals(1, up.getCount());
		assertEquals("Photos", title(up, 0));
	}

	@Test
	public void resumeDuringAListingLeavesNoLoadingDialogOpen() throws Exception {
		Phone.setUpWith();
		Phone.signIn();
		Phone.drive.put(null, "Photos", DriveServer.FOLDER, null);
		FolderSelectActivity screen;
		// The screen is set up, paused and resumed while the stub server's monitor is held. The
		// assertions then expect two loading dialogs to have been shown and wait until none is
		// still showing.
		synchronized (Phone.drive) {
			ActivityController<FolderSelectActivity> controller = Robolectric.buildActivity(FolderSelectActivity.class).setup();
			controller.pause().resume();
			screen = controller.get();
		}
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		Phone.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals("Photos", title(folders(screen, null), 0));
	}

	@Test
	public void refusedWhileAutoSyncRuns() throws Exception {
		Phone.setUpWith();
		Phone.signIn();
		// The flag is static and set before the screen starts, so the screen's creation sees a
		// sync in progress.
		AutoSyncTask.isRunning = true;
		FolderSelectActivity screen = Robolectric.buildActivity(FolderSelectActivity.class).setup().get();
		assertEquals("Auto Sync Task Running", Phone.alertTitle());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(screen);
		// Accepting the alert closes the screen instead of showing the folder list.
		assertEquals(true, screen.isFinishing());
	}
}
