/*
 * Drives the background service the way the alarm does and checks its auto download and auto
 * delete passes against the stub Drive server. Each test prepares phone files, sign-in, an upload
 * folder and preferences through Phone. runService then schedules the alarms, starts the service
 * from the scheduled alarm's intent and drains the queued tasks. Results are read back from files
 * in external storage, the synced-files map, the stored last change id and the posted
 * notification, and tearDown resets Phone after every test.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.task.AutoDeleteTask;
import com.lanbetec.cloud.sync.task.AutoSyncService;
import com.lanbetec.cloud.sync.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubs.drive.DriveServer;

/** Auto download and auto delete, run by the alarm's service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDeleteTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	private void runService() {
		// Scheduling has to come first, because the service intent is taken from the next
		// scheduled alarm's PendingIntent; without it there would be no alarm to peek at.
		AlarmReceiver.scheduleAlarms(app, false);
		Intent service = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().operation).getSavedIntent();
		// Starting the command only queues the work, so draining the tasks afterwards is what lets
		// both passes finish before the assertions read their results.
		Robolectric.buildService(AutoSyncService.class, service).create().startCommand(0, 1);
		Phone.drainTasks();
	}

	@Test
	public void downloadsDrivePhotosNotOnThePhoneIntoDriveDownload() throws Exception {
		ArrayList<String> paths = Phone.setUpWith("Camera/small.jpg");
		Phone.signIn();
		String backup = Phone.chooseUploadFolder("Backup");
		byte[] photo = Files.readAllBytes(new File(paths.get(0)).toPath());
		String remote = Phone.drive.put(backup, "remote.jpg", "image/jpeg", photo);
		String trip = Phone.drive.put(backup, "Trip", DriveServer.FOLDER, null);
		Phone.drive.put(trip, "t.jpg", "image/jpeg", photo);
		// The title contains a parent-directory part, and the assertion below checks that nothing
		// named escape.jpg appears in DCIM, one level above the download folder.
		Phone.drive.put(backup, "../escape.jpg", "image/jpeg", photo);
		Phone.prefs().edit().putBoolean("autoDownload", true).putBoolean("createDownloadSubFolders", true).commit();

		runService();

		File downloads = new File(Environment.getExternalStorageDirectory(), "DCIM/Drive Download");
		assertArrayEquals(photo, Files.readAllBytes(new File(downloads, "remote.jpg").toPath()));
		assertTrue(new File(downloads, "Trip/t.jpg").exists());
		assertFalse(new File(downloads.getParentFile(), "escape.jpg").exists());
		// The synced map is keyed by the local absolute path and holds the Drive id, so the
		// downloaded copy is recorded as already in sync.
		assertEquals(remote, Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, app)
				.get(new File(downloads, "remote.jpg").getAbsolutePath()));
		Notification done = Phone.notification();
		// The two are remote.jpg and Trip/t.jpg, and escape.jpg is not counted.
		assertEquals("2 photos downloaded.", done.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void downloadCutShortLeavesNoPartAndIsFetchedWholeNextRun() throws Exception {
		ArrayList<String> paths = Phone.setUpWith("Camera/small.jpg");
		Phone.signIn();
		String backup = Phone.chooseUploadFolder("Backup");
		byte[] photo = Files.readAllBytes(new File(paths.get(0)).toPath());
		Phone.drive.put(backup, "remote.jpg", "image/jpeg", photo);
		Phone.prefs().edit().putBoolean("autoDownload", true).commit();
		File remote = new File(Environment.getExternalStorageDirectory(), "DCIM/Drive Download/remote.jpg");

		// The first run uses downloads that break partway, and nothing may be left at the final
		// path, so a partial file is never taken for a complete one.
		Phone.drive.setBrokenDownloads(true);
		runService();
		assertFalse(remote.exists());

		Phone.drive.setBrokenDownloads(false);
		runService();
		assertArrayEquals(photo, Files.readAllBytes(remote.toPath()));
	}

	@Test
	public void deletesPhoneFilesWhoseDriveCopyWasDeletedOrTrashedSinceLastChange() throws Exception {
		ArrayList<String> paths = Phone.setUpWith("Camera/a.jpg", "Camera/b.jpg", "Camera/c.jpg");
		Phone.signIn();
		String backup = Phone.chooseUploadFolder("Backup");
		Map<String, String> synced = new HashMap<String, String>();
		for (String path : paths) {
			synced.put(path, Phone.drive.put(backup, new File(path).getName(), "image/jpeg", new byte[] {1}));
		}
		// Seeds the path-to-id map as if all three photos had been uploaded, which lets the delete
		// pass match Drive changes back to phone files.
		Utils.serializeSyncedFiles(synced, Utils.SYNCED_FILES, app);
		Phone.prefs().edit().putBoolean("syncDriveDeletes", true).commit();
		// On the first run only the latest change id is stored; nothing is deleted because nothing
		// has changed yet.
		runService();
		long seen = Phone.settings().getLong(AutoDeleteTask.LAST_CHANGE_ID, 0);
		assertTrue(seen > 0);

		Phone.drive.delete(synced.get(paths.get(0)));
		Phone.drive.trash(synced.get(paths.get(1)));
		runService();

		assertFalse(new File(paths.get(0)).exists());
		assertFalse(new File(paths.get(1)).exists());
		assertTrue(new File(paths.get(2)).exists());
		// The id moves on by exactly the two changes made since, one delete and one trash, while
		// c.jpg, untouched on Drive, stays on the phone.
		assertEquals(seen + 2, Phone.settings().getLong(AutoDeleteTask.LAST_CHANGE_ID, 0));
	}
}
