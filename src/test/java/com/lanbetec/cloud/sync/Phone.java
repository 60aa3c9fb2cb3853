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

	public static void tearDown() {
		if (drive != null) {
			drive.stop();
		}
	}
}
