/*
 * Robolectric tests of WorkoutEditorActivity, opened from the main screen either for a new workout
 * or to edit the stored workout "Day". Editors helpers open each started activity, hand a finished
 * one's result back to its caller with giveBack, and read the saved Workout from the result
 * intent. setUp stores the data before starting the main screen, so its lists already show it. The
 * tests check set order through the row names, the total time range the editor shows, and the
 * result code or intent each way of leaving the editor produces.
 */
package com.cydelia.atimer.workouteditor;

import static com.cydelia.atimer.seteditor.Editors.back;
import static com.cydelia.atimer.seteditor.Editors.drag;
import static com.cydelia.atimer.seteditor.Editors.giveBack;
import static com.cydelia.atimer.seteditor.Editors.row;
import static com.cydelia.atimer.seteditor.Editors.open;
import static com.cydelia.atimer.seteditor.Editors.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.MainActivity;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.PickSet;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.NormalAction;
import com.cydelia.atimer.data.RandomAction;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.seteditor.Editors;
import com.cydelia.atimer.seteditor.SetEditActivity;
import com.cydelia.atimer.timer.PlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The workout editor, opened from the main screen's menu or the stored workout "Day" (set A, a
 * random 10 to 30 s action; set B, 20 s). A set "Stretch" (15 s) is stored too.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutEditorTest {
    /**
     * Main screen started in setUp; every editor is opened from it.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        HostData.link(RuntimeEnvironment.getApplication());
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Workout day = new Workout();
        day.name = "Day";
        // A RandomAction of 10 to 30 s and a 20 s action make Day last 30 to 50 s; calculateMeta
        // runs before storing.
        day.addSet(set("A", new RandomAction(), 10, 30));
        day.addSet(set("B", new NormalAction(), 20, 0));
        day.calculateMeta();
        db.createWorkout(day);
        db.createSet(set("Stretch", new NormalAction(), 15, 0));
        db.close();
        mMain = MainScreen.start().get();
    }

    /**
     * Sets the times on the given action, adds it as the only action and recalculates the set's
     * meta values.
     */
    private static Set set(String name, Action action, int time, int timeSecondary) {
        Set set = new Set();
        set.name = name;
        action.time = time;
        action.timeSecondary = timeSecondary;
        set.addAction(action);
        set.calculateMeta();
        return set;
    }

    private WorkoutEditorActivity newWorkout() {
        // The menu item starts the editor; open returns the started activity.
        shadowOf(mMain).clickMenuItem(R.id.new_workout);
        return open(mMain, WorkoutEditorActivity.class);
    }

    private WorkoutEditorActivity openDay() throws Exception {
        return dayEditor().get();
    }

    private ActivityController<WorkoutEditorActivity> dayEditor() throws Exception {
        // Clicks edit on the first workout row, waits until the start is queued, then builds a
        // controller so one test can recreate the screen.
        MainScreen.row(mMain, R.id.workouts, 0).findViewById(R.id.edit).performClick();
        MainScreen.waitFor(mMain, () -> shadowOf(mMain).peekNextStartedActivity() != null);
        return Editors.build(mMain, WorkoutEditorActivity.class);
    }

    private static Workout save(WorkoutEditorActivity editor, int button) {
        // Presses the given button and returns the Workout from the result intent's workout extra.
        return Editors.save(editor, button, WorkoutEditorActivity.INTENT_EXTRA_WORKOUT);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names of the set rows, joined by spaces. */
    private static String names(Activity editor) {
        // Counts the rows from the adapter and reads each one's set_name through Editors.row.
        RecyclerView list = editor.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.append(i == 0 ? "" : " ").append(((TextView) row(editor, i).findViewById(R.id.set_name)).getText());
        }
        return names.toString();
    }

    @Test
    public void newWorkoutTakesNewSetsAndTheDefaultName() {
        WorkoutEditorActivity editor = newWorkout();
        // A new workout cannot be saved before it has a set.
        assertFalse(editor.findViewById(R.id.save).isEnabled());
        editor.findViewById(R.id.set_add).performClick();
        SetEditActivity setEditor = open(editor, SetEditActivity.class);
        // A set editor opened from the workout editor hides its own save button; save_check
        // confirms instead.
        assertEquals(View.GONE, setEditor.findViewById(R.id.save).getVisibility());
        ((EditText) setEditor.findViewById(R.id.set_name)).setText("Warm up");
        // Types 45 into the second field of the first action row, giving the 45 s total.
        type(setEditor, 0, R.id.second_value, "45");
        setEditor.findViewById(R.id.save_check).performClick();
        giveBack(editor, setEditor);
        assertEquals("Warm up", names(editor));
        assertEquals("Time: 00:00:45", text(editor, R.id.total_time));

        // With no name typed, the saved workout takes R.string.new_workout.
        assertEquals(editor.getString(R.string.new_workout), save(editor, R.id.save).name);
    }

    @Test
    public void loadsAStoredSetAsItIsOrCustomised() {
        WorkoutEditorActivity editor = newWorkout();
        // Add takes Stretch as stored; custom opens a set editor from the picker, whose result
        // goes to PickSet and then to the workout editor.
        pickStretch(editor, R.id.add);
        assertEquals("Stretch", names(editor));

        PickSet pick = pickStretch(editor, R.id.custom);
        SetEditActivity setEditor = open(pick, SetEditActivity.class);
        assertEquals(View.VISIBLE, setEditor.findViewById(R.id.save_check).getVisibility());
        ((EditText) setEditor.findViewById(R.id.set_name)).setText("Long stretch");
        setEditor.findViewById(R.id.save_check).performClick();
        giveBack(pick, setEditor);
        giveBack(editor, pick);
        assertEquals("Stretch Long stretch", names(editor));
        // The customised copy keeps Stretch's 15 s action.
        assertEquals(15, save(editor, R.id.save).getSet(1).actions.get(0).time);
    }

    /** Opens PickSet and clicks a button of its "Stretch" row; a finished pick goes back at once. */
    private static PickSet pickStretch(WorkoutEditorActivity editor, int button) {
        // Builds row 0 from the adapter directly instead of waiting for the list to lay it out.
        editor.findViewById(R.id.set_load).performClick();
        PickSet pick = open(editor, PickSet.class);
        ListView list = pick.getListView();
        list.getAdapter().getView(0, null, list).findViewById(button).performClick();
        // A plain add finishes the picker at once, so its result goes back here; custom leaves it
        // open for the set editor.
        if (pick.isFinishing()) {
            giveBack(editor, pick);
        }
        return pick;
    }

    @Test
    public void editsASetInPlace() throws Exception {
        WorkoutEditorActivity editor = openDay();
        // Day's range, 30 to 50 s, is shown on opening.
        assertEquals("Time: 00:00:30 - 00:00:50", text(editor, R.id.total_time));
        row(editor, 0).findViewById(R.id.edit).performClick();
        SetEditActivity setEditor = open(editor, SetEditActivity.class);
        assertEquals("A", text(setEditor, R.id.set_name));
        ((EditText) setEditor.findViewById(R.id.set_reps)).setText("2");
        setEditor.findViewById(R.id.save_check).performClick();
        giveBack(editor, setEditor);
        assertEquals("A B", names(editor));
        assertEquals(2, save(editor, R.id.save).getSet(0).rounds);
    }

    @Test
    public void copyGoesRightAfterTheSetAndTheTotalTimeFollows() throws Exception {
        WorkoutEditorActivity editor = openDay();
        row(editor, 0).findViewById(R.id.copy).performClick();
        Editors.idle();
        assertEquals("A A B", names(editor));
        // Copying A gives 10 + 10 + 20 = 40 s and 30 + 30 + 20 = 80 s, shown as 00:01:20.
        assertEquals("Time: 00:00:40 - 00:01:20", text(editor, R.id.total_time));
    }

    @Test
    public void handleReordersAndRemovesSets() throws Exception {
        WorkoutEditorActivity editor = openDay();
        // Dragging row 0 down by more than one row's height moves A below B.
        drag(editor, 0, 0, row(editor, 1).getHeight() + 8);
        assertEquals("B A", names(editor));
        // A sideways drag of three quarters of the width removes row 0, now B, leaving A's 10 to
        // 30 s.
        drag(editor, 0, row(editor, 0).getWidth() * 3 / 4, 0);
        assertEquals("A", names(editor));
        assertEquals("Time: 00:00:10 - 00:00:30", text(editor, R.id.total_time));
        assertEquals("A", save(editor, R.id.save).getSet(0).name);
    }

    @Test
    public void saveAndPlayStartsTheTimer() throws Exception {
        WorkoutEditorActivity editor = openDay();
        save(editor, R.id.play);
        // The play button sets the play extra, and the main screen that gets this result starts
        // PlayActivity.
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra(WorkoutEditorActivity.INTENT_EXTRA_PLAY, false));
        giveBack(mMain, editor);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksToKeepOrDiscardChanges() throws Exception {
        WorkoutEditorActivity editor = openDay();
        editor.findViewById(R.id.back_button).performClick();
        // With no change, back finishes at once with RESULT_CANCELED.
        assertTrue("nothing changed, so no dialog", editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        editor = openDay();
        ((EditText) editor.findViewById(R.id.name)).setText("Day 2");
        // The neutral button discards the rename and cancels; the positive one returns the renamed
        // workout.
        back(editor, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        editor = openDay();
        ((EditText) editor.findViewById(R.id.name)).setText("Day 2");
        back(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Day 2", ((Workout) shadowOf(editor).getResultIntent()
                .getParcelableExtra(WorkoutEditorActivity.INTENT_EXTRA_WORKOUT)).name);

        // A rename made before the screen is recreated, as on a rotation, still asks.
        ActivityController<WorkoutEditorActivity> controller = dayEditor();
        ((EditText) controller.get().findViewById(R.id.name)).setText("Day 3");
        // recreate swaps in a new activity, which controller.get() then returns, and back there
        // still asks and keeps "Day 3".
        back(controller.recreate().get(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Day 3", ((Workout) shadowOf(controller.get()).getResultIntent()
                .getParcelableExtra(WorkoutEditorActivity.INTENT_EXTRA_WORKOUT)).name);
    }
}
