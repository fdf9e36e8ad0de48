/*
 * Drives the set editor end to end through Robolectric: each test starts the main screen, opens
 * SetEditActivity from the new_set menu item or from row 0's edit button in the sets list, acts on
 * its rows through the Editors helpers, and reads the Set handed back in the result intent.
 * Results go back to the main screen with giveBack, after which the tests wait on the main
 * screen's database thread to see the sets list change. Optional features are switched on as
 * booleans in the default SharedPreferences, and the tests open a fresh editor after switching
 * them on.
 */
package com.cydelia.atimer.seteditor;

import static com.cydelia.atimer.seteditor.Editors.back;
import static com.cydelia.atimer.seteditor.Editors.drag;
import static com.cydelia.atimer.seteditor.Editors.giveBack;
import static com.cydelia.atimer.seteditor.Editors.row;
import static com.cydelia.atimer.seteditor.Editors.open;
import static com.cydelia.atimer.seteditor.Editors.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.cydelia.atimer.MainActivity;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.timer.PlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The set editor, opened from the main screen's menu or a set row's edit button.
 */
@RunWith(RobolectricTestRunner.class)
public class SetEditorTest {
    /**
     * Set in setUp by MainScreen.start, which waits until both lists are loaded; the tests expect
     * the sets list to start empty.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mMain = MainScreen.start().get();
    }

    /**
     * The new editor already holds one row, since tests type into row 0 without adding one.
     */
    private SetEditActivity newSet() {
        shadowOf(mMain).clickMenuItem(R.id.new_set);
        return open(mMain, SetEditActivity.class);
    }

    private SetEditActivity edit() throws Exception {
        return editor().get();
    }

    /**
     * The editor is started only after the main screen's database thread has run, so this polls
     * until an activity has started; the controller is kept so a test can recreate the screen.
     */
    private ActivityController<SetEditActivity> editor() throws Exception {
        MainScreen.row(mMain, R.id.sets, 0).findViewById(R.id.edit).performClick();
        MainScreen.waitFor(mMain, () -> shadowOf(mMain).peekNextStartedActivity() != null);
        return Editors.build(mMain, SetEditActivity.class);
    }

    private static Set save(SetEditActivity editor, int button) {
        return Editors.save(editor, button, SetEditActivity.INTENT_EXTRA_SET);
    }

    private static void setName(Activity editor, String name) {
        ((EditText) editor.findViewById(R.id.set_name)).setText(name);
    }

    /**
     * commit writes synchronously, so each key is stored before the next editor is built.
     */
    private static void turnOn(int... keys) {
        for (int key : keys) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(RuntimeEnvironment.getApplication().getString(key), true).commit();
        }
    }

    @Test
    public void savesNameRoundsAndTimedActionToTheList() throws Exception {
        SetEditActivity editor = newSet();
        assertEquals(View.GONE, editor.findViewById(R.id.save_check).getVisibility());
        setName(editor, "Legs");
        type(editor, 0, R.id.name_value, "Run");
        type(editor, 0, R.id.minute_value, "1");
        type(editor, 0, R.id.second_value, "30");
        Set set = save(editor, R.id.save);
        assertEquals("Legs", set.name);
        assertEquals("an empty rounds field reads as 1", 1, set.rounds);
        assertEquals("Run", set.actions.get(0).name);
        // One minute and thirty seconds are stored in seconds: 1 * 60 + 30 = 90.
        assertEquals(90, set.actions.get(0).time);
        giveBack(mMain, editor);
        // The list is refilled from the database thread, so this polls until the row shows,
        // failing after 5 s.
        MainScreen.waitFor(mMain, () -> ((ListView) mMain.findViewById(R.id.sets)).getAdapter().getCount() == 1);
    }

    @Test
    public void saveAndPlayStartsTheTimer() {
        SetEditActivity editor = newSet();
        ((EditText) editor.findViewById(R.id.set_reps)).setText("0");
        type(editor, 0, R.id.second_value, "20");
        assertEquals("0 rounds play once", 1, save(editor, R.id.play).rounds);
        giveBack(mMain, editor);
        // Given a result from the play button, the main screen starts PlayActivity next.
        assertEquals(PlayActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ladderAndRandomActionsOnlyWhenTheirSettingsAreOn() {
        SetEditActivity editor = newSet();
        // With both settings off, the add buttons for ladder and random actions are hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.add_ladder).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.add_random).getVisibility());

        turnOn(R.string.ladder_setting_key, R.string.random_setting_key);
        editor = newSet();
        editor.findViewById(R.id.add_ladder).performClick();
        editor.findViewById(R.id.add_random).performClick();
        Editors.idle();
        // Rows are 0 for the first action, 1 for the ladder and 2 for the random one; its 10 s and
        // 1 min become time 10 and timeSecondary 60.
        type(editor, 2, R.id.second_value_alt, "10");
        type(editor, 2, R.id.minute_value_secondary, "1");
        Set set = save(editor, R.id.save);
        assertEquals(Action.Type.LADDER, set.actions.get(1).getType());
        assertEquals(Action.Type.RANDOM, set.actions.get(2).getType());
        assertEquals(10, set.actions.get(2).time);
        assertEquals(60, set.actions.get(2).timeSecondary);
    }

    @Test
    public void colourComesFromColorDialog() {
        SetEditActivity editor = newSet();
        row(editor, 0).findViewById(R.id.color).performClick();
        ColorDialog dialog = open(editor, ColorDialog.class);
        ((GridView) dialog.findViewById(R.id.grid)).getChildAt(3).performClick();
        giveBack(editor, dialog);
        assertEquals(Color.RED, save(editor, R.id.save).actions.get(0).color);
    }

    @Test
    public void skipLastAndPauseAfterFromTheRowMenuWhenOn() {
        SetEditActivity editor = newSet();
        // With both settings off, the row's more button is hidden.
        assertEquals(View.GONE, row(editor, 0).findViewById(R.id.more).getVisibility());

        turnOn(R.string.skip_last_setting_key, R.string.pause_after_setting_key);
        editor = newSet();
        // The menu offers skip_last, then pause_after; pick clicks the first, so skip last is set
        // and its marker shows on the row.
        pick(editor, R.id.skip_last, R.id.pause_after);
        assertEquals(View.VISIBLE, row(editor, 0).findViewById(R.id.skip_last).getVisibility());
        // Once skip last is set, the menu offers only pause_after, so clicking its first item sets
        // pause after.
        pick(editor, R.id.pause_after);
        Action action = save(editor, R.id.save).actions.get(0);
        assertTrue(action.skipLast && action.pauseAfter);
    }

    /** Opens row 0's menu, checks it shows just the items given, and clicks the first. */
    private static void pick(SetEditActivity editor, int... items) {
        row(editor, 0).findViewById(R.id.more).performClick();
        Editors.idle();
        // The row menu is the application's latest popup, whose content is a ListView of
        // MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(items.length, list.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], ((MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        // Position 0 selects the first item; no item view is needed for the click.
        list.performItemClick(null, 0, 0);
        Editors.idle();
    }

    @Test
    public void dragOnTheHandleReorders() {
        SetEditActivity editor = newSet();
        editor.findViewById(R.id.add_normal).performClick();
        Editors.idle();
        type(editor, 0, R.id.name_value, "A");
        type(editor, 1, R.id.name_value, "B");
        // Moving down by row 1's height plus 8 px carries row 0 past row 1, so the two swap.
        drag(editor, 0, 0, row(editor, 1).getHeight() + 8);
        Set set = save(editor, R.id.save);
        assertEquals("B", set.actions.get(0).name);
        assertEquals("A", set.actions.get(1).name);
    }

    @Test
    public void swipeOnTheHandleRemovesAndASetWithNoActionIsNotSaved() throws Exception {
        SetEditActivity editor = newSet();
        // A sideways move of three quarters of the row's width swipes the row away.
        drag(editor, 0, row(editor, 0).getWidth() * 3 / 4, 0);
        assertEquals(0, ((RecyclerView) editor.findViewById(android.R.id.list)).getAdapter().getItemCount());
        editor.findViewById(R.id.save).performClick();
        // With no action left, save finishes with result code 2 instead of RESULT_OK and shows the
        // nothing-saved toast.
        assertEquals(2, shadowOf(editor).getResultCode());
        assertEquals(editor.getString(R.string.nothing_saved_hint), ShadowToast.getTextOfLatestToast());
        giveBack(mMain, editor);
        // sync rather than waitFor, since a count of 0 would already hold before any reload.
        MainScreen.sync(mMain);
        assertEquals(0, ((ListView) mMain.findViewById(R.id.sets)).getAdapter().getCount());
    }

    @Test
    public void swipeKeepsTheTypingOfAnotherRowInItsAction() {
        SetEditActivity editor = newSet();
        editor.findViewById(R.id.add_normal).performClick();
        editor.findViewById(R.id.add_normal).performClick();
        // Each new row takes the focus 20 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(editor, 0, R.id.name_value, "A");
        type(editor, 1, R.id.name_value, "B");
        type(editor, 2, R.id.name_value, "C");
        // Row 2 was typed into last, so swiping row 0 must not move its text into another action.
        drag(editor, 0, row(editor, 0).getWidth() * 3 / 4, 0);
        Set set = save(editor, R.id.save);
        assertEquals(2, set.actions.size());
        assertEquals("B", set.actions.get(0).name);
        assertEquals("C", set.actions.get(1).name);
    }

    @Test
    public void backAsksToKeepOrDiscardChanges() throws Exception {
        SetEditActivity editor = newSet();
        setName(editor, "Core");
        save(editor, R.id.save);
        giveBack(mMain, editor);
        MainScreen.waitFor(mMain, () -> ((ListView) mMain.findViewById(R.id.sets)).getAdapter().getCount() == 1);

        // An unchanged editor finishes at once with RESULT_CANCELED and no dialog.
        editor = edit();
        editor.findViewById(R.id.back_button).performClick();
        assertTrue("nothing changed, so no dialog", editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        editor = edit();
        setName(editor, "Core 2");
        // BUTTON_NEUTRAL discards the rename, so the result stays RESULT_CANCELED.
        back(editor, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        editor = edit();
        setName(editor, "Core 2");
        // BUTTON_POSITIVE keeps the rename, which comes back in the set extra.
        back(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Core 2", ((Set) shadowOf(editor).getResultIntent()
                .getParcelableExtra(SetEditActivity.INTENT_EXTRA_SET)).name);

        // A rename or a new time made before the screen is recreated, as on a rotation, still asks.
        ActivityController<SetEditActivity> controller = editor();
        setName(controller.get(), "Core 3");
        // recreate builds a new activity, and back presses its button, so the rename typed into
        // the old one must survive the recreation.
        back(controller.recreate().get(), DialogInterface.BUTTON_POSITIVE);
        // controller.get() now returns the recreated activity, whose result carries the name.
        assertEquals("Core 3", ((Set) shadowOf(controller.get()).getResultIntent()
                .getParcelableExtra(SetEditActivity.INTENT_EXTRA_SET)).name);
        controller = editor();
        // A new time on row 0 also counts as a change after recreation; back asserts that the
        // keep-changes dialog shows.
        type(controller.get(), 0, R.id.second_value, "45");
        back(controller.recreate().get(), DialogInterface.BUTTON_NEUTRAL);
    }
}
