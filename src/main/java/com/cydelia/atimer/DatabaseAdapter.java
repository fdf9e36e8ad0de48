/*
 * Wraps a SQLite file that is copied from the app's assets on first open and then queried through
 * a shared static handle. Sets are stored as a TABLE_SET row plus TABLE_SET_MAIN action rows
 * linked by set_id. Workouts are stored as a TABLE_WORKOUT row, TABLE_WORKOUT_SET rows that copy
 * each set's name and rounds, and TABLE_WORKOUT_MAIN action rows that carry both ids. open() must
 * run before any instance method, because they all use mDb, which openDataBase assigns. The static
 * fetch and delete methods take a database handle and rebuild Set and Workout objects by grouping
 * action rows by set id.
 */
package com.cydelia.atimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_SET = "set_name";
	public static final String KEY_ROUNDS = "rounds";
	public static final String KEY_WORKOUT = "workout";
	public static final String KEY_ACTION = "action";
	public static final String KEY_TIME = "time";
	public static final String KEY_SET_ID = "set_id";
	public static final String KEY_WORKOUT_ID = "workout_id";
	public static final String KEY_COLOR = "color";
	public static final String DATABASE_NAME = "data";
	public static final String TABLE_SET_MAIN = "table_set_main";
	public static final String TABLE_WORKOUT_MAIN = "table_workout_main";
	public static final String TABLE_WORKOUT_SET = "table_workout_set";
	public static final String TABLE_WORKOUT = "table_workout";
	public static final String TABLE_SET = "table_set";

	/**
	 * Static, so every adapter shares one handle: the latest open() replaces it, and close() on
	 * any adapter closes it for all of them.
	 */
	protected static SQLiteDatabase mDb;
	private static final int DATABASE_VERSION = 5;
	/**
	 * openDataBase, checkDataBase and copyDataBase all use this directory plus DATABASE_NAME.
	 */
	public static final String DATABASE_PATH = Environment.getDataDirectory() +
			"/data/com.cydelia.atimer/databases/";
	private final Context mCtx;

	private DatabaseHelper mDbHelper;

	/**
	 * Returns light workouts that hold only a name and db_id, with no sets; populate(Workout)
	 * fills them in later. No orderBy is passed, so the order is whatever SQLite returns.
	 */
	public List<Workout> fetchWorkoutNames() {
		ArrayList<Workout> temp = new ArrayList<Workout>();
		Cursor cursor = mDb.query(TABLE_WORKOUT, null , null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Workout workout = new Workout(cursor.getString(cursor.getColumnIndex(KEY_WORKOUT)));
				workout.db_id =  cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
				temp.add(workout);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return temp;
	}

	/**
	 * Like fetchWorkoutNames, but for sets: only the name and db_id are filled, and populate(Set)
	 * loads rounds and actions.
	 */
	public List<Set> fetchSetNames() {
		ArrayList<Set> temp = new ArrayList<Set>();
		Cursor cursor = mDb.query(TABLE_SET , null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Set set = new Set();
				set.setName(cursor.getString(cursor.getColumnIndex(KEY_SET)));
				set.db_id =  cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
				temp.add(set);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return temp;
	}

	// Constructor - takes the context to allow the database to be opened/created
	// @param ctx the Context within which to work
	public DatabaseAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Copies the database or adds the missing column first, then opens mDb read-write. A copy
	 * IOException is turned into an Error, and an SQLException is thrown on unchanged.
	 */
	public DatabaseAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		try {
			mDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			mDbHelper.openDataBase();
		}catch(SQLException sqle){
			throw sqle;
		}
		return this;
	}

	/**
	 * Closes the helper, which already closes mDb if it is open, so every adapter sharing mDb
	 * loses its connection.
	 */
	public void close(){
		mDbHelper.close();
		mDb.close();
	}

	public void createSet(Set set){
		ContentValues setValues = new ContentValues();
		setValues.put(KEY_SET, set.name);
		setValues.put(KEY_ROUNDS, set.rounds);
		// The set row is inserted first, because its row id becomes the set_id stored on each
		// action row below.
		int setId = (int) mDb.insert(TABLE_SET, null, setValues);
		for (int i = 0; i < set.actions.size(); i++){
			ContentValues actionValues = new ContentValues();
			actionValues.put(KEY_SET_ID, setId);
			actionValues.put(KEY_ACTION, set.actions.get(i).name);
			actionValues.put(KEY_TIME, set.actions.get(i).time);
			actionValues.put(KEY_COLOR, set.actions.get(i).color);
			mDb.insert(TABLE_SET_MAIN, null, actionValues);
		}
	}

	/**
	 * The workout stores its own copy of each set's name, rounds and actions, and never refers to
	 * TABLE_SET rows. Changing or deleting a saved set therefore leaves saved workouts as they
	 * are.
	 */
	public void createWorkout(Workout workout) {
		int workoutId, setId;
		ContentValues values = new ContentValues();
		values.put(KEY_WORKOUT, workout.getName());
		workoutId = (int) mDb.insert(TABLE_WORKOUT, null, values);
		for (Set set: workout.getSets()) {
			ContentValues setValues = new ContentValues();
			setValues.put(KEY_SET, set.name);
			setValues.put(KEY_WORKOUT_ID, workoutId);
			setValues.put(KEY_ROUNDS, set.rounds);
			// Each set gets a new TABLE_WORKOUT_SET row, so two copies of the same set in one
			// workout get different set ids.
			setId = (int) mDb.insert(TABLE_WORKOUT_SET, null, setValues);
			for (int i = 0; i < set.actions.size(); i++){
				ContentValues actionValues = new ContentValues();
				actionValues.put(KEY_WORKOUT_ID, workoutId);
				actionValues.put(KEY_SET_ID, setId);
				actionValues.put(KEY_ACTION, set.actions.get(i).name);
				actionValues.put(KEY_TIME, set.actions.get(i).time);
				actionValues.put(KEY_COLOR, set.actions.get(i).color);
				mDb.insert(TABLE_WORKOUT_MAIN, null, actionValues);
			}
		}
	}

	/**
	 * b true deletes a set by name, false deletes a workout by name.
	 */
	public void delete(String name, boolean b){
		if (b) {
			deleteSet(name);
		} else {
			deleteWorkout(name);
		}
	}
	public void deleteWorkout(String workout){
		deleteWorkout(workout, mDb);
	}
	
	public static void deleteWorkout(String workout, SQLiteDatabase db){
		// The name is matched exactly, as a parameter. The workout must exist, because getInt
		// throws on an empty cursor.
		Cursor workoutCursor = db.query(TABLE_WORKOUT, new String[] {	KEY_ROWID,
				KEY_WORKOUT }, KEY_WORKOUT + " = ?", new String[] { workout },
				null, null, null);
		workoutCursor.moveToFirst();
		int workoutId = workoutCursor.getInt(0);
		workoutCursor.close();
		// Child rows in both workout tables are removed by workout_id, then the workout row
		// itself.
		db.delete(TABLE_WORKOUT_SET, KEY_WORKOUT_ID + "=" + workoutId, null);
		db.delete(TABLE_WORKOUT_MAIN, KEY_WORKOUT_ID + "=" + workoutId, null);
		db.delete(TABLE_WORKOUT, KEY_ROWID + "=" + workoutId, null);
	}

	public void deleteSet(String set){
		deleteSet(set, mDb);
	}
	
	/**
	 * The name is matched exactly as a parameter, and the set must exist, since getInt on an empty
	 * cursor throws. Only the set tables are touched, so workouts keep their copies.
	 */
	public static void deleteSet(String set, SQLiteDatabase db){
		Cursor setCursor = db.query(TABLE_SET, new String[] { KEY_ROWID },
				KEY_SET + " = ?", new String[] { set }, null, null, null);
		setCursor.moveToFirst();
		int setId = setCursor.getInt(0);
		db.delete(TABLE_SET_MAIN, KEY_SET_ID + "=" + setId, null);
		db.delete(TABLE_SET, KEY_ROWID + "=" + setId, null);
		setCursor.close();
	}

	/**
	 * Reverses the order returned by the static version; when rows come back in insertion order,
	 * the newest is first, as Data.add places it.
	 */
	public ArrayList<Workout> fetchAllWorkouts() {
		ArrayList<Workout> temp = fetchAllWorkouts(mDb);
		Collections.reverse(temp);
		return temp;
	}

	public ArrayList<Set> fetchAllSets() {
		ArrayList<Set> temp = fetchAllSets(mDb);
		Collections.reverse(temp);
		return temp;
	}

	/**
	 * checked is read at an offset from the row's position. The nth set row (counting from 1) uses
	 * checked[n + removeItems - 1], so with removeItems 2 the third row reads checked[4]. The
	 * array must therefore cover the row count plus removeItems. Only checked sets are loaded with
	 * their actions.
	 */
	public static ArrayList<Set> fetchCheckedSets(SQLiteDatabase db, boolean[] checked, int removeItems) {
		ArrayList<Set> temp = new ArrayList<Set>();
		Cursor setCursor = db.query(TABLE_SET, null , null, null, null, null, null);
		int pos = 0;
		if (setCursor.moveToFirst()){
			do {
				pos++;
				if (checked[pos + removeItems - 1]) {
					Set set = new Set();
					int setId = setCursor.getInt(setCursor.getColumnIndex(KEY_ROWID));
					set.setName(setCursor.getString(setCursor.getColumnIndex(KEY_SET)));
					set.setRounds(setCursor.getInt(setCursor.getColumnIndex(KEY_ROUNDS)));
					Cursor actions = db.query(TABLE_SET_MAIN, null, KEY_SET_ID + "=" + setId, null, null, null, null);
					if (actions.moveToFirst()){
						do {
							set.addAction(actions.getString(actions.getColumnIndex(KEY_ACTION)),
										actions.getInt(actions.getColumnIndex(KEY_TIME)),
										fixColor(actions.getString(actions.getColumnIndex(KEY_COLOR))));
						} while (actions.moveToNext());
					}
					actions.close();
					temp.add(set);
				}
			} while (setCursor.moveToNext());
		}
		setCursor.close();
		return temp;
	}
	
	/**
	 * Uses the same checked offset as fetchCheckedSets, and the same grouping of action rows into
	 * sets as fetchAllWorkouts.
	 */
	public static ArrayList<Workout> fetchCheckedWorkouts(SQLiteDatabase db, boolean[] checked, int removeItems) {
		ArrayList<Workout> temp = new ArrayList<Workout>();
		Cursor cursor = db.query(TABLE_WORKOUT, null , null, null, null, null, null);
		int pos = 0;
		if (cursor.moveToFirst()){
			do {
				pos++;
				if (checked[pos + removeItems - 1]) {
					Workout workout = new Workout();
					workout.setName(cursor.getString(cursor.getColumnIndex(KEY_WORKOUT)));
					Cursor actions = db.query(TABLE_WORKOUT_MAIN, null,
							KEY_WORKOUT_ID + "=" + cursor.getInt(cursor.getColumnIndex(KEY_ROWID)),
							null, null, null, null);
					// A workout with no action rows is still added, with no sets.
					if (actions.moveToFirst()) {
						int setNum = actions.getInt(actions.getColumnIndex(KEY_SET_ID));
						Set set = new Set();
						Cursor sets = db.query(TABLE_WORKOUT_SET, null , KEY_ROWID + "=" + setNum, null, null, null, null);
						sets.moveToFirst();
						set.setName(sets.getString(sets.getColumnIndex(KEY_SET)));
						set.setRounds(sets.getInt(sets.getColumnIndex(KEY_ROUNDS)));
						sets.close();
						do {
							// A new Set starts whenever set_id changes between consecutive action
							// rows, so one set's actions must come back next to each other. Ids 7,
							// 7, 9 give two sets, and 7, 9, 7 give three. A workout set with no
							// actions never appears.
							if (setNum != actions.getInt(actions.getColumnIndex(KEY_SET_ID))) {
								setNum = actions.getInt(actions.getColumnIndex(KEY_SET_ID));
								workout.addSet(set);
								set = new Set();
								sets = db.query(TABLE_WORKOUT_SET, null, KEY_ROWID + "=" + setNum, null, null, null, null);
								sets.moveToFirst();
								set.setName(sets.getString(sets.getColumnIndex(KEY_SET)));
								set.setRounds(sets.getInt(sets.getColumnIndex(KEY_ROUNDS)));
								sets.close();
							}
							set.addAction(actions.getString(actions.getColumnIndex(KEY_ACTION)),
										actions.getInt(actions.getColumnIndex(KEY_TIME)),
										fixColor(actions.getString(actions.getColumnIndex(KEY_COLOR))));
						} while (actions.moveToNext());
						// The last set in progress is only added here, after the loop ends.
						workout.addSet(set);
						actions.close();
					}
					temp.add(workout);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return temp;
	}

	
	/**
	 * Loads every workout fully. Each set change runs one extra query on TABLE_WORKOUT_SET to read
	 * that set's name and rounds.
	 */
	public static ArrayList<Workout> fetchAllWorkouts(SQLiteDatabase db) {
		ArrayList<Workout> temp = new ArrayList<Workout>();
		Cursor cursor = db.query(TABLE_WORKOUT, null , null, null, null, null, null);
		if (cursor.moveToFirst()){
			do {
				Workout workout = new Workout();
				workout.setName(cursor.getString(cursor.getColumnIndex(KEY_WORKOUT)));
				Cursor actions = db.query(TABLE_WORKOUT_MAIN, null,
						KEY_WORKOUT_ID + "=" + cursor.getInt(cursor.getColumnIndex(KEY_ROWID)),
						null, null, null, null);
				if (actions.moveToFirst()) {
					int setNum = actions.getInt(actions.getColumnIndex(KEY_SET_ID));
					Set set = new Set();
					Cursor sets = db.query(TABLE_WORKOUT_SET, null , KEY_ROWID + "=" + setNum, null, null, null, null);
					sets.moveToFirst();
					set.setName(sets.getString(sets.getColumnIndex(KEY_SET)));
					set.setRounds(sets.getInt(sets.getColumnIndex(KEY_ROUNDS)));
					sets.close();
					do {
						if (setNum != actions.getInt(actions.getColumnIndex(KEY_SET_ID))) {
							setNum = actions.getInt(actions.getColumnIndex(KEY_SET_ID));
							workout.addSet(set);
							set = new Set();
							sets = db.query(TABLE_WORKOUT_SET, null, KEY_ROWID + "=" + setNum, null, null, null, null);
							sets.moveToFirst();
							set.setName(sets.getString(sets.getColumnIndex(KEY_SET)));
							set.setRounds(sets.getInt(sets.getColumnIndex(KEY_ROUNDS)));
							sets.close();
						}
						set.addAction(actions.getString(actions.getColumnIndex(KEY_ACTION)),
									actions.getInt(actions.getColumnIndex(KEY_TIME)),
									fixColor(actions.getString(actions.getColumnIndex(KEY_COLOR))));
					} while (actions.moveToNext());
					actions.close();
					workout.addSet(set);
				}
				temp.add(workout);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return temp;
	}
	
	/**
	 * Reads the color as text. Null, which is what rows have after the color column is added, or
	 * an empty string maps to -1, the same default as Action.color; other non-numeric text makes
	 * Integer.valueOf throw.
	 */
	private static int fixColor(String color) {
		return (color == null || color.equals("")) ? -1 : Integer.valueOf(color);
	}

	public static ArrayList<Set> fetchAllSets(SQLiteDatabase db) {
		// A null handle falls back to the shared mDb, so an adapter must already be open.
		if (db == null) db = mDb;
		ArrayList<Set> temp = new ArrayList<Set>();

		Cursor cursor = db.query(TABLE_SET, null , null, null, null, null, null);

		if (cursor.moveToFirst()){
			do {
				Set set = new Set();
				int setId = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
				set.name = cursor.getString(cursor.getColumnIndex(KEY_SET));
				set.setRounds(cursor.getInt(cursor.getColumnIndex(KEY_ROUNDS)));
				Cursor actions = db.query(TABLE_SET_MAIN, null, KEY_SET_ID + "=" + setId, null, null, null, null);
				if (actions.moveToFirst()){
					do {
						set.addAction(actions.getString(actions.getColumnIndex(KEY_ACTION)),
									actions.getInt(actions.getColumnIndex(KEY_TIME)),
									fixColor(actions.getString(actions.getColumnIndex(KEY_COLOR))));
					} while (actions.moveToNext());
				}
				actions.close();
				temp.add(set);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return temp;
	}

	/**
	 * Finds action rows by workout.db_id and groups them into sets the same way as
	 * fetchAllWorkouts. Sets are appended to the workout, so each call adds them again.
	 */
	public void populate(Workout workout) {
		Cursor actions = mDb.query(TABLE_WORKOUT_MAIN, null,
				KEY_WORKOUT_ID + "=" + workout.db_id,
				null, null, null, null);
		
		if (actions.moveToFirst()) {
			int setNum = actions.getInt(actions.getColumnIndex(KEY_SET_ID));
			Set set = new Set();
			Cursor sets = mDb.query(TABLE_WORKOUT_SET, null , KEY_ROWID + "=" + setNum, null, null, null, null);
			sets.moveToFirst();
			set.name = sets.getString(sets.getColumnIndex(KEY_SET));
			set.setRounds(sets.getInt(sets.getColumnIndex(KEY_ROUNDS)));
			sets.close();
			do {
				if (setNum != actions.getInt(actions.getColumnIndex(KEY_SET_ID))) {
					setNum = actions.getInt(actions.getColumnIndex(KEY_SET_ID));
					workout.addSet(set);
					set = new Set();
					sets = mDb.query(TABLE_WORKOUT_SET, null, KEY_ROWID + "=" + setNum, null, null, null, null);
					sets.moveToFirst();
					set.name = sets.getString(sets.getColumnIndex(KEY_SET));
					set.setRounds(sets.getInt(sets.getColumnIndex(KEY_ROUNDS)));
					sets.close();
				}
				set.addAction(actions.getString(actions.getColumnIndex(KEY_ACTION)),
							actions.getInt(actions.getColumnIndex(KEY_TIME)),
							fixColor(actions.getString(actions.getColumnIndex(KEY_COLOR))));
			} while (actions.moveToNext());
			actions.close();
			workout.addSet(set);
		}
	}

	/**
	 * The row with set.db_id must exist, since the cursor is read without checking moveToFirst.
	 * The name and rounds are overwritten, while actions are appended.
	 */
	public void populate(Set set) {
		Cursor cursor = mDb.query(TABLE_SET, null, KEY_ROWID + "=" + set.db_id,
				null, null, null, null);
		cursor.moveToFirst();
		int setId = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
		set.name = cursor.getString(cursor.getColumnIndex(KEY_SET));
		set.setRounds(cursor.getInt(cursor.getColumnIndex(KEY_ROUNDS)));
		Cursor actions = mDb.query(TABLE_SET_MAIN, null, KEY_SET_ID + "="
				+ setId, null, null, null, null);
		if (actions.moveToFirst()) {
			do {
				set.addAction(actions.getString(actions
						.getColumnIndex(KEY_ACTION)), actions.getInt(actions
						.getColumnIndex(KEY_TIME)), fixColor(actions
						.getString(actions.getColumnIndex(KEY_COLOR))));
			} while (actions.moveToNext());
		}
		actions.close();
		cursor.close();
	}

	/**
	 * The schema comes only from the asset file plus the color column check in createDataBase.
	 * onCreate and onUpgrade are empty, so a version change adds no tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private Context mCtx = null;
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mCtx = context;
		}

		public void openDataBase() throws SQLException{
			// Assigns the shared static handle used by every adapter method.
			mDb = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		public synchronized void close() {
			if(mDb != null && mDb.isOpen())
				mDb.close();
			super.close();
		}

		public void createDataBase() throws IOException {
			if (checkDataBase()) {
				// Older databases lack the color column; add it in place
				SQLiteDatabase tempDb = getReadableDatabase();
				Cursor test = tempDb.rawQuery("SELECT * FROM " + TABLE_SET_MAIN, null);
				// Only TABLE_SET_MAIN is checked; when its color column is missing, it is added to
				// both action tables together.
				if (test.getColumnIndex(KEY_COLOR) == -1) {
					tempDb.execSQL("ALTER TABLE " + TABLE_SET_MAIN +
						" ADD COLUMN " + KEY_COLOR + " INT");
					tempDb.execSQL("ALTER TABLE " + TABLE_WORKOUT_MAIN +
						" ADD COLUMN " + KEY_COLOR + " INT");
				}
				test.close();
			}
			else {
				// Opening and closing through the helper creates the databases directory and a
				// file, so the FileOutputStream below has a folder to write into.
				this.getReadableDatabase().close();
				try {
					copyDataBase();
				}catch (IOException e){
					// The file goes, so the next start copies again instead of opening it empty.
					SQLiteDatabase.deleteDatabase(new File(DATABASE_PATH + DATABASE_NAME));
					throw new Error("Error copying database");
				}
			}
			// Opens through the helper after the check or the copy; the handle isn't kept, and
			// helper close releases it.
			this.getWritableDatabase();
		}

		/**
		 * True only when the file at the fixed path opens read-only. Any SQLiteException counts as
		 * no database, which leads to a fresh copy.
		 */
		private boolean checkDataBase(){
			SQLiteDatabase checkDB = null;
			try{
				checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
			}catch (SQLiteException e){}
			if(checkDB != null) {
				checkDB.close();
			}
			return checkDB != null;
		}

		private void copyDataBase() throws IOException {
			// Copies the asset in 1024-byte chunks until read returns -1 at the end of the stream,
			// which also stops the loop.
			InputStream myInput = mCtx.getAssets().open(DATABASE_NAME);
			String outFileName = DATABASE_PATH + DATABASE_NAME;
			OutputStream myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}

			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
}
