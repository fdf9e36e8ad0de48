/*
 * Robolectric tests that store a workout with DatabaseAdapter, play it from the main screen into
 * PlayActivity and drive that screen and its bound TimerService by clicking views and moving the
 * main looper's clock. open must run first, because every view helper reads mPlay and mService,
 * which only it assigns; start adds a click on the play button. Time moves only through seconds,
 * one idleFor of a second per call, so each second's tick is handled before the next. Tests that
 * need settings write them with prefs before opening the timer, and assertions read the displayed
 * position, button drawables, notifications and service state.
 */
package com.cydelia.atimer.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The timer, played from the main screen's play button. The timer package is instrumented so
 * that its clock is Robolectric's, and each second is one idleFor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cydelia.atimer.timer")
public class PlayTimerTest {

    /**
     * Application of the Robolectric environment, taken again before each test.
     */
    private Application mApp;
    /**
     * Timer screen returned by MainScreen.play; null until open runs, so any helper that reads a
     * view fails before that.
     */
    private PlayActivity mPlay;
    /**
     * Service read from the activity's private "mTimerService" field, so tests can assert its
     * State directly.
     */
    private TimerService mService;

    /**
     * Runs before each test: links HostData to the application and adds the sounds before any
     * screen is started.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HostData.link(mApp);
        MainScreen.addSounds();
    }

    /**
     * Builds an action of the given type through Action.create, then sets its name, time and
     * secondary time; the ladder test passes 3 and 1.
     */
    private static Action action(Action.Type type, String name, int time, int timeSecondary) {
        Action action = Action.create(type);
        action.name = name;
        action.time = time;
        action.timeSecondary = timeSecondary;
        return action;
    }

    /**
     * Builds a set whose actions keep the given order, repeated for the given number of rounds.
     */
    private static Set set(String name, int rounds, Action... actions) {
        Set set = new Set();
        set.name = name;
        set.rounds = rounds;
        set.actions.addAll(Arrays.asList(actions));
        return set;
    }

    /** Warm: Run 2 s, Walk 1 s, 2 rounds; Cool: Stretch 2 s. 8 s in all. */
    private static Workout workout() {
        // Total length traced: Warm is (2 + 1) s × 2 rounds = 6 s, plus Cool's 2 s, so 8 s, the
        // "00:00:08" the first test reads before play.
        return workout(set("Warm", 2, action(Action.Type.NORMAL, "Run", 2, 0),
                action(Action.Type.NORMAL, "Walk", 1, 0)),
                set("Cool", 1, action(Action.Type.NORMAL, "Stretch", 2, 0)));
    }

    /**
     * Every workout is named "Morning", the name the first test expects in the title.
     */
    private static Workout workout(Set... sets) {
        Workout workout = new Workout();
        workout.name = "Morning";
        workout.sets.addAll(Arrays.asList(sets));
        return workout;
    }

    /**
     * Stores the workout, plays it from the main screen and shows the timer screen, bound to the
     * service.
     */
    private void open(Workout workout) throws Exception {
        // The workout must be in the database before the main screen starts, since play picks it
        // from that screen's workout list.
        DatabaseAdapter db = new DatabaseAdapter(mApp);
        db.open();
        db.createWorkout(workout);
        db.close();
        // Starts the main screen and plays from its R.id.workouts list, which returns the opened
        // PlayActivity.
        mPlay = MainScreen.play(MainScreen.start().get(), R.id.workouts);
        mService = ReflectionHelpers.getField(mPlay, "mTimerService");
    }

    /**
     * Opens the timer and presses play once, so the clock is running when the test begins.
     */
    private void start(Workout workout) throws Exception {
        open(workout);
        click(R.id.pause_button2);
    }

    /**
     * Runs only tasks already due on the main looper, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock one second per loop rather than all at once, so a per-second tick fires once
     * for each second; seconds(3) makes three idleFor calls.
     */
    private static void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Idles after the click so work the click posts has run before the test asserts.
     */
    private void click(int id) {
        mPlay.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) mPlay.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return mPlay.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives the drawable resource the button's image was created from, so tests compare it with
     * R.drawable ids.
     */
    private int image(int id) {
        return shadowOf(((ImageButton) mPlay.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Gives the Gallery's selected item; position() joins it as a string.
     */
    private Object selected(int galleryId) {
        return ((Gallery) mPlay.findViewById(galleryId)).getSelectedItem();
    }

    /**
     * Takes alternating keys and values: a Boolean goes in with putBoolean and anything else is
     * cast to String, so any other type throws ClassCastException and an odd count throws on the
     * missing value.
     */
    private static void prefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else {
                editor.putString((String) keysAndValues[i], (String) value);
            }
        }
        // commit writes at once, so the values are stored before the timer is opened.
        editor.commit();
    }

    /** "time left set/action round" each second. */
    private String position() {
        // For example "00:02 Warm/Run Round 1/2": time left, set and action names, then the rounds
        // text.
        return text(R.id.time_left) + " " + selected(R.id.set_name) + "/" + selected(R.id.action_name)
                + " " + text(R.id.rounds);
    }

    @Test
    public void countsDownThroughActionsRoundsAndSetsToTheFinishButton() throws Exception {
        open(workout());
        assertEquals("Morning", text(R.id.workout_name));
        // Before play the first action shows its full 2 s.
        assertEquals("00:02 Warm/Run Round 1/2", position());
        assertEquals("00:00:08", text(R.id.total_time_left));
        assertEquals(R.drawable.playplaybutton, image(R.id.pause_button2));

        // After play each action shows one second less than its length, so 2 s Run reads 00:01
        // then 00:00 and 1 s Walk reads only 00:00; eight samples, one before each second, cover
        // the 8 s.
        click(R.id.pause_button2);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            seen.add(position());
            seconds(1);
        }
        assertEquals(Arrays.asList("00:01 Warm/Run Round 1/2", "00:00 Warm/Run Round 1/2",
                "00:00 Warm/Walk Round 1/2", "00:01 Warm/Run Round 2/2", "00:00 Warm/Run Round 2/2",
                "00:00 Warm/Walk Round 2/2", "00:01 Cool/Stretch Round 1/1",
                "00:00 Cool/Stretch Round 1/1"), seen);
        // At the end every counter reads zero, the button becomes finish, the share button stays
        // hidden and the wake lock is released.
        assertEquals("00:00:00", text(R.id.total_time_left));
        assertEquals("Set time left: 00:00:00", text(R.id.set_time_left));
        assertEquals(R.drawable.finishbutton, image(R.id.pause_button2));
        assertFalse(shown(R.id.share));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The finish button closes the screen and stops TimerService.
        click(R.id.pause_button2);
        assertTrue(mPlay.isFinishing());
        assertEquals(TimerService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationShowsTimeSetAndActionAndWhenPaused() throws Exception {
        start(workout());
        // Two seconds in, the timer is on Walk, the third entry of the sequence in the first test.
        seconds(2);
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // Reads the first posted notification; a pause updates its title with "(paused)".
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time left: 00:00", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Set: Warm,  Action: Walk", notification.extras.getString(Notification.EXTRA_TEXT));

        click(R.id.pause_button2);
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time left: 00:00 (paused)", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseStopsTheClockAndPlayGoesOn() throws Exception {
        start(workout());
        // While playing, the layout keeps the screen on and the orientation is left unspecified by
        // default.
        assertEquals(R.drawable.pausebutton, image(R.id.pause_button2));
        assertTrue(mPlay.findViewById(R.id.play_layout).getKeepScreenOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mPlay.getRequestedOrientation());
        click(R.id.pause_button2);
        assertFalse(mPlay.findViewById(R.id.play_layout).getKeepScreenOn());
        // Five paused seconds leave the display where it was just after play.
        seconds(5);
        assertEquals("00:01 Warm/Run Round 1/2", position());
        assertEquals(R.drawable.playplaybutton, image(R.id.pause_button2));
        // Without the skip-buttons setting a pause shows skip_button2 but not the set and action
        // navigation buttons.
        assertTrue(shown(R.id.skip_button2));
        assertFalse(shown(R.id.set_forward_button));

        // After resuming one second moves to 00:00, and 6 s remain of 8.
        click(R.id.pause_button2);
        seconds(1);
        assertEquals("00:00 Warm/Run Round 1/2", position());
        assertEquals("00:00:06", text(R.id.total_time_left));
    }

    @Test
    public void skipModeNavigatesSetsAndActions() throws Exception {
        // This setting makes a pause show the set and action navigation buttons.
        prefs("show_skip_buttons_on_pause", true);
        start(workout());
        click(R.id.pause_button2);
        assertTrue(shown(R.id.set_forward_button));
        assertTrue(shown(R.id.action_back_button));

        // Action forward puts Walk at its full 1 s; forward again wraps to Run in round 2, and set
        // forward jumps to Cool, leaving only Stretch's 2 s in the total.
        click(R.id.action_forward_button);
        assertEquals("00:01 Warm/Walk Round 1/2", position());
        click(R.id.action_forward_button);
        assertEquals("00:02 Warm/Run Round 2/2", position());
        click(R.id.set_forward_button);
        assertEquals("00:02 Cool/Stretch Round 1/1", position());
        assertEquals("00:00:02", text(R.id.total_time_left));

        // Resuming hides the navigation buttons again.
        click(R.id.pause_button2);
        assertFalse(shown(R.id.set_forward_button));
        seconds(1);
        assertEquals("00:00 Cool/Stretch Round 1/1", position());
    }

    @Test
    public void pauseAfterPausesWhenItsActionEnds() throws Exception {
        Action run = action(Action.Type.NORMAL, "Run", 2, 0);
        run.pauseAfter = true;
        // Run pauses the timer when it ends, so five seconds later Walk has started but still
        // shows 00:02 and the play image, and the notification says paused.
        start(workout(set("Warm", 1, run, action(Action.Type.NORMAL, "Walk", 3, 0))));
        seconds(5);
        assertEquals("00:02 Warm/Walk Round 1/1", position());
        assertEquals(R.drawable.playplaybutton, image(R.id.pause_button2));
        Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("Time left: 00:02 (paused)", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void skipLastPassesOverItsActionInTheLastRound() throws Exception {
        // Rest has skipLast, so it plays in round 1 and is passed over in round 2.
        Action rest = action(Action.Type.NORMAL, "Rest", 1, 0);
        rest.skipLast = true;
        start(workout(set("Warm", 2, action(Action.Type.NORMAL, "Run", 1, 0), rest,
                action(Action.Type.NORMAL, "Jump", 1, 0))));
        // Five samples of 1 s actions: three in round 1 and two in round 2, then the finish
        // button.
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            seen.add(position());
            seconds(1);
        }
        assertEquals(Arrays.asList("00:00 Warm/Run Round 1/2", "00:00 Warm/Rest Round 1/2",
                "00:00 Warm/Jump Round 1/2", "00:00 Warm/Run Round 2/2", "00:00 Warm/Jump Round 2/2"),
                seen);
        assertEquals(R.drawable.finishbutton, image(R.id.pause_button2));
    }

    @Test
    public void skipButtonsCountASkipLastActionAsNothingInTheLastRound() throws Exception {
        prefs("show_skip_buttons_on_pause", true);
        Action rest = action(Action.Type.NORMAL, "Rest", 1, 0);
        rest.skipLast = true;
        // Run 2 s and Rest 1 s for two rounds, with Rest skipped in the last round.
        start(workout(set("Warm", 2, action(Action.Type.NORMAL, "Run", 2, 0), rest)));
        click(R.id.pause_button2);
        click(R.id.action_forward_button);
        assertEquals("00:01 Warm/Rest Round 1/2", position());
        // From Rest in round 1, the total is Rest's 1 s plus round 2's Run 2 s; round 2's Rest
        // counts as zero, giving 00:00:03.
        assertEquals("00:00:03", text(R.id.total_time_left));

        click(R.id.pause_button2);
        // Four seconds cover the 3 s left, so the timer reaches the finish button.
        seconds(4);
        assertEquals(R.drawable.finishbutton, image(R.id.pause_button2));
    }

    @Test
    public void backAsksBeforeLeavingARunningTimer() throws Exception {
        start(workout());
        // Back while running shows a dialog and leaves the screen open; only its positive button
        // finishes the screen and stops the service.
        mPlay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(mPlay.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mPlay.isFinishing());
        assertNotNull(shadowOf(mApp).getNextStoppedService());
    }

    @Test
    public void thePopupMenuTogglesPlay() throws Exception {
        // The first popup item toggles play, so the first pass plays and the second pauses.
        open(workout());
        for (TimerService.State state : new TimerService.State[]{TimerService.State.PLAY, TimerService.State.PAUSE}) {
            click(R.id.menu);
            ViewGroup content = (ViewGroup) shadowOf(mApp).getLatestPopupWindow().getContentView();
            // The popup's content view is either the ListView itself or a group holding it as its
            // first child.
            ListView list = content instanceof ListView ? (ListView) content : (ListView) content.getChildAt(0);
            list.performItemClick(null, 0, 0);
            idle();
            assertEquals(state, mService.getState());
        }
    }

    @Test
    public void screenSettingsTakeEffect() throws Exception {
        // The value listed under the "Landscape" entry in the settings.
        int landscape = Arrays.asList(mApp.getResources().getStringArray(R.array.orientation_entries))
                .indexOf(mApp.getString(R.string.orientation_landscape));
        // Screen-on off and hide_pause on; the orientation value is the one at the same index as
        // the landscape entry, so the two arrays are taken as parallel.
        prefs("screen_on", false, "hide_pause", true,
                "orientation", mApp.getResources().getStringArray(R.array.orientation_values)[landscape]);
        start(workout());
        // With these settings the layout does not keep the screen on, the pause button is hidden
        // and the screen is locked to landscape.
        assertFalse(mPlay.findViewById(R.id.play_layout).getKeepScreenOn());
        assertFalse(shown(R.id.pause_button2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mPlay.getRequestedOrientation());
    }

    @Test
    public void aRingingPhoneAndUnpluggedHeadphonesPause() throws Exception {
        // Both settings are on, so a ringing phone and a noisy-audio broadcast each pause the
        // timer.
        prefs("phone_call", true, "noise_protection", true);
        start(workout());
        TelephonyManager phone = mService.getSystemService(TelephonyManager.class);
        // The call state is set on the service's own TelephonyManager, then idle lets the change
        // reach it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(TimerService.State.PAUSE, mService.getState());

        // Resumes first, so the following pause can only come from the broadcast.
        click(R.id.pause_button2);
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(TimerService.State.PAUSE, mService.getState());
        assertEquals(R.drawable.playplaybutton, image(R.id.pause_button2));
    }

    @Test
    public void twentyQuickTapsOnTheTimeShowTheShareButtonAtTheEnd() throws Exception {
        start(workout());
        for (int i = 0; i < 20; i++) {
            // Twenty quick taps on the time leave share hidden while running; nine seconds pass
            // the 8 s total, and share is then shown.
            click(R.id.time_left);
        }
        assertFalse(shown(R.id.share));
        seconds(9);
        assertTrue(shown(R.id.share));
    }

    @Test
    public void aWorkoutStartingWithALadderActionPlays() throws Exception {
        // A ladder action with time 3 and secondary time 1 over two rounds starts at 00:02 and
        // after three seconds is in round 2 at 00:00.
        start(workout(set("Climb", 2, action(Action.Type.LADDER, "Steps", 3, 1))));
        assertEquals("00:02 Climb/Steps Round 1/2", position());
        seconds(3);
        assertEquals("00:00 Climb/Steps Round 2/2", position());
    }
}
