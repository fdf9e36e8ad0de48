/*
 * Shows a preference row with a 0–100 seek bar that snaps to steps of interval and displays the
 * value scaled to max with a unit. An optional "Whole sound" checkbox adds 200 to the stored int,
 * so progress 40 with the box checked is stored as 240. Taking the stored value modulo 200
 * recovers the progress, and a value of 200 or more marks the box as checked.
 */
package com.cydelia.atimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SeekBarPreference
extends Preference
implements OnSeekBarChangeListener{

	/**
	 * Static and shared by every instance; each constructor overwrites maximum, so each instance
	 * keeps its own copy in max.
	 */
	public static int interval = 5;
	public static int maximum;
	/**
	 * Last stored value including any +200 flag.
	 */
	private float oldValue = 50;
	private SeekBar seekbar;
	private CheckBox checkBox;
	private TextView status;
	private boolean disDependent;
	private boolean fullVolumeEnabled;
	private String unit;
	private int max;
	private TextView title;
	
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		setLayoutResource(R.layout.seekbar_layout);
		disDependent = false;
		// get max, unit and full sound attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
		SeekBarPreference.maximum = a.getInt(0, 10);
		max = maximum;
		fullVolumeEnabled = a.hasValue(2);
		unit = a.getString(1);
		a.recycle();
	}

	public void onDependencyChanged(Preference dependency, boolean disableDependent){
		// Kept so that onBindView can grey the title again when the view is rebound.
		this.disDependent = disableDependent;
		if(title!=null){
			if(disableDependent){
				title.setTextColor(Color.GRAY);
			}else{
				title.setTextColor(Color.WHITE);
			}
		}
		super.onDependencyChanged(dependency, disableDependent);
	}
	
	@Override 
	protected void onBindView(View view) {
		super.onBindView(view);

		seekbar = (SeekBar)view.findViewById(R.id.seekbar);
		seekbar.setMax(100);
		seekbar.setProgress((int)oldValue%200);
		seekbar.setOnSeekBarChangeListener(this);
		
		checkBox = (CheckBox)view.findViewById(R.id.full_song);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					seekbar.setEnabled(false);
					status.setText("Whole sound");
					// Re-adds the flag to the current progress, e.g. 40 is stored as 240.
					updatePreference((int)oldValue%200+200);
				}else{
					seekbar.setEnabled(true);
					// Shows progress scaled to max, e.g. 40 with max 10 shows 4.0 plus the unit.
					status.setText(oldValue%200*max/100 + unit);
					updatePreference((int)oldValue%200);
				}
				notifyChanged();
			}
		});

		status = (TextView)view.findViewById(R.id.nbr);
		status.setText(String.valueOf(oldValue%200*max/100 + unit));
		
		title = (TextView)view.findViewById(R.id.title);
		title.setText(getTitle());
		if(disDependent){
			title.setTextColor(Color.GRAY);
		}else{
			title.setTextColor(Color.WHITE);
		}
		
		if(fullVolumeEnabled) checkBox.setVisibility(View.VISIBLE);
		
		// setChecked triggers the listener above, which stores the flagged value again.
		if(oldValue/200 >= 1){
			checkBox.setChecked(true);
		}

		setPersistent(true);
	}

	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		// Rounds to the nearest multiple of interval, e.g. 37 / 5 = 7.4 rounds to 7, giving 35.
		// The setProgress below then re-enters with an already snapped value.
		newValue = Math.round((float)newValue/interval)*interval;
		if (!callChangeListener(newValue)) {
			// Revert the SeekBar change if the new value is not accepted
			seek.setProgress((int)oldValue%200);

		} else {
			seek.setProgress(newValue);
			oldValue = newValue;
			status.setText(String.valueOf((float)newValue*max/100 + unit));
		}
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	/**
	 * Saves only when the thumb is released, as plain progress without the +200 flag.
	 */
	public void onStopTrackingTouch(SeekBar seek) {
		updatePreference(seek.getProgress());
		notifyChanged();
	}

	@Override 
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		int defaultValue = ta.getInt(index, 50) ;
		return defaultValue;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		int temp; 
		// A default value that is not restored from storage is written straight away.
		if(restoreValue) {
			temp = getPersistedInt(50); 
		}
		else {
			temp = (Integer)defaultValue;
		}
		if(!restoreValue)
			persistInt(temp);
		oldValue = temp;
	}

	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		oldValue = newValue;
		// commit writes to storage before returning.
		editor.commit();
	}
}
