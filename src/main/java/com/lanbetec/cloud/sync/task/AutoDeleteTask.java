/*
 * Deletes local files whose uploaded Drive copies were deleted or explicitly trashed on Drive.
 * doInBackground first checks the preferences and device state (manual sync off, an account
 * selected, charging if required, Wi-Fi if required). It then loads the synced-files map of local
 * path to Drive file id and fetches the Drive changes made since the last stored change id. Paths
 * whose ids show up as deleted or trashed are removed from the device, and the last change id seen
 * is saved for the next run.
 */
package com.lanbetec.cloud.sync.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.model.Change;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoDeleteTask extends AsyncTask<Void, Void, Boolean> {

  /**
   * Set values relating to hidden preferences.
   */
  public static final String LAST_CHANGE_ID = "lastChangeId";
  
  /**
   * Static, so it is shared by every instance; it is set only after all precondition checks pass
   * and is cleared in onPostExecute.
   */
  public static boolean isRunning = false;
  
  /** General Shared preferences */
  private SharedPreferences generalPrefs;
  
  /**
   * Private preferences file that holds LAST_CHANGE_ID between runs.
   */
  private SharedPreferences appSettings;
  
  private Context context;
  private GDSCredential credential;
  
  /** Drive Utilities */
  private DriveUtils driveUtils;
  
  public AutoDeleteTask(Context context) {
    this.context = context;
    generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    appSettings = context.getSharedPreferences("gcsPrefsFile",
        Context.MODE_PRIVATE);
    driveUtils = new DriveUtils(context);
    credential = driveUtils.getGdsCredential();
  }

  /**
   * Background task that deletes photos on the phone.
   */
  @Override
  protected final Boolean doInBackground(Void... params) {
    
    // only run if the user has set it to be enabled
    boolean autoSync = true;
    boolean manualSync = generalPrefs.getBoolean("manualSync", false);

    if (manualSync) {
      autoSync = false;
    }
    if (!autoSync) {
      return false;
    }

    // Without a selected account the Drive changes cannot be queried, so the task stops here.
    if (credential.getSelectedAccount() == null) {
      return false;
    }

    // get sync only while charging preference
    boolean charging = Utils.isConnected(context);
    boolean autosyncCharging = generalPrefs.getBoolean("autosyncCharging", false);
    // Lack of charging stops the task only when the autosyncCharging preference is on.
    if (autosyncCharging && !charging) {
      return false;
    }
    
    // get sync on wifi only perference
    boolean wifiOnly = generalPrefs.getBoolean("wifiOnly", false);
    boolean wifiConnected = false;

    ConnectivityManager connManager =
        (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiInfo =
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();

    // CONNECTING counts as connected, so a link that is still coming up does not block the run.
    if (wifiState == NetworkInfo.State.CONNECTED
        || wifiState == NetworkInfo.State.CONNECTING) {
      wifiConnected = true;
    }
    if (wifiOnly && !wifiConnected) {
      return false;
    }

    AutoDeleteTask.isRunning = true;
    boolean retVal = true;

    try {
      final Map<String, String> uploadedFiles =
          Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);

      if (uploadedFiles == null)
        return false;

      // last checked change id
      long changeId = appSettings.getLong(LAST_CHANGE_ID, 0);

      List<Change> changes;
      // A stored 0 means no change has been processed yet, so null is passed to request all
      // changes. Otherwise the request starts one past the stored id: with 41 stored, it starts at
      // 42 and change 41 is not read again.
      if (changeId == 0) {
        changes = driveUtils.retrieveAllChanges(null);
      } else {
        changes = driveUtils.retrieveAllChanges(changeId + 1);
      }

      Set<String> deletedFiles = new HashSet<String>();

      for (Change c : changes) {
        boolean trashed =
            c.getFile() != null
                && c.getFile().getExplicitlyTrashed() != null
                && c.getFile()
                    .getExplicitlyTrashed()
                    .booleanValue();
        if (c.getDeleted() || trashed) {
          deletedFiles.add(c.getFileId());
        }
        // After the loop this holds the id of the last change returned. With no changes it keeps
        // the stored value.
        changeId = c.getId();
      }

      List<String> filesToDelete = new ArrayList<String>();
      // The map is keyed by local path, so each entry's Drive id is checked against the deleted
      // set to find the path to remove.
      for (String filePath : uploadedFiles.keySet()) {
        String fileId = uploadedFiles.get(filePath);
        if (deletedFiles.contains(fileId)) {
          filesToDelete.add(filePath);
        }
      }

      for (String filePath : filesToDelete) {
        ImageUtils.deleteFile(filePath, context);
      }

      // The id is saved only after the deletions. If an IOException is thrown before this point,
      // the same changes are fetched again on the next run.
      SharedPreferences.Editor editor = appSettings.edit();
      editor.putLong(LAST_CHANGE_ID, changeId);
      editor.commit();
    } catch (IOException e) {
      retVal = false;
    } catch (ClassNotFoundException e) {
      retVal = false;
    }
    return retVal;
  }


  @Override
  protected final void onPostExecute(Boolean retVal) {
    super.onPostExecute(retVal);
    
    AutoDeleteTask.isRunning = false;
  }
}
