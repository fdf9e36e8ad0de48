/*
 * Exports the app's database to a .ahiit file in an aHIITtimer folder on external storage.
 * onCreate reads set and workout metadata, then either goes straight to the file-name prompt
 * (backup mode) or runs startSetAlert, startWorkoutAlert and startAlert in turn, each opened by
 * the previous dialog's positive button. copyFile copies the whole database file, and outside
 * backup mode remove then deletes from that copy every set and workout left unticked. The checked
 * arrays and Large offsets filled by the dialogs are shared with remove, so both selection dialogs
 * must have run before a selective copy.
 */
package com.cydelia.atimer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.database.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportDialog extends Activity {

    /**
     * Boolean intent extra; when true the whole database is exported with no selection step and
     * nothing is deleted from the copy.
     */
    public static final String INTENT_EXTRA_BACKUP = "backup";
    /**
     * Name field of the prompt built by startAlert, read when its create button is pressed.
     */
    private EditText v;
    private List<Set> sets;
    private List<Workout> workouts;

    /**
     * Labels shown by the selection dialogs; index 0 is the select-all row when the matching Large
     * field is 1.
     */
    String[] items;
    String[] workoutItems;

    /**
     * The dialogs write the user's ticks straight into these arrays, and remove reads them after
     * the copy.
     */
    boolean[] setChecked;
    boolean[] workoutChecked;

    /**
     * 1 when a select-all row heads the list, else 0; it is the offset from a set or workout index
     * to its checked slot.
     */
    int setLarge;
    int workoutLarge;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Requested before super.onCreate, since window features must be set before any content
	// exists.
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	// Only the metadata lists are needed, so the adapter is closed before any dialog opens.
	DatabaseAdapter adapter = new DatabaseAdapter(this);
	adapter.open();
	sets = adapter.fetchSetMetas();
	workouts = adapter.fetchWorkoutMetas();
	adapter.close();

	if (getIntent().getBooleanExtra(INTENT_EXTRA_BACKUP, false)) {
	    startAlert();
	} else {
	    startSetAlert();
	}

	super.onCreate(savedInstanceState);
    }

    private void startSetAlert() {
	// Reset on each call so the list has no select-all row unless there are more than four sets.
	setLarge = 0;
	ArrayList<String> setNames = new ArrayList<String>();

	for (Set dbset : sets) {
	    setNames.add(dbset.name);
	}

	// Example: with 6 sets the list gets 7 rows, and set 2 is ticked in setChecked[3].
	if (sets.size() > 4) {
	    setNames.add(0, getString(R.string.import_export_dialog_select_all));
	    setLarge = 1;
	}

	items = new String[setNames.size()];

	setNames.toArray(items);
	// With no sets there is nothing to choose, so the workout dialog opens at once; setChecked
	// stays unassigned, but remove then loops over zero sets and never reads it.
	if (setNames.size() == 0) {
	    startWorkoutAlert();
	    return;
	}

	setChecked = new boolean[setNames.size()];

	new AlertDialog.Builder(this)
		.setTitle(R.string.import_export_dialog_select_sets)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			// Back ends the whole activity; returning false still lets the dialog handle the key
			// itself.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
			    finish();
			}
			return false;
		    }
		})
		.setMultiChoiceItems(items, setChecked,

			new DialogInterface.OnMultiChoiceClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

				// Toggling the select-all row ticks or clears every row, itself included, in both
				// setChecked and the list view, and swaps its label in items between select none
				// and select all.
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

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			Toast.makeText(ExportDialog.this, R.string.export_dialog_export_cancelled, Toast.LENGTH_LONG)
				.show();
			finish();

		    }
		}).show();
    }

    private void startWorkoutAlert() {
	ArrayList<String> workoutNames = new ArrayList<String>();
	// Unlike the set dialog there is no empty check: with no workouts the dialog has no rows and
	// workoutChecked has length 0.
	workoutLarge = 0;
	for (Workout dbworkout : workouts) {
	    workoutNames.add(dbworkout.name);
	}

	// Same more-than-four rule and one-slot shift as for sets.
	if (workoutNames.size() > 4) {
	    workoutNames.add(0, getString(R.string.import_export_dialog_select_all));
	    workoutLarge = 1;
	}

	workoutItems = new String[workoutNames.size()];

	workoutNames.toArray(workoutItems);

	workoutChecked = new boolean[workoutNames.size()];

	new AlertDialog.Builder(this)
		.setTitle(R.string.import_export_dialog_select_workouts)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
			    finish();
			}
			return false;
		    }
		})
		.setMultiChoiceItems(workoutItems, workoutChecked,

			new DialogInterface.OnMultiChoiceClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

				if (which == 0 && workoutLarge == 1 && isChecked) {
				    workoutItems[which] = getString(R.string.import_export_dialog_select_none);
				    for (int i = 0; i < workoutChecked.length; i++) {
					workoutChecked[i] = true;
					((AlertDialog) dialog).getListView().setItemChecked(i, true);
				    }
				} else if (which == 0 && workoutLarge == 1 && !isChecked) {
				    workoutItems[which] = getString(R.string.import_export_dialog_select_all);
				    for (int i = 0; i < workoutChecked.length; i++) {
					workoutChecked[i] = false;
					((AlertDialog) dialog).getListView().setItemChecked(i, false);
				    }
				}

			    }
			}).setPositiveButton(R.string.export_dialog_export, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    startAlert();
		}
	    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		    Toast.makeText(ExportDialog.this, R.string.export_dialog_export_cancelled, Toast.LENGTH_LONG).show();
		    finish();
		}
	    }).show();
    }

    private void startAlert() {
	AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.export_dialog_filename)
		.setPositiveButton(R.string.export_dialog_create, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			// An empty name falls back to the current System.nanoTime value, and .ahiit is
			// appended in either case.
			String value = v.getText().toString();
			if (value.equals("")) {
			    value = String.valueOf(System.nanoTime());
			}
			// A failed copy only shows a toast; the activity is finished either way, so the user
			// must start over.
			try {
			    copyFile(value + ".ahiit");
			} catch (IOException e) {
			    e.printStackTrace();
			    Toast.makeText(ExportDialog.this, R.string.export_dialog_export_failed, Toast.LENGTH_LONG).show();
			}
			finish();
		    }
		})

		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			Toast.makeText(ExportDialog.this, R.string.export_dialog_export_cancelled, Toast.LENGTH_LONG)
				.show();
			finish();
		    }
		});

	v = new EditText(this);
	alert.setView(v);
	// Prefilled with a two-digit-year, month, day, hour, minute and second stamp and fully
	// selected, so typing replaces it.
	String timestamp = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
	v.setText(timestamp);
	v.selectAll();
	alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

	    @Override
	    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
		}
		return false;
	    }
	});
	AlertDialog dialog = alert.create();
	// Keeps the keyboard up so the name can be edited at once.
	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	dialog.show();
    }

    @SuppressWarnings("resource")
    public void copyFile(String name) throws IOException {
	FileChannel src = null;
	FileChannel dst = null;
	File file;
	File f;
	try {
	    // Export folder on external storage, created together with any missing parents.
	    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
		    + "/aHIITtimer/");
	    file = new File(f.getAbsolutePath() + "/" + name);

	    if (!f.exists()) {
		f.mkdirs();
	    }

	    // An existing file is never overwritten: the user gets an error toast and the activity
	    // ends with nothing copied or removed.
	    if (!file.exists()) {
		file.createNewFile();
	    } else {
		Toast.makeText(this, R.string.export_dialog_file_exists_error, Toast.LENGTH_LONG)
			.show();
		finish();
		return;
	    }
	    // The app's database file named data is copied byte for byte; transferFrom writes
	    // src.size() bytes starting at position 0 of the new file.
	    src = new FileInputStream(DatabaseHelper.DATABASE_PATH + "data").getChannel();
	    dst = new FileOutputStream(file).getChannel();
	    dst.transferFrom(src, 0, src.size());
	} finally {
	    if (src != null) {
		src.close();
	    }
	    if (dst != null) {
		dst.close();
	    }
	}
	// Only a selective export prunes the copy; a backup keeps every row and just reports the path.
	if (!getIntent().getBooleanExtra(INTENT_EXTRA_BACKUP, false)) {
	    remove(file);
	} else {
	    Toast.makeText(this, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
	    finish();
	}
    }

    /**
     * Opens the exported copy as its own SQLite database and deletes by db_id each set and workout
     * whose checked slot is false; the deletes go through this db handle, not the app's adapter.
     */
    private void remove(File file) {
	SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
	// Checked arrays are shifted by one when a "select all" entry heads the list
	for (int i = 0; i < sets.size(); i++) {
	    if (!setChecked[i + setLarge]) {
		DatabaseAdapter.deleteSet(sets.get(i).db_id, db);
	    }
	}
	for (int i = 0; i < workouts.size(); i++) {
	    if (!workoutChecked[i + workoutLarge]) {
		DatabaseAdapter.deleteWorkout(workouts.get(i).db_id, db);
	    }
	}
	// The copy is closed before its path is shown and the activity ends.
	db.close();
	Toast.makeText(this, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
	finish();
    }
}
