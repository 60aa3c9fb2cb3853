/*
 * Lists the device's image and video folders from MediaStore in a sorted list, with a header that
 * shows the sync mode, and routes menu actions to settings, folder merge, account choice, resize
 * and restore. refreshView builds a case-insensitive sorted map from folder path to file paths,
 * can drop folders not ticked in "autosyncPrefsFile", and gives the map to one of two adapters
 * depending on the manualSync preference. onResume rebuilds the list, registers a shared static
 * camera receiver when camera auto-sync is on, and schedules alarms. onActivityResult stores the
 * chosen account name or turns upload result codes into alerts. Resize and restore lock rotation,
 * show a progress dialog and start a background task that receives this activity; completeResize
 * and completeRestore cancel that dialog and put the saved orientation back.
 */
package com.lanbetec.cloud.sync;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.adapter.AutosyncFolderAdapter;
import com.lanbetec.cloud.sync.adapter.GalleryFolderAdapter;
import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.task.ResizeTask;
import com.lanbetec.cloud.sync.task.RestoreTask;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.drive.sync.pro.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class MainActivity extends DriveActivity {
    /**
     * Key in the PREFS_NAME file that the hide menu item toggles; when true, refreshView keeps
     * only folders stored as true in "autosyncPrefsFile".
     */
    public static final String PREFS_HIDE_FOLDERS = "hideUnselectedFolders";
    public static final String PREFS_NAME = "gcsPrefsFile";
    public final static int REQUEST_UPLOAD = 0;
    /**
     * Result codes 1 to 6 never equal RESULT_OK (-1) or RESULT_CANCELED (0), so a plain cancel
     * from a started activity matches no case in onActivityResult and shows nothing.
     */
    public final static int RESULT_UPLOAD_SUCCESS = 1;
    public final static int RESULT_UPLOAD_FAILURE = 2;
    public final static int RESULT_NOT_AUTHORISED = 3;
    public final static int RESULT_UPLOAD_CANCELLED = 4;
    public final static int RESULT_ROOT_FOLDER_DELETED = 5;
    public final static int RESULT_ROOT_FOLDER_NOT_SELECTED = 6;
    /**
     * Only this request code combined with RESULT_OK saves an account name; a cancelled chooser
     * returns RESULT_CANCELED and falls through the switch silently.
     */
    public final static int REQUEST_SELECT_ACCOUNT = 5556;
    static final String TAG = "MainActivity";
    /**
     * Static, so one receiver object is shared by every instance of this screen and survives
     * recreation; onResume creates it only while it is still null.
     */
    private static AlarmReceiver alarmReceiver;
    private static IntentFilter filter;
    private SharedPreferences appSettings;
    private SharedPreferences generalPrefs;
    private TextView headerView;
    /**
     * Requested orientation saved before the resize or restore dialog locks rotation, put back
     * when the dialog or its task ends.
     */
    private int orientation;
    /**
     * Set in the Yes handlers and cancelled in completeResize or completeRestore, so those
     * callbacks depend on a Yes having been tapped first.
     */
    private ProgressDialog waitingDialog;
    /**
     * False on each new instance; set before selectAccount so later refreshView calls on the same
     * instance don't reopen the chooser.
     */
    private boolean accountChooserShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView listView = (ListView) findViewById(R.id.gallery_folders);

        // Set header for our list view
        headerView = new TextView(this);
        // The header sits at list position 0, so rows from the adapter appear one position below
        // their adapter index.
        headerView.setTextAppearance(getApplicationContext(),
                R.style.boldText);
        // Added once here, before refreshView sets any adapter, since older Android versions
        // reject a header added after setAdapter.
        listView.addHeaderView(headerView);

    }

    void refreshView() {
        ListView listView = (ListView) findViewById(R.id.gallery_folders);

        // Both preference sets are reloaded on every refresh, so changes made in the settings
        // screen show when this screen resumes.
        generalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        appSettings = getSharedPreferences(PREFS_NAME, 0);
        // Three header titles: manualSync false with syncAll true gives the sync-all title,
        // manualSync false with syncAll false the autosync title, and manualSync true the plain
        // folder title.
        boolean isAutoSyncEnabled = !generalPrefs.getBoolean(
                "manualSync", false);
        boolean syncAll = generalPrefs.getBoolean("syncAll",
                false);
        if (isAutoSyncEnabled) {
            if (syncAll) {
                headerView.setText(R.string.title_activity_sync_all);
            } else {
                headerView.setText(R.string.title_activity_autosync_grid);
            }
        } else {
            headerView.setText(R.string.title_activity_folder_grid);
        }

        //Check Media stores for all images
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Newest first, so each folder's list keeps its image paths in descending date-taken
        // order.
        Cursor imagecursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null,// Selection Criteria
                MediaStore.Images.Media.DATE_TAKEN + " DESC");

        /* imageMap uses a case insensitive comparator so that folders are
         * listed in alphabetical order regardless of case.
         */

        TreeMap<String, ArrayList<String>> imageMap = new TreeMap<String, ArrayList<String>>(
                String.CASE_INSENSITIVE_ORDER);
        // When the image query returns null, videos are not queried either, an alert is shown and
        // the list keeps whatever adapter it had.
        if (imagecursor != null) {

            //Add images into folder map

            for (int i = 0; i < imagecursor.getCount(); i++) {
                imagecursor.moveToPosition(i);
                int dataColumnIndex = imagecursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);                // get image filePath
                String filePath = imagecursor.getString(dataColumnIndex);
                // The slash must come after index 0: "/sdcard/DCIM/Camera/x.jpg" gives folder
                // "/sdcard/DCIM/Camera", while a file at the root such as "/x.jpg" is skipped.
                if (filePath != null && filePath.lastIndexOf("/") > 0) {
                    String folderPath = filePath.substring(0,
                            filePath.lastIndexOf("/"));
                    boolean allowPng = generalPrefs.getBoolean(
                            "allowPng", false);
                    boolean allowGif = generalPrefs.getBoolean(
                            "allowGif", false);
                    // Extension filtering is left to ImageUtils, with PNG and GIF allowed only
                    // when their preferences are on.
                    if (ImageUtils.isAllowableImageFileType(filePath, allowPng,
                            allowGif)) {
                        // With the case-insensitive map, "/sdcard/dcim" and "/sdcard/DCIM" share
                        // one list, and the key keeps the casing first put.
                        ArrayList<String> imageUrls = imageMap.get(folderPath);
                        // imageMap stores file paths per folder
                        if (imageUrls == null) {
                            imageUrls = new ArrayList<String>();
                            imageMap.put(folderPath, imageUrls);
                        }
                        imageUrls.add(filePath);
                    }
                }
            }

            //Check Media store for videos

            String[] vidColumns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            Cursor videocursor = managedQuery(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidColumns,
                    null, null,// Selection Criteria
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");

            for (int i = 0; i < videocursor.getCount(); i++) {
                videocursor.moveToPosition(i);
                int dataColumnIndex = videocursor
                        .getColumnIndex(MediaStore.Video.Media.DATA);                // get video filePath
                String filePath = videocursor.getString(dataColumnIndex);
                if (filePath != null) {
                    File file = new File(filePath);
                    // make sure that the video file exists
                    if (filePath.lastIndexOf("/") > 0 && file.exists()) {
                        String folderPath = filePath.substring(0,
                                filePath.lastIndexOf("/"));
                        if (ImageUtils.isVideoFileType(filePath)) {
                            // Videos are appended after the images already stored under the same
                            // folder, so each list holds images first and then videos.
                            ArrayList<String> imageUrls = imageMap.get(folderPath);
                            // imageMap stores file paths per folder
                            if (imageUrls == null) {
                                imageUrls = new ArrayList<String>();
                                imageMap.put(folderPath, imageUrls);
                            }
                            imageUrls.add(filePath);
                        }
                    }
                }
            }

            // Unselected folders are gathered into a separate list and removed afterwards, because
            // removing keys while iterating keySet would throw ConcurrentModificationException.
            if (appSettings.getBoolean(PREFS_HIDE_FOLDERS, false)) {
                // Load existing prefs
                SharedPreferences localPrefs = getSharedPreferences(
                        "autosyncPrefsFile", 0);
                List<String> hiddenFolders = new ArrayList<String>();
                for (String folder : imageMap.keySet()) {
                    // A folder with no entry in "autosyncPrefsFile" reads as false and is hidden
                    // as well.
                    if (!localPrefs.getBoolean(folder, false)) {
                        hiddenFolders.add(folder);
                    }
                }
                for (String folder : hiddenFolders) {
                    imageMap.remove(folder);
                }
            }

            // The account chooser opens by itself once per screen, only in auto-sync mode when no
            // account name has been saved; after a cancel the menu opens it.
            if (isAutoSyncEnabled) {
                // Auto-sync mode (manualSync false) gets the autosync adapter; manual mode gets
                // the gallery adapter with a null third argument.
                AutosyncFolderAdapter imgAdapt = new AutosyncFolderAdapter(
                        this, imageMap);
                listView.setAdapter(imgAdapt);
                if (appSettings.getString("accountName", null) == null && !accountChooserShown) {
                    accountChooserShown = true;
                    selectAccount();
                }
            } else {
                GalleryFolderAdapter imgAdapt = new GalleryFolderAdapter(this,
                        imageMap, null);
                listView.setAdapter(imgAdapt);
            }
        } else {
            Utils.showAlert(this, "No Images Found", "Please try again later.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run first: refreshView assigns generalPrefs, which the cameraAutoSync read below
        // uses.
        refreshView();
        if (alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
            try {
                // Receiver matches the camera's new-picture broadcast for any image MIME type; a
                // malformed type leaves filter unset and only raises an alert.
                filter = new IntentFilter(
                        "android.hardware.action.NEW_PICTURE", "image/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Utils.showAlert(this, "Alarm Reciever", e.getMessage());
            }
        }
        boolean isCameraAutoSync = generalPrefs.getBoolean("cameraAutoSync",
                false);
        // Dropped first when an earlier resume registered it, so it is registered at most once.
        // The catch prevents "Receiver not registered".
        try {
            unregisterReceiver(alarmReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // With cameraAutoSync off, the unregister above leaves the receiver detached, so turning
        // the setting off takes effect on the next resume.
        if (isCameraAutoSync) {
            registerReceiver(alarmReceiver, filter);
        }
        // Set scheduled syncs regardless of sync type
        AlarmReceiver.scheduleAlarms(getApplicationContext(), false);
    }

    @Override
    protected void onDestroy() {
        // The camera receiver stays registered while the screen is paused, so the camera's new
        // pictures reach it, and goes with the screen.
        try {
            // alarmReceiver is not cleared here, so the next instance's onResume reuses the same
            // object.
            unregisterReceiver(alarmReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a user authenticates a client account the response
        // identifies the account that the user selected.
        if (requestCode == REQUEST_SELECT_ACCOUNT && resultCode == RESULT_OK) {
            // Stored under "accountName" in PREFS_NAME, the same key refreshView and both dialogs
            // check; commit writes synchronously, so the next refreshView sees it.
            String accountName = data.getExtras().getString(
                    AccountManager.KEY_ACCOUNT_NAME);
            SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putString("accountName", accountName);
            editor.commit();
        } else {
            switch (resultCode) {
                case RESULT_UPLOAD_SUCCESS:
                    // A missing "uploadCount" extra reads as 0, so the alert reports "Files
                    // uploaded: 0".
                    int uploadCount = data.getIntExtra("uploadCount", 0);
                    Utils.showAlert(this, "Manual Sync Successful", "Files uploaded: " + uploadCount);
                    break;
                case RESULT_UPLOAD_FAILURE: {
                    String errorMessage =
                            data.getStringExtra("errorMessage");
                    // A failure result without an "errorMessage" extra shows no alert at all.
                    if (errorMessage != null) {
                        int uploads = data.getIntExtra("uploadCount", 0);
                        String message = "Error uploading files: " + errorMessage +
                                "\n\nFiles uploaded: " + uploads +
                                "\n\n Please try again later.";
                        Utils.showAlert(this, "Connection Problem", message);
                    }
                    break;
                }
                case RESULT_NOT_AUTHORISED:
                    Utils.showAlert(this, "Google Account Access Required",
                            "This application requires permission to access your Google"
                                    + " Drive to sync images.");
                    break;
                case RESULT_UPLOAD_CANCELLED: {
                    int uploadCountCancel =
                            data.getIntExtra("uploadCount", 0);
                    Utils.showAlert(this, "Manual Sync Cancelled", "Files uploaded before cancel: " + uploadCountCancel);
                    break;
                }
                case RESULT_ROOT_FOLDER_DELETED:
                    String message = "Please check if the upload folder has been deleted. " +
                            "\n\nYou might need to select a new upload folder.";
                    Utils.showAlert(this, "Upload Folder Error", message);
                    break;
                case RESULT_ROOT_FOLDER_NOT_SELECTED:
                    Utils.showAlert(this, "Upload Folder Error",
                            "Please select an upload folder before syncing.");
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_hide: {
                // Flips the stored flag, for example false to true, and refreshes at once so the
                // folder filter applies without leaving the screen.
                boolean hideUnselected = appSettings.getBoolean(PREFS_HIDE_FOLDERS, false);
                SharedPreferences.Editor editor = appSettings.edit();
                editor.putBoolean(PREFS_HIDE_FOLDERS, !hideUnselected);
                editor.commit();
                refreshView();
                return true;
            }
            case R.id.menu_settings: {
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_resize_photos: {
                showResizeDialog();
                return true;
            }
            case R.id.menu_merge: {
                Intent mergeIntent = new Intent(getBaseContext(), FolderSelectActivity.class);
                startActivity(mergeIntent);
                return true;
            }
            case R.id.menu_account: {
                // Opens the chooser whatever accountChooserShown says, which is how the user picks
                // an account after cancelling the automatic one.
                selectAccount();
                return true;
            }
            case R.id.menu_restore_photos: {
                showRestoreDialog();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showResizeDialog() {
        // The current orientation is saved and rotation locked while the dialog and task run.
        // completeResize, No, or the missing account restores it.
        orientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The saved account name serves only as proof that an upload has happened; it is not
        // handed to the task here.
        String accountName = appSettings.getString("accountName", null);
        if (accountName == null) {
            Utils.showAlert(this, "No Photos to Resize",
                    "Please complete an upload before attempting to resize photos.");
            setRequestedOrientation(orientation);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message =
                    "Would you like to resize all successfully uploaded photos?" +
                            "\n\nWarning: this process can not be undone.";
            builder.setTitle("Confirm Resize Photos");
            builder.setMessage(message);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indeterminate progress dialog kept in waitingDialog so completeResize can
                    // cancel it.
                    waitingDialog = ProgressDialog.show(MainActivity.this, "",
                            "Resizing Uploaded Photos. Please wait...", true);
                    // A new task per confirmation, since an AsyncTask instance can be executed
                    // only once.
                    ResizeTask resizeTask = new ResizeTask(MainActivity.this);
                    resizeTask.execute();
                    dialog.dismiss();
                }

            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setRequestedOrientation(orientation);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * A success with a null message falls back to a default text; a failure shows the message
     * unchanged.
     */
    public void completeResize(boolean result, String message) {
        waitingDialog.cancel();
        if (result) {
            if (message != null) {
                Utils.showAlert(this, "Resize Complete", message);
            } else {
                Utils.showAlert(this, "Resize Complete", "Photos resized successfully.");
            }
        } else {
            Utils.showAlert(this, "Resize Incomplete", message);
        }
        setRequestedOrientation(orientation);
    }

    private void showRestoreDialog() {
        // The current orientation is saved and rotation locked while the dialog and task run.
        // completeRestore, No, or the missing account restores it.
        orientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        String accountName = appSettings.getString("accountName", null);
        if (accountName == null) {
            Utils.showAlert(this, "No Photos to Restore",
                    "Please complete an upload before attempting to restore photos.");
            setRequestedOrientation(orientation);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message =
                    "Would you like to restore all deleted photos to your phone from Google Drive?";
            builder.setTitle("Confirm Restore Photos");
            builder.setMessage(message);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    waitingDialog = ProgressDialog.show(MainActivity.this, "",
                            "Downloading Deleted Photos. Please wait...", true);
                    RestoreTask restoreTask = new RestoreTask(MainActivity.this);
                    // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                    // executor; THREAD_POOL_EXECUTOR lets the restore run alongside other
                    // AsyncTasks, while older versions already ran execute() in parallel.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        restoreTask.execute();
                    }
                    dialog.dismiss();
                }

            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setRequestedOrientation(orientation);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void completeRestore(boolean result, String errorMessage) {
        // Cancels the dialog first, then reports; errorMessage is appended to the failure text as
        // given.
        waitingDialog.cancel();
        if (result) {
            Utils.showAlert(this, "Restore Complete", "Photos downloaded successfully.");
        } else {
            Utils.showAlert(this, "Restore Incomplete", "Error occurred while downloading: " + errorMessage);
        }
        setRequestedOrientation(orientation);
        // Re-queries MediaStore so the folder list is rebuilt after the download.
        refreshView();
    }

    private void selectAccount() {
        // Nothing opens when Play Services is unavailable, though refreshView has already set
        // accountChooserShown.
        if (super.checkGooglePlayServicesAvailable()) {
            // Configure the GoogleAccountCredential with the Drive oauth2
            // scopes requested on behalf of the user.
            Collection<String> scopes = new ArrayList<String>();
            scopes.add("https://www.googleapis.com/auth/drive");
            scopes.add("https://www.googleapis.com/auth/drive.metadata.readonly");
            // Credential asks for full Drive access plus read-only metadata access for whichever
            // account is chosen.
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(this, scopes);
            // Reset the selected account so the user can pick one.
            credential.setSelectedAccountName(null);
            Intent intent = credential.newChooseAccountIntent();
            // The chosen name comes back through onActivityResult under REQUEST_SELECT_ACCOUNT.
            startActivityForResult(intent, REQUEST_SELECT_ACCOUNT);
        }
    }

}
