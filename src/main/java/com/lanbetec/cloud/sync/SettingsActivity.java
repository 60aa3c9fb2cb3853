package com.lanbetec.cloud.sync;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanbetec.drive.sync.pro.R;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}
}
