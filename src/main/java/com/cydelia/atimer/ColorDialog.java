package com.cydelia.atimer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class ColorDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.color_dialog);
		super.onCreate(savedInstanceState);
	}

	// finish with the correct color and position in extra.
	// Also returns -1 on setResult for it to be understood as RESULT_OK.
	public void cyan(View view) { finish(Color.CYAN); }
	public void red(View view) { finish(Color.RED);	}
	public void green(View view) { finish(Color.GREEN); }
	public void yellow(View view) { finish(Color.YELLOW); }
	public void white(View view) { finish(Color.WHITE); }
	public void magenta(View view) { finish(Color.MAGENTA); }
	
	/**
	 * Returns the picked color and echoes back the caller's "pos" extra (0 if absent), so the
	 * caller can tell which item the color belongs to.
	 */
	private void finish(int color) {
		Intent i = new Intent();
		i.putExtra("color", color);
		i.putExtra("pos", getIntent().getIntExtra("pos", 0));
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
