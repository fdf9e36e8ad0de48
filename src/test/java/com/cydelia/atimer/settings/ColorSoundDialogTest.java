/*
 * Drives the colour sound screen under Robolectric and checks what its ringtone picks leave in
 * PreferencesUtil's tick and alarm lists. The screen is opened three ways: from the settings list,
 * from the colour dialog of a new set's action, or bare. Each pick goes through pick(), which
 * presses a row button, checks that a ringtone picker was started for result, feeds back the
 * picker's answer and runs the main looper before anything is asserted. Stored values are read
 * only after the dialog has been through pause, stop and destroy. The last test reads the speech
 * setting from the settings screen instead.
 */
package com.cydelia.atimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.MainActivity;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.seteditor.ColorDialog;
import com.cydelia.atimer.seteditor.SetEditActivity;
import com.cydelia.atimer.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The per-colour sounds (rows 0 to 5 the colours, row 6 the last alarm) and the speech option.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSoundDialogTest {

    /**
     * Default notification URI from RingtoneManager, handed back as the picker's answer when a
     * test chooses the default on a row.
     */
    private static final Uri DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    @Before
    public void setUp() throws Exception {
        // Runs before every test, as in each test class here, so HostData is linked to the
        // Robolectric application before any screen starts.
        HostData.link(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTickChosenFromSettingsIsKept() throws Exception {
        MainActivity main = MainScreen.start().get();
        Preferences preferences = SettingsTest.openSettings(main);
        SettingsTest.click(preferences.getListView(), "sound");
        // The settings row starts the sound screen with a plain start, not for result; the same
        // intent is reused below to open the screen a second time.
        Intent intent = shadowOf(preferences).getNextStartedActivity();
        ActivityController<ColorSoundDialog> dialog = Robolectric.buildActivity(ColorSoundDialog.class, intent).setup();

        // A null URI is the picker's silent answer; row 1's tick button then reads "NONE" and its
        // stored entry becomes "none".
        pick(dialog.get(), 1, R.id.tick, null);
        assertEquals("NONE", button(dialog.get(), 1, R.id.tick).getText().toString());
        dialog.get().findViewById(R.id.back_button).performClick();
        // The screen is destroyed before storage is read, and the reopened screen must show the
        // same choice, so it comes back from storage; the untouched row 0 must still read
        // "DEFAULT".
        dialog.pause().stop().destroy();

        assertEquals("none", PreferencesUtil.getTickSounds(main).get(1));
        ColorSoundDialog again = Robolectric.buildActivity(ColorSoundDialog.class, intent).setup().get();
        assertEquals("NONE", button(again, 1, R.id.tick).getText().toString());
        assertEquals("DEFAULT", button(again, 0, R.id.tick).getText().toString());
    }

    @Test
    public void anAlarmChosenFromTheColourDialogIsKept() throws Exception {
        MainActivity main = MainScreen.start().get();
        // Path to the screen: menu new set, then the set editor, add a normal action, tap its
        // colour swatch, open the colour dialog, then its settings button.
        shadowOf(main).clickMenuItem(R.id.new_set);
        SetEditActivity editor = Robolectric.buildActivity(SetEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        editor.findViewById(R.id.add_normal).performClick();
        // Lets the recycler lay out the new action, so a view holder exists at position 0.
        idle();
        RecyclerView actions = editor.findViewById(android.R.id.list);
        actions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.color).performClick();
        ColorDialog colors = Robolectric.buildActivity(ColorDialog.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        colors.findViewById(R.id.settings).performClick();
        ActivityController<ColorSoundDialog> dialog = Robolectric.buildActivity(ColorSoundDialog.class,
                shadowOf(colors).getNextStartedActivity()).setup();

        pick(dialog.get(), 3, R.id.alarm, null);
        dialog.get().findViewById(R.id.back_button).performClick();
        dialog.pause().stop().destroy();

        assertEquals("none", PreferencesUtil.getAlarmSounds(main).get(3));
        // Row 2 was not touched and keeps PreferencesUtil.DEFAULT_ALARM_SOUND, so the pick on row
        // 3 changed only its own entry.
        assertEquals(PreferencesUtil.DEFAULT_ALARM_SOUND, PreferencesUtil.getAlarmSounds(main).get(2));
    }

    /**
     * Choosing the default on the last colour row gives it the plain alarm: the last alarm (played
     * twice) belongs to the last-alarm row alone.
     */
    @Test
    public void theDefaultOnTheLastColourRowIsThePlainAlarm() {
        ActivityController<ColorSoundDialog> dialog = Robolectric.buildActivity(ColorSoundDialog.class).setup();
        // Row 5 is the last colour row; row 6, the last alarm, is a separate row.
        pick(dialog.get(), 5, R.id.alarm, DEFAULT);
        dialog.pause().stop().destroy();

        assertEquals(PreferencesUtil.DEFAULT_ALARM_SOUND, PreferencesUtil.getAlarmSounds(dialog.get()).get(5));
    }

    @Test
    public void aPickAnsweredAfterTheScreenIsRecreatedLandsOnItsRow() {
        ActivityController<ColorSoundDialog> dialog = Robolectric.buildActivity(ColorSoundDialog.class).setup();
        button(dialog.get(), 3, R.id.alarm).performClick();
        Intent picker = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        // The screen is recreated between starting the picker and receiving its answer, so the new
        // instance must still know that the request came from row 3.
        dialog.recreate();
        // The result is delivered with the original picker intent so that it matches the request
        // made before recreation.
        shadowOf(dialog.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        idle();
        dialog.pause().stop().destroy();

        assertEquals("none", PreferencesUtil.getAlarmSounds(dialog.get()).get(3));
        // Row 0's tick is still the default, showing the answer went to row 3's alarm and not to
        // another row.
        assertEquals(PreferencesUtil.DEFAULT_TICK_SOUND, PreferencesUtil.getTickSounds(dialog.get()).get(0));
    }

    @Test
    public void theFreeVersionTurnsSpeechOffWithThePaidVersionHint() throws Exception {
        // Speech is stored as on before the app starts; the settings screen must still show it
        // unchecked and disabled, and useTts must report false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tts", true).commit();
        MainActivity main = MainScreen.start().get();
        CheckBoxPreference tts = (CheckBoxPreference) SettingsTest.openSettings(main).findPreference("tts");

        assertFalse(tts.isChecked());
        assertFalse(tts.isEnabled());
        assertEquals(main.getString(R.string.only_paid_version_hint), tts.getSummary());
        assertFalse(PreferencesUtil.useTts(main));
    }

    /**
     * Looks the row up by adapter position in the dialog's list; the row must already be laid out,
     * or the null holder throws a NullPointerException.
     */
    private static Button button(Activity dialog, int row, int id) {
        RecyclerView list = dialog.findViewById(R.id.list);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    /**
     * Presses the row's button and hands back the ringtone picker's answer (null for silent).
     */
    private static void pick(Activity dialog, int row, int id, Uri picked) {
        button(dialog, row, id).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(dialog).getNextStartedActivityForResult();
        // Confirms that the press opened the system ringtone picker and not some other screen.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Answers with the same intent that was started, so the result matches that request.
        shadowOf(dialog).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        idle();
    }

    private static void idle() {
        // Runs queued main-looper work, such as the posted handling of a result or a layout pass.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
