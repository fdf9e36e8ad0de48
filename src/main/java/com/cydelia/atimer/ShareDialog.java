/*
 * Searches external storage on a background thread for backup files whose names end in ahiit,
 * listing each as it is found; tapping an entry hands that file to a share chooser. The scan
 * thread adds each file to files and posts its name to handler, which appends it to the list, and
 * a message with what 1 ends the scan by hiding the progress bar. A preference narrows the scan to
 * the app's own folder.
 */
package com.cydelia.atimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ShareDialog extends Activity {
	ArrayList<File> files;
	ArrayAdapter<String> aa;

	ArrayList<String> setNames;
	ArrayList<String> workoutNames;
	boolean[] setChecked, workoutChecked;
	SQLiteDatabase db;
	/**
	 * True when the importSearch preference is on, which limits the scan to one folder instead of
	 * all external storage.
	 */
	boolean dontSearch;
	/**
	 * Set in onDestroy; the scan checks it each time it enters a folder.
	 */
	boolean cancel;

	Thread run = new Thread() {
		public void run() {
			if (dontSearch) {
				checkFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/aHIITtimer/"));
			} else {
				checkFolder(Environment.getExternalStorageDirectory());
			}
			// Sent only after the whole tree is walked, telling the handler the scan is over.
			handler.sendEmptyMessage(1);
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.text)).setText("Select file:");
			} else {
				// Other messages carry one file name, appended in the same order as files, so list
				// positions match file indexes.
				aa.add((String) msg.obj);
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cancel = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		dontSearch = prefs.getBoolean("importSearch", false);
		setContentView(R.layout.export_dialog);
		files = new ArrayList<File>();
		ListView lv = (ListView) findViewById(android.R.id.list);
		aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv.setAdapter(aa);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                share(position);

			}

		});

		String state = Environment.getExternalStorageState();
		// Read-only storage is enough for sharing; with none mounted the dialog closes without
		// scanning.
		if (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Toast.makeText(this, "No sdcard available!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			run.start();
		}
		super.onCreate(savedInstanceState);
	}

    private void share(int pos) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri u;
        // Locked because the scan thread may still be adding to files.
        synchronized (files) {
            u = Uri.fromFile(files.get(pos));
        }
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_mail_title));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_mail_body));
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, u);
        startActivity(Intent.createChooser(sharingIntent, "Send backup..."));
    }


    @Override
	protected void onDestroy() {
		cancel = true;
		// Drops queued file-name messages, which carry the default what of 0.
		handler.removeMessages(0);
		super.onDestroy();
	}


	// Recursively collects backup files, skipping hidden folders
	private void checkFolder(File folder) {
		// An unreadable folder or a non-folder is skipped.
		if(folder.listFiles() == null){
			 return;
		}else if (!cancel) {
			for (final File fileEntry : folder.listFiles()) {
				if (fileEntry.isDirectory()) {
					// Hidden folders, named with a leading dot, are not entered.
					if (!fileEntry.getName().startsWith(".")) {
						checkFolder(fileEntry);
					}
				} else {
					if (fileEntry.getAbsolutePath().endsWith("ahiit") ) {
						// Added to files before its row is sent, so a tap on the row finds it.
						synchronized (files) {
							files.add(fileEntry);
						}
						Message m = Message.obtain();
						m.obj = fileEntry.getName();
						handler.sendMessage(m);
					}
				}
			}
		} 
	}
}
