/*
 * Finds files ending in ahiit on external storage and imports chosen sets and workouts from one of
 * them into the app's database. A background thread walks the folders and sends each match to
 * handler, which adds the name to the list while the File goes into files at the same index.
 * Tapping a name opens that file as a SQLite database in db, then startSetAlert, startWorkoutAlert
 * and startImporting run in turn, a dialog being skipped when the file has no rows of that kind.
 * ImportAsyncTask copies the ticked entries, closes db and ends with a result telling the caller
 * whether anything was added.
 */
package com.cydelia.atimer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportDialog extends Activity {
    /**
     * Set by onDestroy and read by the scan thread, hence volatile; once true the walk stops at
     * the next folder it enters.
     */
    volatile boolean cancel;
    /**
     * True means only the aHIITtimer folder is scanned instead of all of external storage.
     */
    boolean dontSearch;
    /**
     * Deepest folder level visited; the root is level 0, so levels 0 to 20 are listed.
     */
    private static final int MAX_DEPTH = 20;
    SQLiteDatabase db;
    ArrayList<String> setNames;
    ArrayList<String> workoutNames;
    /**
     * Matched files in the order found; the scan thread appends and the UI thread reads, so both
     * lock on this list. Entry i belongs to row i of adapter.
     */
    ArrayList<File> files;
    public static final String INTENT_IMPORT_SEARCH = "importSearch";

    /**
     * Started from onCreate; the what 1 message tells handler the walk is over, whether it ran to
     * the end or was cancelled.
     */
    Thread run = new Thread() {
	public void run() {
	    if (dontSearch) {
		checkFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/aHIITtimer/"));
	    } else {
		checkFolder(Environment.getExternalStorageDirectory());
	    }

	    handler.sendEmptyMessage(1);
	}
    };
    ArrayAdapter<String> adapter;
    /**
     * The scan thread never touches the adapter itself. Messages from Message.obtain carry what 0
     * and a file name to add; what 1 hides the spinner and shows the pick prompt.
     */
    Handler handler = new Handler() {

	public void handleMessage(Message m) {
	    if (m.what == 1) {
		findViewById(R.id.progress).setVisibility(View.GONE);
		((TextView) findViewById(R.id.text)).setText(R.string.select_file);
	    } else {
		adapter.add((String) m.obj);
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	cancel = false;
	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	// The stored preference shares its key with INTENT_IMPORT_SEARCH.
	dontSearch = p.getBoolean(INTENT_IMPORT_SEARCH, false);

	setContentView(R.layout.export_dialog);
	files = new ArrayList<File>();
	ListView list = (ListView) findViewById(android.R.id.list);
	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
	list.setAdapter(adapter);
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		startSetAlert(position);

	    }
	});

	String state = Environment.getExternalStorageState();

	if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    run.start();
	} else {
	    Toast.makeText(this, R.string.no_sdcard_error, Toast.LENGTH_SHORT).show();
	    finish();
	}

	super.onCreate(savedInstanceState);
    }

    String[] items;
    boolean[] setChecked;

    int setLarge;

    private void startSetAlert(int position) {
	// The chosen file is opened as a SQLite database and kept in db for the later dialogs and the
	// import task. A file picked before is closed first.
	if (db != null) db.close();
	synchronized (files) {
	    db = SQLiteDatabase.openOrCreateDatabase(files.get(position), null);
	}
	setNames = new ArrayList<String>(20);
	setLarge = 0;
	// addSets returns false for a file with no set table or no rows, and then the set dialog is
	// skipped.
	if (addSets()) {

	    // More than four names get a select-all row at index 0, shifting each set's checked slot
	    // up by one; setLarge records that shift for fetchSets.
	    if (setNames.size() > 4) {
		setNames.add(0, getString(R.string.import_export_dialog_select_all));
		setLarge = 1;
	    }

	    items = new String[setNames.size()];

	    setNames.toArray(items);

	    setChecked = new boolean[setNames.size()];

	    new AlertDialog.Builder(this)
		    .setTitle(R.string.import_export_dialog_select_sets)
		    .setMultiChoiceItems(items, setChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {

			    // The select-all row ticks or clears every row, itself included, and swaps its
			    // label in items.
			    if (which == 0 && setLarge == 1 && isChecked) {
				items[which] = getString(R.string.import_export_dialog_select_none);
				for (int i = 0; i < setChecked.length; i++) {
				    setChecked[i] = true;
				    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
				}
			    } else if (which == 0 && setLarge == 1 && !isChecked) {
				items[which] = getString(R.string.import_export_dialog_select_all);
				for (int i = 0; i < setChecked.length; i++) {
				    setChecked[i] = false;
				    ((AlertDialog) dialog).getListView().setItemChecked(i, false);
				}
			    }

			}
		    }).setPositiveButton(R.string.continu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    startWorkoutAlert();
			}
		    })
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			// Cancel only shows a toast: the activity stays on the file list so another file can
			// be picked, and db stays open until the next pick.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    Toast.makeText(ImportDialog.this, R.string.import_dialog_import_cancelled, Toast.LENGTH_LONG)
				    .show();
			}
		    }).show();
	} else {
	    startWorkoutAlert();
	}
    }

    boolean[] workoutChecked;
    int workoutLarge;

    private void startWorkoutAlert() {
	workoutNames = new ArrayList<String>(20);
	workoutLarge = 0;
	if (addWorkouts()) {

	    if (workoutNames.size() > 4) {
		workoutNames.add(0, getString(R.string.import_export_dialog_select_all));
		workoutLarge = 1;
	    }

	    // items is reused for the workout labels, since the set dialog has already been closed.
	    items = new String[workoutNames.size()];

	    workoutNames.toArray(items);

	    workoutChecked = new boolean[workoutNames.size()];

	    new AlertDialog.Builder(this)
		    .setTitle(R.string.import_export_dialog_select_workouts)
		    .setMultiChoiceItems(items, workoutChecked,

			    new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				    if (which == 0 && workoutLarge == 1 && isChecked) {
					items[which] = getString(R.string.import_export_dialog_select_none);
					for (int i = 0; i < workoutChecked.length; i++) {
					    workoutChecked[i] = true;
					    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
					}
				    } else if (which == 0 && workoutLarge == 1 && !isChecked) {
					items[which] = getString(R.string.import_export_dialog_select_all);
					for (int i = 0; i < workoutChecked.length; i++) {
					    workoutChecked[i] = false;
					    ((AlertDialog) dialog).getListView().setItemChecked(i, false);
					}
				    }

				}
			    }).setPositiveButton(R.string.import_dialog_import, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    startImporting();
			}
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    Toast.makeText(ImportDialog.this, R.string.import_dialog_import_cancelled, Toast.LENGTH_LONG)
				    .show();
			}
		    }).show();
	} else {
	    // With no workouts in the file the import starts at once with only the chosen sets.
	    startImporting();
	}
    }

    /**
     * Stays null until the first set or workout is written; onPostExecute uses that to choose the
     * result code.
     */
    private Intent resultIntent;

    protected void startImporting() {
	new ImportAsyncTask(this).execute();
    }

    /**
     * Fills workoutNames from the workout column of table_workout. Returns false when the query
     * throws SQLiteException, as for a file lacking that table, and also when the table is empty;
     * the cursor is closed on both non-throwing paths.
     */
    public boolean addWorkouts() {
	Cursor c;

	try {
	    c = db.query("table_workout", new String[]{"workout"}, null, null,
		    null, null, null);
	} catch (SQLiteException s) {
	    return false;
	}
	if (c.moveToFirst()) {
	    do {
		workoutNames.add(c.getString(0));
	    } while (c.moveToNext());
	    c.close();
	    return true;
	}
	c.close();
	return false;

    }

    /**
     * Same as addWorkouts for the set_name column of table_set, filling setNames.
     */
    public boolean addSets() {
	Cursor c;

	try {
	    c = db.query("table_set", new String[]{"set_name"}, null, null,
		    null, null, null);
	} catch (SQLiteException s) {
	    return false;
	}
	if (c.moveToFirst()) {
	    do {
		setNames.add(c.getString(0));
	    } while (c.moveToNext());
	    c.close();
	    return true;
	}
	c.close();
	return false;

    }

    @Override
    protected void onDestroy() {
	// Stops the scan thread at its next folder and drops queued file-name messages, which all have
	// what 0.
	cancel = true;
	handler.removeMessages(0);
	super.onDestroy();
    }

    private void checkFolder(File f) {
	checkFolder(f, 0);
    }

    private void checkFolder(File f, int depth) {
	// The depth guard bounds the recursion on deeply nested trees.
	if (depth > MAX_DEPTH) {
	    return;
	}
	// A null listing (not a folder, or unreadable) is skipped.
	if (f.listFiles() == null) {
	    return;
	}
	if (cancel) {
	    return;
	}
	for (File file : f.listFiles()) {
	    if (file.isDirectory()) {
		// Hidden folders, whose names start with a dot, are never entered.
		if (!file.getName().startsWith(".")) {
		    checkFolder(file, depth + 1);
		}
	    } else {
		// Matches on the ending ahiit alone, so no dot is required before it.
		if (file.getAbsolutePath().endsWith("ahiit")) {
		    // The file is in the list before its name is shown, so a tap always finds it.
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

    private class ImportAsyncTask extends AsyncTask<Void, String, String> {

	private final Context context;
	private ProgressDialog dialog;

	public ImportAsyncTask(final Context context) {
	    this.context = context;
	}

	@Override
	protected void onPreExecute() {
	    // Not cancelable, so back cannot dismiss the spinner while the import runs.
	    dialog = new ProgressDialog(context);
	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    dialog.setMessage(getString(R.string.import_dialog_importing_sets));
	    dialog.setCancelable(false);
	    dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {

	    // Writes go to the app's own database through this adapter; reads come from db, the picked
	    // file.
	    DatabaseAdapter adapter = new DatabaseAdapter(ImportDialog.this);
	    adapter.open();
	    // fetchSets is given the checked array and the select-all offset to pick which sets of db
	    // to return.
	    List<Set> sets = DatabaseAdapter.fetchSets(db, setChecked, setLarge);
	    publishProgress(getString(R.string.import_dialog_progress_saving_sets) + "...");
	    for (int i = 0; i < sets.size(); i++) {
		// The percent is computed before each save, so with 4 sets it shows 0, 25, 50 and 75 and
		// never reaches 100.
		publishProgress(getString(R.string.import_dialog_progress_saving_sets) + "..." + (i * 100 / sets.size())+ "%");
		adapter.createSet(sets.get(i));
		if (resultIntent == null) {
		    resultIntent = new Intent();
		    resultIntent.putExtra("refresh", true);
		}
	    }
	    List<Workout> workouts = DatabaseAdapter.fetchWorkouts(db, workoutChecked, workoutLarge);
	    publishProgress(getString(R.string.import_dialog_progress_saving_workouts) + "...");
	    for (int i = 0; i < workouts.size(); i++) {
		publishProgress(getString(R.string.import_dialog_progress_saving_workouts) + "... " + (i * 100 / workouts.size())+ "%");
		adapter.createWorkout(workouts.get(i));
		if (resultIntent == null) {
		    resultIntent = new Intent();
		    resultIntent.putExtra("refresh", true);
		}
	    }
	    adapter.close();
	    // The picked file is closed here on the background thread once both loops end.
	    db.close();
	    return "";
	}

	@Override
	protected void onProgressUpdate(String... values) {
	    dialog.setMessage(values[0]);
	    super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
	    dialog.dismiss();
	    // RESULT_OK with the refresh extra only when something was imported; otherwise
	    // RESULT_CANCELED with a null intent.
	    ImportDialog.this.setResult((resultIntent == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
		    resultIntent);
	    finish();
	    super.onPostExecute(result);
	}

    }
}
