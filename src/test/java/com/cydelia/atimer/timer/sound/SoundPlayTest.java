/*
 * Robolectric tests that store a two-action set, play it from the main screen and record what the
 * timer sounds, vibrates and speaks as the clock moves one second per step. The
 * RecordingMediaPlayer shadow logs each player start under a name, which setUp maps from each
 * source URI while also registering that source's duration, so players built from those URIs can
 * prepare and start. STARTS is static and shared across tests, so setUp clears it before each one.
 * Sound slots, volume and speech settings are written before play() starts the timer.
 */
package com.cydelia.atimer.timer.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.NormalAction;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a set from the main screen: "Run" (yellow, 5 s) then "Rest" (cyan, 4 s), one round. The
 * timer package is instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPlayTest.RecordingMediaPlayer.class, instrumentedPackages = "com.cydelia.atimer.timer")
public class SoundPlayTest {

    /**
     * Records every start of a player by the name of its source, and the volume it started at.
     */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Names of started sources in start order; a source with no entry in NAMES is recorded as
         * null.
         */
        static final List<String> STARTS = new ArrayList<>();
        /**
         * Maps each registered data source to the label tests compare against.
         */
        static final Map<DataSource, String> NAMES = new HashMap<>();
        /**
         * Left volume of the most recent start, read by the volume test.
         */
        static float sVolume;

        @Implementation
        @Override
        protected void start() {
            // Records the start before the real shadow start runs, so a start that later fails is
            // still listed.
            STARTS.add(NAMES.get(getDataSource()));
            sVolume = getLeftVolume();
            super.start();
        }
    }

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HostData.link(mApp);
        RecordingMediaPlayer.STARTS.clear();
        // Durations in milliseconds: 50 for ticks and 400 for alarms.
        source("tick", raw(R.raw.tick), 50);
        source("alarm", raw(R.raw.alarm), 400);
        source("cyan tick", "content://test/cyan_tick", 50);
        source("cyan alarm", "content://test/cyan_alarm", 400);
    }

    @Test
    public void ticksBeforeAnActionEndsThenTheAlarmOfTheStartingColourAndTheLastAlarm() throws Exception {
        // Slot 0 (yellow, Run) is "none" and slot 1 (cyan, Rest) gets its own tick and alarm; the
        // "last" row is not set, so it keeps the defaults.
        PreferencesUtil.setTickSounds(mApp, new ArrayList<>(Arrays.asList("none", "content://test/cyan_tick")));
        PreferencesUtil.setAlarmSounds(mApp, new ArrayList<>(Arrays.asList("none", "content://test/cyan_alarm")));
        play();

        // Time left 4 and 3 (the first tick comes at once): no tick yet.
        idle(1);
        // An empty list: no player has started yet.
        assertEquals(Arrays.asList(), RecordingMediaPlayer.STARTS);
        // Nine more seconds bring the total to 10, past the 9 s set.
        idle(9);
        // Three ticks in the colour of Rest, Rest's alarm, three ticks of the "last" row before
        // the end, and the default last alarm twice.
        assertEquals(Arrays.asList("cyan tick", "cyan tick", "cyan tick", "cyan alarm",
                "tick", "tick", "tick", "alarm", "alarm"), RecordingMediaPlayer.STARTS);
    }

    @Test
    public void vibratesWhenAnActionStartsAndTwiceAtTheEnd() throws Exception {
        play();
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);

        // Six seconds reach Rest's start, one vibration; the end pattern repeats that burst after
        // a 330 ms gap.
        idle(6);
        assertArrayEquals(new long[] {0, 250, 130, 240}, shadowOf(vibrator).getPattern());
        idle(4);
        assertArrayEquals(new long[] {0, 250, 130, 240, 330, 250, 130, 240}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void playsAtTheVolumeSetting() throws Exception {
        // A volume of 40 plays at 0.4, so the setting is taken as a percent.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("volume", 40).commit();
        play();

        // Two seconds bring exactly one tick.
        idle(2);
        assertEquals(Arrays.asList("tick"), RecordingMediaPlayer.STARTS);
        assertEquals(0.4f, RecordingMediaPlayer.sVolume, 0.001f);
    }

    @Test
    public void withTheUnlockerTheCuesAreSpoken() throws Exception {
        // With the unlocker installed, speech replaces the sounds: "Next: Rest", a countdown from
        // the "3" setting, the round cue and "Workout complete", while no MediaPlayer starts.
        SoundRulesTest.installUnlocker(mApp);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("tts", true).putBoolean("ttsticks", true).putBoolean("ttsround", true)
                .putBoolean("ttsround2", true).putBoolean("ttsaction", true).putString("ttstime_before", "3")
                .commit();
        play();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        idle(10);
        assertEquals(Arrays.asList("Next: Rest", "3", "2", "1", "Rest: Round 1. ", "3", "2", "1",
                "Workout complete"), shadowOf(tts).getSpokenTextList());
        assertEquals(Arrays.asList(), RecordingMediaPlayer.STARTS);
    }

    /**
     * Builds the android.resource URI of a raw resource by numeric id; the same string keys both
     * the media info and the name.
     */
    private static String raw(int id) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.cydelia.atimer/" + id;
    }

    private static void source(String name, String uri, int ms) {
        DataSource source = DataSource.toDataSource(uri);
        // MediaInfo takes the duration and a preparation delay of 0, so a player prepares without
        // waiting.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
        RecordingMediaPlayer.NAMES.put(source, name);
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Stores the set, plays it from the main screen and presses play on the timer screen.
     */
    private void play() throws Exception {
        // The set takes two actions in order; rounds are not set, so the Set default applies.
        Set set = new Set();
        set.name = "Intervals";
        set.addAction(action("Run", Color.YELLOW, 5));
        set.addAction(action("Rest", Color.CYAN, 4));
        DatabaseAdapter db = new DatabaseAdapter(mApp);
        db.open();
        db.createSet(set);
        db.close();

        // Plays from the main screen's R.id.sets list and presses play on the returned timer
        // screen.
        MainScreen.play(MainScreen.start().get(), R.id.sets).findViewById(R.id.pause_button2).performClick();
    }

    private static NormalAction action(String name, int color, int time) {
        NormalAction action = new NormalAction();
        action.name = name;
        action.color = color;
        action.time = time;
        return action;
    }
}
