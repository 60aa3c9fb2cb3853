/*
 * Builds a Google Drive client for subclasses, backed by an OAuth2 account credential whose
 * account name is restored from the "gcsPrefsFile" preferences. Before doing Drive work,
 * subclasses call checkGooglePlayServicesAvailable and then haveGooglePlayServices. Either call
 * may open a dialog or an account picker, and its result comes back through onActivityResult.
 * There the Play services check is retried, a picked account is saved, or the activity finishes
 * when authorization is refused. The credential object built in onCreate also backs drive, so
 * changing its selected account affects later Drive requests without rebuilding the client.
 */
package com.lanbetec.cloud.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.drive.sync.pro.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base activity that sets up the Google account credential and the Drive service.
 */
public abstract class DriveActivity extends Activity {

  /**
   * These request codes let onActivityResult tell which launched screen is returning.
   */
  public static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
  public static final int REQUEST_AUTHORIZATION = 1;
  public static final int REQUEST_ACCOUNT_PICKER = 2;
  public static final String PREF_ACCOUNT_NAME = "accountName";
  protected GoogleAccountCredential credential;
  protected Drive drive;
  protected final HttpTransport transport = AndroidHttp.newCompatibleTransport();
  protected final JsonFactory jsonFactory = new GsonFactory();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upload);
    Collection<String> scopes = new ArrayList<String>();
    scopes.add(DriveScopes.DRIVE);
    scopes.add(DriveScopes.DRIVE_METADATA_READONLY);
    credential = GoogleAccountCredential.usingOAuth2(this, scopes);
    // With no saved account this yields null, so no account is selected and haveGooglePlayServices
    // later opens the picker.
    SharedPreferences settings = getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
    String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
    credential.setSelectedAccountName(accountName);
    // The root URL can be overridden through the DriveUtils.PREF_ROOT_URL preference and otherwise
    // falls back to the library default.
    drive = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("GalleryDriveSyncPro/1.5")
        .setRootUrl(settings.getString(DriveUtils.PREF_ROOT_URL, Drive.DEFAULT_ROOT_URL)).build();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_GOOGLE_PLAY_SERVICES:
        // Once Play services is resolved, go on to the account check; otherwise check again, which
        // may show the error dialog again.
        if (resultCode == Activity.RESULT_OK) {
          haveGooglePlayServices();
        } else {
          checkGooglePlayServicesAvailable();
        }
        break;
      case REQUEST_AUTHORIZATION:
        // If authorization is refused, the activity finishes with RESULT_NOT_AUTHORISED so the
        // caller can tell this case apart.
        if (resultCode != Activity.RESULT_OK) {
          Intent returnIntent = new Intent();
          setResult(MainActivity.RESULT_NOT_AUTHORISED, returnIntent);
          finish();
        }
        break;
      case REQUEST_ACCOUNT_PICKER:
        // A cancelled picker or a missing extra leaves the credential unchanged, so no account
        // stays selected.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
          String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
          if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            SharedPreferences settings = getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_ACCOUNT_NAME, accountName);
            // Saving the name lets the next onCreate restore it without asking again.
            editor.commit();
          }
        }
        break;
    }
  }

  /**
   * Check that Google Play services APK is installed and up to date.
   */
  protected boolean checkGooglePlayServicesAvailable() {
    // Returns false only for a user-recoverable status, after showing its dialog; every other
    // status returns true.
    final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
      return false;
    }
    return true;
  }

  public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
    // Posting to the UI thread lets this be called from background threads.
    runOnUiThread(new Runnable() {
      public void run() {
        Dialog dialog =
            GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, DriveActivity.this,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
      }
    });
  }

  /**
   * A false result means the picker was launched; the caller must retry once the result has been
   * handled.
   */
  protected boolean haveGooglePlayServices() {
    // check if there is already an account selected
    if (credential.getSelectedAccountName() == null) {
      // ask user to choose account
      chooseAccount();
      return false;
    }
    return true;
  }

  private void chooseAccount() {
    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
  }

  public Drive getDrive() {
    return drive;
  }
}
