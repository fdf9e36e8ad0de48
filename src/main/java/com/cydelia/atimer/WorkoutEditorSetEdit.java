/*
 * Edits the set at index id in data.currentWorkout: setSet starts from a Set built from that one,
 * and addFinalSet removes the old set and inserts tempSet at id unless "fail" is set.
 */
package com.cydelia.atimer;

import android.content.Intent;
import android.widget.Toast;

public class WorkoutEditorSetEdit extends SetEditActivity {

	@Override
	protected void addFinalSet(Intent intent){
		checkForDuplicates(true);
		data.currentWorkout.remove(id);
		if(intent.getBooleanExtra("fail", false)){
			Toast.makeText(getBaseContext(), "No actions, set is removed", Toast.LENGTH_LONG).show();
		}else{
			data.currentWorkout.addSet(tempSet, id);
		}
	}

	@Override
	protected void setSet() {
		save.setImageResource(R.drawable.checkbutton);
		set = new Set(data.currentWorkout.getSet(id));
		originalName = set.getName();
		fillSet();
	}

}
