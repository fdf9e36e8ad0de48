/*
 * Preference row holding a 0 to 100 seek bar, a value label and an optional whole-sound checkbox,
 * saving one integer under the preference key. The value is a percentage, moved in steps of
 * interval, with 200 added while the checkbox is ticked, so 60 means 60 % and 260 means the whole
 * sound with 60 kept for when it is unticked. onSetInitialValue loads that value into oldValue
 * before onBindView builds the views from it. Moving the bar updates oldValue and the label, and
 * releasing the bar or toggling the checkbox writes the value out.
 */
package com.cydelia.atimer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cydelia.atimer.R;

public class SeekBarPreference extends Preference implements OnSeekBarChangeListener  {

    private SeekBar seekbar;
    private TextView title;
    private TextView status;
    private CheckBox checkBox;
    private float oldValue;
    private boolean fullVolumeEnabled;
    private boolean disDependent;
    private int max;
    private String unit;

    /**
     * Static, so each instance's constructor overwrites it; every instance keeps its own copy in
     * max.
     */
    public static int maximum;
    public static int interval;
    
    static{
        interval = 5;
    }
    
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seekbar_layout);
        
        disDependent = false;
        
        // Shown until onSetInitialValue supplies the stored value.
        oldValue = 100;
        
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SeekBarDialogPreference);
        
        // The maximum defaults to 10. fullSong only needs to be present to show the checkbox.
        maximum = a.getInt(R.styleable.SeekBarDialogPreference_max, 10);
        max = maximum;
        fullVolumeEnabled = a.hasValue(R.styleable.SeekBarDialogPreference_fullSong);
        unit = a.getString(R.styleable.SeekBarDialogPreference_unit);
        a.recycle();
    }
    
    @Override
	protected void onBindView(View view) {
		super.onBindView(view);
        seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        
        seekbar.setMax(100);
        // The cast binds before %, so a stored 260 gives progress 60.
        seekbar.setProgress((int)oldValue % 200);
        seekbar.setOnSeekBarChangeListener(this);
        
        
        checkBox = (CheckBox) view.findViewById(R.id.full_song);
        checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if(checked){
					seekbar.setEnabled(false);
					status.setText("Whole sound");
					// Adds 200 to the kept percent: 60 is stored as 260.
					updatePreference((int) oldValue % 200 + 200);
				}else{
					seekbar.setEnabled(true);
					// The label scales the percent by max: 60 % with max 10 reads 6.0 followed by
					// unit.
					status.setText((oldValue % 200) * max / 100f + unit);
					updatePreference((int) oldValue % 200);
				}
				notifyChanged();
			}
		});
        
        // status must be found before setChecked below, because ticking the box runs the listener
        // above, which writes to status.
        status = (TextView) view.findViewById(R.id.nbr);
        status.setText(String.valueOf((oldValue % 200) * max / 100f + unit));
        
        title = (TextView) view.findViewById(R.id.title);
        title.setText(getTitle());
        
        if(disDependent){
        	title.setTextColor(Color.GRAY);
        }else{
        	title.setTextColor(Color.WHITE);
        }
        
        if(fullVolumeEnabled)
        	checkBox.setVisibility(View.VISIBLE);
        // Values of 200 and above mean the whole sound is played
        if((oldValue/200) >= 1){
        	checkBox.setChecked(true);
        }
        setPersistent(true);
	}
    
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent){
    	disDependent = disableDependent;
    	if(title != null){
    		if(disDependent)
    			title.setTextColor(Color.GRAY);
    		else
    			title.setTextColor(Color.WHITE);
    	}
		super.onDependencyChanged(dependency, disableDependent);
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Snaps to the nearest step: with interval 5, progress 37 becomes round(7.4) * 5 = 35, and
		// 38 becomes 40.
		int newProgress = Math.round((float)progress / interval) * interval;
		
		// When the change listener rejects the value, the bar returns to the last accepted
		// percent.
		if(!callChangeListener(newProgress)){
			seekBar.setProgress((int) oldValue % 200);
			return;
		}
		
		// A snapped value snaps to itself, so any listener call this setProgress triggers sets the
		// same progress again.
		seekBar.setProgress(newProgress);
		oldValue = newProgress;
		status.setText(oldValue * max / 100f + unit);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//Nothing to do here
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Writes only on release, not on every drag step; the bar is disabled while the box is
		// ticked, so the value stored here never carries the +200.
		updatePreference(seekBar.getProgress());
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// 50 is used when the XML attribute gives no integer.
		return a.getInt(index, 50);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		int temp;
		
		if(restoreValue){
			temp = getPersistedInt(50);
		}else{
			temp = (Integer) defaultValue;
		}
		
		// Only a freshly supplied default is written back; a restored value is already stored.
		if (!restoreValue)
			persistInt(temp);
		
		oldValue = temp;
	}
	
	private void updatePreference(int newValue){
		oldValue = newValue;
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
	}

}
