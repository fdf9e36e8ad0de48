/*
 * Shows the stored sets by name and lets the user pick one, either returning it at once or first
 * passing it through the set editor. Only metadata is loaded for the list; the full set is read
 * from the database when a row's button is pressed. mButtonLock blocks a second launch or pick
 * until the editor comes back without success. The caller's intent extras are passed along into
 * every result.
 */
package com.cydelia.atimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.seteditor.SetEditActivity;

import java.util.ArrayList;

public class PickSet extends BaseListActivity
{
	private ArrayList<Set> mSets ;
	private boolean mButtonLock = false; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_set);

		DatabaseAdapter d = new DatabaseAdapter(this);
		d.open();
		mSets = d.fetchSetMetas();
		d.close();

		// Names are added in mSets order, so a row's position indexes mSets directly.
		ArrayList<String> mValues = new ArrayList<String>();
		for (Set set : mSets) {
			mValues.add(set.name);
		}
		String[] values = new String[mValues.size()];
		mValues.toArray(values);

		SetAdapter a = new SetAdapter(this, R.layout.pick_list, R.id.pick_label, values);

		this.setListAdapter(a);

		// On cancel, hand the caller's intent back unchanged
		this.setResult(RESULT_CANCELED, getIntent());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// An OK result from the editor is forwarded as this activity's result; anything else
		// unlocks the buttons.
		if(resultCode == RESULT_OK) {
			setResult(RESULT_OK, intent);
			finish();
		} else {
			mButtonLock = false;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private class SetAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater = getLayoutInflater();

		public SetAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled, so the holder saves the view lookups, and every binding and
			// listener below is redone for the current position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.pick_list, parent, false);
				holder = new ViewHolder();
				holder.custom = (ImageButton) convertView.findViewById(R.id.custom);
				holder.add = (ImageButton) convertView.findViewById(R.id.add);
				holder.text = (TextView) convertView.findViewById(R.id.pick_label);

				convertView.setTag(holder);
			} else { 
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(getItem(position));
			holder.custom.setFocusable(true);
			holder.custom.setClickable(true);
			holder.add.setFocusable(true);
			holder.add.setClickable(true);
			// The position stored as the tag is how each click finds its entry in mSets.
			holder.custom.setTag(position);
			holder.add.setTag(position);

			holder.custom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The editor is started with TYPE_PICK_SET and the full set, and its result
					// comes back through onActivityResult.
					if (!mButtonLock) {
						Intent i = new Intent(PickSet.this, SetEditActivity.class);
						i.putExtras(getIntent());
						Set set = mSets.get((Integer) v.getTag());

						DatabaseAdapter d = new DatabaseAdapter(PickSet.this);
						d.open();
						d.fetchSet(set);	// Fetch the full set
						d.close();

						i.putExtra("set_type", SetEditActivity.TYPE_PICK_SET);
						i.putExtra("pick", true);
						i.putExtra("set", set);
						startActivityForResult(i, 0);
						mButtonLock = true;
					}
				}
			});

			holder.add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mButtonLock) {
						Intent i = new Intent();
						// Returns the full set straight away with the caller's extras, skipping
						// the editor.
						i.putExtras(getIntent());
						Set set = mSets.get((Integer) v.getTag());

						DatabaseAdapter d = new DatabaseAdapter(PickSet.this);
						d.open();
						d.fetchSet(set);	// Fetch the full set
						d.close();

						i.putExtra("pick", true);
						i.putExtra("set", set);
						setResult(RESULT_OK, i);
						finish();
						mButtonLock = true;
					}
				}
			});

			return convertView;
		}

	}

	class ViewHolder {
		TextView text;
		ImageButton custom;
		ImageButton add;
	}
}
