/*
 * Backs the set editor's list: each row edits one Action of the set's list in place, and the
 * adapter adds, removes and reorders those entries as its base class reports drags and swipes.
 * Text edits reach the model only when a field loses focus, or when onSave flushes the field that
 * still holds focus; the focused field carries its row position as a tag, which onRemove and
 * onMove keep in step with the list. The color button starts ColorDialog for a result keyed by row
 * position, and the row's menu and labels toggle skipLast and pauseAfter. hasChanged reports
 * whether any field has ever gained focus.
 */
package com.cydelia.atimer.seteditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.LadderAction;
import com.cydelia.atimer.data.NormalAction;
import com.cydelia.atimer.data.RandomAction;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.utils.PreferencesUtil;

import java.util.ArrayList;

public class ActionAdapter extends DragDropAdapter {
    /**
     * The same list object as the set's actions, so every add, remove, move or edit here changes
     * the Set directly.
     */
    public ArrayList<Action> actions;

    /**
     * Field that most recently gained focus; its tag is the row index whose action its text is
     * written into.
     */
    private EditText mCurrentFocus;
    /**
     * Set whenever any field gains focus and never reset in this class, so it means a field was
     * touched, not that a value differs.
     */
    private boolean mChanged;

    public ActionAdapter(Activity activity, Set set) {
        super(activity);
        actions = set.actions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActionViewHolder(mInflater.inflate(R.layout.action, parent, false));
    }

    /**
     * Call before saving the set: the focused field has not lost focus, so its text would not yet
     * be in the action.
     */
    public void onSave() {
        if (mCurrentFocus == null) return;
        clearFocus(mCurrentFocus, (Integer) mCurrentFocus.getTag());
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    /**
     * Appends a default action of the given type at the end of the list.
     */
    public void addNew(int color, Action.Type type) {
        switch (type) {
            case NORMAL:
                actions.add(new NormalAction());
                break;
            case LADDER:
                actions.add(new LadderAction());
                break;
            case RANDOM:
                actions.add(new RandomAction());
                break;
        }

        // The full refresh also rebinds the former last row, so its seconds field switches from
        // IME_ACTION_DONE to IME_ACTION_NEXT.
        notifyDataSetChanged();
    }

    @Override
    public void onRemove(int position) {
        // The rows below move up one, and the focused field's tag with them.
        if (mCurrentFocus != null) {
            int focuspos = (Integer) mCurrentFocus.getTag();
            // For example, with focus on row 5 and row 2 removed, the tag becomes 4.
            if (focuspos > position) mCurrentFocus.setTag(focuspos - 1);
        }
        actions.remove(position);
        // The list is changed before the base class notifies the view, so the RecyclerView sees
        // the new size.
        super.onRemove(position);
    }

    public boolean hasChanged() {
        return mChanged;
    }

    @Override
    public void onMove(int posFrom, int posTo) {
        if (mCurrentFocus != null) {
            int focuspos = (Integer) mCurrentFocus.getTag();
            // Only the two endpoints are remapped, as a swap: with a move from 3 to 4, a tag of 3
            // becomes 4 and a tag of 4 becomes 3.
            if (focuspos == posFrom || focuspos == posTo) {
                mCurrentFocus.setTag(focuspos == posFrom ? posTo : posFrom);
            }
        }
        // Removing and then inserting at posTo moves the entry and shifts the entries between the
        // two positions by one.
        Action action = actions.remove(posFrom);
        actions.add(posTo, action);

        super.onMove(posFrom, posTo);
    }

    /**
     * Writes one field's text into the action at row tag, choosing the setter by the field's view
     * id; each primary field and its alt field share a setter, since bind shows only one of the
     * pair for a given action type.
     */
    private void clearFocus(EditText view, int tag) {
        // Skips a tag that points past the end, e.g. focus on the last of five rows and that row
        // removed leaves tag 4 with a size of 4.
        if (view == null || actions.size() <= tag) return;
        switch (view.getId()) {
            case R.id.name_value:
                actions.get(tag).name = view.getText().toString();
                break;
            case R.id.minute_value:
            case R.id.minute_value_alt:
                // Empty text is stored as 0, mirroring bind, which shows 0 as an empty field; any
                // other text goes through Integer.valueOf, which throws on text that is not a
                // plain integer.
                if (TextUtils.isEmpty(view.getText()))
                    actions.get(tag).setMinutesPrimary(0);
                else
                    actions.get(tag).setMinutesPrimary(Integer.valueOf(view.getText().toString()));
                break;
            case R.id.second_value:
            case R.id.second_value_alt:
                if (TextUtils.isEmpty(view.getText()))
                    actions.get(tag).setSecondsPrimary(0);
                else
                    actions.get(tag).setSecondsPrimary(Integer.valueOf(view.getText().toString()));
                break;
            case R.id.minute_value_secondary:
                if (TextUtils.isEmpty(view.getText()))
                    actions.get(tag).setMinutesSecondary(0);
                else
                    actions.get(tag).setMinutesSecondary(Integer.valueOf(view.getText().toString()));
                break;
            case R.id.second_value_secondary:
                if (TextUtils.isEmpty(view.getText()))
                    actions.get(tag).setSecondsSecondary(0);
                else
                    actions.get(tag).setSecondsSecondary(Integer.valueOf(view.getText().toString()));
                break;
        }
    }

    /**
     * False only for the manufacturer string checked here on API level N or later; on such devices
     * the focus listener leaves the name field's single-line mode alone.
     */
    private static boolean supportsSingleLine() {
        return !"samsung".equals(Build.MANUFACTURER.toLowerCase()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Holds one row's views and wires their listeners once, at creation; anything that depends on
     * the row is read through getAdapterPosition when an event fires, or set in bind, since a
     * holder is reused across rows.
     */
    class ActionViewHolder extends ViewHolder {
        private EditText mName;
        private ImageButton mColor;
        private EditText mMinutesPrimary;
        private EditText mMinutesAlt;
        private EditText mMinutesSecondary;
        private EditText mSecondsPrimary;
        private EditText mSecondsAlt;
        private EditText mSecondsSecondary;
        private TextView mDotsPrimary;
        private TextView mExplanation;
        private TextView mSkipLast;
        private TextView mPauseAfter;
        private View mSecondLine;
        private View mThirdLine;

        public ActionViewHolder(View itemView) {
            super(itemView);
            mName = (EditText) itemView.findViewById(R.id.name_value);
            mName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mName.setNextFocusRightId(R.id.minute_value);
            mName.setNextFocusDownId(R.id.minute_value);
            mName.setOnFocusChangeListener(mFocusListener);

            mColor = (ImageButton) itemView.findViewById(R.id.color);
            // The row position goes out as the pos extra, and ColorDialog returns it as pos next
            // to the chosen color, so the result can be matched to its action.
            mColor.setOnClickListener(v -> {
                Intent intent = new Intent(mActivity, ColorDialog.class);
                intent.putExtra("pos", getAdapterPosition());
                mActivity.startActivityForResult(intent, 0);
            });

            mMinutesPrimary = (EditText) itemView.findViewById(R.id.minute_value);
            mMinutesPrimary.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mMinutesPrimary.setOnFocusChangeListener(mFocusListener);
            mDotsPrimary = (TextView) itemView.findViewById(R.id.time_dots);
            mSecondsPrimary = (EditText) itemView.findViewById(R.id.second_value);
            mSecondsPrimary.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mSecondsPrimary.setOnFocusChangeListener(mFocusListener);

            mSecondLine = itemView.findViewById(R.id.second_line);
            mMinutesAlt = (EditText) itemView.findViewById(R.id.minute_value_alt);
            mMinutesAlt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mMinutesAlt.setOnFocusChangeListener(mFocusListener);
            mSecondsAlt = (EditText) itemView.findViewById(R.id.second_value_alt);
            mSecondsAlt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mSecondsAlt.setOnFocusChangeListener(mFocusListener);
            mMinutesSecondary = (EditText) itemView.findViewById(R.id.minute_value_secondary);
            mMinutesSecondary.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mMinutesSecondary.setOnFocusChangeListener(mFocusListener);
            mSecondsSecondary = (EditText) itemView.findViewById(R.id.second_value_secondary);
            mSecondsSecondary.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mSecondsSecondary.setOnFocusChangeListener(mFocusListener);
            mExplanation = (TextView) itemView.findViewById(R.id.explanation);

            View more = itemView.findViewById(R.id.more);
            // The overflow button is hidden when both preferences are off; the check runs only
            // when a holder is built, so a later preference change reaches only new holders.
            if (!PreferencesUtil.isPauseAfterEnabled(itemView.getContext()) &&
                    !PreferencesUtil.isSkipLastEnabled(itemView.getContext())) {
                more.setVisibility(View.GONE);
            }
            more.setOnClickListener(v -> showPopup(v, getAdapterPosition()));

            mSkipLast = (TextView) itemView.findViewById(R.id.skip_last);
            // Tapping a visible label turns its option off, and the full refresh rebinds the row
            // so the label, and the third line if nothing else is set, disappear.
            mSkipLast.setOnClickListener(v -> {
                actions.get(getAdapterPosition()).skipLast = false;
                notifyDataSetChanged();
            });

            mPauseAfter = (TextView) itemView.findViewById(R.id.pause_after);
            mPauseAfter.setOnClickListener(v -> {
                actions.get(getAdapterPosition()).pauseAfter = false;
                notifyDataSetChanged();
            });

            mThirdLine = itemView.findViewById(R.id.third_row);
        }

        private void showPopup(View v, int pos) {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.action_actions, popupMenu.getMenu());
            // An option is offered only if it is off for this action and enabled in the
            // preferences, so the menu only turns options on and the labels turn them off.
            if (actions.get(pos).skipLast || !PreferencesUtil.isSkipLastEnabled(v.getContext())) {
                popupMenu.getMenu().findItem(R.id.skip_last).setVisible(false);
            }
            if (actions.get(pos).pauseAfter || !PreferencesUtil.isPauseAfterEnabled(v.getContext()))
                popupMenu.getMenu().findItem(R.id.pause_after).setVisible(false);
            // pos is the position captured when the menu was opened, not read again at click time.
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.skip_last:
                        actions.get(pos).skipLast = true;
                        notifyDataSetChanged();
                        break;
                    case R.id.pause_after:
                        actions.get(pos).pauseAfter = true;
                        notifyDataSetChanged();
                        break;
                }
                return true;
            });
            popupMenu.show();
        }

        /**
         * Shared by every editable field of the row: on gain it records the field and its current
         * row, on loss it writes the field's text into that row's action. The tag is set at focus
         * time, not in bind, and from then on onRemove and onMove keep it current.
         */
        private View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText view = (EditText) v;
                if (hasFocus) {
                    if (supportsSingleLine() && view == mName) {
                        // While focused, the name may wrap onto several lines and its whole text
                        // is selected; losing focus puts it back on one line.
                        mName.setSingleLine(false);
                        mName.selectAll();
                    }
                    mChanged = true;
                    view.setTag(getAdapterPosition());
                    mCurrentFocus = view;
                } else {
                    if (supportsSingleLine() && view == mName) mName.setSingleLine();
                    clearFocus(view, (int) view.getTag());
                    // Cleared only while it still points at this field, so a field that has
                    // already taken focus is not forgotten.
                    if (mCurrentFocus == view) mCurrentFocus = null;
                }
            }
        };

        @Override
        protected int dragResource() {
            // The row's icon is the handle whose touches start drags and swipes in the base
            // holder.
            return R.id.icon;
        }

        @Override
        protected void bind(int pos) {
            Action action = actions.get(pos);
            mName.setText(action.name);
            if (action instanceof NormalAction) {
                mMinutesPrimary.setText(action.getMinutesPrimary() == 0 ? "" :
                        String.valueOf(action.getMinutesPrimary()));
                mSecondsPrimary.setText(action.getSecondsPrimary() == 0 ? "" :
                        String.valueOf(action.getSecondsPrimary()));
            } else {
                // A value of -1 from getShortName or getSmallIcon skips setting that text or
                // drawable.
                if (action.getShortName() != -1)
                    mExplanation.setText(action.getShortName());
                if (action.getSmallIcon() != -1)
                    mExplanation.setCompoundDrawablesWithIntrinsicBounds(action.getSmallIcon(),
                            0, 0, 0);
                mMinutesAlt.setText(action.getMinutesPrimary() == 0 ? "" :
                        String.valueOf(action.getMinutesPrimary()));
                mSecondsAlt.setText(action.getSecondsPrimary() == 0 ? "" :
                        String.valueOf(action.getSecondsPrimary()));
                mMinutesSecondary.setText(action.getMinutesSecondary() == 0 ? "" :
                        String.valueOf(action.getMinutesSecondary()));
                mSecondsSecondary.setText(action.getSecondsSecondary() == 0 ? "" :
                        String.valueOf(action.getSecondsSecondary()));
            }
            boolean normalAction = action instanceof NormalAction;
            mMinutesPrimary.setVisibility(normalAction ? View.VISIBLE : View.GONE);
            mSecondsPrimary.setVisibility(normalAction ? View.VISIBLE : View.GONE);
            mDotsPrimary.setVisibility(normalAction ? View.VISIBLE : View.GONE);
            mSecondLine.setVisibility(normalAction ? View.GONE : View.VISIBLE);
            // A stored color of 0 is drawn as white.
            int color = action.color != 0 ? action.color : Color.WHITE;
            mColor.setImageDrawable(new ColorDrawable(color));

            // Only the last row's seconds field gets Done on the keyboard; every other row's gets
            // Next.
            if (pos == actions.size() - 1)
                mSecondsPrimary.setImeOptions(EditorInfo.IME_ACTION_DONE);
            else
                mSecondsPrimary.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            // The third line is shown when either flag is set, with one label for each flag that
            // is set.
            mThirdLine.setVisibility(action.pauseAfter || action.skipLast ?
                    View.VISIBLE : View.GONE);
            mPauseAfter.setVisibility(action.pauseAfter ? View.VISIBLE : View.GONE);
            mSkipLast.setVisibility(action.skipLast ? View.VISIBLE : View.GONE);
        }
    }
}
