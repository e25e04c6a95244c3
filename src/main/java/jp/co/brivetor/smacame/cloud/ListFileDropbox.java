/*
 * Finds a camera user's recorded MP4 files in Dropbox for a run of consecutive days and hands them
 * to a SearchSuccessListener. The search is a chain of three asynchronous listings, each started
 * from the previous one's callback. First a folder is listed to find the entry named by the user
 * id. Then that folder is listed for folders whose names match the day names built in the
 * constructor. Finally those day folders are listed together for files, each turned into an event.
 * A miss or listing error ends the chain with onSearchFailure and a message read from mContext, so
 * setContext must be called before query.
 */
package jp.co.brivetor.smacame.cloud;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.EventListActivity;
import jp.co.brivetor.smacame.R;

public class ListFileDropbox {
    protected static final String TAG = "SmaCame";
    private static final String SmacamFolderName = "smacam";
    SearchSuccessListener searchSuccessListener;
    private Calendar mStartDay;
    private int mDays;
    private Map<String, String> folderMap;
    private String mSmacamFolderId = null;
    private Context mContext;
    private DbxClientV2 mDbxClient;
    private String mSearchUid;
    /**
     * Day folder names in yyyyMMdd form, one per day in ascending order, built once by the
     * constructor and compared with folder names in the date step.
     */
    private List<String> searchDatelist;
    /**
     * Creates an instance of {@link ListFileDropbox}.
     *
     * @param dbxClient The Dropbox client.
     * @param _uid The UserId for searching
     */
    public ListFileDropbox(DbxClientV2 dbxClient, String _uid, Calendar _day, int _days) {
        mDbxClient = dbxClient;
        mSearchUid = _uid;
        mStartDay = _day;
        mDays = _days;

        // For a start day D and _days of 3 the loop yields the names of D, D+1 and D+2. Because it
        // advances the given Calendar itself, the caller's object ends mDays days past the start.
        // A _days of zero or less leaves the list empty, so the date step can never match.
        searchDatelist = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        for(int i = 0; i < mDays; i++){
            String dayName = sdf.format(mStartDay.getTime());
            Debug.d(TAG, "search:" +dayName);
            searchDatelist.add(dayName);
            mStartDay.add(Calendar.DATE, 1);
        }
    }

    public void setContext(Context _context){
        mContext = _context;
    }

    /**
     * Returns at once; results and failures arrive only later, through the registered listener.
     */
    public void query(){
            query_smacame_uid_folder();
    }

    /**
     * Dropboxの"UID"フォルダとそのIDを取得する。
     *
     */
    private void query_smacame_uid_folder() {
        Debug.d(TAG, "----- query_smacame_uid_folder start");
        if(mDbxClient!=null){

            Debug.d(TAG, "Querying for files.");
            // Runs ListFolderTask with the path given to execute and looks for an entry whose name
            // equals the user id exactly, case included; the first match's display path becomes
            // the folder for the next step.
            new ListFolderTask(mDbxClient, new ListFolderTask.Callback() {
                @Override
                public void onDataLoaded(ListFolderResult result) {
                    boolean exist = false;
                    String uidFolderPath = null;
                    for (Metadata item : result.getEntries()) {
                        Debug.d(TAG, "item=" + item);
                        if(item.getName().equals(mSearchUid)){
                            exist = true;
                            uidFolderPath = item.getPathDisplay();
                            break;
                        }
                    }
                    Debug.d(TAG, "----- query_smacame_uid_folder end");
                    if(exist) {
                        query_smacame_date_folder(uidFolderPath);
                    }else{
                        if (searchSuccessListener != null) {
                            searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_uid_folder_not_exist));
                        }
                    }
                }
                @Override
                public void onError(Exception e) {
                    Debug.e(TAG, "Failed to list folder.", e);
                    if (searchSuccessListener != null) {
                        // A listing error reports the same not-exist message as an absent uid
                        // folder, so the listener cannot tell the two apart.
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_uid_folder_not_exist));
                    }else {
                        Debug.e(TAG, "query_smacame_uid_folder.onError: searchSuccessListener is null", e);
                    }
                }
            }).execute("");
        }
    }

    /**
     * Dropboxの日付フォルダーのパスをリスト上に取得する。
     *
     */
    private void query_smacame_date_folder(String _uidFolderPath) {
        Debug.d(TAG, "----- query_smacame_date_folder start::"+_uidFolderPath);
        if(mDbxClient!=null){

            Debug.d(TAG, "Querying for files.");
            new ListFolderTask(mDbxClient, new ListFolderTask.Callback() {
                @Override
                public void onDataLoaded(ListFolderResult result) {
                    boolean exist = false;
                    List<String> dateFolderPaths = new ArrayList<>();
                    folderMap = new HashMap<>();

                    for (Metadata item : result.getEntries()) {
                        Debug.d(TAG, "item=" + item);
                        String fileName = item.getName();
                        // An entry is kept when its name equals any of the day names; the break
                        // stops after the first equal name, so each entry adds at most one path.
                        for(String searchFolder : searchDatelist) {
                            if (fileName.equals(searchFolder)) {
                                exist = true;
                                dateFolderPaths.add(item.getPathDisplay());
                                break;
                            }
                        }
                    }
                    Debug.d(TAG, "----- query_smacame_date_folder end");
                    // exist is true only if at least one day folder matched, so an empty day list
                    // or no matching folder ends the search here.
                    if(exist){
                        query_smacame_mp4_file(dateFolderPaths);
                    }else{
                        if (searchSuccessListener != null) {
                            searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_date_folder_not_exist));
                        }
                    }
                }
                @Override
                public void onError(Exception e) {
                    Debug.e(TAG, "Failed to list folder.", e);
                    if (searchSuccessListener != null) {
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_date_folder_not_exist));
                    }
                }
            }).execute(_uidFolderPath);
        }
    }


    /**
     * Dropboxの動画ファイルをリスト上に取得する。
     *
     * @param _dateFolderList "日付"フォルダ
     */
    private void query_smacame_mp4_file(List<String> _dateFolderList) {
        Debug.d(TAG, "----- query_smacame_mp4_file start");
        if(mDbxClient!=null){

            Debug.d(TAG, "Querying for files.");
            // ListFolderTask2 lists every matched day folder in one background pass and returns
            // all their entries as one flat list.
            new ListFolderTask2(mDbxClient, new ListFolderTask2.Callback() {
                @Override
                public void onDataLoaded(List<Metadata> result) {
                    ArrayList<EventListActivity.EventInfo> events = new ArrayList<>();

                    for (Metadata item : result) {
                        long tempTime;
                        Debug.d(TAG, "item=" + item);
                        String fileName = item.getName();
                        // The time is derived from the parent day folder's name together with the
                        // file's own name, so the same file name in two day folders gives two
                        // different times.
                        String parentName = getParentFolderName(item.getPathDisplay());
                        tempTime = EventInfoMp4.getTimeInMillis(parentName, item.getName());
                        // A name that gives no time (-1, -2), such as a thumbnail's, is no event.
                        if (tempTime < 0) continue;
                        // The event keeps the file's Dropbox metadata and the parsed time; the
                        // other two arguments are passed as zero.
                        events.add(new EventInfoMp4_D(0, tempTime, 0, (FileMetadata) item));
                    }
                    // All events go to the listener at once in listing order; the list is empty
                    // when no file name yielded a time.
                    searchSuccessListener.onSearchSuccess(events);

                    Debug.d(TAG, "----- query_smacame_mp4_file end");
                }
                @Override
                public void onError(Exception e) {
                    Debug.e(TAG, "Failed to list folder.", e);
                    if (searchSuccessListener != null) {
                        searchSuccessListener.onSearchFailure(mContext.getString(R.string.tips_mp4_File_not_exist));
                    }
                }
            }).execute(_dateFolderList);
        }
    }

    /**
     * Returns the name of the folder directly holding the path's last element. For
     * /uid/day/clip.mp4 the last slash sits before clip.mp4, the slash before it sits before day,
     * and day is returned. For /clip.mp4 the second search starts at -1, finds nothing and the
     * name is empty; a null path also gives an empty name.
     */
    private String getParentFolderName(String path_display) {
        if(path_display == null){
            return "";
        }
        int folderNameStart = path_display.lastIndexOf("/");
        int parentfolder_last_slash = path_display.lastIndexOf("/",folderNameStart-1);
        String parentFolderName = "";
        if (parentfolder_last_slash != -1){
            parentFolderName = path_display.substring(parentfolder_last_slash+1, folderNameStart);
        }
        return parentFolderName;
    }

    /**
     * Only one listener is held, so registering replaces any earlier one; the result is always
     * true.
     */
    public boolean registarSearchSuccessListener(SearchSuccessListener _searchSuccessListener) {
        Debug.d(TAG, "----- registarSearchSuccessListener:"+_searchSuccessListener);
        searchSuccessListener = _searchSuccessListener;
        return true;
    }

    /**
     * Clears the listener whatever argument is passed; the result is always true.
     */
    public boolean unRegistarSearchSuccessListener(SearchSuccessListener _searchSuccessListener) {
        Debug.d(TAG, "----- unRegistarSearchSuccessListener");
        searchSuccessListener = null;
        return true;
    }
}
