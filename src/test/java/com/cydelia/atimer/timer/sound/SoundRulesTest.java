/*
 * Robolectric tests of Sound and TTSSound choices and of License results, with no timer running.
 * installUnlocker, also used by SoundPlayTest, signs the app's package and installs a second
 * package in Robolectric's package manager, so License returns FREE, NOT_LICENSED or LICENSED
 * depending on whether that package exists and whether its signature matches. setUp registers the
 * alarm resource's duration so that a sound started directly can prepare and start. Preferences
 * are written before the Sound or TTSSound under test is built.
 */
package com.cydelia.atimer.timer.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.License;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.NormalAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundRulesTest {

    private Application mApp;

    /**
     * Test code only: signs the app and installs an unlocker, signed alike unless told otherwise,
     * in Robolectric's package manager.
     */
    static void installUnlocker(Context context, String unlockerSignature) throws Exception {
        // Reads the app's own package info, gives it a fixed signature and installs it again, so
        // later lookups by License see that signature.
        PackageManager pm = context.getPackageManager();
        PackageInfo app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        app.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(pm).installPackage(app);
        PackageInfo unlocker = new PackageInfo();
        // The unlocker is a separate package whose signature is the argument; the licence test
        // installs it twice and expects the later signature to count.
        unlocker.packageName = "com.cydelia.atimer.license";
        unlocker.signatures = new Signature[] {new Signature(unlockerSignature)};
        shadowOf(pm).installPackage(unlocker);
    }

    /**
     * Installs the unlocker with the same signature as the app, which the licence test shows gives
     * LICENSED.
     */
    static void installUnlocker(Context context) throws Exception {
        installUnlocker(context, "0a0b0c");
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HostData.link(mApp);
        // Without this duration the lastAlarm player could not prepare, and the free-version test
        // could not see it started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://com.cydelia.atimer/" + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /**
     * Slot i of the sound lists is colour i of R.array.colors; slot colours.length is the "last"
     * row, heard when no action comes; a colour not in the list gets the default.
     */
    @Test
    public void aSoundIsChosenByTheColourOfItsAction() {
        // Traced: CYAN is slot 1, so "c"; MAGENTA slot 5, so "m"; a null action takes "last"; BLUE
        // is not among the colours, so "default".
        ArrayList<String> sounds = new ArrayList<>(Arrays.asList("y", "c", "g", "r", "w", "m", "last"));
        Sound sound = new Sound(mApp);

        assertEquals("c", sound.soundFor(sounds, action(Color.CYAN), "default"));
        assertEquals("m", sound.soundFor(sounds, action(Color.MAGENTA), "default"));
        assertEquals("last", sound.soundFor(sounds, null, "default"));
        assertEquals("default", sound.soundFor(sounds, action(Color.BLUE), "default"));
    }

    @Test
    public void theLicenceIsFreeWithoutTheUnlockerAndLicensedOnlyWhenItsSignatureMatches() throws Exception {
        // With no unlocker the result is FREE; a mismatched signature gives NOT_LICENSED, and a
        // matching one LICENSED.
        assertEquals(License.Result.FREE, new License(mApp).getLicense());
        installUnlocker(mApp, "0d0e0f");
        assertEquals(License.Result.NOT_LICENSED, new License(mApp).getLicense());
        installUnlocker(mApp);
        assertEquals(License.Result.LICENSED, new License(mApp).getLicense());
    }

    /**
     * A "tts" setting left on does not bring speech to the free version: the cue is a sound.
     */
    @Test
    public void theFreeVersionDoesNotSpeakEvenWithSpeechOn() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("tts", true).commit();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the test can check that the alarm
        // player reached STARTED.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        new TTSSound(mApp).lastAlarm();

        // No TextToSpeech is created at all in the free version.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void anEmptiedUpcomingActionTimeStillLetsSpeechStart() throws Exception {
        // Licensed, with action speech on and the time-before setting emptied.
        installUnlocker(mApp);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("ttsaction", true).putString("ttstime_before", "").commit();
        // Building TTSSound must not fail on the emptied setting; the test then expects a
        // TextToSpeech instance.
        new TTSSound(mApp);

        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void noVibrationWhenItIsOff() {
        // With vibrate off, lastAlarm leaves the vibrator idle.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("vibrate", false).commit();
        new Sound(mApp).lastAlarm();

        assertFalse(shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    private static NormalAction action(int color) {
        NormalAction action = new NormalAction();
        action.color = color;
        return action;
    }
}
