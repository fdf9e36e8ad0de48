/*
 * Stores and loads timer sets and workouts, with their actions, in a SQLite database. Standalone
 * sets use a set table plus an action table keyed by set id, while a workout keeps its own copies
 * of sets and actions in two tables keyed by workout id. Instance methods use the database held
 * after open() and need open() to have been called, with no close() since. The static methods take
 * any open SQLiteDatabase and build complete objects, optionally filtered by a boolean selection.
 * Listing methods return metadata only; fetchSet and fetchWorkout fill an object that already
 * carries its db_id; createMeta recomputes a stored row's summary columns.
 */
package com.cydelia.atimer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.SparseArray;

import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.Action.Type;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.utils.TimestampUtil;

import java.util.ArrayList;

public class DatabaseAdapter {

    /**
     * TABLE_SET holds standalone sets and TABLE_SET_MAIN their actions; TABLE_WORKOUT_SET and
     * TABLE_WORKOUT_MAIN hold a workout's own sets and actions, so deleting a standalone set
     * leaves every workout untouched.
     */
    static final String TABLE_SET = "table_set";
    static final String TABLE_WORKOUT = "table_workout";
    static final String TABLE_SET_MAIN = "table_set_main";
    static final String TABLE_WORKOUT_SET = "table_workout_set";
    static final String TABLE_WORKOUT_MAIN = "table_workout_main";
    /**
     * Row id column in every table here; insert returns its value and the foreign key columns
     * below store it.
     */
    static final String KEY_ID = "_id";
    static final String KEY_ACTION_NAME = "action";
    static final String KEY_ACTION_TIME = "time";
    static final String KEY_ACTION_COLOR = "color";
    /**
     * Stores the ordinal of Action.Type, so changing the order of that enum changes how existing
     * rows are read back.
     */
    static final String KEY_ACTION_TYPE = "type";
    static final String KEY_ACTION_TIME_SECONDARY = "time_extra";
    /**
     * Both flags are written as 1 or 0 and read back as true only when the value is exactly 1.
     */
    static final String KEY_ACTION_PAUSE_AFTER = "pause_after";
    static final String KEY_ACTION_SKIP_LAST = "skip_last";

    static final String KEY_SET_NAME = "set_name";
    static final String KEY_SET_ROUNDS = "rounds";
    static final String KEY_SET_ACTION_COUNT = "action_count";
    static final String KEY_WORKOUT_NAME = "workout";
    static final String KEY_WORKOUT_SET_COUNT = "set_count";
    /**
     * Both time-string keys name the same column, once in the workout table and once in the set
     * table.
     */
    static final String KEY_WORKOUT_TIME_STRING = "time_string";
    static final String KEY_SET_TIME_STRING = "time_string";
    static final String KEY_TIMESTAMP = "timestamp";
    /**
     * set_id appears in both action tables; workout_id appears in TABLE_WORKOUT_SET and
     * TABLE_WORKOUT_MAIN.
     */
    static final String KEY_FOREIGN_SET_ID = "set_id";
	static final String KEY_FOREIGN_WORKOUT_ID = "workout_id";
    private final Context mContext;
    /**
     * Null means the adapter is closed; open() and close() test it to decide whether to act.
     */
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    public DatabaseAdapter(Context c) {
        this.mContext = c;
    }

    /**
     * A second call while open does nothing, since a helper is only built when none exists; each
     * real open calls createDatabase on the new helper before openDatabase.
     */
    public void open() throws SQLException {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(mContext);
            mDatabaseHelper.createDatabase();
            mDatabase = mDatabaseHelper.openDatabase();
        }
    }

    /**
     * Nulling the helper lets a later open() build a fresh helper and database; until then
     * mDatabase still refers to the closed database.
     */
    public void close() {
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
            mDatabase.close();
            mDatabaseHelper = null;
        }
    }

    /**
     * Reads every TABLE_SET row without actions. getColumnIndex returns -1 for a missing column,
     * so a table lacking action_count, time_string or timestamp still loads and those fields keep
     * their Set defaults; an empty table gives an empty list.
     */
    public ArrayList<Set> fetchSetMetas() {
        ArrayList<Set> sets = new ArrayList<Set>();
        Cursor c = mDatabase.query(TABLE_SET, null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int id = c.getColumnIndex(KEY_ID);
            int name = c.getColumnIndex(KEY_SET_NAME);
            int rounds = c.getColumnIndex(KEY_SET_ROUNDS);
            int actionCount = c.getColumnIndex(KEY_SET_ACTION_COUNT);
            int string = c.getColumnIndex(KEY_SET_TIME_STRING);
            int timestamp = c.getColumnIndex(KEY_TIMESTAMP);

            do {
                Set s = new Set();
                s.db_id = c.getInt(id);
                s.name = c.getString(name);
                s.rounds = c.getInt(rounds);
                if (actionCount != -1) {
                    s.metaActionCount = c.getInt(actionCount);
                }
                if (string != -1) {
                    s.metaTimeString = c.getString(string);
                }
                if (timestamp != -1) {
                    s.timestamp = c.getLong(timestamp);
                }
                sets.add(s);
            } while (c.moveToNext());
        }
        c.close();
        return sets;
    }

    /**
     * Same as fetchSetMetas for workout rows: set count, time string and timestamp are read only
     * when their columns exist, and no sets are loaded.
     */
    public ArrayList<Workout> fetchWorkoutMetas() {
        ArrayList<Workout> workouts = new ArrayList<Workout>();
        Cursor c = mDatabase.query(TABLE_WORKOUT, null, null, null, null, null, null);

        if (c.moveToFirst()) {
            int id = c.getColumnIndex(KEY_ID);
            int names = c.getColumnIndex(KEY_WORKOUT_NAME);
            int count = c.getColumnIndex(KEY_WORKOUT_SET_COUNT);
            int time = c.getColumnIndex(KEY_WORKOUT_TIME_STRING);
            int timestamp = c.getColumnIndex(KEY_TIMESTAMP);
            do {
                Workout w = new Workout();
                w.db_id = c.getInt(id);
                w.name = c.getString(names);
                if (count != -1) {
                    w.metaSetCount = c.getInt(count);
                }
                if (time != -1) {
                    w.metaTimeString = c.getString(time);
                }
                if (timestamp != -1) {
                    w.timestamp = c.getLong(timestamp);
                }
                workouts.add(w);
            } while (c.moveToNext());
        }
        c.close();
        return workouts;
    }

    /**
     * Needs workout.db_id; loads the sets and actions, recomputes the meta, writes set_count and
     * time_string to that row, then clears the sets so the object holds metadata only again.
     */
    public void createMeta(Workout workout) {
        fetchWorkout(workout);
        workout.calculateMeta();
        ContentValues values = new ContentValues();
        values.put(KEY_WORKOUT_SET_COUNT, workout.metaSetCount);
        values.put(KEY_WORKOUT_TIME_STRING, workout.metaTimeString);
        mDatabase.update(TABLE_WORKOUT, values, KEY_ID + "=" + workout.db_id, null);
        workout.sets.clear();
    }

    /**
     * Same as the workout version: needs set.db_id, loads the actions, stores action_count and
     * time_string, then clears the actions.
     */
    public void createMeta(Set set) {
        fetchSet(set);
        set.calculateMeta();
        ContentValues values = new ContentValues();
        values.put(KEY_SET_ACTION_COUNT, set.metaActionCount);
        values.put(KEY_SET_TIME_STRING, set.metaTimeString);
        mDatabase.update(TABLE_SET, values, KEY_ID + "=" + set.db_id, null);
        set.actions.clear();
    }

    /**
     * Gets only the sets in a workout and the actions in the sets
     */
    public void fetchWorkout(Workout workout) {
        // Both queries filter on the workout id: one reads the workout's action rows, the other
        // its set rows.
        Cursor cursorAction = mDatabase.query(TABLE_WORKOUT_MAIN, null, DatabaseAdapter.KEY_FOREIGN_WORKOUT_ID + "=" + workout.db_id, null, null, null, null);
        Cursor cursorSet = mDatabase.query(TABLE_WORKOUT_SET, null, DatabaseAdapter.KEY_FOREIGN_WORKOUT_ID + "=" + workout.db_id, null, null, null, null);
        // SparseArray finds a set by id for each action; it iterates in key order, so setIds
        // records the cursor order separately.
        SparseArray<Set> setsList = new SparseArray<Set>();
        ArrayList<Integer> setIds = new ArrayList<Integer>();
        if (cursorSet.moveToFirst()) {
            int set_id = cursorSet.getColumnIndex(KEY_ID);
            int set_name = cursorSet.getColumnIndex(KEY_SET_NAME);
            int rounds = cursorSet.getColumnIndex(KEY_SET_ROUNDS);
            do {
                Set s = new Set();
                s.db_id = cursorSet.getInt(set_id);
                s.name = cursorSet.getString(set_name);
                s.rounds = cursorSet.getInt(rounds);
                setsList.put(s.db_id, s);
                setIds.add(s.db_id);
            } while (cursorSet.moveToNext());
        }

        if (cursorAction.moveToFirst()) {
            int type = cursorAction.getColumnIndex(KEY_ACTION_TYPE);
            int foreign_set_id = cursorAction.getColumnIndex(KEY_FOREIGN_SET_ID);
            int actionNames = cursorAction.getColumnIndex(KEY_ACTION_NAME);
            int time = cursorAction.getColumnIndex(KEY_ACTION_TIME);
            int color = cursorAction.getColumnIndex(KEY_ACTION_COLOR);
            int timeSecondary = cursorAction.getColumnIndex(KEY_ACTION_TIME_SECONDARY);
            int skipLastIndex = cursorAction.getColumnIndex(KEY_ACTION_SKIP_LAST);
            int pauseAfterIndex = cursorAction.getColumnIndex(KEY_ACTION_PAUSE_AFTER);
            do {
                int set_id = cursorAction.getInt(foreign_set_id);
                // Without a type column the action is NORMAL; otherwise the stored ordinal indexes
                // Type.values(), and a value outside its range throws
                // ArrayIndexOutOfBoundsException.
                Action a = Action.create(type == -1 ? Type.NORMAL : Type.values()[cursorAction.getInt(type)]);
                a.name = cursorAction.getString(actionNames);
                a.time = cursorAction.getInt(time);
                a.color = fixColor(cursorAction.getString(color));
                if (timeSecondary != -1) {
                    a.timeSecondary = cursorAction.getInt(timeSecondary);
                }
                // A missing column gives false, matching the 1/0 encoding used on insert.
                a.skipLast = skipLastIndex != -1 && cursorAction.getInt(skipLastIndex) == 1;
                a.pauseAfter = pauseAfterIndex != -1 && cursorAction.getInt(pauseAfterIndex) == 1;
                // Each action goes to the set whose row id equals its set_id, in action cursor
                // order.
                Set s = setsList.get(set_id);
                s.addAction(a);
            } while (cursorAction.moveToNext());
            cursorAction.close();
        }
        // Sets are added in set cursor order: rows with ids 9 then 4 are added as 9, 4, not in the
        // key order 4, 9.
        for (int i = 0; i < setIds.size(); i++) {
            workout.addSet(setsList.get(setIds.get(i)));
        }
        cursorSet.close();
        cursorAction.close();
    }

    //Fetches the actions in the set. Does NOT fetch set meta data!
    public void fetchSet(Set set) {
        // Appends the set's actions from TABLE_SET_MAIN in cursor order; with no matching rows the
        // set is left unchanged.
        Cursor c = mDatabase.query(TABLE_SET_MAIN, null, KEY_FOREIGN_SET_ID + "=" + set.db_id, null, null, null, null);
        if (c.moveToFirst()) {
            int type = c.getColumnIndex(KEY_ACTION_TYPE);
            int action = c.getColumnIndex(KEY_ACTION_NAME);
            int time = c.getColumnIndex(KEY_ACTION_TIME);
            int secondaryTime = c.getColumnIndex(KEY_ACTION_TIME_SECONDARY);
            int color = c.getColumnIndex(KEY_ACTION_COLOR);
            int skipLast = c.getColumnIndex(KEY_ACTION_SKIP_LAST);
            int pauseAfter = c.getColumnIndex(KEY_ACTION_PAUSE_AFTER);
            do {
                Action a = Action.create(type == -1 ? Type.NORMAL : Type.values()[c.getInt(type)]);
                a.name = c.getString(action);
                a.time = c.getInt(time);
                a.color = fixColor(c.getString(color));
                // If the column is missing, timeSecondary keeps its current value, whereas
                // fetchSets writes -1 in that case.
                if (secondaryTime != -1) {
                    a.timeSecondary = c.getInt(secondaryTime);
                }
                a.skipLast = skipLast != -1 && c.getInt(skipLast) == 1;
                a.pauseAfter = pauseAfter != -1 && c.getInt(pauseAfter) == 1;
                set.addAction(a);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Writes the workout row, then each set into TABLE_WORKOUT_SET, then each set's actions into
     * TABLE_WORKOUT_MAIN. set_count comes from sets.size(), and the time string is stored as it
     * stands on the object.
     */
    public void createWorkout(Workout workout) {
        ContentValues workoutValues = new ContentValues();
        workoutValues.put(KEY_WORKOUT_NAME, workout.getName());
        workoutValues.put(KEY_WORKOUT_SET_COUNT, workout.sets.size());
        workoutValues.put(KEY_WORKOUT_TIME_STRING, workout.metaTimeString);
        // Keeps an existing timestamp when TimestampUtil reports one; otherwise uses the current
        // time in milliseconds.
        workoutValues.put(KEY_TIMESTAMP, TimestampUtil.hasTimestamp(workout) ? workout.timestamp : System.currentTimeMillis());
        long tempWorkoutId = mDatabase.insert(TABLE_WORKOUT, null, workoutValues);
        // insert returns the new row id as a long, or -1 on failure; it is narrowed to int and
        // stored as the workout's db_id. Only the workout's db_id is assigned here.
        int workoutId = (int) tempWorkoutId;
        workout.db_id = workoutId;

        for (Set set : workout.getSets()) {
            ContentValues setValues = new ContentValues();
            setValues.put(KEY_SET_NAME, set.name);
            setValues.put(KEY_FOREIGN_WORKOUT_ID, workoutId);
            setValues.put(KEY_SET_ROUNDS, set.rounds);
            long tempSetId = mDatabase.insert(TABLE_WORKOUT_SET, null, setValues);
            int setId = (int) tempSetId;
            for (int i = 0; i < set.actions.size(); i++) {
                ContentValues actionValues = new ContentValues();
                Action action = set.actions.get(i);
                // Each action stores both ids: set_id groups it under its set when read back, and
                // workout_id lets all of a workout's actions be queried or deleted at once.
                actionValues.put(KEY_FOREIGN_SET_ID, setId);
                actionValues.put(KEY_FOREIGN_WORKOUT_ID, workoutId);
                actionValues.put(KEY_ACTION_NAME, action.name);
                actionValues.put(KEY_ACTION_TIME, action.time);
                actionValues.put(KEY_ACTION_COLOR, action.color);
                // Type is stored as an ordinal and the flags as 1/0, the encodings the fetch
                // methods decode.
                actionValues.put(KEY_ACTION_TYPE, action.getType().ordinal());
                actionValues.put(KEY_ACTION_TIME_SECONDARY, action.timeSecondary);
                actionValues.put(KEY_ACTION_PAUSE_AFTER, action.pauseAfter ? 1 : 0);
                actionValues.put(KEY_ACTION_SKIP_LAST, action.skipLast ? 1 : 0);
                mDatabase.insert(TABLE_WORKOUT_MAIN, null, actionValues);
            }
        }
    }

    /**
     * Standalone version of createWorkout: one TABLE_SET row, with action_count taken from
     * actions.size(), then one TABLE_SET_MAIN row per action.
     */
    public void createSet(Set set) {
        ContentValues setValues = new ContentValues();
        setValues.put(KEY_SET_NAME, set.name);
        setValues.put(KEY_SET_ROUNDS, set.rounds);
        setValues.put(KEY_SET_ACTION_COUNT, set.actions.size());
        setValues.put(KEY_SET_TIME_STRING, set.metaTimeString);
        setValues.put(KEY_TIMESTAMP, TimestampUtil.hasTimestamp(set) ? set.timestamp : System.currentTimeMillis());
        long tempSetId = mDatabase.insert(TABLE_SET, null, setValues);
        int setId = (int) tempSetId;
        // db_id is assigned so the same object can later be passed to createMeta, fetchSet or
        // deleteSet.
        set.db_id = setId;
        for (int i = 0; i < set.actions.size(); i++) {
            ContentValues actionValues = new ContentValues();
            Action action = set.actions.get(i);
            actionValues.put(KEY_FOREIGN_SET_ID, setId);
            actionValues.put(KEY_ACTION_NAME, action.name);
            actionValues.put(KEY_ACTION_TIME, action.time);
            actionValues.put(KEY_ACTION_COLOR, action.color);
            actionValues.put(KEY_ACTION_TYPE, action.getType().ordinal());
            actionValues.put(KEY_ACTION_TIME_SECONDARY, action.timeSecondary);
            actionValues.put(KEY_ACTION_PAUSE_AFTER, action.pauseAfter ? 1 : 0);
            actionValues.put(KEY_ACTION_SKIP_LAST, action.skipLast ? 1 : 0);
            mDatabase.insert(TABLE_SET_MAIN, null, actionValues);
        }
    }

    /**
     * true treats id as a TABLE_SET row id, false as a TABLE_WORKOUT row id; one number can name
     * different rows in the two tables.
     */
    public void delete(int id, boolean set) {
        if (set) deleteSet(id);
        else deleteWorkout(id);
    }

    public void deleteWorkout(int id) {
        deleteWorkout(id, mDatabase);
    }

    /**
     * Removes the workout's set and action rows before its own row. Being static, it works on any
     * open database without an adapter instance.
     */
    public static void deleteWorkout(int id, SQLiteDatabase database) {
        database.delete(TABLE_WORKOUT_SET, KEY_FOREIGN_WORKOUT_ID + "=" + id, null);
        database.delete(TABLE_WORKOUT_MAIN, KEY_FOREIGN_WORKOUT_ID + "=" + id, null);
        database.delete(TABLE_WORKOUT, KEY_ID + "=" + id, null);
    }

    public void deleteSet(int id) {
        deleteSet(id, mDatabase);
    }

    /**
     * Removes the set's action rows first, then the set row itself.
     */
    public static void deleteSet(int id, SQLiteDatabase database) {
        database.delete(TABLE_SET_MAIN, KEY_FOREIGN_SET_ID + "=" + id, null);
        database.delete(TABLE_SET, KEY_ID + "=" + id, null);
    }

    /**
     * Builds full Sets, with actions, from TABLE_SET rows; include may be null to take all rows.
     * When present, it must cover index offset plus each row index. Example: include {true, false,
     * true} with offset 0 and three rows keeps the first and third. db_id and timestamp are not
     * set on the results.
     */
    public static ArrayList<Set> fetchSets(SQLiteDatabase db, boolean[] include, int offset) {
        ArrayList<Set> sets = new ArrayList<Set>();
        Cursor c = db.query(TABLE_SET, null, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return sets;
        }
        int id = c.getColumnIndex(KEY_ID);
        int name = c.getColumnIndex(KEY_SET_NAME);
        int rounds = c.getColumnIndex(KEY_SET_ROUNDS);
        int actionCount = c.getColumnIndex(KEY_SET_ACTION_COUNT);
        int string = c.getColumnIndex(KEY_SET_TIME_STRING);
        // pos only advances while include is non-null, because the && stops before pos++ when it
        // is null.
        int pos = 0;
        do {
            // When a selection is given, rows not marked in it are skipped
            if (include != null && !include[pos++ + offset]) continue;
            Set s = new Set();
            // The row id is used only to query the actions; s.db_id keeps its default.
            int set_id = c.getInt(id);
            s.name = c.getString(name);
            s.rounds = c.getInt(rounds);
            if (actionCount != -1) {
                s.metaActionCount = c.getInt(actionCount);
            }
            if (string != -1) {
                s.metaTimeString = c.getString(string);
            }

            Cursor cursorAction = db.query(TABLE_SET_MAIN, null, KEY_FOREIGN_SET_ID + "=" + set_id, null, null, null, null);
            if (cursorAction.moveToFirst()) {
                int type = cursorAction.getColumnIndex(KEY_ACTION_TYPE);
                int action = cursorAction.getColumnIndex(KEY_ACTION_NAME);
                int time = cursorAction.getColumnIndex(KEY_ACTION_TIME);
                int secondaryTime = cursorAction.getColumnIndex(KEY_ACTION_TIME_SECONDARY);
                int color = cursorAction.getColumnIndex(KEY_ACTION_COLOR);
                int skipLast = cursorAction.getColumnIndex(KEY_ACTION_SKIP_LAST);
                int pauseAfter = cursorAction.getColumnIndex(KEY_ACTION_PAUSE_AFTER);

                do {
                    Action a = Action.create(type == -1 ? Type.NORMAL : Type.values()[cursorAction.getInt(type)]);
                    a.name = cursorAction.getString(action);
                    a.time = cursorAction.getInt(time);
                    a.color = fixColor(cursorAction.getString(color));
                    // -1 is written when the table lacks the secondary time column.
                    a.timeSecondary = secondaryTime != -1 ? cursorAction.getInt(secondaryTime) : -1;
                    a.skipLast = skipLast != -1 && cursorAction.getInt(skipLast) == 1;
                    a.pauseAfter = pauseAfter != -1 && cursorAction.getInt(pauseAfter) == 1;
                    s.addAction(a);
                } while (cursorAction.moveToNext());
            }
            cursorAction.close();
            // Runs after every action has been added, so the meta is computed from the complete
            // set.
            s.calculateMeta();
            sets.add(s);
        } while (c.moveToNext());
        c.close();
        return sets;
    }

    /**
     * Builds full Workouts with sets and actions, using the same include and offset rules as
     * fetchSets; db_id and timestamp are not set.
     */
    public static ArrayList<Workout> fetchWorkouts(SQLiteDatabase db, boolean[] include, int offset) {
        ArrayList<Workout> workouts = new ArrayList<Workout>();
        Cursor c = db.query(TABLE_WORKOUT, null, null, null, null, null, null);

        if (!c.moveToFirst()) {
            c.close();
            return workouts;
        }

        int id = c.getColumnIndex(KEY_ID);
        int names = c.getColumnIndex(KEY_WORKOUT_NAME);
        int count = c.getColumnIndex(KEY_WORKOUT_SET_COUNT);
        int time = c.getColumnIndex(KEY_WORKOUT_TIME_STRING);
        int pos = 0;
        do {
            // When a selection is given, rows not marked in it are skipped
            if (include != null && !include[pos++ + offset]) continue;
            Workout w = new Workout();
            w.name = c.getString(names);
            if (count != -1) {
                w.metaSetCount = c.getInt(count);
            }
            if (time != -1) {
                w.metaTimeString = c.getString(time);
            }
            // Sets are found only through action rows, so a workout set that has no actions
            // produces no Set.
            Cursor cursorAction = db.query(TABLE_WORKOUT_MAIN, null, KEY_FOREIGN_WORKOUT_ID + "=" + c.getInt(id), null, null, null, null);
            int set_id = cursorAction.getColumnIndex(KEY_FOREIGN_SET_ID);

            // The first action's set row is read before the loop so currentSetId has a value to
            // compare with.
            if (cursorAction.moveToFirst()) {
                int currentSetId = cursorAction.getInt(set_id);
                Set currentSet = new Set();
                Cursor cursSet = db.query(TABLE_WORKOUT_SET, null, KEY_ID + "=" + currentSetId, null, null, null, null);
                cursSet.moveToFirst();
                currentSet.name = cursSet.getString(cursSet.getColumnIndex(KEY_SET_NAME));
                currentSet.rounds = cursSet.getInt(cursSet.getColumnIndex(KEY_SET_ROUNDS));
                cursSet.close();
                do {
                    // Example: set_id values 5, 5, 7 give set 5 with two actions, then set 7 with
                    // one. The grouping relies on one set's actions being adjacent in cursor
                    // order.
                    int tempSetId = cursorAction.getInt(set_id);
                    // Actions are grouped by set; a new set id starts the next set
                    if (currentSetId != tempSetId) {
                        w.addSet(currentSet);
                        currentSet = new Set();
                        Cursor tempSet = db.query(TABLE_WORKOUT_SET, null, KEY_ID + "=" + tempSetId, null, null, null, null);
                        tempSet.moveToFirst();
                        currentSet.name = tempSet.getString(tempSet.getColumnIndex(KEY_SET_NAME));
                        currentSet.rounds = tempSet.getInt(tempSet.getColumnIndex(KEY_SET_ROUNDS));
                        tempSet.close();
                        currentSetId = tempSetId;
                    }
                    // Column indexes are looked up again for every row; the defaults match
                    // fetchSets: NORMAL type, -1 secondary time, false flags.
                    Action a = Action.create(cursorAction.getColumnIndex(KEY_ACTION_TYPE) == -1 ? Type.NORMAL : Type.values()[cursorAction.getInt(cursorAction.getColumnIndex(KEY_ACTION_TYPE))]);
                    a.name = cursorAction.getString(cursorAction.getColumnIndex(KEY_ACTION_NAME));
                    a.time = cursorAction.getInt(cursorAction.getColumnIndex(KEY_ACTION_TIME));
                    a.color = fixColor(cursorAction.getString(cursorAction.getColumnIndex(KEY_ACTION_COLOR)));
                    a.timeSecondary = cursorAction.getColumnIndex(KEY_ACTION_TIME_SECONDARY) == -1 ? -1 : cursorAction.getInt(cursorAction.getColumnIndex(KEY_ACTION_TIME_SECONDARY));
                    a.skipLast = cursorAction.getColumnIndex(KEY_ACTION_SKIP_LAST) != -1 && cursorAction.getInt(cursorAction.getColumnIndex(KEY_ACTION_SKIP_LAST)) == 1;
                    a.pauseAfter = cursorAction.getColumnIndex(KEY_ACTION_PAUSE_AFTER) != -1 && cursorAction.getInt(cursorAction.getColumnIndex(KEY_ACTION_PAUSE_AFTER)) == 1;
                    // Actions go straight into the list, not through addAction as in the other
                    // fetch methods.
                    currentSet.actions.add(a);
                } while (cursorAction.moveToNext());
                // The last set is added after the loop, because the check above only adds a set
                // when the id changes.
                w.addSet(currentSet);
            }
            cursorAction.close();
            workouts.add(w);
        } while (c.moveToNext());
        c.close();
        return workouts;
    }

    /**
     * Null or an empty string gives Color.WHITE; anything else is parsed as a signed decimal int,
     * so "255" becomes 255. A non-numeric string throws NumberFormatException.
     */
    private static int fixColor(String color) {
        if (color == null || color.equals("")) return Color.WHITE;
        return Integer.valueOf(color);
    }
}
