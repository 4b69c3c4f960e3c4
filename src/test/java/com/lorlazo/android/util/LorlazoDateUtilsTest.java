/*
 * Checks the elapsed-time, clock-time and date formatting of LorlazoDateUtils.
 */
package com.lorlazo.android.util;

import com.lorlazo.android.AppTestCase;
import com.lorlazo.android.GlobalCache;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class LorlazoDateUtilsTest extends AppTestCase {

    // LorlazoDateUtils rules: elapsed hours past 24, 12-hour clock, the company's date format.
    @Test
    public void formats() {
        // 90,061,000 ms is 25 h 1 min 1 s, so hours go past 24 and seconds are dropped. 3,599,999
        // ms truncates to 59 minutes, not rounding up to an hour.
        assertEquals("25:01", LorlazoDateUtils.formatElapsedTime(90_061_000L));
        assertEquals("00:59", LorlazoDateUtils.formatElapsedTime(3_599_999L));

        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 7, 14, 5, 0);
        Date date = calendar.getTime();
        assertEquals("02:05 PM", LorlazoDateUtils.convertHourMinToString(date));
        assertEquals("03/07/2024", LorlazoDateUtils.convertDateToDayYearMonth(date));
        // The date is month-first until the company format in GlobalCache is set to day-first.
        GlobalCache.getInstance().setCompanyDateFormat("dd/MM/yyyy");
        assertEquals("07/03/2024", LorlazoDateUtils.convertDateToDayYearMonth(date));
    }
}
