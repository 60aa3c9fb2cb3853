package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.lanbetec.drive.sync.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen has a preference for each key the code reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void menuOpensSettingsWithEveryKeyTheCodeReads() throws Exception {
		Phone.setUpWith("Camera/a.jpg");
		Phone.signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent started = shadowOf(main).getNextStartedActivity();
		PreferenceActivity settings = (PreferenceActivity) Robolectric
				.buildActivity(SettingsActivity.class, started).setup().get();

		for (String key : new String[] {"manualSync", "syncAll", "sync_interval", "wifiOnly",
				"autosyncCharging", "cameraAutoSync", "uploadVideos", "video_limit", "resizeAfterUpload",
				"deleteAfterUpload", "deleteVideoAfterUpload", "autoDownload", "useUploadFolders",
				"createDownloadSubFolders", "useSDCardDownload", "syncDriveDeletes", "allowPng", "allowGif",
				"deleteAfterUploadManual", "disableNotification", "allowCancelAutosync"}) {
			assertNotNull(key, settings.findPreference(key));
		}
	}
}
