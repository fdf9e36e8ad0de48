/*
 * Runs every database operation for the workout and set lists on its own background thread. The
 * package-level sendMessage methods post a coded message, handleMessage dispatches it to a private
 * worker, and each worker opens the adapter before touching it. mWorkouts and mSets are read and
 * changed only by those workers, so they need no locking while messages are handled one at a time
 * in order. After a change, a snapshot of the list is posted to the activity's UI thread and
 * handed to the listener. Fetches likewise return their filled object together with the caller's
 * integer.
 */
package com.cydelia.atimer;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends HandlerThread so the Looper and message queue live on this object's own thread;
 * implementing Handler.Callback lets mHandler route messages to handleMessage without a Handler
 * subclass.
 */
class MainActivityDatabaseHandler extends HandlerThread implements Handler.Callback {

    /**
     * Message codes stored in msg.what. Each is matched by one case in handleMessage, and a code
     * without a case makes handleMessage throw.
     */
    private static final int MESSAGE_CREATE_WORKOUT = 1;
    private static final int MESSAGE_CREATE_SET = 2;
    private static final int MESSAGE_LOAD_WORKOUTS = 3;
    private static final int MESSAGE_LOAD_SETS = 4;
    private static final int MESSAGE_CREATE_WORKOUT_META = 5;
    private static final int MESSAGE_CREATE_SET_META = 6;

    private static final int MESSAGE_CLOSE_DATABASE = 8;
    private static final int MESSAGE_DELETE_WORKOUT = 9;
    private static final int MESSAGE_DELETE_SET = 10;
    private static final int MESSAGE_DUPLICATE_WORKOUT = 11;
    private static final int MESSAGE_DUPLICATE_SET = 12;
    private static final int MESSAGE_FETCH_WORKOUT = 13;
    private static final int MESSAGE_FETCH_SET = 14;
    private static final int MESSAGE_QUIT = 15;

    /**
     * Every call is made from a Runnable posted with runOnUiThread, so implementations run on the
     * UI thread, never on the worker thread.
     */
    interface DatabaseChangeListener {
        void onWorkoutsChanged(List<Workout> workouts);
        void onSetsChanged(List<Set> sets);
        /**
         * callbackInt is the value given to sendMessageFetchWorkout, carried in Message.arg1 and
         * passed back untouched so the caller can tell requests apart.
         */
        void onWorkoutFetched(Workout workout, int callbackInt);
        void onSetFetched(Set set, int callbackInt);
    }

    private Handler mHandler;

    /**
     * Working lists of metadata entries. loadSets and loadWorkouts replace them wholesale, and
     * create, delete and duplicate edit them in place, all on the worker thread.
     */
    private List<Set> mSets = new ArrayList<>();
    private List<Workout> mWorkouts = new ArrayList<>();

    private DatabaseChangeListener mListener;
    /**
     * Created on first use by openDatabase, so it stays null until a message needing the database
     * has been handled.
     */
    private DatabaseAdapter mDatabaseAdapter;

    private final Activity mActivity;

    public MainActivityDatabaseHandler(Activity activity, DatabaseChangeListener listener) {
        super("MainActivityDatabaseHandler");
        // start() must come before getLooper(), because getLooper returns null for a thread that
        // is not yet alive and otherwise blocks until the Looper is ready.
        start();
        mHandler = new Handler(getLooper(), this);
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Casts follow the send methods. Delete codes carry an autoboxed Integer id, fetch codes
        // carry the callback value in arg1, and the rest carry the Workout or Set in obj.
        switch (msg.what) {
            case MESSAGE_CREATE_WORKOUT:
                createOrReplaceWorkout((Workout) msg.obj);
                break;
            case MESSAGE_CREATE_SET:
                createOrReplaceSet((Set) msg.obj);
                break;
            case MESSAGE_LOAD_WORKOUTS:
                loadWorkouts();
                break;
            case MESSAGE_LOAD_SETS:
                loadSets();
                break;
            case MESSAGE_CREATE_WORKOUT_META:
                createWorkoutMeta((Workout) msg.obj);
                break;
            case MESSAGE_CREATE_SET_META:
                createSetMeta((Set) msg.obj);
                break;
            case MESSAGE_CLOSE_DATABASE:
                closeDatabase();
                break;
            case MESSAGE_DELETE_WORKOUT:
                deleteWorkout(((Integer) msg.obj));
                break;
            case MESSAGE_DELETE_SET:
                deleteSet(((Integer) msg.obj));
                break;
            case MESSAGE_DUPLICATE_WORKOUT:
                duplicateWorkout((Workout) msg.obj);
                break;
            case MESSAGE_DUPLICATE_SET:
                duplicateSet((Set) msg.obj);
                break;
            case MESSAGE_FETCH_WORKOUT:
                fetchWorkout((Workout) msg.obj, msg.arg1);
                break;
            case MESSAGE_FETCH_SET:
                fetchSet((Set) msg.obj, msg.arg1);
                break;
            case MESSAGE_QUIT:
                // Stops the Looper. Messages queued ahead of this one have already run, and any
                // still pending are dropped.
                quit();
                break;
            default:
                throw new RuntimeException("No such message!");
        }
        return true;
    }

    void sendMessageQuit() {
        mHandler.sendEmptyMessage(MESSAGE_QUIT);
    }

    void sendMessageCloseDatabase() {
        // Drops any close still waiting, so at most one close is queued and it runs after the work
        // already sent.
        mHandler.removeMessages(MESSAGE_CLOSE_DATABASE);
        mHandler.sendEmptyMessage(MESSAGE_CLOSE_DATABASE);
    }

    void sendMessageCreateOrReplaceWorkout(Workout workout) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CREATE_WORKOUT, workout));
    }

    void sendMessageCreateOrReplaceSet(Set set) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CREATE_SET, set));
    }

    void sendMessageLoadWorkouts() {
        mHandler.sendEmptyMessage(MESSAGE_LOAD_WORKOUTS);
    }

    void sendMessageLoadSets() {
        mHandler.sendEmptyMessage(MESSAGE_LOAD_SETS);
    }

    void sendMessageDeleteSet(int db_id) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DELETE_SET, db_id));
    }

    void sendMessageDeleteWorkout(int db_id) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DELETE_WORKOUT, db_id));
    }

    /**
     * Only loadWorkouts queues this, so the meta is built in a later message, after the list has
     * already been sent to the listener.
     */
    private void sendMessageCreateWorkoutMeta(Workout workout) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CREATE_WORKOUT_META, workout));
    }

    private void sendMessageCreateSetMeta(Set set) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CREATE_SET_META, set));
    }

    void sendMessageDuplicateSet(Set set) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DUPLICATE_SET, set));
    }

    void sendMessageDuplicateWorkout(Workout workout) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DUPLICATE_WORKOUT, workout));
    }

    void sendMessageFetchWorkout(Workout workout, int callbackInt) {
        // arg1 carries callbackInt; arg2 is unused and set to 0.
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FETCH_WORKOUT, callbackInt, 0, workout));
    }

    void sendMessageFetchSet(Set set, int callbackInt) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FETCH_SET, callbackInt, 0, set));
    }

    private void closeDatabase() {
        mDatabaseAdapter.close();
    }

    private void createOrReplaceWorkout(Workout workout) {
        openDatabase();

        // An id of -1 marks a workout not yet stored. A stored one has its old row and list entry
        // removed first, so replacing it appends the entry to the end of mWorkouts with a fresh
        // timestamp and creates its row again.
        if (workout.db_id != -1) {
            deleteWorkout((workout.db_id));
        }

        final long now = System.currentTimeMillis();
        workout.timestamp = now;
        mWorkouts.add(workout);
        mDatabaseAdapter.createWorkout(workout);

        // Set metadata
        workout.sets.clear();

        notifyWorkoutsChanged();
    }

    private void createOrReplaceSet(Set set) {
        openDatabase();

        if (set.db_id != -1) {
            deleteSet(set.db_id);
        }

        final long now = System.currentTimeMillis();
        set.timestamp = (now);
        mSets.add(set);
        mDatabaseAdapter.createSet(set);

        // Set metadata
        set.actions.clear();

        notifySetsChanged();
    }

    private void loadWorkouts() {
        openDatabase();
        // Replaces the list with metadata rows. An entry whose metaSetCount is -1 has no meta yet,
        // so a message to build it is queued behind this one instead of being built inline.
        mWorkouts = mDatabaseAdapter.fetchWorkoutMetas();

        for (Workout workout : mWorkouts) {
            if (workout.metaSetCount == -1) {
                sendMessageCreateWorkoutMeta(workout);
            }
        }

        notifyWorkoutsChanged();
    }

    private void loadSets() {
        openDatabase();
        mSets = mDatabaseAdapter.fetchSetMetas();

        for (Set set : mSets) {
            if (set.metaActionCount == -1) {
                sendMessageCreateSetMeta(set);
            }
        }

        notifySetsChanged();
    }

    private void createSetMeta(Set set) {
        openDatabase();
        mDatabaseAdapter.createMeta(set);
    }

    private void createWorkoutMeta(Workout workout) {
        openDatabase();
        mDatabaseAdapter.createMeta(workout);
    }

    private void deleteSet(Integer db_id) {
        openDatabase();

        // Removes the matching entry from the in-memory list by id before the row itself is
        // deleted from the database.
        for (int i = 0; i < mSets.size(); i++) {
            if (mSets.get(i).db_id == (db_id)) {
                mSets.remove(i);
            }
        }
        mDatabaseAdapter.deleteSet(db_id);
    }

    private void deleteWorkout(Integer db_id) {
        openDatabase();

        for (int i = 0; i < mWorkouts.size(); i++) {
            if (mWorkouts.get(i).db_id == (db_id)) {
                mWorkouts.remove(i);
            }
        }
        mDatabaseAdapter.deleteWorkout(db_id);
    }

    /**
     * listedCopy is the entry shown at the top of the list. storedCopy is filled with the full
     * contents and stored. listedCopy then takes the db_id storedCopy received, so later deletes by
     * id hit the new row.
     */
    private void duplicateWorkout(final Workout workout) {
        openDatabase();
        final Workout listedCopy = new Workout(workout);
        final long now = System.currentTimeMillis();
        listedCopy.timestamp = now;
        mWorkouts.add(0, listedCopy);

        final Workout storedCopy = new Workout(workout);
        // Both copies share one timestamp, so the listed entry matches the row that createWorkout
        // stores.
        storedCopy.timestamp = listedCopy.timestamp;
        mDatabaseAdapter.fetchWorkout(storedCopy);
        mDatabaseAdapter.createWorkout(storedCopy);
        listedCopy.db_id = storedCopy.db_id;

        notifyWorkoutsChanged();
    }

    private void duplicateSet(final Set set) {
        openDatabase();
        // Same scheme as duplicateWorkout: listedCopy is listed and storedCopy is filled and stored.
        final Set listedCopy = new Set(set);
        final long now = System.currentTimeMillis();
        listedCopy.timestamp = now;
        mSets.add(0, listedCopy);
        final Set storedCopy = new Set(set);
        storedCopy.timestamp = (listedCopy.timestamp);
        mDatabaseAdapter.fetchSet(storedCopy);
        mDatabaseAdapter.createSet(storedCopy);
        listedCopy.db_id = storedCopy.db_id;

        notifySetsChanged();
    }

    private void fetchWorkout(Workout workout, final int callbackInt) {
        openDatabase();

        // The fetch fills the new Workout built from the argument, not the argument itself. That
        // object is what reaches the listener on the UI thread together with callbackInt.
        final Workout copy = new Workout(workout);
        mDatabaseAdapter.fetchWorkout(copy);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onWorkoutFetched(copy, callbackInt);
            }
        });
    }

    private void fetchSet(Set set, final int callbackInt) {
        openDatabase();

        final Set copy = new Set(set);
        mDatabaseAdapter.fetchSet(copy);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onSetFetched(copy, callbackInt);
            }
        });
    }

    private void openDatabase() {
        // The adapter is opened again on every worker call, even when it already exists;
        // closeDatabase is the only place it is closed.
        if (mDatabaseAdapter == null) {
            mDatabaseAdapter = new DatabaseAdapter(mActivity);
        }
        mDatabaseAdapter.open();
    }

    /**
     * The listener gets a snapshot taken on this thread, not the list this thread keeps changing.
     */
    private void notifySetsChanged() {
        final List<Set> sets = new ArrayList<>(mSets);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onSetsChanged(sets);
            }
        });
    }

    private void notifyWorkoutsChanged() {
        // Same snapshot rule as notifySetsChanged: the copy is taken here on the worker thread
        // before posting.
        final List<Workout> workouts = new ArrayList<>(mWorkouts);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onWorkoutsChanged(workouts);
            }
        });
    }
}
