package com.lanbetec.cloud.sync.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbetec.cloud.sync.task.FileUploadProgressListener;
import com.lanbetec.cloud.sync.task.FolderSyncTask;
import com.lanbetec.cloud.sync.task.GDSCredential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Drive calls shared by the sync tasks, made with the account saved in "gcsPrefsFile".
 */
public class DriveUtils {
	public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	/** Setting in "gcsPrefsFile" naming the Drive service the client talks to. */
	public static final String PREF_ROOT_URL = "driveRootUrl";

	private final Context context;
	private final SharedPreferences appSettings;
	private final GDSCredential credential;
	private final Drive drive;

	public DriveUtils(Context context) {
		this.context = context;
		appSettings = context.getSharedPreferences("gcsPrefsFile", 0);
		credential = new GDSCredential(context, appSettings.getString("accountName", null));
		drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setRootUrl(appSettings.getString(PREF_ROOT_URL, Drive.DEFAULT_ROOT_URL))
				.setApplicationName("GalleryDriveSyncPro/1.5").build();
	}

	public GDSCredential getGdsCredential() {
		return credential;
	}

	/**
	 * The upload folder: the id stored in "gcsPrefsFile" or the synced-files map, else the
	 * default folder found by its title. Null when none resolves to a folder that is not trashed.
	 */
	public String getRootFolderId() throws IOException {
		String id = appSettings.getString(FolderSyncTask.ROOT_FOLDER_NAME, null);
		if (id == null) {
			try {
				Map<String, String> syncedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
				id = syncedFiles == null ? null : syncedFiles.get(FolderSyncTask.ROOT_FOLDER_NAME);
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		if (id == null) {
			List<File> found = list("mimeType = '" + FOLDER_MIME_TYPE + "' and 'root' in parents and title = "
					+ quote(FolderSyncTask.ROOT_FOLDER_NAME) + " and trashed = false");
			return found.isEmpty() ? null : found.get(0).getId();
		}
		File folder = getDriveFile(id);
		if (folder == null || Boolean.TRUE.equals(folder.getExplicitlyTrashed())) {
			return null;
		}
		return id;
	}

	/**
	 * The id of the folder with this title inside the root folder, created when missing.
	 */
	public String getSubFolderId(String rootFolderId, String subFolderName) throws IOException {
		List<File> found = list("mimeType = '" + FOLDER_MIME_TYPE + "' and " + quote(rootFolderId)
				+ " in parents and title = " + quote(subFolderName) + " and trashed = false");
		if (!found.isEmpty()) {
			return found.get(0).getId();
		}
		return createDriveFolder(subFolderName, rootFolderId).getId();
	}

	/**
	 * The Drive file in the folder with the local file's name, or null.
	 */
	public File getDriveFile(String path, String folderId) throws IOException {
		List<File> found = list("title = " + quote(new java.io.File(path).getName()) + " and "
				+ quote(folderId) + " in parents and trashed = false");
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The Drive file with this id, or null when Drive does not know it.
	 */
	public File getDriveFile(String fileId) throws IOException {
		try {
			return drive.files().get(fileId).execute();
		} catch (GoogleJsonResponseException e) {
			if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Uploads the local file into the folder, in one request or, where
	 * ImageUtils.getDirectUpload says so, as a resumable upload, with progress notifications.
	 */
	public File uploadFile(boolean convert, String path, String folderId, String mimeType,
			String description, boolean autosync) throws IOException {
		java.io.File localFile = new java.io.File(path);
		File body = new File().setTitle(localFile.getName()).setMimeType(mimeType)
				.setDescription(description)
				.setParents(Collections.singletonList(new ParentReference().setId(folderId)));
		Drive.Files.Insert insert = drive.files().insert(body, new FileContent(mimeType, localFile))
				.setConvert(convert);
		MediaHttpUploader uploader = insert.getMediaHttpUploader();
		uploader.setDirectUploadEnabled(ImageUtils.getDirectUpload(path));
		uploader.setProgressListener(new FileUploadProgressListener(context, localFile.getName(), autosync));
		return insert.execute();
	}

	public void deleteDriveFile(String fileId) throws IOException {
		drive.files().delete(fileId).execute();
	}

	/**
	 * Creates a folder inside the parent, or inside the Drive root when the parent is null.
	 */
	public File createDriveFolder(String title, String parentId) throws IOException {
		File body = new File().setTitle(title).setMimeType(FOLDER_MIME_TYPE);
		if (parentId != null) {
			body.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
		}
		return drive.files().insert(body).execute();
	}

	/** Files in the folder that are not folders and not trashed. */
	public List<File> getDriveFiles(String folderId) throws IOException {
		return list("mimeType != '" + FOLDER_MIME_TYPE + "' and " + quote(folderId)
				+ " in parents and trashed = false");
	}

	/** Folders in the folder that are not trashed. */
	public List<File> getDriveFolders(String folderId) throws IOException {
		return list("mimeType = '" + FOLDER_MIME_TYPE + "' and " + quote(folderId)
				+ " in parents and trashed = false");
	}

	/**
	 * The file's content, or null when it has none to download (a folder).
	 */
	public InputStream downloadFile(File file) throws IOException {
		if (file.getDownloadUrl() == null) {
			return null;
		}
		return drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
				.execute().getContent();
	}

	/**
	 * Every change from the given change id on, or all of them when it is null.
	 */
	public List<Change> retrieveAllChanges(Long startChangeId) throws IOException {
		List<Change> changes = new ArrayList<Change>();
		Drive.Changes.List request = drive.changes().list().setStartChangeId(startChangeId);
		do {
			ChangeList page = request.execute();
			changes.addAll(page.getItems());
			request.setPageToken(page.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return changes;
	}

	private List<File> list(String q) throws IOException {
		List<File> files = new ArrayList<File>();
		Drive.Files.List request = drive.files().list().setQ(q);
		do {
			FileList page = request.execute();
			files.addAll(page.getItems());
			request.setPageToken(page.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return files;
	}

	private static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
}
