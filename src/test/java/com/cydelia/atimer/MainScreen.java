package com.cydelia.atimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import com.cydelia.atimer.timer.PlayActivity;
import com.cydelia.atimer.timer.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's main screen in tests and waits for its database thread.
 */
public final class MainScreen {

    private MainScreen() { }

    /**
     * Links the host data folder, starts MainActivity (created, started, resumed, visible) and
     * waits until both lists are loaded.
     */
    public static ActivityController<MainActivity> start() throws Exception {
        HostData.link(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        sync(controller.get());
        return controller;
    }

    /**
     * Waits (5 s at most) until the database thread has run all the work queued so far, then runs
     * the main looper, where the results land.
     */
    public static void sync(MainActivity activity) throws InterruptedException {
        HandlerThread thread = ReflectionHelpers.getField(activity, "mDatabaseHandler");
        // A load queues more work behind itself, hence two rounds.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            new Handler(thread.getLooper()).post(done::countDown);
            assertTrue("database thread is stuck", done.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Syncs until the condition holds, failing after 5 s.
     */
    public static void waitFor(MainActivity activity, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 5 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
            sync(activity);
        }
    }

    /**
     * A fresh row view of list R.id.workouts or R.id.sets, whose play, edit and menu buttons can
     * be clicked.
     */
    public static View row(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks play on row 0 of list R.id.workouts or R.id.sets and shows the timer screen it
     * starts (created to visible, looper idled), bound to a TimerService started with the play
     * intent's extras. The service is the screen's field mTimerService. Each gets its own copy of
     * the intent through a Parcel, as on a device.
     */
    public static PlayActivity play(MainActivity activity, int listId) throws InterruptedException {
        row(activity, listId, 0).findViewById(R.id.play).performClick();
        waitFor(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent playIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), playIntent.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = parcelled(new Intent(app, TimerService.class).putExtras(playIntent));
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, serviceIntent)
                .create().startCommand(0, 1);
        // Robolectric binds to the service registered before the screen binds to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), service.get().onBind(serviceIntent));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, parcelled(playIntent)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return play;
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Lets MediaPlayer prepare the tick and alarm sounds (50 ms each).
     */
    public static void addSounds() {
        for (int raw : new int[]{R.raw.tick, R.raw.alarm}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.cydelia.atimer/" + raw),
                    new ShadowMediaPlayer.MediaInfo(50, 0));
        }
    }
}
