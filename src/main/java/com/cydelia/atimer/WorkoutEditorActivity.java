/*
 * Edits one workout held in the shared Data singleton as data.currentWorkout, which the set editor
 * activities also read and change directly. The list adapter holds only set names, while rows, the
 * total time and the saved name all come from currentWorkout, so both must stay in the same order.
 * Dragging, swiping a row away and returning from a set editor update the workout and the adapter
 * together. The changed flag decides whether back or cancel asks first, and saving renames
 * currentWorkout to a free name and returns RESULT_OK, with a "play" extra when the play button
 * was used.
 */
package com.cydelia.atimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;

public class WorkoutEditorActivity extends BaseListActivity {
	private IconicAdapter adapter;
	private TextView time;
	private EditText name;
	private ImageButton save, playButton;
	/**
	 * Set by any edit and by any focus change on the name field; it decides whether cancel or back
	 * asks before leaving.
	 */
	private boolean changed;
	/**
	 * idName is null for a new workout. originalName is "" then, and otherwise the name at open
	 * time, which saveAndFinish lets the workout keep even though it is already in use.
	 */
	private String idName, originalName;
	/**
	 * Set only by the play button just before saveAndFinish, which then adds the "play" extra to
	 * the result.
	 */
	private boolean play;
	private Data data;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		data = Data.getInstance(getApplicationContext());
		changed = false;
		setContentView(R.layout.workout_edit);
		name = (EditText) findViewById(R.id.workout_name);
		name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		idName = getIntent().getStringExtra("workoutName");
		
		// init old workout (if previous editing) or new Workout
		data = Data.getInstance(getBaseContext());
		adapter = new IconicAdapter();
		data.currentWorkout = new Workout(data.getWorkout(idName));
		originalName = "";
		
		if (idName != null) {
			originalName = data.currentWorkout.getName();
			name.setText(data.currentWorkout.getName());
			// Only names go into the adapter; getView looks up each row's set in currentWorkout by
			// position.
			String[] namesArray = data.currentWorkout.getSetNames().toArray(new String[0]);
			for (String tmp : namesArray) {
				adapter.add(tmp);
			}
		}

		setListAdapter(adapter);
		final TouchListView tlv = (TouchListView) getListView();

		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
		// Gaining or losing focus both count as a change, even if the text is not edited.
		name.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				changed = true;
			}
		});
		time = (TextView) findViewById(R.id.total_time);

		ImageButton add = (ImageButton) findViewById(R.id.set_add);
		add.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent myIntent = new Intent(WorkoutEditorActivity.this,
						WorkoutEditorSetEditNew.class);
				// Forwards this activity's extras, such as "workoutName", to the set editor.
				myIntent.putExtras(getIntent());
				startActivityForResult(myIntent, 0);
			}
		});
		ImageButton load = (ImageButton) findViewById(R.id.set_load);
		load.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent myIntent = new Intent(WorkoutEditorActivity.this,
						PickSet.class);
				myIntent.putExtras(getIntent());
				startActivityForResult(myIntent, 0);
			}
		});
		ImageButton delete = (ImageButton) findViewById(R.id.set_del);
		delete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"Remove by sliding from left to right", Toast.LENGTH_LONG).show();
			}
		});
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				play = true;
				saveAndFinish();
			}
		});
		save = (ImageButton) findViewById(R.id.workout_save);
		save.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				saveAndFinish();
			}
		});
		// A workout with no sets can't be saved or played; onActivityResult enables both buttons
		// again once a set exists.
		if (adapter.getCount() == 0) {
			playButton.setEnabled(false);
			save.setEnabled(false);
		}
		ImageButton cancel = (ImageButton) findViewById(R.id.workout_cancel);
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Unlike back, cancel still asks when the list is empty, as long as something
				// changed.
				if (changed)
					alertCancel();
				else {
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
			}
		});

	}
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// The workout moves first, then the adapter entry is taken at 'from' before removal,
			// so inserting at 'to' gives the same final order as the workout.
			if (from != to) {
				changed = true;
				data.currentWorkout.move(from, to);
				String item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			changed = true;
			data.currentWorkout.remove(which);
			adapter.remove(adapter.getItem(which));
			if (adapter.getCount() == 0) {
				save.setEnabled(false);
				playButton.setEnabled(false);
			}
			// Called directly to refresh the total time and the empty-list message after a
			// removal.
			onResume();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With changes and at least one set, back offers save or discard; with an empty list
			// it leaves without saving, since nothing could be saved.
			if (changed && !adapter.isEmpty()) {
				alertRemove();
			} else {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	private void alertRemove() {
		String message;

		if (idName == null)
			message = "Want to save workout?";
		else
			message = "Want to save changes?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNeutralButton("Discard",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								setResult(RESULT_CANCELED, getIntent());
								finish();
							}
						})
				.setPositiveButton("Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								saveAndFinish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void alertCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Really cancel?")
				.setCancelable(false)
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void saveAndFinish() {
		String checkSpace = name.getText().toString();
		int number = 2;
		String equality;
		// An empty name falls back to "New Workout".
		if (checkSpace.equals(""))
			checkSpace = "New Workout";
		// First clash adds " (2)", e.g. "New Workout" becomes "New Workout (2)"; keeping
		// originalName never counts as a clash.
		if (!checkSpace.equals(originalName) && data.usedContains(checkSpace)) {
			equality = checkSpace + " (" + number + ")";
			checkSpace = equality;
		}
		while (!checkSpace.equals(originalName) && data.usedContains(checkSpace)) {
			number++;
			// Cuts off the previous "(n)" before adding the next one. For example, "New Workout
			// (2)" has length 15, and the previous number 2 has 1 digit, so 15 - 2 - 1 = 12. That
			// keeps "New Workout ", which then becomes "New Workout (3)".
			checkSpace = checkSpace.substring(0, checkSpace.length() - 2
					- String.valueOf(number - 1).length());
			// No space is added here because the cut-down name still ends with the space before
			// the old "(".
			equality = checkSpace + "(" + number + ")";
			checkSpace = equality;
		}

		Intent intent = getIntent();
		if (play)
			intent.putExtra("play", true);
		// The result goes back in the same intent this activity was started with, so its extras,
		// such as "workoutName", are returned too.
		data.currentWorkout.setName(checkSpace);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, because a set editor or a removal may have changed the
		// workout's sets.
		time.setText(Workout.fixTime(data.currentWorkout.getTotalTime(), true));
		TextView emptyMessage = (TextView) findViewById(R.id.create_new_workout_set);
		// The hint row shows only while the adapter has no sets.
		if (adapter.isEmpty()){
			emptyMessage.setVisibility(View.VISIBLE);
			emptyMessage.setText("-- Press \"add\" to add a set --");
		}else{
			emptyMessage.setVisibility(View.GONE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The set editors send back "name"; it is null when the new-set editor finished.
		String editedSetName = intent.getStringExtra("name");
		if (resultCode == RESULT_OK) {
			changed = true;
			// A new set was already added to currentWorkout by the editor; the "" entry only keeps
			// the adapter count in step, since getView shows the real name by position.
			if (editedSetName == null)
				adapter.add("");
			adapter.notifyDataSetChanged();
		} else if(resultCode == 2 && editedSetName != null){
			adapter.remove(adapter.getItem(0));
		}
		time.setText(Workout.fixTime(data.currentWorkout.getTotalTime(), true));

		// At least one set means save and play can be used again.
		if(adapter.getCount() > 0){
			save.setEnabled(true);
			playButton.setEnabled(true);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Holds set names, one per row. Each row's name and time are read from currentWorkout at the
	 * same position.
	 */
	public class IconicAdapter extends ArrayAdapter<String> {
		LayoutInflater mInflater = getLayoutInflater();

		public IconicAdapter() {
			super(WorkoutEditorActivity.this, R.layout.set);
			mInflater = LayoutInflater.from(WorkoutEditorActivity.this);
		}
		class ViewHolder {
			ImageButton edit;
			TextView name, time;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int pos = position;
			View row = convertView;
			// A fresh holder is made on each call, but on a recycled row it is replaced by the one
			// stored in the row's tag.
			IconicAdapter.ViewHolder holder = new IconicAdapter.ViewHolder();
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.set, parent, false);
				holder.edit = (ImageButton) row.findViewById(R.id.set_edit);
				holder.name = (TextView) row.findViewById(R.id.set_name);
				holder.time = (TextView) row.findViewById(R.id.time);
				
				holder.name.setText(data.currentWorkout.getSet(pos).getName());

				row.setTag(holder);
			} else {
				// using cache
				holder = (IconicAdapter.ViewHolder) row.getTag();
			}
			// Time and name are set on every call, since a recycled row may have shown another
			// position.
			holder.time.setText(Workout.fixTime(data.currentWorkout.getSet(position).getTotalTime(), true));
			
			// set data to holder
			holder.name.setText(data.currentWorkout.getSet(position).getName());
			// The listener is replaced on each bind so it uses this row's current position.
			holder.edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent myIntent = new Intent(view.getContext(),
							WorkoutEditorSetEdit.class);
					myIntent.putExtras(getIntent());
					// The set editor gets the row's name and its index as "id", which
					// WorkoutEditorSetEdit uses to read and replace that set.
					myIntent.putExtra("name", getItem(pos));
					myIntent.putExtra("id", pos);
					startActivityForResult(myIntent, 0);
				}
			});

			return (row);
		}

	}
}
