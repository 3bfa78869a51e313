package com.elvibex.vcs.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration text.
 */
public class DateUtils {

    public static long getTimestampMillis(Date date) {
        return date.getTime();
    }

    /**
     * A duration in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. Negative values count
     * as 0.
     */
    public static String getTimes(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The date as "yyyy-MM-dd HH:mm"; "" for null.
     */
    public static String getFormatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /**
     * The last n characters of the date written as "yyyyMMddHHmmss", e.g. n=8 gives "ddHHmmss".
     */
    public static String getTimeLastPosition(Date date, int n) {
        String text = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
        return text.length() > n ? text.substring(text.length() - n) : text;
    }
}
