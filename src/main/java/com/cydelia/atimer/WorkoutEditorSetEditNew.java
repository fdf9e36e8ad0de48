/*
 * Creates a set for data.currentWorkout: setSet starts a new Set and adds one row from counter i,
 * and addFinalSet appends tempSet unless the result's "fail" extra is set.
 */
package com.cydelia.atimer;

import android.content.Intent;
import android.widget.Toast;

public class WorkoutEditorSetEditNew extends SetEditActivity {

	@Override
	protected void addFinalSet(Intent intent){
		checkForDuplicates(true);
		if(intent.getBooleanExtra("fail", false)){
			Toast.makeText(getBaseContext(), "No actions, nothing is saved", Toast.LENGTH_LONG).show();
		}else{
			data.currentWorkout.addSet(tempSet);
		}
	}

	@Override
	protected void setSet() {
		set = new Set();
		adapter.addNormal(String.valueOf(i++));
		originalName = "***";
		save.setImageResource(R.drawable.checkbutton);
	}

}
