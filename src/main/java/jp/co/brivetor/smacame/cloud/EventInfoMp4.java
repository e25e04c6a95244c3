/*
 * Event-list entry for a recording stored in the cloud, plus time helpers. getTimeInMillis turns a
 * yyyyMMdd folder name and an hhmmss file name into an instant read as Asia/Tokyo time.
 * getSTimeDay turns an instant into the camera's STimeDay from its GMT fields. The comparator
 * orders entries newest first by Time.
 */
package jp.co.brivetor.smacame.cloud;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

import jp.co.brivetor.smacame.EventListActivity;

/**
 * イベントリストアクティビティに対して、イベント情報を渡すときのmp4指定クラスです。<br>
 */
public class EventInfoMp4 extends EventListActivity.EventInfo {
    private static final String TAG = "SmaCame";

    public EventInfoMp4( int EvtType, long Time, int EvtStatus ){
        super( EvtType, Time, EvtStatus );

        EventTime = getSTimeDay( Time ); // Time:Asia/Tokyoであること。内部でgmtに切り替えて処理する。
    }

    //------------------------------------------------------------------------------
    public static AVIOCTRLDEFs.STimeDay getSTimeDay( long time ) {
        // カメラに送るパラメータはgmtとして扱わないとズレが発生する。
        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        // Fields are read in GMT, so an instant at 09:00 Tokyo time gives hour 0. Calendar months
        // count from 0, hence the +1.
        dateTime.setTimeInMillis(time);
        byte[] b = AVIOCTRLDEFs.STimeDay.parseContent(
                dateTime.get(Calendar.YEAR),
                dateTime.get(Calendar.MONTH) + 1,
                dateTime.get(Calendar.DAY_OF_MONTH),
                0,
                dateTime.get(Calendar.HOUR_OF_DAY),
                dateTime.get(Calendar.MINUTE),
                dateTime.get(Calendar.SECOND));
        return new AVIOCTRLDEFs.STimeDay(b);
    }

    // parentFolderはyyyyMMdd形式、fnameはhhmmss形式で受け取り、日付ミリ秒に変換して応答する。
    // parentFolderがnull/8文字未満の時は-1、fnameがnull/形式不一致の時は-2
    public static long getTimeInMillis(String parentFolder, String fname) {
        if( parentFolder == null || parentFolder.length() < 8 ) return -1;
        // This also returns -2 when there is no dot at all, or when the first six characters are
        // not digits. "123045.mp4" passes, with its dot at index 6, and gives 12:30:45.
        if( fname == null || fname.indexOf( "." ) < 6 || !fname.substring(0, 6).matches("[0-9]{6}") ) return -2;

        // Only the first eight characters of parentFolder are read; they must be digits, or
        // parseInt throws NumberFormatException.
        int year = Integer.parseInt(parentFolder.substring(0, 4));
        int month = Integer.parseInt(parentFolder.substring(4, 6));
        int day = Integer.parseInt(parentFolder.substring(6, 8));
        int hour = Integer.parseInt(fname.substring(0, 2));
        int minute = Integer.parseInt(fname.substring(2, 4));
        int second = Integer.parseInt(fname.substring(4, 6));
        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        dateTime.set(year, month - 1, day, hour, minute, second );
        // getInstance starts from the current time, so without this reset the result would keep
        // the current millisecond part.
        dateTime.set(Calendar.MILLISECOND, 0);
        return dateTime.getTimeInMillis();
    }

    /**
     * イベントリストのソートに使用するコンパレータです。<br>
     * 時刻の降順に並べます。
     */
    public static class EventInfoMp4Comparator implements Comparator<EventListActivity.EventInfo> {
        @Override
        public int compare(EventListActivity.EventInfo event1, EventListActivity.EventInfo event2) {
            // Compares rather than subtracting, so long differences cannot overflow an int; an
            // event with Time 200 sorts before one with Time 100.
            if (event1.Time > event2.Time) {
                return -1;
            } else if (event1.Time < event2.Time) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
