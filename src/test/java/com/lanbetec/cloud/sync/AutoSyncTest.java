/*
 * Drives the auto sync the way the phone would, against the Phone fixture's fake Drive and
 * settings. Most tests seed photos, sign in, pick "Backup" as the upload folder and tick folders
 * in "autosyncPrefsFile". They then either schedule the alarm with AlarmReceiver.scheduleAlarms
 * and fire it, or run an AutoSyncTask directly and read its Boolean result. Results are checked on
 * the fake Drive by path, in the synced-files map and in the text of the last notification. The
 * default time zone and Phone state are reset after each test because setHour and the setups
 * change them globally.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.task.AutoSyncService;
import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.cloud.sync.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Auto sync from the alarm, its skip rules, the camera trigger and cancelling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoSyncTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		Phone.tearDown();
		TimeZone.setDefault(zone);
	}

	private ArrayList<String> setUp(String... files) throws Exception {
		ArrayList<String> paths = Phone.setUpWith(files);
		Phone.signIn();
		Phone.chooseUploadFolder("Backup");
		return paths;
	}

	/**
	 * A folder is ticked for auto sync by storing true under its directory path, which is the
	 * parent of any file inside it.
	 */
	private void tick(String path) {
		app.getSharedPreferences("autosyncPrefsFile", 0).edit()
				.putBoolean(new File(path).getParent(), true).commit();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the scheduled alarm as the phone would and waits until the service's tasks are done. */
	private void fireAlarm() throws Exception {
		// Takes the Intent inside the scheduled PendingIntent, checks that it targets
		// AutoSyncService, and starts that service with it as the alarm would.
		Intent service = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AutoSyncService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(AutoSyncService.class, service).create().startCommand(0, 1);
		Phone.drainTasks();
	}

	/** Moves the phone into a time zone where it is now half past the given hour. */
	private static void setHour(int hour) {
		// Example: at 10:00 UTC msOfDay is 36,000,000, so for hour 12 the offset is 43,200,000 +
		// 1,800,000 - 36,000,000 = 9,000,000 ms (2.5 h), which makes local time 12:30. For hours 0
		// to 23 the offset stays within ±24 h, so it fits an int.
		long msOfDay = System.currentTimeMillis() % 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) (hour * 3600000L + 1800000L - msOfDay), "Phone"));
	}

	private Map<String, String> synced() throws Exception {
		return Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, app);
	}

	private static String text(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TITLE) + ": "
				+ notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void alarmRunsServiceWhichUploadsTickedFoldersAndNotifies() throws Exception {
		ArrayList<String> paths = setUp("Camera/a.jpg", "Camera/b.jpg", "Other/c.jpg");
		// Only Camera is ticked, so Other/c.jpg must stay off Drive and the count covers only
		// Camera's two photos.
		tick(paths.get(0));

		AlarmReceiver.scheduleAlarms(app, false);
		fireAlarm();

		String id = Phone.drive.idOf("Backup/Camera/a.jpg");
		// Compares the uploaded content with the local file byte for byte; the synced-files map
		// must then map the path to that id.
		assertArrayEquals(Files.readAllBytes(new File(paths.get(0)).toPath()), Phone.drive.content(id));
		assertEquals(id, synced().get(paths.get(0)));
		assertNotNull(Phone.drive.idOf("Backup/Camera/b.jpg"));
		assertNull(Phone.drive.idOf("Backup/Other"));
		assertEquals("Auto Sync Successful: 2 photos uploaded.", text(Phone.notification()));
		assertFalse(AutoSyncTask.isRunning);
	}

	@Test
	public void syncAllTakesEveryFolder() throws Exception {
		setUp("Camera/a.jpg", "Other/c.jpg");
		// syncAll uploads folders that were never ticked.
		Phone.prefs().edit().putBoolean("syncAll", true).commit();

		AlarmReceiver.scheduleAlarms(app, false);
		fireAlarm();

		assertNotNull(Phone.drive.idOf("Backup/Camera/a.jpg"));
		assertNotNull(Phone.drive.idOf("Backup/Other/c.jpg"));
	}

	@Test
	public void resizesOrDeletesPhotosAfterUpload() throws Exception {
		ArrayList<String> paths = setUp("Camera/a.jpg");
		tick(paths.get(0));
		Phone.prefs().edit().putBoolean("resizeAfterUpload", true).commit();
		AlarmReceiver.scheduleAlarms(app, false);
		fireAlarm();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(paths.get(0), bounds);
		// With resizeAfterUpload the local photo is rewritten smaller after upload; the test only
		// requires a width under 1600 px.
		assertTrue(bounds.outWidth > 0 && bounds.outWidth < 1600);

		File second = new File(new File(paths.get(0)).getParent(), "b.jpg");
		Files.copy(new File(paths.get(0)).toPath(), second.toPath());
		Phone.prefs().edit().putBoolean("deleteAfterUpload", true).commit();
		// The second run uploads and deletes the new b.jpg, while a.jpg, already synced by the
		// first run, stays on the phone.
		fireAlarm();
		assertNotNull(Phone.drive.idOf("Backup/Camera/b.jpg"));
		assertFalse(second.exists());
		assertTrue(new File(paths.get(0)).exists());
	}

	@Test
	public void uploadsVideosResumablyWhenAllowedAndDeletesThem() throws Exception {
		ArrayList<String> paths = setUp("Clips/v.mp4");
		tick(paths.get(0));
		byte[] video = Files.readAllBytes(new File(paths.get(0)).toPath());
		AlarmReceiver.scheduleAlarms(app, false);
		fireAlarm();
		// Videos are skipped until uploadVideos is set.
		assertNull(Phone.drive.idOf("Backup/Clips/v.mp4"));

		Phone.prefs().edit().putBoolean("uploadVideos", true).putBoolean("deleteVideoAfterUpload", true).commit();
		fireAlarm();
		assertArrayEquals(video, Phone.drive.content(Phone.drive.idOf("Backup/Clips/v.mp4")));
		// With a single video the notification names the file instead of counting photos.
		assertEquals("Auto Sync Successful: v.mp4 uploaded.", text(Phone.notification()));
		assertFalse(new File(paths.get(0)).exists());
	}

	@Test
	public void skipsInManualModeLowBatteryWithoutPowerAccountOrWifiAndByDayInDailyMode() throws Exception {
		ArrayList<String> paths = setUp("Camera/a.jpg");
		tick(paths.get(0));
		// At 12:30 local time, daily mode skips the run.
		setHour(12);

		Phone.prefs().edit().putBoolean("manualSync", true).commit();
		assertFalse(new AutoSyncTask(app).execute().get());
		Phone.prefs().edit().putBoolean("manualSync", false).commit();

		// 14% battery while not charging is low enough to skip the run.
		Phone.setBattery(14, false);
		assertFalse(new AutoSyncTask(app).execute().get());
		Phone.setBattery(80, false);

		Phone.prefs().edit().putBoolean("autosyncCharging", true).commit();
		assertFalse(new AutoSyncTask(app).execute().get());
		Phone.prefs().edit().putBoolean("autosyncCharging", false).commit();

		Phone.prefs().edit().putBoolean("wifiOnly", true).commit();
		Phone.setNetwork(false, true);
		assertFalse(new AutoSyncTask(app).execute().get());
		Phone.setNetwork(true, true);

		// Interval "0" is daily mode, which skips at 12:30. At 2:30 the run goes ahead and only
		// then fails on the removed account, posting a notification.
		Phone.prefs().edit().putString("sync_interval", "0").commit();
		assertFalse(new AutoSyncTask(app).execute().get());
		Phone.settings().edit().remove("accountName").commit();
		setHour(2);
		assertFalse(new AutoSyncTask(app).execute().get());
		assertEquals("Auto Sync Failed: Please select a Google account", text(Phone.notification()));
		assertNull(Phone.drive.idOf("Backup/Camera"));

		Phone.signIn();
		Phone.setBattery(14, true);
		// Low battery no longer blocks the run while the phone charges.
		assertTrue(new AutoSyncTask(app).execute().get());
		assertNotNull(Phone.drive.idOf("Backup/Camera/a.jpg"));
	}

	@Test
	public void checksumMismatchDeletesDriveCopiesAndRecordsNothing() throws Exception {
		ArrayList<String> paths = setUp("Camera/a.jpg", "Camera/b.jpg");
		tick(paths.get(0));
		// Corrupt uploads make the Drive copy differ from the local file, so the checksum check
		// fails and the copies are removed.
		Phone.drive.setCorruptUploads(true);

		// The task still returns true; the failures show only in the counts.
		assertTrue(new AutoSyncTask(app).execute().get());

		assertNull(Phone.drive.idOf("Backup/Camera/a.jpg"));
		assertNull(synced().get(paths.get(0)));
		assertEquals("Auto Sync Successful: 2 uploaded, 2 failed.", text(Phone.notification()));
	}

	@Test
	public void alarmRepeatsAtIntervalDailyAfterMidnightOrNotAtAll() throws Exception {
		setUp();
		Phone.prefs().edit().putString("sync_interval", "3600000").commit();
		// A positive sync_interval in ms becomes the repeat interval, so 3600000 gives an hourly
		// alarm.
		AlarmReceiver.scheduleAlarms(app, false);
		assertEquals(3600000, alarms().peekNextScheduledAlarm().interval);

		Phone.prefs().edit().putString("sync_interval", "0").commit();
		AlarmReceiver.scheduleAlarms(app, false);
		ShadowAlarmManager.ScheduledAlarm daily = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(daily.triggerAtTime);
		// Daily mode repeats once a day, starting at the next local midnight.
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		assertTrue(daily.triggerAtTime > System.currentTimeMillis());

		// With true the interval becomes 1800000 ms (30 minutes), here with sync_interval at "0".
		AlarmReceiver.scheduleAlarms(app, true);
		assertEquals(1800000, alarms().peekNextScheduledAlarm().interval);

		Phone.prefs().edit().putBoolean("wifiOnly", true).commit();
		Phone.setNetwork(false, true);
		AlarmReceiver.scheduleAlarms(app, true);
		// No alarm is scheduled while wifiOnly is set and wifi is off, nor in manual mode.
		assertNull(alarms().peekNextScheduledAlarm());

		Phone.setNetwork(true, true);
		Phone.prefs().edit().putBoolean("manualSync", true).putString("sync_interval", "900000").commit();
		AlarmReceiver.scheduleAlarms(app, false);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void wifiStateChangeSchedulesTenSecondsLaterWithoutHoldingTheMainThread() throws Exception {
		setUp();
		Phone.prefs().edit().putString("sync_interval", "3600000").commit();
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		// After Phone.idle() no alarm exists yet; it is scheduled only after ten seconds of main
		// looper time.
		Phone.idle();
		assertNull(alarms().peekNextScheduledAlarm());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(3600000, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void newCameraPictureForcesARunEvenByDayInDailyMode() throws Exception {
		ArrayList<String> paths = setUp("Camera/a.jpg");
		tick(paths.get(0));
		setHour(12);
		Phone.prefs().edit().putString("sync_interval", "0").putBoolean("cameraAutoSync", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		app.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE)
				.setDataAndType(Uri.fromFile(new File(paths.get(0))), "image/jpeg"));
		Phone.idle();

		// The camera broadcast sets photoForce, which lets the run go ahead at 12:30 in daily
		// mode, and it schedules a 30-minute alarm.
		assertTrue(AutoSyncTask.photoForce);
		assertEquals(1800000, alarms().peekNextScheduledAlarm().interval);
		fireAlarm();
		assertNotNull(Phone.drive.idOf("Backup/Camera/a.jpg"));
	}

	@Test
	public void swipingTheUploadNotificationAwayCancelsTheRun() throws Exception {
		// Three photos sit in each of two ticked folders. allowCancelAutosync gives the upload
		// notification a delete intent, and the loop below waits up to 30 s for it.
		ArrayList<String> paths = setUp("Camera/a.jpg", "Camera/b.jpg", "Camera/c.jpg", "Other/d.jpg", "Other/e.jpg", "Other/f.jpg");
		tick(paths.get(0));
		tick(paths.get(3));
		Phone.prefs().edit().putBoolean("allowCancelAutosync", true).commit();
		AlarmReceiver.scheduleAlarms(app, false);
		Intent service = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();

		Robolectric.buildService(AutoSyncService.class, service).create().startCommand(0, 1);
		long end = System.nanoTime() + 30_000_000_000L;
		while (Phone.notification() == null || Phone.notification().deleteIntent == null) {
			assertTrue("no upload notification", System.nanoTime() < end);
		}
		synchronized (Phone.drive) {
			Phone.notification().deleteIntent.send();
			Phone.idle();
		}
		Phone.drainTasks();

		// The assertions expect the run to stop with one folder complete: three photos uploaded,
		// and exactly one of the two folders on Drive.
		assertEquals("Auto Sync Cancelled: 3 photos uploaded.", text(Phone.notification()));
		assertTrue(Phone.drive.idOf("Backup/Camera") == null ^ Phone.drive.idOf("Backup/Other") == null);
		// isRunning must be cleared even after a cancelled run, or AutoSyncService would never
		// start another round.
		assertFalse(AutoSyncTask.isRunning);
	}
}
