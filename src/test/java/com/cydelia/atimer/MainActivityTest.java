package com.cydelia.atimer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cydelia.atimer.data.IWorkout;
import com.cydelia.atimer.data.NormalAction;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.seteditor.SetEditActivity;
import com.cydelia.atimer.settings.Preferences;
import com.cydelia.atimer.timer.PlayActivity;
import com.cydelia.atimer.timer.PlayWorkout;
import com.cydelia.atimer.workouteditor.WorkoutEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final long mNow = System.currentTimeMillis();
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        HostData.link(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartShowsEmptyLists() throws Exception {
        start();
        assertEquals(asList(), names(R.id.workouts));
        assertEquals(asList(), names(R.id.sets));
    }

    @Test
    public void setAndWorkoutSavedInTheEditorsAreListedWithSummaryAndDate() throws Exception {
        start();
        shadowOf(mMain).clickMenuItem(R.id.new_set);
        finishSetEditor("Legs", R.id.save);
        newWorkout("Morning", R.id.save);

        View set = MainScreen.row(mMain, R.id.sets, 0);
        assertEquals("Legs", text(set, R.id.name));
        assertTrue(text(set, R.id.info).startsWith("1 actions, "));
        View workout = MainScreen.row(mMain, R.id.workouts, 0);
        assertEquals("Morning", text(workout, R.id.name));
        assertTrue(text(workout, R.id.info).startsWith("1 sets, "));
        assertFalse(text(set, R.id.date).isEmpty());
        assertFalse(text(workout, R.id.date).isEmpty());
    }

    @Test
    public void sortSwitchesBetweenNewestFirstAndNameAndIsKeptAfterRestart() throws Exception {
        store(set("beta", mNow - 3 * DAY, 1), set("Gamma", mNow - 2 * DAY, 1), set("alpha", mNow - DAY, 1),
                workout("One", mNow - 2 * DAY), workout("two", mNow - DAY));
        start();
        assertEquals(asList("alpha", "Gamma", "beta"), names(R.id.sets));
        assertEquals(asList("two", "One"), names(R.id.workouts));

        shadowOf(mMain).clickMenuItem(R.id.sort);
        // Letter case does not count
        assertEquals(asList("alpha", "beta", "Gamma"), names(R.id.sets));
        assertEquals(asList("One", "two"), names(R.id.workouts));

        restart();
        assertEquals(asList("alpha", "beta", "Gamma"), names(R.id.sets));
        shadowOf(mMain).clickMenuItem(R.id.sort);
        assertEquals(asList("alpha", "Gamma", "beta"), names(R.id.sets));
    }

    @Test
    public void duplicateStoresAWholeCopyThatCanBeDeletedAlone() throws Exception {
        store(set("Legs", mNow - DAY, 2), workout("Morning", mNow - DAY));
        start();
        int originalSetId = ((IWorkout) adapter(R.id.sets).getItem(0)).getId();
        rowMenu(R.id.workouts, 0, R.id.duplicate);
        rowMenu(R.id.sets, 0, R.id.duplicate);
        assertEquals(asList("Legs", "Legs"), names(R.id.sets));
        // The copy comes first, as the newest; deleting it must hit the new row, not the original
        rowMenu(R.id.sets, 0, R.id.delete);

        restart();
        assertEquals(asList("Morning", "Morning"), names(R.id.workouts));
        assertEquals("1 sets, 00:01:30", text(MainScreen.row(mMain, R.id.workouts, 0), R.id.info));
        assertEquals(asList("Legs"), names(R.id.sets));
        assertEquals(originalSetId, ((IWorkout) adapter(R.id.sets).getItem(0)).getId());
    }

    @Test
    public void deleteRemovesTheRowAndTheStoredItem() throws Exception {
        store(set("Arms", mNow - 2 * DAY, 1), set("Legs", mNow - DAY, 1), workout("Morning", mNow - DAY));
        start();
        rowMenu(R.id.sets, 0, R.id.delete);
        rowMenu(R.id.workouts, 0, R.id.delete);
        assertEquals(asList("Arms"), names(R.id.sets));
        assertEquals(asList(), names(R.id.workouts));

        restart();
        assertEquals(asList("Arms"), names(R.id.sets));
        assertEquals(asList(), names(R.id.workouts));
    }

    @Test
    public void editAndSaveReplacesTheItem() throws Exception {
        store(set("Legs", mNow - DAY, 2), workout("Morning", mNow - DAY));
        start();
        click(R.id.sets, R.id.edit);
        Intent started = shadowOf(mMain).peekNextStartedActivityForResult().intent;
        assertEquals(SetEditActivity.TYPE_SET_EDIT, started.getIntExtra(SetEditActivity.INTENT_EXTRA_TYPE, -1));
        assertEquals(2, ((Set) started.getParcelableExtra(SetEditActivity.INTENT_EXTRA_SET)).actions.size());
        finishSetEditor("Arms", R.id.save);

        click(R.id.workouts, R.id.edit);
        IntentForResult editing = shadowOf(mMain).getNextStartedActivityForResult();
        WorkoutEditorActivity editor = Robolectric.buildActivity(WorkoutEditorActivity.class, editing.intent).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Evening");
        editor.findViewById(R.id.save).performClick();
        handBack(editor, mMain, editing.intent);

        restart();
        assertEquals(asList("Arms"), names(R.id.sets));
        assertEquals("2 actions, 00:01:00", text(MainScreen.row(mMain, R.id.sets, 0), R.id.info));
        assertEquals(asList("Evening"), names(R.id.workouts));
        assertEquals("1 sets, 00:01:30", text(MainScreen.row(mMain, R.id.workouts, 0), R.id.info));
    }

    @Test
    public void playOpensTheTimerOnTheFetchedWorkoutOrSet() throws Exception {
        store(set("Legs", mNow - DAY, 2), workout("Morning", mNow - DAY));
        start();
        click(R.id.workouts, R.id.play);
        PlayWorkout workout = played();
        assertEquals("Morning", workout.name);
        assertEquals(3, workout.getSet(0).actions.size());

        click(R.id.sets, R.id.play);
        PlayWorkout single = played();
        assertEquals("Legs", single.name);
        assertEquals(1, single.size());
        assertEquals(2, single.getSet(0).actions.size());
    }

    @Test
    public void saveAndPlayFromAnEditorSavesAndPlays() throws Exception {
        start();
        shadowOf(mMain).clickMenuItem(R.id.new_set);
        finishSetEditor("Legs", R.id.play);
        // The timer's copy keeps the actions that the saving thread clears
        assertEquals(1, played().getSet(0).actions.size());
        newWorkout("Morning", R.id.play);
        assertEquals(1, played().getSet(0).actions.size());

        restart();
        assertEquals(asList("Legs"), names(R.id.sets));
        assertEquals(asList("Morning"), names(R.id.workouts));
    }

    @Test
    public void backFromSettingsAfterAnImportShowsTheImportedItems() throws Exception {
        start();
        shadowOf(mMain).clickMenuItem(R.id.settings);
        IntentForResult settingsStarted = shadowOf(mMain).getNextStartedActivityForResult();
        mController.pause().stop();
        MainScreen.sync(mMain);
        Preferences settings = Robolectric.buildActivity(Preferences.class, settingsStarted.intent).setup().get();
        @SuppressWarnings("deprecation")
        Preference importer = settings.findPreference("import");
        importer.getOnPreferenceClickListener().onPreferenceClick(importer);
        IntentForResult importStarted = shadowOf(settings).getNextStartedActivityForResult();
        // What the import writes, through its own adapter
        store(set("Legs", mNow, 1), workout("Morning", mNow));
        shadowOf(settings).receiveResult(importStarted.intent, Activity.RESULT_OK, new Intent());

        mController.restart();
        handBack(settings, mMain, settingsStarted.intent);
        mController.resume();
        MainScreen.sync(mMain);
        assertEquals(asList("Legs"), names(R.id.sets));
        assertEquals(asList("Morning"), names(R.id.workouts));
    }

    @Test
    public void anotherAdapterClosingLeavesTheListsDatabaseOpen() throws Exception {
        store(set("Legs", mNow - DAY, 1));
        start();
        // Another screen opens and closes its own adapter while the lists' is open.
        store(workout("Morning", mNow));
        rowMenu(R.id.sets, 0, R.id.duplicate);
        assertEquals(asList("Legs", "Legs"), names(R.id.sets));
    }

    @Test
    public void theListIsACopyOfTheOneTheHandlerKeepsChanging() throws Exception {
        start();
        List<Set> handed = new ArrayList<>(asList(set("b", mNow - DAY, 1), set("a", mNow, 1)));
        mMain.onSetsChanged(handed);
        assertEquals("b", handed.get(0).name);
        handed.clear();
        assertEquals(asList("a", "b"), names(R.id.sets));
    }

    private void start() throws Exception {
        mController = MainScreen.start();
        mMain = mController.get();
    }

    private void restart() throws Exception {
        mController.pause().stop().destroy();
        start();
    }

    private ListAdapter adapter(int listId) {
        return ((ListView) mMain.findViewById(listId)).getAdapter();
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter(listId).getCount(); i++) {
            names.add(((IWorkout) adapter(listId).getItem(i)).getName());
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(int listId, int buttonId) throws Exception {
        MainScreen.row(mMain, listId, 0).findViewById(buttonId).performClick();
        MainScreen.sync(mMain);
    }

    private void rowMenu(int listId, int position, int itemId) throws Exception {
        MainScreen.row(mMain, listId, position).findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        MainScreen.sync(mMain);
    }

    private void handBack(Activity from, Activity to, Intent started) throws Exception {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        if (to == mMain) {
            MainScreen.sync(mMain);
        }
    }

    /**
     * Runs the set editor that the last start opened: names the set and presses save or play.
     */
    private void finishSetEditor(Activity caller, String name, int button) throws Exception {
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        SetEditActivity editor = Robolectric.buildActivity(SetEditActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.set_name)).setText(name);
        editor.findViewById(button).performClick();
        handBack(editor, caller, started.intent);
    }

    private void finishSetEditor(String name, int button) throws Exception {
        finishSetEditor(mMain, name, button);
    }

    private void newWorkout(String name, int button) throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.new_workout);
        IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        WorkoutEditorActivity editor = Robolectric.buildActivity(WorkoutEditorActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.set_add).performClick();
        finishSetEditor(editor, "Warm-up", R.id.save_check);
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        editor.findViewById(button).performClick();
        handBack(editor, mMain, started.intent);
    }

    /**
     * The workout that the timer got, read back from a parcel as TimerService reads it.
     */
    private PlayWorkout played() {
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(intent.getExtras());
        parcel.setDataPosition(0);
        Bundle extras = parcel.readBundle(PlayWorkout.class.getClassLoader());
        parcel.recycle();
        return extras.getParcelable(PlayActivity.INTENT_EXTRA_WORKOUT);
    }

    private static Set set(String name, long timestamp, int actions) {
        Set set = new Set();
        set.name = name;
        set.timestamp = timestamp;
        for (int i = 0; i < actions; i++) {
            NormalAction action = new NormalAction();
            action.time = 30;
            set.addAction(action);
        }
        set.calculateMeta();
        return set;
    }

    private static Workout workout(String name, long timestamp) {
        Workout workout = new Workout();
        workout.name = name;
        workout.timestamp = timestamp;
        workout.addSet(set("Warm-up", 0, 3));
        workout.calculateMeta();
        return workout;
    }

    private static void store(Object... items) {
        DatabaseAdapter database = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        database.open();
        for (Object item : items) {
            if (item instanceof Set) {
                database.createSet((Set) item);
            } else {
                database.createWorkout((Workout) item);
            }
        }
        database.close();
    }
}
