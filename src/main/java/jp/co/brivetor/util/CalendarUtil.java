/*
 * Converts camera event times and epoch milliseconds into Calendar objects or display strings in
 * the device's default time zone. Event times arrive as broken-down GMT fields. Each conversion
 * builds a GMT Calendar from those fields, takes its instant, and loads that instant into a
 * default-zone Calendar. The wall-clock fields therefore shift by the zone offset while the moment
 * stays the same. The trim variants then zero the time of day, which gives local midnight.
 */
package jp.co.brivetor.util;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtil {
    private static final String TAG = "SmaCame";

    public static Calendar getCalendar(AVIOCTRLDEFs.STimeDay evtime) {
        // GMTで設定
        Calendar calGMT = Calendar.getInstance();
        calGMT.setTimeZone(TimeZone.getTimeZone("gmt"));
        // The event struct's month is 1-based but Calendar's is 0-based, hence the minus one; for
        // example, March arrives as 3 and is stored as 2.
        calGMT.set(evtime.year, evtime.month - 1, evtime.day, evtime.hour, evtime.minute, evtime.second);
        // デフォルトタイムゾーンで表示
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(calGMT.getTimeInMillis());
        return cal;
    }

    public static Calendar getCalTrim(AVIOCTRLDEFs.STimeDay evtime) {
        // GMTで設定
        Calendar calGMT = Calendar.getInstance();
        calGMT.setTimeZone(TimeZone.getTimeZone("gmt"));
        calGMT.set(evtime.year, evtime.month - 1, evtime.day, evtime.hour, evtime.minute, evtime.second);
        // デフォルトタイムゾーンで表示
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(calGMT.getTimeInMillis());

        // Trimming happens after the zone shift. For example, 23:30 GMT is 08:30 on the next day
        // in a UTC+9 zone, so the result is local midnight of that next day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Changes the Calendar that was passed in and returns that same object, not a copy.
     */
    public static Calendar getCalTrim(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static String toStringSTimeDay(AVIOCTRLDEFs.STimeDay evtime) {
        // GMTで設定
        Calendar calGMT = Calendar.getInstance();
        calGMT.setTimeZone(TimeZone.getTimeZone("gmt"));
        calGMT.set(evtime.year, evtime.month - 1, evtime.day, evtime.hour, evtime.minute, evtime.second);
        // デフォルトタイムゾーンで表示
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(calGMT.getTimeInMillis());

        // Fields are not zero-padded, so 9:05:03 prints as 9:5:3. The month is shifted back to
        // 1-based for display.
        return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " "
                + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
    }

    public static String toStringLongTime(long evtime) {
        // GMTで設定
        Calendar calGMT = Calendar.getInstance();
        calGMT.setTimeZone(TimeZone.getTimeZone("gmt"));
        // A long is already an absolute instant, so the GMT step changes nothing. The result is
        // the same as loading evtime straight into the default-zone Calendar.
        calGMT.setTimeInMillis(evtime);
        // デフォルトタイムゾーンで表示
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(calGMT.getTimeInMillis());

        return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " "
                + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
    }

    /**
     * Prints in whatever zone cal already uses, with no conversion.
     */
    public static String toStringCalendar(Calendar cal) {
        return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " "
                + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
    }
}
