/*
 * Checks the main screen's gallery folder list, built from the stub media store: ordering, synced
 * counts per folder, the three display modes, hiding unticked folders, the account chooser, the
 * videos row, the auto sync checkbox on each folder and the network checks on the folder button.
 * The adapter's first position is a header whose text names the current mode, and Phone.row
 * returns the folder rows after it. Preferences are read when the activity is created, so each
 * mode change builds a fresh MainActivity.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.adapter.GalleryFolderAdapter;
import com.lanbetec.cloud.sync.task.AutoSyncService;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.media.MediaStoreProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** The folder list, hiding unselected folders, the account, auto sync per folder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.gallery_folders);
	}

	private static String header(MainActivity main) {
		// Position 0 of the adapter is this header view, not a folder row.
		return ((TextView) list(main).getAdapter().getView(0, null, list(main))).getText().toString();
	}

	private static CheckBox checkbox(View row) {
		return (CheckBox) Phone.find(row, v -> v instanceof CheckBox);
	}

	@Test
	public void listsFoldersAlphabeticallyWithCountsInEachMode() throws Exception {
		// Five files in three folders; photos.get(1) is apple/b.jpg, which is marked as synced
		// just below.
		ArrayList<String> photos = Phone.setUpWith("zoo/a.jpg", "apple/b.jpg", "apple/c.jpg", "Banana/d.jpg", "Banana/e.mp4");
		Phone.signIn();
		Utils.serializeSyncedFiles(Collections.singletonMap(photos.get(1), "id"), Utils.SYNCED_FILES,
				RuntimeEnvironment.getApplication());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.title_activity_autosync_grid), header(main));
		// Folders sort ignoring case as apple, Banana, zoo, whereas a case-sensitive order would
		// put Banana first.
		View apple = Phone.row(list(main).getAdapter(), 0);
		assertNotNull(Phone.find(apple, "apple"));
		// Counts read synced/total, so apple shows b.jpg synced out of its two photos.
		assertNotNull(Phone.find(apple, "1/2"));
		assertFalse(checkbox(apple).isChecked());
		View banana = Phone.row(list(main).getAdapter(), 1);
		assertNotNull(Phone.find(banana, "Banana"));
		// Banana shows 0/1 because e.mp4 is not counted among its photos.
		assertNotNull(Phone.find(banana, "0/1"));
		assertNotNull(Phone.find(Phone.row(list(main).getAdapter(), 2), "zoo"));

		Phone.prefs().edit().putBoolean("syncAll", true).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.title_activity_sync_all), header(main));
		// In sync-all mode every folder is ticked and its box cannot be changed by hand.
		CheckBox locked = checkbox(Phone.row(list(main).getAdapter(), 2));
		assertTrue(locked.isChecked());
		assertFalse(locked.isClickable());

		// syncAll stays set, so this also shows manual mode taking over the header and the row
		// buttons.
		Phone.prefs().edit().putBoolean("manualSync", true).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.title_activity_folder_grid), header(main));
		// Each row's button follows its synced share: Update for apple at 1/2, Sync All for zoo
		// with nothing synced, and Done once zoo's only photo is recorded.
		assertNotNull(Phone.find(Phone.row(list(main).getAdapter(), 0), "Update"));
		assertNotNull(Phone.find(Phone.row(list(main).getAdapter(), 2), "Sync All"));
		Utils.serializeSyncedFiles(Collections.singletonMap(photos.get(0), "id"), Utils.SYNCED_FILES, main);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(Phone.find(Phone.row(list(main).getAdapter(), 2), "Done"));
	}

	@Test
	public void withoutMediaStoreShowsNoImagesFound() {
		// Every query to the media authority returns a null cursor, which the screen answers with
		// an alert.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}
		});
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("No Images Found", Phone.alertTitle());
	}

	@Test
	public void hideTogglesShowingOnlyTickedFolders() throws Exception {
		Phone.setUpWith("apple/a.jpg", "zoo/b.jpg");
		Phone.signIn();
		Phone.chooseUploadFolder("Backup");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Row 1 is zoo, and ticking it makes zoo the only ticked folder.
		checkbox(Phone.row(list(main).getAdapter(), 1)).performClick();

		shadowOf(main).clickMenuItem(R.id.menu_hide);
		// The count excludes the header row: the first hide leaves only the ticked folder, and the
		// second hide shows both folders again.
		assertEquals(1, list(main).getAdapter().getCount() - 1);
		shadowOf(main).clickMenuItem(R.id.menu_hide);
		assertEquals(2, list(main).getAdapter().getCount() - 1);
	}

	@Test
	public void accountChooserOpensByItselfOnceThenFromMenuAndSavesTheChoice() throws Exception {
		Phone.setUpWith("apple/a.jpg");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();

		// With no signed-in account the screen opens the account chooser by itself when it is
		// created.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		screen.pause();
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		screen.resume();
		// After a cancelled choice, resuming does not open the chooser again; the menu item below
		// opens it instead.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());

		shadowOf(main).clickMenuItem(R.id.menu_account);
		Phone.chooseAccount(main);
		assertEquals(Phone.ACCOUNT, Phone.settings().getString("accountName", null));
	}

	@Test
	public void manualModeVideosRowOpensTheGridOnTheVideos() throws Exception {
		ArrayList<String> files = Phone.setUpWith("apple/a.jpg", "apple/v.mp4");
		Phone.signIn();
		Phone.prefs().edit().putBoolean("manualSync", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Map<String, ArrayList<String>> folders = Collections.singletonMap("apple", new ArrayList<String>(files.subList(0, 1)));
		ArrayList<String> videos = new ArrayList<String>(files.subList(1, 2));
		// Built directly from one folder and a list of videos, so it has the folder row followed
		// by a videos row.
		GalleryFolderAdapter adapter = new GalleryFolderAdapter(main, folders, videos);

		assertEquals(2, adapter.getCount());
		// The videos row's clickable view carries a Map tag, and clicking it opens the grid with
		// the video paths as imageUrls.
		Phone.find(Phone.row(adapter, 1), v -> v.getTag() instanceof Map).performClick();
		assertEquals(videos, shadowOf(main).getNextStartedActivity().getStringArrayListExtra("imageUrls"));
	}

	@Test
	public void autoSyncBoxNeedsFolderAndAccountThenSchedulesAlarm() throws Exception {
		Phone.setUpWith("apple/a.jpg");
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancels any alarm that setup may have scheduled, so the later peek sees only what the
		// checkbox click schedules.
		alarms.cancel(PendingIntent.getService(app, 0, new Intent(app, AutoSyncService.class), 0));

		CheckBox box = checkbox(Phone.row(list(main).getAdapter(), 0));
		box.performClick();
		// Without an upload folder the click is refused and the box stays unticked.
		assertEquals("Upload Folder Not Selected", Phone.alertTitle());
		assertFalse(box.isChecked());

		Phone.chooseUploadFolder("Backup");
		box.performClick();
		assertEquals("Enable Auto Sync Error", Phone.alertTitle());
		// Reading with a default of true and getting false shows that the folder's entry was
		// written as false rather than left unset.
		assertFalse(app.getSharedPreferences("autosyncPrefsFile", 0).getBoolean((String) box.getTag(), true));
		// No alarm is scheduled while the account is missing.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		Phone.signIn();
		box.performClick();
		// The box's tag is the folder key in autosyncPrefsFile; once signed in, the click stores
		// true and schedules the service alarm.
		assertTrue(app.getSharedPreferences("autosyncPrefsFile", 0).getBoolean((String) box.getTag(), false));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AutoSyncService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void folderButtonNeedsNetworkAndWifiWhenWifiOnly() throws Exception {
		Phone.setUpWith("apple/a.jpg");
		Phone.signIn();
		Phone.prefs().edit().putBoolean("manualSync", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View button = Phone.find(Phone.row(list(main).getAdapter(), 0), "Sync All");

		// With no connection the click stops at the network alert.
		Phone.setNetwork(false, false);
		button.performClick();
		assertEquals("No Network Connectivity", Phone.alertTitle());

		Phone.setNetwork(false, true);
		// With the second network state and wifiOnly set, the click stops at the Wi-Fi alert
		// instead.
		Phone.prefs().edit().putBoolean("wifiOnly", true).commit();
		button.performClick();
		assertEquals("Wifi Only Selected", Phone.alertTitle());
	}
}
