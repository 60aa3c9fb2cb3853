package com.lanbetec.cloud.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.lanbetec.cloud.sync.utils.DriveUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.drive.DriveServer;
import stubs.media.MediaStoreProvider;

/**
 * The phone's part, under Robolectric: a Google account, the media store stand-in, photos in
 * external storage, the battery, and the Drive stand-in that the app is pointed at.
 */
public final class Phone {
	public static final String ACCOUNT = "owner@example.com";

	public static DriveServer drive;

	private Phone() {
	}

	/** Sets the phone up; each subfolder of photos becomes a folder under DCIM. */
	public static void setUp(File photos) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File[] folders = photos == null ? null : photos.listFiles(File::isDirectory);
		for (int i = 0; folders != null && i < folders.length; i++) {
			File target = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folders[i].getName());
			target.mkdirs();
			for (File photo : folders[i].listFiles(File::isFile)) {
				Files.copy(photo.toPath(), new File(target, photo.getName()).toPath());
			}
		}
		setBattery(80, false);
		drive = new DriveServer().start();
		app.getSharedPreferences("gcsPrefsFile", 0).edit()
				.putString(DriveUtils.PREF_ROOT_URL, drive.getRootUrl()).commit();
	}

	/**
	 * Sets the phone up with JPEG photos at the given paths below DCIM ("Camera/a.jpg"), each
	 * 1600x1200 unless the name says otherwise ("small.jpg": 200x150), and returns their paths.
	 */
	public static java.util.ArrayList<String> setUpWith(String... photos) throws IOException {
		File dir = Files.createTempDirectory("photos").toFile();
		java.util.ArrayList<String> paths = new java.util.ArrayList<String>();
		for (String photo : photos) {
			File file = new File(dir, photo);
			file.getParentFile().mkdirs();
			int width = photo.contains("small") ? 200 : 1600;
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, width * 3 / 4,
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			image.setRGB(width / 2, width / 4, photo.hashCode());
			if (photo.endsWith(".jpg")) {
				javax.imageio.ImageIO.write(image, "jpg", file);
			} else {
				Files.write(file.toPath(), photo.getBytes());
			}
			paths.add(new File(Environment.getExternalStorageDirectory(), "DCIM/" + photo).getAbsolutePath());
		}
		setUp(dir);
		return paths;
	}

	/** Saves the phone's Google account as the chosen one. */
	public static void signIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("gcsPrefsFile", 0).edit()
				.putString("accountName", ACCOUNT).commit();
	}

	public static void setBattery(int percent, boolean plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** Answers the account chooser the activity opened last with the phone's account. */
	public static void chooseAccount(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
	}

	/** Runs the main looper until the condition holds, for up to 30 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the activity the caller started for result last, runs it until it finishes and hands
	 * its result back to the caller, as the phone would.
	 */
	public static <T extends Activity> T runForResult(Activity caller, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
		T activity = controller.get();
		waitFor(activity::isFinishing);
		PhoneActivity finished = Shadow.extract(activity);
		controller.pause().stop().destroy();
		shadowOf(caller).receiveResult(started.intent, finished.deliveredCode, finished.deliveredData);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Title of the alert dialog shown last. */
	public static String alertTitle() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return String.valueOf(dialog.getTitle());
	}

	/** Presses the given button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Finishes as the phone does: the result set before the first finish() is the one delivered. */
	@Implements(Activity.class)
	public static class PhoneActivity extends ShadowActivity {
		int deliveredCode;
		Intent deliveredData;
		private boolean finished;

		@Implementation
		@Override
		protected void finish() {
			if (!finished) {
				finished = true;
				deliveredCode = getResultCode();
				deliveredData = getResultIntent();
			}
			super.finish();
		}
	}

	public static void tearDown() {
		if (drive != null) {
			drive.stop();
		}
	}
}
