/*
 * Read accessors shared by Set and Workout: name, id, change time and summary.
 */
package com.cydelia.atimer.data;

import android.content.Context;

public interface IWorkout {
    long getChangedTime();
    String getName();
    String getSummary(Context context);
    int getId();
}
