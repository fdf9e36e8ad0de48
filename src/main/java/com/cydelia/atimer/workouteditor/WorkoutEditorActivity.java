/*
 * Lets the user edit a workout's name and its ordered sets, then hands the workout back to the
 * caller through setResult. Adding, loading and editing a set each open another activity for a
 * result. onActivityResult inserts or replaces the returned set depending on mEditSetPosition,
 * which the edit path sets just before launching. An adapter observer turns every removal, move or
 * refresh into mChanged plus a refresh of the total time and buttons. Saving fills an empty name,
 * recomputes meta data and returns RESULT_OK, while leaving with unsaved edits prompts first.
 */
package com.cydelia.atimer.workouteditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelia.atimer.BaseActivity;
import com.cydelia.atimer.PickSet;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.seteditor.SetEditActivity;

public class WorkoutEditorActivity extends BaseActivity implements SetAdapter.SetAdapterClickListener {
    public static final String INTENT_EXTRA_WORKOUT = "workout";
    public static final String INTENT_EXTRA_PLAY = "play";
    private static final String INTENT_EXTRA_CHANGED = "changed";
    private static final String INTENT_EXTRA_NEW_WORKOUT = "new_workout";
    private static final String INTENT_EXTRA_ORIGINAL_NAME = "original_name";
    private Workout mWorkout;
    private EditText mName;

    private TextView mTotalTimeView;
    private SetAdapter mAdapter;
    /**
     * Index of the set being edited, or -1 so the next returned set is appended. It is reset after
     * every result.
     */
    private int mEditSetPosition = -1;
    private boolean mChanged;
    private ImageButton mSaveButton;
    private ImageButton mPlayButton;
    private boolean mIsNewWorkout = false;
    private String mOriginalName;
    private AlertDialog mAlertDialog;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_edit);

        mChanged = false;

        mTotalTimeView = (TextView) findViewById(R.id.total_time);
        mName = (EditText) findViewById(R.id.name);
        mName.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Saved state takes priority over the intent. The original name and mChanged are restored
        // separately, so a rename made before recreation still counts in hasChanged. The EditText
        // restores its own text.
        if (savedInstanceState != null) {
            mWorkout = savedInstanceState.getParcelable(INTENT_EXTRA_WORKOUT);
            mChanged = savedInstanceState.getBoolean(INTENT_EXTRA_CHANGED, false);
            mIsNewWorkout = savedInstanceState.getBoolean(INTENT_EXTRA_NEW_WORKOUT, false);
            mOriginalName = savedInstanceState.getString(INTENT_EXTRA_ORIGINAL_NAME);
        } else if (getIntent().hasExtra(INTENT_EXTRA_WORKOUT)) {
            mWorkout = getIntent().getParcelableExtra(INTENT_EXTRA_WORKOUT);
            mOriginalName = mWorkout.getName();
            mName.setText(mOriginalName);
        } else {
            mWorkout = new Workout();
            mIsNewWorkout = true;
        }

        mAdapter = new SetAdapter(this, mWorkout, this);
        // Drag removals, moves and full refreshes all mark the workout changed and re-enable or
        // disable save and play.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }

            @Override
            public void onChanged() {
                mChanged = true;
                updateViews();
            }
        });
        RecyclerView view = (RecyclerView) findViewById(android.R.id.list);
        view.setAdapter(mAdapter);
        view.setLayoutManager(new LinearLayoutManager(this));

        final WorkoutEditorActivity instance = this;
        findViewById(R.id.set_add).setOnClickListener(v -> {
            Intent intent = new Intent(instance, SetEditActivity.class);
            // The incoming extras are forwarded so the child activity gets the same context.
            // Request code 0 is shared by all launches; only mEditSetPosition tells an edit result
            // from an add.
            intent.putExtras(getIntent());
            intent.putExtra("set_type", SetEditActivity.TYPE_WORKOUT_NEW);
            instance.startActivityForResult(intent, 0);
        });

        findViewById(R.id.set_load).setOnClickListener(v -> {
            // The picked set returns through the same "set" extra and, with mEditSetPosition at
            // -1, is appended.
            Intent intent = new Intent(instance, PickSet.class);
            intent.putExtras(getIntent());
            instance.startActivityForResult(intent, 0);
        });

        findViewById(R.id.set_del).setOnClickListener(v ->
                Toast.makeText(instance.getApplicationContext(), R.string.remove_instructions, Toast.LENGTH_LONG).show());

        // Same as saving, but the result also carries the play flag.
        findViewById(R.id.play).setOnClickListener(v -> instance.saveAndFinish(true));

        mSaveButton = (ImageButton) findViewById(R.id.save);
        mPlayButton = (ImageButton) findViewById(R.id.play);
        mSaveButton.setOnClickListener(v -> instance.saveAndFinish(false));

        // A workout without sets cannot be saved or played; updateViews keeps this rule after
        // later changes.
        if (mAdapter.getItemCount() == 0) {
            mPlayButton.setEnabled(false);
            mSaveButton.setEnabled(false);
        }

        findViewById(R.id.back_button).setOnClickListener(v -> {
            // Does not check the set count itself; alertRemove finishes without a prompt when the
            // list is empty.
            if (instance.hasChanged()) {
                instance.alertRemove();
            } else {
                instance.setResult(Activity.RESULT_CANCELED, instance.getIntent());
                instance.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // The dialog is dropped on every pause, so after returning the user has to press back
        // again to see it.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onPause();
    }

    private boolean hasChanged() {
        // For a new workout mOriginalName is null, so equals always fails and this reports a
        // change.
        return mChanged || (!mName.getText().toString().equals(mOriginalName));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An empty workout is left as cancelled without asking, even if its name was edited.
            if (hasChanged() && mAdapter.getItemCount() != 0) {
                alertRemove();
            } else {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(INTENT_EXTRA_CHANGED, mChanged);
        outState.putBoolean(INTENT_EXTRA_NEW_WORKOUT, mIsNewWorkout);
        outState.putString(INTENT_EXTRA_ORIGINAL_NAME, mOriginalName);
        // The EditText holds the live name, so it is copied into the workout before the workout is
        // parceled.
        mWorkout.name = mName.getText().toString();
        outState.putParcelable(INTENT_EXTRA_WORKOUT, mWorkout);
        super.onSaveInstanceState(outState);
    }

    private void alertRemove() {
        if (mAdapter.getItemCount() == 0) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        // New workouts are asked whether to save; existing ones whether to keep the changes.
        final String msg = getString(mIsNewWorkout ? R.string.save_workout_dialog : R.string.keep_changes_question);
        final WorkoutEditorActivity instance = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                .setNeutralButton(R.string.discard, (dialog, id) -> {
                    instance.setResult(Activity.RESULT_CANCELED, instance.getIntent());
                    instance.finish();
                })
                .setPositiveButton(mIsNewWorkout ? R.string.save : R.string.keep,
                        (dialog, id) -> instance.saveAndFinish(false));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void saveAndFinish(boolean play) {
        mWorkout.name = mName.getText().toString();
        // An empty name is replaced by the default new-workout string.
        if (TextUtils.isEmpty(mWorkout.name)) {
            mWorkout.name = getString(R.string.new_workout);
        }
        // The launching intent is reused, so its original extras go back together with the workout
        // and the optional play flag.
        Intent resultIntent = getIntent();
        if (play) {
            resultIntent.putExtra(INTENT_EXTRA_PLAY, true);
        }
        // Meta data is recomputed before the workout is put into the result.
        mWorkout.calculateMeta();
        resultIntent.putExtra(INTENT_EXTRA_WORKOUT, mWorkout);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        showTotalTime();

        final TextView textView = (TextView) findViewById(R.id.create_new_workout_set);
        // onActivityResult runs before onResume, so adding the first set hides this hint on
        // return.
        if (mAdapter.getItemCount() == 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.add_set_instructions);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(0, android.R.animator.fade_out);
        super.onDestroy();
    }

    /**
     * Shows a min–max range, since random actions have no single total time.
     */
    private void showTotalTime() {
        long minTime = mWorkout.getTotalTimeMin();
        long maxTime = mWorkout.getTotalTimeMax();

        String totalTime = getString(R.string.time) + ": " + Workout.fixTime(minTime, true) +
                (minTime != maxTime ? " - " + Workout.fixTime(maxTime, true) : "");
        mTotalTimeView.setText(totalTime);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateViews() {
        showTotalTime();
        if (mAdapter.getItemCount() != 0) {
            mSaveButton.setEnabled(true);
            mPlayButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
            mPlayButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            mChanged = true;
            // An edit replaces in place: with position 2 of 5, set 2 is removed and the returned
            // set inserted at 2, keeping the count at 5.
            if (mEditSetPosition != -1) {
                mWorkout.remove(mEditSetPosition);
                mWorkout.addSet((Set) data.getParcelableExtra("set"), mEditSetPosition);
            } else {
                mWorkout.addSet((Set) data.getParcelableExtra("set"));
            }
            // The full refresh also reaches the observer's onChanged, which updates the views.
            mAdapter.notifyDataSetChanged();
        }
        updateViews();
        // Cleared even on a cancelled result, so a cancelled edit cannot turn the next add into a
        // replace.
        mEditSetPosition = -1;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAdapterClickListener(int position, View view) {
        switch (view.getId()) {
            case R.id.copy:
                // The copy goes right after its source: copying position 1 puts the new set at 2
                // and shifts the rest down.
                Set set = new Set(mWorkout.getSet(position));
                mWorkout.addSet(set, position + 1);
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.edit:
                Intent intent = new Intent(view.getContext(), SetEditActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("set_type", SetEditActivity.TYPE_WORKOUT_EDIT);
                intent.putExtra("set", mWorkout.getSet(position));
                // Stored before launching so the result can replace this exact position.
                mEditSetPosition = position;
                startActivityForResult(intent, 0);
                break;
        }
    }
}
