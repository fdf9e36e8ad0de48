/*
 * Opens the settings screen from the main screen's menu. Checks that a toggled setting is stored,
 * still shown on reopening and honoured by the set editor. Also checks that the defaults stored on
 * first opening match what PreferencesUtil and direct SharedPreferences reads expect. The static
 * helpers openSettings and click are shared with the other settings tests.
 */
package com.cydelia.atimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cydelia.atimer.MainActivity;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.seteditor.SetEditActivity;
import com.cydelia.atimer.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen, opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens settings.Preferences from the main screen's menu as the app does. */
    static Preferences openSettings(MainActivity main) {
        // Settings is started for result, so its intent comes from the for-result queue; the final
        // idle lets posted setup run before the caller reads preferences.
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return preferences;
    }

    /** Taps the row of the preference with this key. */
    static void click(ListView list, String key) {
        // Scans the adapter for the first Preference with this key and skips other items. It taps
        // that row by position with the adapter's id, idles the looper, and fails the test with
        // "no row" plus the key if there is no match.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    @Test
    public void aSettingIsKeptAndTakesEffectWhereItIsRead() throws Exception {
        MainActivity main = MainScreen.start().get();
        Preferences preferences = openSettings(main);
        String ladder = main.getString(R.string.ladder_setting_key);

        // One tap turns the ladder setting on, since it must read true afterwards.
        click(preferences.getListView(), ladder);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(ladder, false));
        // Opening settings again must show the checkbox ticked, read back from storage.
        assertTrue(((CheckBoxPreference) openSettings(main).findPreference(ladder)).isChecked());
        shadowOf(main).clickMenuItem(R.id.new_set);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        SetEditActivity editor = Robolectric.buildActivity(SetEditActivity.class, edit).setup().get();
        // With ladder on, the set editor shows the add-ladder button and hides add-random.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.add_ladder).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.add_random).getVisibility());
    }

    /**
     * Opening the screen stores the defaults of settings.xml; every reader must find its own type
     * and default there.
     */
    @Test
    public void theStoredDefaultsAreTheOnesTheCodeReads() throws Exception {
        MainActivity main = MainScreen.start().get();
        // Only opening the screen is needed to store the defaults; nothing is tapped.
        openSettings(main);
        Context c = RuntimeEnvironment.getApplication();

        assertEquals(3, PreferencesUtil.tickCount(c));
        assertEquals(100, PreferencesUtil.getVolume(c));
        assertTrue(PreferencesUtil.useVibrator(c));
        assertFalse(PreferencesUtil.useAudioFocus(c));
        assertEquals(-1, PreferencesUtil.ttsActionAheadOfTime(c));
        assertEquals(c.getString(R.string.tts_workout_complete_default_message),
                PreferencesUtil.ttsLastMessage(c));
        // These read the stored values directly, pinning their stored type as well: strings "10"
        // and "1", and a boolean for screen_on.
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(c).getString("ttstime_before", null));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(c).getString("orientation", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(c).getBoolean("screen_on", false));
        assertFalse(PreferencesUtil.isPauseAfterEnabled(c) || PreferencesUtil.isSkipLastEnabled(c));
    }
}
