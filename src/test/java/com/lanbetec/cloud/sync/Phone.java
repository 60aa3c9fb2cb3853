package com.lanbetec.cloud.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.lanbetec.cloud.sync.utils.DriveUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import stubs.drive.DriveServer;
import stubs.media.MediaStoreProvider;

/**
 * The phone's part, under Robolectric: a Google account, the media store stand-in, photos in
 * external storage, the battery, the network, and the Drive stand-in that the app is pointed at.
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
		setNetwork(true, true);
		drive = new DriveServer().start();
		app.getSharedPreferences("gcsPrefsFile", 0).edit()
				.putString(DriveUtils.PREF_ROOT_URL, drive.getRootUrl()).commit();
	}

	/**
	 * Sets the phone up with files at the given paths below DCIM ("Camera/a.jpg") and returns
	 * their paths on the phone. JPEGs are 1600x1200 ("small": 200x150; "big": noise, over 500 KB);
	 * other files hold their own name.
	 */
	public static ArrayList<String> setUpWith(String... files) throws IOException {
		File dir = Files.createTempDirectory("photos").toFile();
		ArrayList<String> paths = new ArrayList<String>();
		Random random = new Random(files.length);
		for (String name : files) {
			File file = new File(dir, name);
			file.getParentFile().mkdirs();
			if (name.endsWith(".jpg")) {
				int width = name.contains("small") ? 200 : 1600;
				BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < image.getHeight(); y++) {
					for (int x = 0; x < width; x++) {
						image.setRGB(x, y, name.contains("big") ? random.nextInt() : name.hashCode() * (x / 100));
					}
				}
				ImageIO.write(image, "jpg", file);
			} else {
				Files.write(file.toPath(), name.getBytes());
			}
			paths.add(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name).getAbsolutePath());
		}
		setUp(dir);
		return paths;
	}

	/** Saves the phone's Google account as the chosen one. */
	public static void signIn() {
		settings().edit().putString("accountName", ACCOUNT).commit();
	}

	/** Makes a folder in My Drive the upload folder and returns its id. */
	public static String chooseUploadFolder(String title) {
		String id = drive.put(null, title, DriveServer.FOLDER, null);
		settings().edit().putString("Drive Sync Images", id).commit();
		return id;
	}

	public static android.content.SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gcsPrefsFile", 0);
	}

	public static android.content.SharedPreferences prefs() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static void setBattery(int percent, boolean plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	public static void setNetwork(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Answers the account chooser the activity opened last with the phone's account. */
	public static void chooseAccount(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
	}

	/**
	 * Starts the activity the caller started for result last, runs it until it finishes and hands
	 * its result back to the caller, as the phone would, then waits for its upload task to end.
	 * whileRunning, if given, is done at once after the start, while the Drive stand-in holds its
	 * answers.
	 */
	public static <T extends Activity> T runForResult(Activity caller, Class<T> type, Consumer<T> whileRunning) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		ActivityController<T> controller;
		synchronized (drive) {
			controller = Robolectric.buildActivity(type, started.intent).setup();
			if (whileRunning != null) {
				whileRunning.accept(controller.get());
			}
		}
		T activity = controller.get();
		waitFor(activity::isFinishing);
		PhoneActivity finished = Shadow.extract(activity);
		controller.pause().stop().destroy();
		shadowOf(caller).receiveResult(started.intent, finished.deliveredCode, finished.deliveredData);
		waitFor(() -> !UploadActivity.isSyncTaskActive());
		return activity;
	}

	/** Waits until every AsyncTask queued with execute() has run. */
	public static void drainTasks() {
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		waitFor(marker::isDone);
	}

	/** Runs the main looper until the condition holds, for up to about 30 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 1500) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Title of the alert dialog shown last. */
	public static String alertTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	public static String alertMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Presses the given button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** The notification shown last under the app's id, or null. */
	public static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(13371337);
	}

	/** The row a list adapter (maybe wrapped with headers) makes for the position. */
	public static View row(Adapter adapter, int position) {
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getView(position, null, null);
	}

	/** The first view below root showing the text, or null. */
	public static View find(View root, String text) {
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The first view below root, root included, that matches, or null. */
	public static View find(View root, java.util.function.Predicate<View> match) {
		if (match.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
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

	/** Stops the Drive stand-in and clears the app's static run flags for the next test. */
	public static void tearDown() {
		if (drive != null) {
			drive.stop();
		}
		com.lanbetec.cloud.sync.task.AutoSyncTask.isRunning = false;
		com.lanbetec.cloud.sync.task.AutoSyncTask.photoForce = false;
		com.lanbetec.cloud.sync.task.AutoDownloadTask.isRunning = false;
	}
}
