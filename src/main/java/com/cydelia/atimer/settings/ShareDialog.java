/*
 * Dialog-styled activity that searches external storage on a background thread for files whose
 * path ends in ahiit, lists them, and sends the tapped file to another app through a chooser. The
 * importSearch setting limits the search to the aHIITtimer folder; otherwise the whole storage
 * root is walked. The thread hands each found file and the final status text to the main thread
 * through mMainThreadHandler. onDestroy sets mActivityHasFinished and drops pending posts, so a
 * search still running stops and leaves the views alone.
 */
package com.cydelia.atimer.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelia.atimer.R;

import java.io.File;
import java.util.ArrayList;

public class ShareDialog extends Activity{

	/**
	 * Volatile because the search thread polls it while the main thread sets it.
	 */
	volatile boolean mActivityHasFinished;
	boolean mPreferenceDoNotSearch;

	private ArrayAdapter<String> mBackupFilesAdapter;
	/**
	 * Parallel to the adapter: both are filled in the same posted task, so a list position indexes
	 * the matching File.
	 */
	private ArrayList<File> mBackupFiles;
	Handler mMainThreadHandler = new Handler();

	private Thread mSearchThread = new Thread() {
		@Override
		public void run() {
			if(mPreferenceDoNotSearch){
				checkFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/aHIITtimer/"));
			} else {
				checkFolder(Environment.getExternalStorageDirectory());
			}
			// Posted after the walk's own posts, so the spinner is hidden only once every result
			// queued before it has reached the list.
			mMainThreadHandler.post(() -> {
                findViewById(R.id.progress).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.text)).setText(R.string.select_file);
            });
		}
	};

	@Override
	protected void onCreate(Bundle savedInstance) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivityHasFinished = false;
		mPreferenceDoNotSearch = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("importSearch", false);
		setContentView(R.layout.export_dialog);
		mBackupFiles = new ArrayList<>();
		ListView lv = (ListView) findViewById(android.R.id.list);
		mBackupFilesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv.setAdapter(mBackupFilesAdapter);
		lv.setOnItemClickListener((
			(AdapterView<?> parent, View itemView, int position, long id) -> {
				share(position);
			}
		));

		String state = Environment.getExternalStorageState();
		// Read-only media is accepted, since sharing only reads the files.
		if (!(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
			Toast.makeText(this, R.string.no_sdcard_error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Started only when storage is mounted; after finish() the thread never runs.
			mSearchThread.start();
		}

		super.onCreate(savedInstance);
	}

	private void share(int pos){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // The content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file
        // without a storage permission of its own.
        Uri fileUri = FileProvider.getUriForFile(this, "com.cydelia.atimer.provider", mBackupFiles.get(pos));

        shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.share_mail_title));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_mail_body));
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_backup_hint)));
	}

	@Override
	protected void onDestroy() {
		mActivityHasFinished = true;
	    // null removes every pending post, so no result reaches the adapter after destruction.
	    mMainThreadHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	// Recursively collects backup files, skipping hidden folders
	final void checkFolder(File dir){
		// A null listing, for the root or for any subfolder, is skipped.
		if(dir.listFiles() == null){
			return;
		}
		for(final File file : dir.listFiles()){
			// Checked per entry so a long walk stops soon after onDestroy.
			if(mActivityHasFinished) return;
			if(file.isDirectory()){
				if(!file.getName().startsWith("."))
					checkFolder(file);
			}else if(file.getAbsolutePath().endsWith("ahiit")){
				// The adapter and list are changed only on the main thread, which is why each find
				// is posted.
				mMainThreadHandler.post(() -> {
					mBackupFilesAdapter.add(file.getName());
					mBackupFiles.add(file);
                });
			}
		}
	}

}
