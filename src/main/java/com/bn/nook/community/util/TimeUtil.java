/*
 * Turns a past timestamp in milliseconds into a localized relative phrase such as a number of
 * seconds, minutes or hours ago. timeFromNow finds the largest unit that fits and formats its
 * truncated count into a singular or plural string resource.
 */
package com.bn.nook.community.util;

import android.content.Context;

import com.bn.nook.community.R;

import java.util.Calendar;

public class TimeUtil {
    /**
     * Units are counted in seconds; MONTH is four weeks (28 days) and YEAR is twelve such months
     * (336 days), so the counts use these fixed lengths, not calendar ones.
     */
    private static final int SECOND = 1;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;
    private static final int WEEK = 7 * DAY;
    private static final int MONTH = 4 * WEEK;
    private static final int YEAR = 12 * MONTH;

    private TimeUtil() {
    }

    /**
     * Checks thresholds from the smallest up, and the first limit the elapsed time falls below
     * picks the unit one step smaller. For example, 3700 seconds is at least HOUR but under DAY,
     * and 3700/3600 truncates to 1, giving hour_ago with "1"; 7300 seconds gives hours_ago with
     * "2".
     */
    public static String timeFromNow(Context ctx, long time) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        long elapsedSeconds = (now - time) / 1000;
        String result = "";
        // Covers anything under one second, including a future time with negative elapsed seconds,
        // and always reports 0 with the singular string.
        if (elapsedSeconds < SECOND) {
            result = String.format(ctx.getString(R.string.second_ago), String.valueOf(0));
        } else if (elapsedSeconds < MINUTE) {
            result = String.format(elapsedSeconds == 1 ? ctx.getString(R.string.second_ago) : ctx
                    .getString(R.string.seconds_ago), String.valueOf(elapsedSeconds));
        } else if (elapsedSeconds < HOUR) {
            result = String.format(elapsedSeconds / MINUTE == 1 ? ctx
                    .getString(R.string.minute_ago) : ctx.getString(R.string.minutes_ago), String
                    .valueOf(elapsedSeconds / MINUTE));
        } else if (elapsedSeconds < DAY) {
            result = String.format(elapsedSeconds / HOUR == 1 ? ctx.getString(R.string.hour_ago)
                    : ctx.getString(R.string.hours_ago), String.valueOf(elapsedSeconds / HOUR));
        } else if (elapsedSeconds < WEEK) {
            result = String.format(elapsedSeconds / DAY == 1 ? ctx.getString(R.string.day_ago) : ctx
                    .getString(R.string.days_ago), String.valueOf(elapsedSeconds / DAY));
        } else if (elapsedSeconds < MONTH) {
            result = String.format(
                    elapsedSeconds / WEEK == 1 ? ctx.getString(R.string.week_ago) : ctx
                            .getString(R.string.weeks_ago), String.valueOf(elapsedSeconds / WEEK));
        } else if (elapsedSeconds < YEAR) {
            result = String.format(
                    elapsedSeconds / MONTH == 1 ? ctx.getString(R.string.month_ago) : ctx
                            .getString(R.string.months_ago), String.valueOf(elapsedSeconds / MONTH));
        } else {
            result = String.format(
                    elapsedSeconds / YEAR == 1 ? ctx.getString(R.string.year_ago) : ctx
                            .getString(R.string.years_ago), String.valueOf(elapsedSeconds / YEAR));
        }
        return result;
    }
}
