/*
 * Exports the app's database to a file named <name>.ahiit in an aHIITtimer folder on external
 * storage. With the "backup" extra set, onCreate goes straight to the filename prompt and the
 * whole database is copied as is. Otherwise the user goes through three dialogs in order: sets,
 * then workouts, then the filename. copyFile then copies the database, and remove deletes every
 * set and workout left unchecked, working on the copy it opens rather than the app's own file. The
 * name lists and checked arrays filled by the first two dialogs are fields that remove reads at
 * the end.
 */
package com.cydelia.atimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class ExportDialog extends Activity {
	
	/**
	 * Filename box of the last dialog. It is set in startAlert before that dialog is shown and
	 * read when Create is tapped.
	 */
	EditText view;
	/**
	 * Is 1 when a "Select all" row sits at index 0 of setNames, else 0, and is used as the offset
	 * from a list index to a real set. workoutLarge works the same way for workouts.
	 */
	int setLarge;
	int workoutLarge;
	ArrayList<String> setNames;
	ArrayList<String> workoutNames;
	String[] setItems, workoutItems;
	/**
	 * Handed to setMultiChoiceItems, so it holds the state of each row, header included, and
	 * remove reads it after the dialog has closed.
	 */
	boolean[] setChecked;
	boolean[] workoutChecked;
	Data data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The backup path skips both selection dialogs, so the name lists and checked arrays stay
		// unset. copyFile checks the same extra, so remove is not reached on this path.
		if (getIntent().getBooleanExtra("backup", false))
			startAlert();
		else
			startSetAlert();
		super.onCreate(savedInstanceState);
	}

	private void startSetAlert() {
		//Alert dialog created
		data = Data.getInstance(this);
		setLarge = 0;
		setNames = data.getNames(true);
		// Names are reversed before display. With more than 4 names a header row goes first: for
		// example, 6 sets give a list of 7 with the header at index 0 and setLarge 1.
		Collections.reverse(setNames);
		if (setNames.size() > 4) {
			setNames.add(0, "Select all");
			setLarge = 1;
		}
		setItems = new String[setNames.size()];
		setNames.toArray(setItems);
		// With no sets the set dialog is skipped. remove then loops zero times over sets, so
		// setChecked, which is never created on this path, is never read.
		if (setNames.size() == 0) {
			startWorkoutAlert();
			return;
		}
		setChecked = new boolean[setNames.size()];
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle("Select sets:")
		.setOnKeyListener(new OnKeyListener() { //If back pressed
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The key listener receives every key event. Returning false leaves the back key
				// to its usual handling after finish is called.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		})
		.setMultiChoiceItems(setItems, setChecked, 
				new DialogInterface.OnMultiChoiceClickListener() {
			
					//When the header "Select all/none" is checked.
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						//All
						if (which == 0 && setLarge == 1 && isChecked) {
							setItems[which] = "Select none";
							for (int i = 0; i < setChecked.length; i++)	{
								setChecked[i] = true;				
								((AlertDialog) dialog).getListView().setItemChecked(i, true);
							}
							//None
						} else if (which == 0 && setLarge == 1 && !isChecked) {
							setItems[which] = "Select all";
							for (int i = 0; i < setChecked.length; i++) {
								setChecked[i] = false;
								((AlertDialog) dialog).getListView().setItemChecked(i, false);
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
					Toast.makeText(ExportDialog.this, "Export cancelled!", Toast.LENGTH_LONG)
					.show();
					finish();
				}
			}).show();
	}

	/**
	 * Reads data, which startSetAlert fetched, so this runs only after the set step. The workout
	 * dialog is shown even when the list is empty.
	 */
	private void startWorkoutAlert() {
		workoutNames = data.getNames(false);
		workoutLarge = 0;
		Collections.reverse(workoutNames);
		if (workoutNames.size() > 4) {
			workoutNames.add(0, "Select all");
			workoutLarge = 1;
		}
		workoutItems = new String[workoutNames.size()];
		workoutNames.toArray(workoutItems);
		workoutChecked = new boolean[workoutNames.size()];
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle("Select workouts:")
		.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
							workoutItems[which] = "Select none";
							for (int i = 0; i < workoutChecked.length; i++)	{
								workoutChecked[i] = true;		
								((AlertDialog) dialog).getListView().setItemChecked(i, true);
							}
						} else if (which == 0 && workoutLarge == 1 && !isChecked) {
							workoutItems[which] = "Select all";
							for (int i = 0; i < workoutChecked.length; i++) {
								workoutChecked[i] = false;
								((AlertDialog) dialog).getListView().setItemChecked(i, false);
							}
						}
					}
				})
				.setPositiveButton("Export", new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dialog, int which) {
						startAlert();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(ExportDialog.this, "Export cancelled!", Toast.LENGTH_LONG)
						.show();
						finish();
					}
				});
			dialog.show();
	}

	private void startAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		  .setTitle("Filename:")
		  .setPositiveButton("Create", new DialogInterface.OnClickListener() {	
		    public void onClick(DialogInterface dialog, int which) {
		      String text = view.getText().toString();
		      // An empty name falls back to the current nanoTime value, so a filename is always
		      // produced.
		      if (text.equals("")) {
		    	  text = String.valueOf(System.nanoTime()); //If no filename is entered
		      }
		      try {
		    	  copyFile(text + ".ahiit");
		      } catch (IOException e) {
		    	  e.printStackTrace();
		    	  Toast.makeText(ExportDialog.this, "Export failed!", Toast.LENGTH_LONG).show();
		      }
		      finish();
		    }
		  })
		  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		      Toast.makeText(ExportDialog.this, "Export cancelled!", Toast.LENGTH_LONG)
		      .show();
		      finish();
		    }
		  });
		
		// Created after the listeners but before show. That is enough, because view is read only
		// when Create is clicked.
		view = new EditText(ExportDialog.this);
		alert.setView(view);
		alert.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		});
		alert.show();
	}

	/**
	 * Copies the database file into the export folder, from position 0 for the source's full size.
	 * It then either trims the copy to the selection or, for a backup, only reports its path. A
	 * file with the same name is never overwritten: the activity ends with a toast instead.
	 */
	public void copyFile(String dest) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/aHIITtimer/");
		File destFile = new File(folder.getAbsolutePath() + "/" + dest);
		if (!folder.exists())
			folder.mkdirs();
		if (!destFile.exists()) {
			destFile.createNewFile();
		} else {
			Toast.makeText(this, "File already exists, try again!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Both channels are closed in finally, so they are released even if the copy throws. The
		// exception still reaches startAlert, which shows "Export failed!".
		FileChannel source = null, destination = null;
		try {
			source = new FileInputStream(DatabaseAdapter.DATABASE_PATH + "data").getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
		// Only the selection path trims the copy. The channels are already closed at this point,
		// and remove reopens the file as a database.
		if (!getIntent().getBooleanExtra("backup", false))
			remove(destFile);
		else {
			Toast.makeText(this, destFile.getAbsolutePath(), Toast.LENGTH_LONG)
			.show();
			finish();
		}
	}

	/**
	 * Deletes unchecked entries from the exported copy. The index setLarge + i skips the header:
	 * with 6 sets and setLarge 1, i runs from 0 to 5 and reads setChecked[1] to setChecked[6],
	 * matching setNames[1] to setNames[6].
	 */
	private void remove(File destFile) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(destFile, null);
		int i;
		for (i = 0; i < setNames.size() - setLarge; i++) {
			if (!setChecked[setLarge + i])
				DatabaseAdapter.deleteSet(setNames.get(setLarge + i), db);
		}
		for (i = 0; i < workoutNames.size() - workoutLarge; i++) {
			if (!workoutChecked[workoutLarge + i])
				DatabaseAdapter.deleteWorkout(workoutNames.get(workoutLarge + i), db);
		}
		db.close();
		Toast.makeText(this, destFile.getAbsolutePath(), Toast.LENGTH_LONG)
		.show();
		finish();
	}
}
