/*
 * Formats time values for display: an elapsed duration as hours and minutes, a time of day in
 * 12-hour form, and a date using the date pattern held in GlobalCache.
 */
package com.lorlazo.android.util;

import com.lorlazo.android.GlobalCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LorlazoDateUtils {
    public static String formatElapsedTime(long elapsedTime) {
        // For 5,400,000 ms this gives 1 hour and 90 % 60 = 30 minutes, so "01:30". Hours are not
        // wrapped, so durations of 100 hours or more print three digits.
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(elapsedTime),
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % TimeUnit.HOURS.toMinutes(1));
    }

    public static String convertHourMinToString(Date date){
        String format = "hh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static String convertDateToDayYearMonth(Date date){
        // The pattern comes from GlobalCache at each call, so later changes to it apply to the
        // next formatted date.
        SimpleDateFormat sdf = new SimpleDateFormat(GlobalCache.getInstance().getCompanyDateFormat());
        return sdf.format(date);
    }

}
