/*
 * Edits a stored set: setSet loads a new Set built from the one named by the name extra and fills
 * the fields, and saving removes the entry under the original name before adding the edited set.
 */
package com.cydelia.atimer;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

public class SetSetEdit extends SetEditActivity {

	@Override
	protected void addFinalSet(Intent intent) {
		if (intent.getBooleanExtra("fail", false)) {
			Toast.makeText(getBaseContext(), "No actions, set is removed", Toast.LENGTH_LONG).show();
		}
		if (play) {
			intent.putExtra("play", true);
		}
		checkForDuplicates(false);
		data.removeS(originalName);
		data.add(tempSet);
	}
	
	@Override
	protected void setSet() {
		set = new Set(data.getSet(idName));
		// Passed on to the duplicate check and used to remove the old entry.
		originalName = set.getName();
		fillSet();
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setVisibility(View.VISIBLE);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                play = true;
                saveAndFinish();
			}
		});
	}
}
