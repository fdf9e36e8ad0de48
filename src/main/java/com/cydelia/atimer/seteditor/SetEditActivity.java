/*
 * Edits one Set (a name, a rounds count and a list of actions) and hands the result back to
 * whichever screen started it. onCreate restores the set from saved state or the launching intent,
 * or builds a new one holding a single NormalAction. It then wires an ActionAdapter into the
 * RecyclerView along with the buttons. The set is returned through setResult and finish from
 * saveAndFinish, and the launch type only changes which buttons show and how the exit dialog is
 * worded. The back arrow and the back key both go through alertRemove. That method uses mChanged,
 * mOldName and the adapter's own flag to decide whether to ask before leaving.
 */
package com.cydelia.atimer.seteditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cydelia.atimer.BaseActivity;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.NormalAction;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.utils.PreferencesUtil;

public class SetEditActivity extends BaseActivity {
	/**
	 * The launcher passes one of these five values in INTENT_EXTRA_TYPE, with TYPE_SET_NEW as the
	 * default. init hides save and play for the pick and workout types, and alertRemove words its
	 * dialog differently for the two "new" types.
	 */
	public static final int TYPE_SET_NEW = 0;
	public static final int TYPE_SET_EDIT = 1;
	public static final int TYPE_PICK_SET = 2;
	public static final int TYPE_WORKOUT_NEW = 3;
	public static final int TYPE_WORKOUT_EDIT = 4;

	private static final String INTENT_EXTRA_CHANGED = "changed";
	private static final String INTENT_EXTRA_OLD_NAME = "old_name";
	public static final String INTENT_EXTRA_SET = "set";
    public static final String INTENT_EXTRA_PLAY = "play";
    public static final String INTENT_EXTRA_PICK = "pick";
    public static final String INTENT_EXTRA_TYPE = "set_type";
    /**
     * Read in onActivityResult from a result intent to recolour the action at the given list
     * position.
     */
    public static final String INTENT_RESULT_COLOR = "color";
    public static final String INTENT_RESULT_POS = "pos";

    private int mSetType;
    private Set mSet;
	/**
	 * Stays empty for a brand-new set, so hasChanged treats typing any name into a new set as a
	 * change.
	 */
	private String mOldName = "";
	private EditText mName;
	private EditText mRounds;
	private ActionAdapter mActionAdapter;
	private RecyclerView mRecyclerView;
	/**
	 * Raised by the adapter observer and by focusing the rounds field, and never cleared. It is
	 * also carried across recreation through the saved state.
	 */
	private boolean mChanged;
    /**
     * Set by createNewAction when the new row had no view yet. The scroll listener consumes it
     * once the list stops scrolling.
     */
    private boolean mRequestFocusAfterScroll = false;
	/**
	 * Kept so onPause can dismiss a dialog that is still showing.
	 */
	private AlertDialog mAlertDialog;
	private ImageButton mDoneButton;
	private ImageButton mSaveButton;
	private ImageButton mPlayImageButton;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.set_edit);

		Intent intent = getIntent();
        mSetType = intent.getIntExtra(INTENT_EXTRA_TYPE, TYPE_SET_NEW);

		// Saved state wins over the intent, so after recreation the edited set, the change flag
		// and the old name come back rather than the set originally passed in.
		if (savedInstanceState != null) {
			mSet = savedInstanceState.getParcelable(INTENT_EXTRA_SET);
			mChanged = savedInstanceState.getBoolean(INTENT_EXTRA_CHANGED);
			mOldName = savedInstanceState.getString(INTENT_EXTRA_OLD_NAME);
		} else {
			if (intent.hasExtra(INTENT_EXTRA_SET)) {
				mSet = intent.getParcelableExtra(INTENT_EXTRA_SET);
				mOldName = mSet.name;
			} else {
				// A new set starts with one normal action, so the list is never empty on first
				// show.
				mSet = new Set();
				mSet.addAction(new NormalAction());
			}
		}

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
		mActionAdapter = new ActionAdapter(this, mSet);

		// Only removals, moves and full refreshes raise the flag here. Insertions and item-range
		// changes are not observed by this observer.
		mActionAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				mChanged = true;
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				mChanged = true;
			}

			@Override
			public void onChanged() {
				mChanged = true;
			}
		});
        mRecyclerView.setAdapter(mActionAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The flag is cleared even when the last row still has no view, so the focus
                // attempt after a scroll happens once.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mRequestFocusAfterScroll){
                    RecyclerView.ViewHolder viewHolder = getViewHolderAtLastAdapterPosition();
                    if (viewHolder != null){
                        viewHolder.itemView.requestFocus();
                    }
                    mRequestFocusAfterScroll = false;
                }
            }
        });

        mName = (EditText) findViewById(R.id.set_name);
        // NEXT moves the keyboard from the name field to rounds, and DONE on rounds ends input.
        mName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mRounds = (EditText) findViewById(R.id.set_reps);
        mRounds.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Merely focusing the rounds field counts as a change, so leaving afterwards shows the
        // keep or discard dialog even if the value is untouched.
        mRounds.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mChanged = true;
            }
        });

        findViewById(R.id.add_normal)
                .setOnClickListener(v -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(getCurrentFocus(), 0);
                    createNewAction(Action.Type.NORMAL);
                });
        View addLadder = findViewById(R.id.add_ladder);
        // When the preference is off, the ladder and random buttons are hidden. Their click
        // listeners are still attached.
        if (!PreferencesUtil.isLadderActionsEnabled(this)) {
            addLadder.setVisibility(View.GONE);
        }
        addLadder.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), 0);
            createNewAction(Action.Type.LADDER);
        });
        View addRandom = findViewById(R.id.add_random);
        if (!PreferencesUtil.isRandomActionsEnabled(this)){
            addRandom.setVisibility(View.GONE);
        }
        addRandom.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), 0);
            createNewAction(Action.Type.RANDOM);
        });

        // The delete button removes nothing; it only shows a toast explaining how to remove
        // actions.
        findViewById(R.id.delete)
                .setOnClickListener(v -> Toast.makeText(
                        getApplicationContext(), R.string.remove_instructions,
                        Toast.LENGTH_LONG).show());

        mSaveButton =
                (ImageButton) findViewById(R.id.save);
        // Save and the done check both save without playing, while play saves with startPlaying
        // set to true.
        mSaveButton.setOnClickListener(v -> saveAndFinish(false));

        mPlayImageButton = (ImageButton) findViewById(R.id.play);
        mPlayImageButton
                .setOnClickListener(v -> saveAndFinish(true));

        // Same path as the hardware back key in onKeyDown.
        findViewById(R.id.back_button).setOnClickListener(v -> alertRemove());

        mDoneButton = (ImageButton) findViewById(R.id.save_check);
        mDoneButton.setOnClickListener(v -> saveAndFinish(false));

        init();

        // Pins the dialog-style window to the top of the screen instead of centring it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        getWindow().setGravity(params.gravity);
	}

    @Override
	protected void onPause() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
        super.onPause();
    }

    private void init() {
        // The pick and workout types swap save and play for the single done check. The other types
        // keep the layout's default visibility.
        switch (mSetType) {
            case TYPE_PICK_SET:
            case TYPE_WORKOUT_NEW:
            case TYPE_WORKOUT_EDIT:
                mSaveButton.setVisibility(View.GONE);
                mPlayImageButton.setVisibility(View.GONE);
                mDoneButton.setVisibility(View.VISIBLE);
                break;
        }
        mName.setText(mSet.name);
        // A rounds value of 0 leaves the field empty, and an empty field is read back as 1 when
        // saving.
        if (mSet.rounds != 0){
            mRounds.setText(String.valueOf(mSet.rounds));
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Flushes pending row edits from the adapter into mSet before it is parcelled. An empty
        // rounds field becomes 1, so "" gives 1 and "5" gives 5.
        mActionAdapter.onSave();
        mSet.name = mName.getText().toString();
        mSet.rounds = TextUtils.isEmpty(mRounds.getText()) ? 1 : Integer.valueOf(mRounds.getText().toString());
        outState.putParcelable(INTENT_EXTRA_SET, mSet);
		outState.putBoolean(INTENT_EXTRA_CHANGED, mChanged || mActionAdapter.hasChanged());
		outState.putString(INTENT_EXTRA_OLD_NAME, mOldName);
        super.onSaveInstanceState(outState);
	}

    private boolean hasChanged(){
        // Renaming counts only if the text differs from mOldName, so retyping the same name "Legs"
        // over "Legs" is not a change.
        return mChanged || !mOldName.equals(mName.getText().toString()) || mActionAdapter.hasChanged();
    }

	private void createNewAction(Action.Type type){
		// The 20 ms delay lets the list lay out the new row before its view is searched for.
		mActionAdapter.addNew(1337, type);

        new Handler().postDelayed(() -> {
			RecyclerView.ViewHolder viewHolder = getViewHolderAtLastAdapterPosition();
			if (viewHolder != null){
				viewHolder.itemView.requestFocus();
			} else {
				mRecyclerView.smoothScrollToPosition(mActionAdapter.getItemCount() - 1);
				mRequestFocusAfterScroll = true;
			}
		}, 20);
	}

	private RecyclerView.ViewHolder getViewHolderAtLastAdapterPosition(){
		// Only attached child views are scanned, so null comes back when the last adapter item is
		// off screen or not laid out yet.
		for (int c = 0; c < mRecyclerView.getChildCount(); c++) {
			View child = mRecyclerView.getChildAt(c);
			if (mActionAdapter.getItemCount() - 1 == mRecyclerView.getChildAdapterPosition(child)){
				return mRecyclerView.getChildViewHolder(child);
			}
		}
		return null;
	}

	protected void saveAndFinish(boolean startPlaying) {
        Intent intent = getIntent();
        intent.putExtras(intent);
        // Same flush as onSaveInstanceState, but an empty name is replaced with "New Set".
        mActionAdapter.onSave();
        mSet.name = mName.getText().toString();
        if(TextUtils.isEmpty(mSet.name)) {
            mSet.name = "New Set";
        }
		// With no actions, the result code is 2 and the edited set is not written into the
		// returned intent.
		if (mSet.actions.size() == 0){
            Toast.makeText(getBaseContext(), R.string.nothing_saved_hint, Toast.LENGTH_LONG).show();
			setResult(2, intent);
		} else {
            // Rounds are applied before calculateMeta, so the meta is computed from the final
            // actions and rounds.
            mSet.setRounds(TextUtils.isEmpty(mRounds.getText()) ? 1 : Integer.valueOf(mRounds.getText().toString()));
            mSet.calculateMeta();
			intent.putExtra(INTENT_EXTRA_PICK, false);
			intent.putExtra(INTENT_EXTRA_SET, mSet);
            intent.putExtra(INTENT_EXTRA_PLAY, startPlaying);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key with true keeps the activity open until alertRemove decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alertRemove();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

	private void alertRemove() {
		// With nothing changed, the editor closes as cancelled without any dialog.
		if (!hasChanged()){
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}

		String msg;
		String positive;
		// Both "new" types use the add-to-workout positive label with different messages. Every
		// other type asks whether to keep changes.
		if (mSetType == SetEditActivity.TYPE_WORKOUT_NEW) {
			msg = getString(R.string.set_alert_dialog_add_to_workout);
			positive = getString(R.string.set_alert_dialog_add_to_workout_positive_button);
		} else if (mSetType == SetEditActivity.TYPE_SET_NEW) {
			msg = getString(R.string.set_alert_dialog_add);
			positive = getString(R.string.set_alert_dialog_add_to_workout_positive_button);
		} else {
			msg = getString(R.string.keep_changes_question);
			positive = getString(R.string.keep);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled from outside. Cancel only closes it and stays in the
		// editor, discard finishes as cancelled, and the positive button saves without playing.
		builder.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton(R.string.set_alert_dialog_cancel_button, (dialog, id) -> dialog.cancel())
			.setNeutralButton(R.string.discard, (dialog, id) -> {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            })
			.setPositiveButton(positive
                    , (dialog, id) -> saveAndFinish(false));
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A colour result is written into the action at INTENT_RESULT_POS; both extras default to
        // 0 when absent. Results other than OK are ignored.
        if (resultCode == RESULT_OK){
            mActionAdapter.actions.get(data.getIntExtra(INTENT_RESULT_POS, 0)).color = data.getIntExtra(INTENT_RESULT_COLOR, 0);
            mActionAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
