/*
 * Finds a camera user's recorded MP4 files in Google Drive for a range of days and hands them to a
 * SearchSuccessListener. The search is a chain of four Task-based queries through
 * DriveServiceHelper. It looks for folders named smacam, then folders named by the user id inside
 * them, then day folders for the start day and day count, then the files in those day folders.
 * Each success listener collects IDs and starts the next query, or reports onSearchFailure when
 * nothing matched; each failure listener reports the same message. The date step records each day
 * folder's ID and name in folderMap, which the file step reads to recover each file's day name.
 */
package jp.co.brivetor.smacame.cloud;

import android.content.Context;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.EventListActivity;
import jp.co.brivetor.smacame.R;

public class ListFileGoogleDrive {
    protected static final String TAG = "SmaCame";
    /**
     * Exact, case-sensitive name the first query's results are compared with.
     */
    private static final String SmacamFolderName = "smacam";
    /**
     * Every callback in this class calls the listener without a null check, so it must be
     * registered before query runs.
     */
    SearchSuccessListener searchSuccessListener;
    private Calendar mStartDay;
    private int mDays;
    /**
     * Maps day folder ID to folder name. It is replaced by each date-folder query and read by the
     * file query, so it only holds meaning once the date step has succeeded.
     */
    private Map<String, String> folderMap;
    /**
     * IDs of every folder named smacam that the first query returned; when several exist, all are
     * passed to the uid search.
     */
    private List<String> mSmacamFolderIdList = new ArrayList<>();
    /**
     * Source of the localized failure messages; it must be set before query whenever a failure can
     * occur.
     */
    private Context mContext;
    private DriveServiceHelper mDriveServiceHelper;
    private String mSearchUid;

    /**
     * Creates an instance of {@link ListFileGoogleDrive}.
     *
     * @param googleDriveService The Drive service helper.
     * @param _uid The UserId for searching
     */
    public ListFileGoogleDrive(DriveServiceHelper googleDriveService, String _uid, Calendar _day, int _days) {
        // The day range is not expanded into names here; the start Calendar and day count are
        // handed unchanged to searchDateFolder in the date step.
        mDriveServiceHelper = googleDriveService;
        mSearchUid = _uid;
        mStartDay = _day;
        mDays = _days;
    }

    public void setContext(Context _context){
        mContext = _context;
    }

    /**
     * Starts the chain and returns at once; results and failures come back only through the
     * listener.
     */
    public void query(){
            query_smacame();
    }

    /**
     * googleDriveのsmacamフォルダとそのIDをリスト上に取得する。
     *
     */
    private void query_smacame() {
        Debug.d(TAG, "----- query_smacame start");
        if(mDriveServiceHelper!=null){

            Debug.d(TAG, "Querying for files.");
            // The success listener checks each returned file's name and keeps every one named
            // smacam, not just the first.
            mDriveServiceHelper.searchAppFolder()
                    .addOnSuccessListener(fileList -> {
                        Debug.d(TAG, "addOnSuccessListener@query_smacame:" + fileList.size());
                        boolean exist = false;
                        Debug.d(TAG, "file count=" + fileList.getFiles().size());
                        for (File file: fileList.getFiles()) {
                            String name = file.getName();
                            Debug.d(TAG, "addOnSuccessListener@[" + name + "]----------");
                            Debug.d(TAG, "addOnSuccessListener@file.name:" + name);
                            Debug.d(TAG, "addOnSuccessListener@Id[" + name + "]:" + file.getId());
                            Debug.d(TAG, "addOnSuccessListener@toString[" + name + "]=" + file.toString());
                            if(name.equals(SmacamFolderName)){
                                exist = true;
                                mSmacamFolderIdList.add(file.getId());
                            }
                        }
                        // The chain continues only if at least one smacam folder matched;
                        // otherwise it ends with the smacame-not-exist message.
                        if(exist) {
                            query_smacame_uid_folder(mSmacamFolderIdList);
                        }else{
                            searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_smacame_folder_not_exist));
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Debug.d(TAG, "addOnFailureListener@query_smacame");
                        Debug.e(TAG, "Unable to query_smacame.", exception);
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_smacame_folder_not_exist));
                    });
        }
    }

    /**
     * googleDriveのUIDフォルダとそのIDをリスト上に取得する。
     *
     * @param _smacamFolderIdList smacamフォルダのIDリスト
     */
    private void query_smacame_uid_folder(List<String> _smacamFolderIdList) {
        Debug.d(TAG, "----- query_smacame_uid_folder start");
        if(mDriveServiceHelper!=null){

            Debug.d(TAG, "Querying for files.");
            // One query covers all collected smacam folder IDs at once, filtered by the user id.
            mDriveServiceHelper.searchUidFolder(_smacamFolderIdList, mSearchUid)
                    .addOnSuccessListener(fileList -> {
                        List<String> uidFolderIdList = new ArrayList<>();
                        Debug.d(TAG, "addOnSuccessListener@query_smacame_uid_folder:" + fileList.size());
                        boolean exist = false;
                        Debug.d(TAG, "file count=" + fileList.getFiles().size());
                        for (File file: fileList.getFiles()) {
                            String name = file.getName();
                            Debug.d(TAG, "addOnSuccessListener@[" + name + "]----------");
                            Debug.d(TAG, "addOnSuccessListener@file.name:" + name);
                            Debug.d(TAG, "addOnSuccessListener@Id[" + name + "]:" + file.getId());
                            Debug.d(TAG, "addOnSuccessListener@toString[" + name + "]=" + file.toString());
                            // Results are filtered again here by exact name, so only folders named
                            // the user id are kept, and every such match is passed on.
                            if(name.equals(mSearchUid)){
                                exist = true;
                                uidFolderIdList.add(file.getId());
                            }
                        }
                        Debug.d(TAG, "----- query_smacame_uid_folder end");
                        if(exist){
                            // Since uidFolderIdList is a List, this calls the list overload of
                            // query_smacame_date_folder.
                            query_smacame_date_folder(uidFolderIdList);
                        }else{
                            searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_uid_folder_not_exist));
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Debug.d(TAG, "addOnFailureListener@query_smacame_uid_folder");
                        Debug.e(TAG, "Unable to query_smacame_uid_folder.", exception);
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_uid_folder_not_exist));
                    });
        }
    }

    /**
     * googleDriveの日付フォルダーのIDをリスト上に取得する。
     *
     * @param _uidFolderId "UID_ID"フォルダ
     */
    private void query_smacame_date_folder(String _uidFolderId) {
        Debug.d(TAG, "----- query_smacame_date_folder start");
        if(mDriveServiceHelper!=null){

            Debug.d(TAG, "Querying for files.");
            // Passes the start Calendar and day count to the helper, which decides which day
            // folders come back.
            mDriveServiceHelper.searchDateFolder(_uidFolderId, mStartDay, mDays)
                    .addOnSuccessListener(fileList -> {
                        List<String> dateFolderIdList = new ArrayList<>();
                        Debug.d(TAG, "addOnSuccessListener@query_smacame_date_folder:" + fileList.size());
                        boolean exist = false;
                        Debug.d(TAG, "file count=" + fileList.getFiles().size());
                        // folderMap is replaced rather than merged, so only folders from the
                        // latest date query resolve in the file step.
                        folderMap = new HashMap<>();
                        for (File file: fileList.getFiles()) {
                            String name = file.getName();
                            Debug.d(TAG, "addOnSuccessListener@[" + name + "]----------");
                            Debug.d(TAG, "addOnSuccessListener@file.name:" + name);
                            Debug.d(TAG, "addOnSuccessListener@Id[" + name + "]:" + file.getId());
                            Debug.d(TAG, "addOnSuccessListener@mimeType[" + name + "]:" + file.getMimeType());
                            Debug.d(TAG, "addOnSuccessListener@toString[" + name + "]=" + file.toString());
                                // Each returned entry counts as a day folder with no name check
                                // made here, so exist is false only when the result is empty.
                                exist = true;
                                dateFolderIdList.add(file.getId());
                                folderMap.put(file.getId(), file.getName());
                        }
                        if(exist){
                            query_smacame_mp4_file(dateFolderIdList);
                        }else{
                            searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_date_folder_not_exist));
                        }
                        Debug.d(TAG, "----- query_smacame_date_folder end");
                    })
                    .addOnFailureListener(exception -> {
                        Debug.d(TAG, "addOnFailureListener@query_smacame_date_folder");
                        Debug.e(TAG, "Unable to query_smacame_date_folder.", exception);
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_date_folder_not_exist));
                    });
        }
    }

    /**
     * googleDriveの日付フォルダーのIDをリスト上に取得する。
     *
     * @param _uidFolderIdList "UID_ID"フォルダ
     */
    private void query_smacame_date_folder(List<String> _uidFolderIdList) {
        Debug.d(TAG, "----- query_smacame_date_folder start");
        if(mDriveServiceHelper!=null){

            Debug.d(TAG, "Querying for files.");
            // Asks the helper for day folders under every user folder, for mDays days starting at
            // mStartDay.
            mDriveServiceHelper.searchDateFolder(_uidFolderIdList, mStartDay, mDays)
                    .addOnSuccessListener(fileList -> {
                        List<String> dateFolderIdList = new ArrayList<>();
                        Debug.d(TAG, "addOnSuccessListener@query_smacame_date_folder:" + fileList.size());
                        boolean exist = false;
                        Debug.d(TAG, "file count=" + fileList.getFiles().size());
                        // Rebuilt on each call, so a map left from an earlier search is never
                        // consulted for this search's files.
                        folderMap = new HashMap<>();
                        for (File file: fileList.getFiles()) {
                            String name = file.getName();
                            Debug.d(TAG, "addOnSuccessListener@[" + name + "]----------");
                            Debug.d(TAG, "addOnSuccessListener@file.name:" + name);
                            Debug.d(TAG, "addOnSuccessListener@Id[" + name + "]:" + file.getId());
                            Debug.d(TAG, "addOnSuccessListener@mimeType[" + name + "]:" + file.getMimeType());
                            Debug.d(TAG, "addOnSuccessListener@toString[" + name + "]=" + file.toString());
                            // No name check is made here; any returned entry counts as a day
                            // folder, so exist is false only when the result list is empty.
                            exist = true;
                            dateFolderIdList.add(file.getId());
                            // Recording ID to name lets the file step turn a file's parent ID back
                            // into its day folder name.
                            folderMap.put(file.getId(), file.getName());
                        }
                        if(exist){
                            query_smacame_mp4_file(dateFolderIdList);
                        }else{
                            searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_date_folder_not_exist));
                        }
                        Debug.d(TAG, "----- query_smacame_date_folder end");
                    })
                    .addOnFailureListener(exception -> {
                        Debug.d(TAG, "addOnFailureListener@query_smacame_date_folder");
                        Debug.e(TAG, "Unable to query_smacame_date_folder.", exception);
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_date_folder_not_exist));
                    });
        }
    }

    /**
     * googleDriveの動画ファイルのIDをリスト上に取得する。
     *
     * @param _dateFolderList "日付"フォルダ
     */
    private void query_smacame_mp4_file(List<String> _dateFolderList) {
        Debug.d(TAG, "----- query_smacame_mp4_file start");
        if(mDriveServiceHelper!=null){

            Debug.d(TAG, "Querying for files.");
            // One query covers all day folders, so the result mixes files from several days, told
            // apart only by their parent IDs.
            mDriveServiceHelper.searchMp4File(_dateFolderList)
                    .addOnSuccessListener(fileList -> {
                        ArrayList<EventListActivity.EventInfo> eventList = new ArrayList<>();

                        Debug.d(TAG, "addOnSuccessListener@query_smacame_mp4_file:" + fileList.size());
                        Debug.d(TAG, "file count=" + fileList.getFiles().size());
                        for (File file: fileList.getFiles()) {
                            long tempTime;
                            String name = file.getName();
                            Debug.d(TAG, "addOnSuccessListener@[" + name + "]----------");
                            Debug.d(TAG, "addOnSuccessListener@file.name:" + name);
                            Debug.d(TAG, "addOnSuccessListener@Id[" + name + "]:" + file.getId());
                            Debug.d(TAG, "addOnSuccessListener@mimeType[" + name + "]:" + file.getMimeType());

                            // A file's parents are Drive folder IDs. The first parent found in
                            // folderMap gives the day name, and later parents are only logged.
                            // parentName stays null when the file has no parents or none of them
                            // is a known day folder.
                            List<String> parentList = file.getParents();
                            String parentName = null;
                            if (parentList != null){
                                for (String folderID: parentList) {
                                    Debug.d(TAG, "addOnSuccessListener@parent[" + name + "]=" + folderID);
                                    if (parentName == null){
                                        parentName = folderMap.get(folderID);
                                    }
                                }
                            }
                            Debug.d(TAG, "addOnSuccessListener@toString[" + name + "]=" + file.toString());
                            // The time is derived from the day folder name together with the file
                            // name; every listed file becomes an event, carrying its Drive ID, day
                            // name and file name.
                            tempTime = EventInfoMp4_G.getTimeInMillis(parentName, file.getName());
                            eventList.add(new EventInfoMp4_G(0, tempTime, 0, file.getId(), parentName, file.getName()));
                        }
                        // Events go to the listener at once, in the order the Drive result listed
                        // the files.
                        searchSuccessListener.onSearchSuccess(eventList);

                        Debug.d(TAG, "----- query_smacame_mp4_file end");
                    })
                    .addOnFailureListener(exception -> {
                        Debug.d(TAG, "addOnFailureListener@query_smacame_mp4_file");
                        Debug.e(TAG, "Unable to query_smacame_mp4_file.", exception);
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_mp4_File_not_exist));
                    });
        }
    }

    /**
     * Only one listener is held, so a new registration replaces the old one; the result is always
     * true.
     */
    public boolean registarSearchSuccessListener(SearchSuccessListener _searchSuccessListener) {
        searchSuccessListener = _searchSuccessListener;
        return true;
    }

    /**
     * Clears the listener whatever argument is passed; the result is always true.
     */
    public boolean unRegistarSearchSuccessListener(SearchSuccessListener _searchSuccessListener) {
        searchSuccessListener = null;
        return true;
    }
}
