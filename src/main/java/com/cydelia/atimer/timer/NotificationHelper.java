/*
 * Keeps one ongoing notification that mirrors a running workout timer. It shows the time left, the
 * current set and action, and a paused marker, and tapping it brings PlayActivity back. The
 * constructor prepares a single builder and channel. start posts the notification as the service's
 * foreground notification, changeNotification refreshes it on each update, stop marks it paused
 * and drops foreground status while leaving it visible, and destroy removes it. Every path reuses
 * the same builder and ID, so each call replaces the one notification rather than adding another.
 */
package com.cydelia.atimer.timer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Workout;

public class NotificationHelper {
    /**
     * One ID shared by startForeground, notify and cancel, so all of them address the same
     * notification.
     */
    private static final int ID = 13_12_13_12;
    private static final String CHANNEL_ID = "com.cydelia.atimer.playnotification";
    private static final String CHANNEL_TITLE = "hiit notification";
    private NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private String mPausedString;
    private String mTimeLeftString;
    private String mSetString;
    private String mActionString;
    /**
     * Last title that was shown; stop checks it so the paused suffix is appended at most once.
     */
    private String mCurrentTitle;

    public NotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = buildInitialNotificationBuilder(context);
        Intent notificationIntent = new Intent(context, PlayActivity.class);
        // SINGLE_TOP with NEW_TASK lets a tap reuse a PlayActivity already at the top of the stack
        // instead of opening a second one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // A notification exists before start is first called, with the localized in-progress
        // title.
        mNotification = builder.setContentTitle(context.getString(R.string.notification_workout_in_progress)).build();

        mPausedString = " (" + context.getString(R.string.notification_paused) + ")";
        mTimeLeftString = context.getString(R.string.notification_time_left);
        mSetString = context.getString(R.string.set);
        mActionString = context.getString(R.string.action);
        mCurrentTitle = "";
    }

    @SuppressLint("WrongConstant")
    private NotificationCompat.Builder buildInitialNotificationBuilder(Context context) {
        // Channels exist only on API 26 and up; low importance with vibration off keeps the
        // frequent updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_TITLE, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setTicker(context.getString(R.string.notification_timer_has_started))
                .setWhen(System.currentTimeMillis());
    }

    public void start(Service service, long nextTime, String setName, String actionName) {
        // Built as paused, so until the first changeNotification the title carries the paused
        // suffix.
        buildNotification(nextTime, setName, actionName, true);
        service.startForeground(ID, mNotification);
    }

    public void stop(Service service) {
        // mCurrentTitle holds the last shown title, so calling stop twice still produces a single
        // paused suffix.
        if (!mCurrentTitle.endsWith(mPausedString)) {
            mCurrentTitle = mCurrentTitle + mPausedString;
            mNotification = builder.setContentTitle(mCurrentTitle).build();
            mNotificationManager.notify(ID, mNotification);
        }
        // false keeps the notification on screen after the service leaves the foreground.
        service.stopForeground(false);
    }

    public void destroy(Service service) {
        service.stopForeground(false);
        mNotificationManager.cancel(ID);
    }

    public void changeNotification(long nextTime, String setName, String actionName, boolean paused) {
        buildNotification(nextTime, setName, actionName, paused);
        mNotificationManager.notify(ID, mNotification);
    }

    private void buildNotification(long nextTime, String setName, String actionName,
                                   boolean paused) {
        // The title is the localized time-left label, the formatted time and, only when paused,
        // the paused suffix.
        String contentTitle = mTimeLeftString + ": " +
                Workout.fixTime(nextTime, false) + (paused ? mPausedString : "");
        String contentText = mSetString + ": " + setName + ",  " + mActionString + ": " + actionName;

        mNotification = builder.setContentTitle(contentTitle).setContentText(contentText).build();
        mCurrentTitle = contentTitle;
    }
}
