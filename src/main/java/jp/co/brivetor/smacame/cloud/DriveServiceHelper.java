/*
 * Wraps a Drive client and runs each Drive request as a Task on one background thread, so requests
 * run one at a time in the order they are submitted. Besides creating and saving text files, it
 * searches down a folder tree. That tree is folders named smacam, then a folder named after a uid
 * under them, then date folders named yyyyMMdd, then mp4 files inside those. Each search builds
 * its query on the caller's thread and only executes it on the executor. It asks for up to 1000
 * results with no page token, so only the first page is fetched.
 */
package jp.co.brivetor.smacame.cloud;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.co.brivetor.smacame.Debug;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
	private static final String TAG = "SmaCame";
	/**
	 * A single thread means a slow request delays every later Task from this helper.
	 */
	private final Executor mExecutor = Executors.newSingleThreadExecutor();
	private final Drive mDriveService;

	public DriveServiceHelper(Drive driveService) {
		mDriveService = driveService;
	}

	public Drive getDrive(){
		return mDriveService;
	}
	/**
	 * Creates a text file in the user's My Drive folder and returns its file ID.
	 */
	public Task<String> createFile() {
		// The file is created in root as an empty text/plain file; a null response becomes an
		// IOException, which fails the Task.
		return Tasks.call(mExecutor, () -> {
					File metadata = new File()
							.setParents(Collections.singletonList("root"))
							.setMimeType("text/plain")
							.setName("Untitled file");

					File googleFile = mDriveService.files().create(metadata).execute();
					if (googleFile == null) {
						throw new IOException("Null result when requesting file creation.");
					}

					return googleFile.getId();
				});
	}

	/**
	 * Saves the content to the given file.
	 */
	public Task<Void> saveFile(String fileId, String name, String content) {
		// Replaces both the name and the whole content of fileId in one update call.
		return Tasks.call(mExecutor, () -> {
					// Create a File containing any metadata changes.
					File metadata = new File().setName(name);

					// Convert content to an AbstractInputStreamContent instance.
					ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);

					// Update the metadata and contents.
					mDriveService.files().update(fileId, metadata, contentStream).execute();
					return null;
				});
	}

	/**
	 * アプリのフォルダを検索する
	 */
	public Task<FileList> searchAppFolder(){
		// Raw Task; it stays null when building the request throws IOException, so callers get
		// null instead of a failed Task.
		Task ret = null;
		try {
			String query = "mimeType = 'application/vnd.google-apps.folder' and name = 'smacam'";
			Drive.Files.List files =  mDriveService.files().list()
					.setFields("files(id, name)")
					.setPageSize(1000)
					.setQ(query)
					.setSpaces("drive")
					.setPageToken(null);
			// Only execute runs on the executor; an exception there fails the returned Task rather
			// than being caught here.
			ret = Tasks.call(mExecutor, () -> files.execute());
		} catch (IOException e) {
			Log.e(TAG,"searchAppFolder error.",e);
		}
		Debug.d(TAG,"pageToken=" + null);
		return ret;
	}
	/**
	 * uidフォルダを検索する
	 */
	public Task<FileList> searchUidFolder(List<String> _smacamFolderIdList, String _uid){
		Task ret = null;
		try {
			String query = null;
			// Joins the ids into one OR group: for ids a and b the clause is " ( 'a' in parents
			// or 'b' in parents ) ". The list needs at least one id, since the first id is what
			// starts the string.
			for( int i=0; i<_smacamFolderIdList.size(); i++ ) {
				if( i == 0 ){
					query = " (";
				}else{
					query += " or";
				}
				query += " '"+ _smacamFolderIdList.get(i)+"' in parents ";
			}
			query += ") ";
			Debug.d(TAG,"query="+query);
			Drive.Files.List files = mDriveService.files().list()
					.setFields("nextPageToken, files(id, name)")
					.setPageSize(1000)
					.setQ("mimeType = 'application/vnd.google-apps.folder' and " +
							"trashed = false and " +
							query +
							" and name = '"+_uid+"'")
					.setSpaces("drive")
					.setPageToken(null);
			ret = Tasks.call(mExecutor, ()->files.execute());
		} catch (IOException e) {
			Log.e(TAG,"searchUidFolder error.", e);
		}
		Debug.d(TAG,"pageToken=" + null);
		return ret;
	}

	/**
	 * Same search as the list overload, for a single smacam folder id.
	 */
	public Task<FileList> searchUidFolder(String _smacamFolderId, String _uid){
		Task ret = null;
		try {
			Drive.Files.List files = mDriveService.files().list()
					.setFields("nextPageToken, files(id, name)")
					.setPageSize(1000)
					.setQ("mimeType = 'application/vnd.google-apps.folder' and " +
							"trashed = false and " +
							"'" + _smacamFolderId + "' in parents " +
							"and name = '" + _uid + "'")
					.setSpaces("drive")
					.setPageToken(null);
			ret = Tasks.call(mExecutor, () -> files.execute());
		} catch (IOException e) {
			Log.e(TAG,"searchUidFolder error.", e );
		}
		Debug.d(TAG,"pageToken=" + null);
		return ret;
	}
	/**
	 * 日付フォルダを検索する
	 */
	public Task<FileList> searchDateFolder(String _uidFolderId, Calendar startDay, int days ){
		// Advances the caller's startDay by that many days as a side effect. With start day D and
		// days 3, the clause is "and (name = 'D' or name = 'D+1' or name = 'D+2')" with each day
		// in yyyyMMdd. startDay ends at D+3.
		StringBuilder sb = new StringBuilder();

		// Days below 1 are treated as 1, so at least one date is queried and startDay moves
		// forward by at least one day.
		if( days <1 ) days = 1;
		// format uses the formatter's default time zone, not startDay's own zone, so folder names
		// follow the device zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		// 開始日から days 日分のダウンロードになる
		for(int i=0; i<days; i++) {
			String str = sdf.format(startDay.getTime());
			if (i == 0) {
				sb.append("and (name = '");
				sb.append(str);
				sb.append("'");
			} else {
				sb.append(" or name = '");
				sb.append(str);
				sb.append("'");
			}
			// 日付をインクリメント される
			startDay.add(Calendar.DATE, 1);
		}
		sb.append(")");
		Debug.d(TAG, "mimeType = 'application/vnd.google-apps.folder' and " +
				"trashed = false and " +
				"'" + _uidFolderId + "' in parents " +
				sb.toString());

		Task ret = null;
		try {
			Drive.Files.List files = mDriveService.files().list()
					.setFields("nextPageToken, files(id, name, kind, mimeType, parents, trashingUser, owners, ownedByMe)")
					.setPageSize(1000)
					.setQ("mimeType = 'application/vnd.google-apps.folder' and " +
							"trashed = false and " +
							"'" + _uidFolderId + "' in parents " +
							sb.toString()
					)
					.setSpaces("drive")
					.setPageToken(null);
			ret = Tasks.call(mExecutor, () -> files.execute());
		} catch (IOException e) {
			Log.e(TAG,"searchDateFolder error.", e);
		}
		Debug.d(TAG,"pageToken=" + null);
		return ret;
	}

	/**
	 * Same date clause as the single-folder overload, also advancing startDay. The folder list
	 * must be non-empty.
	 */
	public Task<FileList> searchDateFolder(List<String> _uidFolderIdList, Calendar startDay, int days ){
		StringBuilder sb = new StringBuilder();

		if( days <1 ) days = 1;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		// 開始日から days 日分のダウンロードになる
		for(int i=0; i<days; i++) {
			String str = sdf.format(startDay.getTime());
			if (i == 0) {
				sb.append("and (name = '");
				sb.append(str);
				sb.append("'");
			} else {
				sb.append(" or name = '");
				sb.append(str);
				sb.append("'");
			}
			// 日付をインクリメント される
			startDay.add(Calendar.DATE, 1);
		}
		sb.append(")");

		Task ret = null;
		try {
			String query = null;
			// Built like the parent clause in searchUidFolder; the date clause, with its leading
			// "and", is appended right after it.
			for( int i=0; i<_uidFolderIdList.size(); i++ ) {
				if( i == 0 ){
					query = " (";
				}else{
					query += " or";
				}
				query += " '"+ _uidFolderIdList.get(i)+"' in parents ";
			}
			query += ") ";
			Debug.d(TAG,"query="+query);
			Debug.d(TAG, "mimeType = 'application/vnd.google-apps.folder' and " +
					"trashed = false and " +
					query +
					sb.toString());

			Drive.Files.List files = mDriveService.files().list()
					.setFields("nextPageToken, files(id, name, kind, mimeType, parents, trashingUser, owners, ownedByMe)")
					.setPageSize(1000)
					.setQ("mimeType = 'application/vnd.google-apps.folder' and " +
							"trashed = false and " +
							query +
							sb.toString()
					)
					.setSpaces("drive")
					.setPageToken(null);
			ret = Tasks.call(mExecutor, () -> files.execute());
		} catch (IOException e) {
			Log.e(TAG,"searchDateFolder error.", e);
		}
		Debug.d(TAG,"pageToken=" + null);
		return ret;
	}
	/**
	 * 日付フォルダから、mp4ファイルを検索する
	 */
	public Task<FileList> searchMp4File(List<String> _dateFolderList){
		StringBuilder sb = new StringBuilder();
		// For date folder ids x and y this builds "and ('x' in parents or 'y' in parents)"; the
		// list should hold at least one id so that the opening parenthesis is written.
		for (int i=0; i<_dateFolderList.size(); i++){
			if(i == 0) {
				sb.append("and ('");
				sb.append(_dateFolderList.get(i));
				sb.append("' in parents");
			}else{
				sb.append(" or '");
				sb.append(_dateFolderList.get(i));
				sb.append("' in parents");
			}
		}
		sb.append(")");

		Debug.d(TAG,"setQ::mimeType = 'video/mp4' and trashed = false "+sb.toString());
		Task ret = null;
		try {
			Drive.Files.List files = mDriveService.files().list()
					.setFields("nextPageToken, files(id, name, kind, mimeType, parents, trashingUser, owners, ownedByMe)")
					.setPageSize(1000)
					.setQ("mimeType = 'video/mp4' and " +
							"trashed = false "+
							sb.toString())
					.setSpaces("drive")
					.setPageToken(null);
			ret = Tasks.call(mExecutor, () -> files.execute());
		} catch (IOException e) {
			Log.e(TAG,"searchMp4File error.",e);
		}
		Debug.d(TAG,"pageToken=" + null);
		return ret;
	}
}
