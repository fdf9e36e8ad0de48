/*
 * Imports sets and workouts from files ending in "ahiit" on external storage into the app's data.
 * onCreate starts a background thread that walks the aHIITtimer folder when the importSearch
 * preference is true, and the whole storage otherwise. Each match is added to files and its name
 * is posted through handler to the list; a final message with what 1 swaps the progress view for
 * "Select file:". Tapping a name opens that file as a SQLite database in db, then a sets dialog
 * and a workouts dialog fill setChecked and workoutChecked. ImportAsyncTask then copies the
 * checked entries into Data and the local database, renaming clashes, and ends the activity.
 */
package com.cydelia.atimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImportDialog extends Activity {
	
	/**
	 * FINISH and MESSAGE are both 0, the what value of every file-name message. The end of the
	 * scan is signalled with what 1 instead.
	 */
	protected static final int FINISH = 0;
	protected static final int MESSAGE = 0;
	
	ArrayList<File> files;
	ArrayList<String> setNames;
	ArrayList<String> workoutNames;
	ArrayAdapter<String> aa;
	boolean[] setChecked;
	boolean[] workoutChecked;
	/**
	 * Set by onDestroy and read by the scan thread, which then stops entering further folders.
	 */
	boolean cancel;
	boolean dontSearch;
	/**
	 * Labels of the dialog being built. startWorkoutAlert replaces the array that the set dialog
	 * used.
	 */
	String[] temp;
	int setLarge;
	int workoutLarge;
	Data data;
	/**
	 * The picked import file. It is opened in startSetAlert, queried by addSets and addWorkouts,
	 * and closed by ImportAsyncTask at the end.
	 */
	SQLiteDatabase db;
	AlertDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cancel = false;
		// When importSearch is true, the scan is limited to the aHIITtimer folder. When it is
		// false, the default, all external storage is searched.
		dontSearch = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("importSearch", false);
		setContentView(R.layout.export_dialog);
		files = new ArrayList<File>();
		ListView lv = (ListView) findViewById(android.R.id.list);
		aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv.setAdapter(aa);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {
				startSetAlert(pos);
			}
		});
		String state = Environment.getExternalStorageState();

		// Read-only media are enough, because the scan only reads.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    run.start();
		} else {
		    Toast.makeText(this, "No sdcard available!", Toast.LENGTH_SHORT)
			.show();
			finish();
		}
		super.onCreate(savedInstanceState);
	}

	private void startSetAlert(int pos) {
		// The chosen file is opened as a SQLite database and kept in db for the later queries and
		// the import task. A file picked before is closed first.
		if (db != null) db.close();
		synchronized (files) {
			db = SQLiteDatabase.openOrCreateDatabase(files.get(pos), null);
		}
		// setNames must be a fresh list, because addSets only appends to it. With more than 4 sets
		// a header row goes first and setLarge becomes 1, the offset that ImportAsyncTask passes
		// on together with setChecked.
		setNames = new ArrayList<String>();
		setLarge = 0;
		if (addSets()) {
			if (setNames.size() > 4) {
				setNames.add(0, "Select all");
				setLarge = 1;
			}
			temp = new String[setNames.size()];
			setNames.toArray(temp);
			setChecked = new boolean[setNames.size()];
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle("Select sets:")
			.setMultiChoiceItems(temp, setChecked,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
									if (which == 0 && setLarge == 1
											&& isChecked) {
										temp[which] = "Select none";
										for (int i = 0; i < setChecked.length; i++) {
											setChecked[i] = true;
											((AlertDialog) dialog).getListView()
													.setItemChecked(i, true);
										}
									} else if (which == 0 && setLarge == 1
											&& !isChecked) {
									temp[which] = "Select all";
									for (int i = 0; i < setChecked.length; i++) {
										setChecked[i] = false;
										((AlertDialog) dialog).getListView()
												.setItemChecked(i, false);
									}
								}
							}
						});
			dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startWorkoutAlert();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel only shows a toast. The activity stays open, so another file can be
					// picked from the list.
					Toast.makeText(ImportDialog.this, "Import cancelled!", Toast.LENGTH_LONG)
					.show();
		    	}
		    }).show();
		} else {
			// A file with no sets, or without table_set, goes straight to the workout step.
			startWorkoutAlert();
		}
	}

	private void startWorkoutAlert() {
		workoutNames = new ArrayList<String>();
		workoutLarge = 0;
		if (addWorkouts()) {
			if (workoutNames.size() > 4) {
				workoutNames.add(0, "Select all");
				workoutLarge = 1;
			}
			temp = new String[workoutNames.size()];
			workoutNames.toArray(temp);
			workoutChecked = new boolean[workoutNames.size()];
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle("Select workouts:")
			.setMultiChoiceItems(temp, workoutChecked,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							if (which == 0 && workoutLarge == 1
									&& isChecked) {
								temp[which] = "Select none";
								for (int i = 0; i < workoutChecked.length; i++) {
									workoutChecked[i] = true;
									((AlertDialog) dialog).getListView()
											.setItemChecked(i, true);
								}
							} else if (which == 0 && workoutLarge == 1
									&& !isChecked) {
								temp[which] = "Select all";
								for (int i = 0; i < workoutChecked.length; i++) {
									workoutChecked[i] = false;
									((AlertDialog) dialog).getListView()
											.setItemChecked(i, false);
								}
							}
						}
					});
			dialog.setPositiveButton("Import",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startImporting();
						}
					})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Toast.makeText(ImportDialog.this,
											"Import cancelled!", Toast.LENGTH_LONG)
											.show();
								}
							}).show();
		} else {
			// With no workouts, the import starts at once with whatever set choices were made.
			startImporting();
		}
	}
	
	protected void startImporting() {
		new ImportAsyncTask(this).execute();
	}
	
	/**
	 * Runs the import off the UI thread behind a spinner that cannot be cancelled. Its progress
	 * messages reach the spinner through onProgressUpdate, and onPostExecute closes the spinner
	 * and the activity.
	 */
	private class ImportAsyncTask extends AsyncTask<Void, String, String> {
		private final Context context;
		private ProgressDialog dialog;

	    public ImportAsyncTask(final Context context) { 
	        this.context = context;
	    }

	    @Override
	    protected void onPreExecute() {
	    	dialog = new ProgressDialog(context);
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dialog.setMessage("Importing sets");
	        dialog.setCancelable(false);
	        dialog.show();
	    }

	    @Override
	    protected String doInBackground(Void... nothing) {
	    	data = Data.getInstance(ImportDialog.this);	
			DatabaseAdapter dba = new DatabaseAdapter(ImportDialog.this);
			dba.open();
			// Reads the picked file, filtered by setChecked with the header offset setLarge.
			ArrayList<Set> sets = DatabaseAdapter.fetchCheckedSets(db, setChecked, setLarge);
			publishProgress("Saving sets...");
			for (int i = 0; i < sets.size(); i++) {
				// When Data reports the name as used, the set gets a numbered suffix before it is
				// added to Data and written to the local database.
				if (data.usedContains(false, sets.get(i).getName(), false)) {
					sets.get(i).setName(changeSetName(sets.get(i).getName()));
				}
				data.add(sets.get(i));
				dba.createSet(sets.get(i));
			}
			publishProgress("Importing Workouts...");
			ArrayList<Workout> workouts = DatabaseAdapter.fetchCheckedWorkouts(db, workoutChecked, workoutLarge);
			publishProgress("Saving Workouts...");
			for (int i = 0; i < workouts.size(); i++) {
				if (data.usedContains(workouts.get(i).getName())) {
					workouts.get(i).setName(changeWorkoutName(workouts.get(i).getName()));
				}
				data.add(workouts.get(i));
				dba.createWorkout(workouts.get(i));
			}
			// Both databases are closed here, including the picked file, so db must not be used
			// after the import.
			dba.close();
			db.close();
	        return "";
	    }

	    @Override
	    protected void onProgressUpdate(String... message) {
	    	dialog.setMessage(message[0]);
	    	super.onProgressUpdate(message);
	    }

	    @Override
	    protected void onPostExecute(final String output) {
	    	dialog.dismiss();
	        finish();
	        super.onPostExecute(output);
	    }
	}

	// Adds an incrementing number to the end if name already 
	// exists
	private String changeSetName(String s) {
		// The first clash tries " (2)". The loop below raises the number until Data no longer
		// reports the name as used.
		String temp = s + " (2)";
		int i = 2;
		while (data.usedContains(false, temp, false)) {
			i++;
			// Cuts off the old "(n)" and appends the next number. Example: "Run (2)" with i = 3
			// has length 7; cutting 2 + 1 characters (the digits of 2) leaves "Run ", which
			// becomes "Run (3)".
			temp = temp.substring(0, temp.length() - 2 - String.valueOf(i - 1).length());
			temp += "(" + i + ")";
		}
		s = temp;
		return s;
	}
	
	private String changeWorkoutName(String s) {
		String temp = s + " (2)";
		int i = 2;
		while (data.usedContains(temp)) {
			i++;
			// The cut counts the digits of the previous number, so it still works when the number
			// gains a digit. "Leg (9)" with i = 10 loses 2 + 1 characters to become "Leg ", then
			// "Leg (10)". Next, "Leg (10)" with i = 11 loses 2 + 2 characters and becomes "Leg
			// (11)".
			temp = temp.substring(0, temp.length() - 2 - String.valueOf(i - 1).length());
			temp += "(" + i + ")";
		}
		s = temp;
		return s;
	}

	// Adds the workout names to workoutNames and returns true.
	// If there aren't any, return false
	public boolean addWorkouts() {
		Cursor mCursor;
		// A file without table_workout makes the query throw. That case is treated as having no
		// workouts.
		try {
			mCursor = db.query("table_workout", new String[] {"workout"}, 
					null, null, null, null, null);
		} catch (SQLiteException e) {
			return false;
		}
		// Names are appended in cursor order, and the cursor is closed on both paths.
		if (mCursor.moveToFirst()) {
			do {			
				workoutNames.add(mCursor.getString(0));
			} while (mCursor.moveToNext());
			mCursor.close();
			return true;
		} else {
			mCursor.close();
			return false;
		}
	}
	
	// Adds the set names to setNames and returns true.
	// If there aren't any, return false
		public boolean addSets() {
			Cursor mCursor;
			try {
				mCursor = db.query("table_set", new String[] {"set_name"}, 
						null, null, null, null, null);
			} catch (SQLiteException e) {
				return false;
			}
			if (mCursor.moveToFirst()) {
				do {			
					setNames.add(mCursor.getString(0));
				} while (mCursor.moveToNext());
				mCursor.close();
				return true;
			} else {
				mCursor.close();
				return false;
			}
		}
	
	@Override
	protected void onDestroy() {
		// From now on, the scan thread skips any folder it enters. Name messages still queued with
		// what 0 are dropped; the what-1 message is not removed.
		cancel = true;
		handler.removeMessages(MESSAGE);
		super.onDestroy();
	}

	private void checkFolder(File folder) {
		if (folder.listFiles() == null) {
			return; // folder can't be read: skip it
		} else {
			if (!cancel) {
				// listFiles is called again here. Hidden folders, whose names start with a dot,
				// are not entered.
				for (File file : folder.listFiles()) {
					if (file.isDirectory()) {
						if (!file.getName().startsWith("."))
							checkFolder(file);
					} else {	
						// Matches any path ending in "ahiit", which includes the .ahiit files that
						// ExportDialog writes.
						if (file.getAbsolutePath().endsWith("ahiit")) {
							// what stays 0, so the handler adds obj to the list. The UI adapter is
							// only touched through the handler, because this runs on the scan
							// thread. The file goes into files first, so a tap on its name finds it.
							synchronized (files) {
								files.add(file);
							}
							Message m = Message.obtain();
							m.obj = file.getName();
							handler.sendMessage(m);
						}
					}
				}
			}
		}
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so its messages run on that
	 * thread and may touch the views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				findViewById(R.id.progress).setVisibility(View.GONE);
				((TextView) findViewById(R.id.text)).setText("Select file:");
			} else {
				aa.add((String) msg.obj);
			}
		}
	};

	/**
	 * Started once from onCreate. It sends what 1 only after the whole walk returns, so the list
	 * header changes once the search is complete.
	 */
	Thread run = new Thread() {
		 public void run() {
			if (dontSearch) {
				 checkFolder(new File(Environment.getExternalStorageDirectory()
						 .getAbsolutePath() + "/aHIITtimer/"));
			} else {	
				checkFolder(Environment.getExternalStorageDirectory());
			}
			handler.sendEmptyMessage(1);
		}
	};
}
