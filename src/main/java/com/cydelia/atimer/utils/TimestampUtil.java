/*
 * Decides whether a workout carries a real change time and turns a millisecond timestamp into a
 * short display string. Any time before the fixed cutoff is treated as unset.
 */
package com.cydelia.atimer.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.cydelia.atimer.data.IWorkout;

public class TimestampUtil {
    @SuppressWarnings("FieldCanBeLocal")
    private static final long MIN_TIME = 1200000000000L; // Old time (January 2008) to check if date has been set

    public static boolean hasTimestamp(IWorkout workout) {
        return workout.getChangedTime() > MIN_TIME;
    }

    public static String convertToDateString(Context context, long time) {
        // Times below the cutoff give an empty string. Today's times show only the clock time;
        // earlier ones show abbreviated month and day, without the year.
        if (time < MIN_TIME) {
            return "";
        } else {
            if (DateUtils.isToday(time)) {
                return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
            } else {
                return DateUtils.formatDateTime(
                        context,
                        time,
                        DateUtils.FORMAT_NO_YEAR
                                | DateUtils.FORMAT_ABBREV_MONTH
                );
            }
        }
    }
}
