/*
 * Lets the user build or change a set of timed actions, where each list row edits one action's
 * name, minutes, seconds and color, and rows can be dragged or swiped away. Every edit is written
 * straight into the field set, while the adapter holds only one unique counter label per row, so
 * rows and actions must stay equal in number and order. Saving builds a new Set from set, drops
 * zero-time actions, applies the rounds and stores the result through data before finishing with a
 * result. Subclasses change how the set is loaded in setSet and how it is stored in addFinalSet.
 */
package com.cydelia.atimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;

public class SetEditActivity extends BaseListActivity {
	/**
	 * Next row label; it only grows, so every label given to the adapter is distinct and
	 * getPosition finds exactly one row.
	 */
	protected int i;
	protected ImageButton save, playButton, playImageButton;
	protected IconicAdapter adapter;
	private EditText name, reps;
	private TouchListView tlv;
	protected Set tempSet;
	protected Set set;
	protected String originalName;
	/**
	 * Set by the play button so addFinalSet adds a play extra to the result.
	 */
	protected boolean play;
	/**
	 * Once true, every later focus change in a row field calls preFinish.
	 */
	private boolean finished;
	/**
	 * Marks unsaved edits; decides whether back or cancel asks for confirmation first.
	 */
	private boolean changed;
	/**
	 * Index of the row whose name field should take focus when next bound, or -1 for none.
	 */
	private int requestFocus;
	/**
	 * Count of row fields holding focus, raised on gain and lowered on loss; saving finishes at
	 * once only when it is zero.
	 */
	private int focus;
	protected int id;
    protected String idName;
    private Intent intent;

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
            // Dropping a row where it started is not counted as a change.
            if(from!=to){
                changed = true;
                adapter.move(from, to);
            }
		}
	};
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
            changed = true;
            // getItem turns the swiped position into its unique label, which the adapter's remove
            // maps back to a position to delete the matching action.
            adapter.remove(adapter.getItem(which));
		}
	};
	
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// From API 11 on, a touch outside the window does not finish the activity and lose the
		// edits.
		if (Build.VERSION.SDK_INT > 10) this.setFinishOnTouchOutside(false);

		data = Data.getInstance(getApplicationContext());
		changed = false;
        requestFocus = -1;
		focus = 0;
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        finished = false;
        i = 0;
        intent = getIntent();


		setContentView(R.layout.set_edit);


		adapter = new IconicAdapter();
		setListAdapter(adapter);
		tlv = (TouchListView)getListView();
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
        // Any touch on the list first takes focus from the last focused row field, so its focus
        // listener stores the typed value; returning false leaves drag and swipe handling to the
        // list.
        tlv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter.focusHolder != null) {
                    adapter.focusHolder.clearFocus();
                }
                return false;
            }
        });

        // idName stays null without a name extra, which the back dialog reads as a new set.
        idName = intent.getStringExtra("name");
        id = intent.getIntExtra("id",-1);


		name = (EditText) findViewById(R.id.set_name);
		name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only colors a name containing '*' red; saveAndFinish checks again and refuses to save.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (name.getText().toString().contains("*")) {
                    Toast.makeText(getApplicationContext(), "The key '*' is not allowed!", Toast.LENGTH_SHORT).show();
                    name.setTextColor(Color.RED);
                } else {
                    name.setTextColor(Color.WHITE);
                }
            }
        });
		
		reps = (EditText) findViewById(R.id.set_reps);
		reps.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		ImageButton add = (ImageButton) findViewById(R.id.action_add);
		add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                // The new row's index equals the current count, so its name field asks for focus
                // when getView binds it.
                requestFocus = adapter.getCount();
				adapter.addNormal(String.valueOf(i++));
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);
                tlv.setSelection(adapter.getCount() - 1);
            }
		});
		ImageButton delete = (ImageButton) findViewById(R.id.action_del);
		delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "Remove by sliding from left to right", Toast.LENGTH_LONG).show();
 			}
		});
		save = (ImageButton) findViewById(R.id.set_save);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    saveAndFinish();
			}
		});
		ImageButton cancel = (ImageButton) findViewById(R.id.set_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (changed) {
					alertCancel();
				} else {
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
			}
		});
        // Runs last because it fills the name and reps fields and the adapter, all set up above.
        setSet();
	}
	
	protected void saveAndFinish() {
		if (name.getText().toString().contains("*")) {
			Toast.makeText(getApplicationContext(), "The key '*' is not allowed!", Toast.LENGTH_SHORT).show();
			name.setTextColor(Color.RED);
		} else {
			adapter.notifyDataSetChanged();
			// From here on each focus change calls preFinish after its value is written to set.
			finished = true;

			// Otherwise a pending focus change finishes once the edited value is stored
			if (focus == 0) {
				preFinish();
			}
		}
	}

    protected void fillSet() {
        // A trailing " *" is cut before display, e.g. "Legs *" becomes "Legs", since the name
        // field rejects '*'.
        if (set.getName().endsWith(" *")) {
            set.setName(set.getName().substring(0, set.getName().length() - 2));
        }
        name.setText(set.getName());
        reps.setText(String.valueOf(set.getRounds()));
        // Uses add, not addNormal, because set already holds these actions and only rows are
        // missing.
        for (int j = 0; j < set.getActionSize(); j++) {
            adapter.add(String.valueOf(i++));
        }
    }

    protected void setSet() {
		set = new Set();
		// A new set starts with one empty action; addNormal adds the action and its row together.
		adapter.addNormal(String.valueOf(i++));
		// This name contains '*', which a saved name cannot, so the duplicate check never sees a
		// typed name as equal to it.
		originalName = "***";
        playImageButton = (ImageButton) findViewById(R.id.play);
        playImageButton.setVisibility(View.VISIBLE);
        playImageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                play = true;
                saveAndFinish();
            }
        });
	}
	
	private void preFinish() {
		Intent myIntent = new Intent();
		// The result starts with every extra the activity was launched with.
		myIntent.putExtras(intent);

		// Zero-time actions are dropped from a new Set built from set, so set itself keeps the
		// edited rows.
		tempSet = removeEmptyActions();
        // With no timed action left the result code is 2 with a fail extra, and nothing is stored.
        if (tempSet.getActionSize() == 0) {
            myIntent.putExtra("fail", true);
            setResult(2, myIntent);
        } else {
            myIntent.putExtra("pick", false);

            // A blank rounds field means one round; "3" gives 3.
            if (!reps.getText().toString().equals("")) {
                tempSet.setRounds(Integer.valueOf(reps.getText().toString()));
            } else {
                tempSet.setRounds(1);
            }
            setResult(RESULT_OK, myIntent);
            // Runs after setResult and may add the play extra to the same intent before storing
            // the set.
            addFinalSet(myIntent);
        }
        finish();
	}

    protected void addFinalSet(Intent intent) {
        if (tempSet.getActionSize() == 0) {
            Toast.makeText(getBaseContext(), "No actions, nothing is saved", Toast.LENGTH_LONG).show();
        }
        if (play) {
            intent.putExtra("play", true);
        }
        // Names tempSet before data.add, so it is stored under the possibly numbered name.
        checkForDuplicates(false);
        data.add(tempSet);
    }

	// Appends a running number to the name until it no longer collides with a stored one
	protected void checkForDuplicates(boolean workout) {
		String s = name.getText().toString();
        int i = 2;
        if (s.equals("")) {
            s = "New Set";
        }
        // The third argument tells data whether the candidate equals the name this set was loaded
        // with.
        if (data.usedContains(workout, s, s.equals(originalName))) {
            s += " ("+i+")";
        }
		// Each pass swaps the number: "Foo (2)" loses 2 plus one digit's characters to give "Foo
		// ", then becomes "Foo (3)"; at i=10 "Foo (9)" becomes "Foo (10)".
		while (data.usedContains(workout, s, s.equals(originalName))) {
            i++;
            s = s.substring(0, s.length()-2-String.valueOf(i-1).length());
            s += "("+i+")";
        }
		tempSet.setName(s);
	}
	
	private Set removeEmptyActions() {
		Set s = new Set(set);
		
		// The index only advances when nothing is removed, since removal shifts the next action
		// into place; times [0, 30, 0] become [30].
		for (int i = 0; i < s.actionTime.size();) {
			if (s.getActionTime(i) == 0) {
				s.remove(i);
			} else {
				i++;
			}
		}
		return s;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean change;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed; with edits a three-way dialog opens, otherwise the activity
			// cancels.
			if (changed) {
				alertRemove();
			} else {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
			change = true;
		} else {
			change = super.onKeyDown(keyCode, event);
		}
		return change;
	}
	
	private void alertRemove() {
        String keep;
        String message;
        if (idName == null) {
            message = "Want to add set to the workout?";
            keep = "Add";
        } else {
            message = "Want to keep changes?";
            keep = "Keep";
        }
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
							public void onClick(DialogInterface dialog, int id) {
								setResult(RESULT_CANCELED, getIntent());
								finish();
							}
						})
				.setPositiveButton(keep,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Keep goes through the same save path as the save button,
								// including the '*' check.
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
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								setResult(RESULT_CANCELED, getIntent());
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			changed = true;
			// Missing extras fall back to white and to the first action.
			set.setColor(data.getIntExtra("color", Color.WHITE), data.getIntExtra("pos", 0));
       		adapter.notifyDataSetChanged();
       	}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Rows carry only counter labels; each row's content is read from and written to set by
	 * position.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
        protected View focusHolder;


        IconicAdapter() {
			super(SetEditActivity.this, R.layout.action);
		}
		
		/**
		 * Set by move; the next focus change in any row skips writing its value and clears the
		 * flag, so a field still bound to its old position does not overwrite the reordered
		 * action.
		 */
		boolean onTheMove = false;
        /**
         * Row of the last name field seen; a name focus change only marks the set changed when it
         * comes from a different row.
         */
        private int focusPosition = -1;

        public void move(int from, int to) {
			onTheMove = true;
            // Only set is reordered; the labels stay in place because rows are drawn from set by
            // position.
            long time = set.removeTime(from);
            String name = set.removeName(from);
            int color = set.removeColor(from);
            set.add(to, time, name, color);
			notifyDataSetChanged();
		}
		
		public void insert(String object, int index) {
			super.insert(object, index);
		}
		
		public void addNormal(String object) {
            set.add("");
			add(object);
		}
		
		public void remove(String object) {
            // Deletes the action at the label's position while the label is still in the adapter.
            set.remove(adapter.getPosition(object));
			super.remove(object);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final int pos = position;
			ViewHolder holder = new ViewHolder();
			
			// New rows are inflated and their fields cached in a holder tag; a reused row takes
			// its holder from the tag.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.action, parent, false);
				holder.edit = (EditText) row.findViewById(R.id.name_value);
				holder.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				holder.color = (ImageButton) row.findViewById(R.id.color);
				holder.seconds = (EditText) row.findViewById(R.id.second_value);
				holder.seconds.setImeOptions(EditorInfo.IME_ACTION_DONE);
				holder.minutes = (EditText) row.findViewById(R.id.minute_value);
				holder.minutes.setImeOptions(EditorInfo.IME_ACTION_DONE);
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}

			// Fields are refilled from set on every bind, so a recycled row shows its new
			// position's action.
			holder.minutes.setText(set.getActionMinutes(position));
			holder.seconds.setText(set.getActionSeconds(position));




			holder.edit.setText(set.getActionName(position));

			holder.color.setImageResource(ColorConvert.Convert(set.getColor(position)));
			// The color dialog gets this row's position and sends it back as pos to
			// onActivityResult.
			holder.color.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(SetEditActivity.this, ColorDialog.class);
					i.putExtra("pos", pos);
					startActivityForResult(i, 0);
				}
			});
			// Listeners are set anew on each bind so they capture the current position.
			holder.edit.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					EditText tv = (EditText)v;
					if (hasFocus) {
                        focusHolder = v;
                        focus++;
					} else {
						focus--;
					}
					if (!onTheMove) {
                        set.setName(pos, String.valueOf(tv.getText()));
                        if (focusPosition != pos) {
                            changed = true;
                            focusPosition = pos;
                        }
                    } else {
						onTheMove = false;
					}
					// When saving waited on a focused field, this event first stores the value
					// above, then finishes.
					if (finished) {
						preFinish();
					}
				}
			});
            // Fires once for the row chosen by the add button, then resets.
            if (requestFocus == position) {
                requestFocus = -1;
                holder.edit.requestFocus();
            }
			holder.minutes.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					EditText tv = (EditText)v;
					if (hasFocus) {
                        focusHolder = v;
                        focus++;
					} else {
						focus--;
					}
					if (!onTheMove) {
						changed = true;
                        set.setMinutes(pos, String.valueOf(tv.getText()));
					} else {
						onTheMove = false;
					}
					if (finished) {
						preFinish();
					}
				}
			});
			holder.seconds.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					EditText tv = (EditText)v;
					if (hasFocus) {
                        focusHolder = v;
                        focus++;
					} else {
						focus--;
					}
					if (!onTheMove) {
						changed = true;
                        set.setSeconds(pos, tv.getText().toString());
						// A seconds value over 59 redraws every row from set, so the fields show
						// what set stored for it.
						if (!tv.getText().toString().equals("") && Integer.valueOf(tv.getText().toString()) > 59) {
							notifyDataSetChanged();
						}
					} else {
						onTheMove = false;
					}
					if (finished) {
						preFinish();
					}
				}
			});
			
			
			
			return(row);
		}
		
		class ViewHolder {
            EditText edit,seconds,minutes;
            ImageButton color;
		}
	}


}
