/*
 * Binds each set of a workout to a row in a drag-and-drop list, showing its name and total time.
 * Edit and copy taps are forwarded to a listener along with the row's position. Removals and moves
 * are applied to the very workout object the caller passed in, so the caller sees them directly.
 * The inner holder reads the adapter's workout and listener fields.
 */
package com.cydelia.atimer.workouteditor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.seteditor.DragDropAdapter;

public class SetAdapter extends DragDropAdapter {
    private Workout mWorkout;
    private SetAdapterClickListener mListener;

    public SetAdapter(Activity activity, Workout workout, SetAdapterClickListener listener) {
        super(activity);
        mWorkout = workout;
        mListener = listener;
    }

    @Override
    public DragDropAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SetViewHolder(
                mInflater.inflate(R.layout.set, parent, false)
        );
    }

    @Override
    public int getItemCount() {
        return mWorkout.size();
    }

    /**
     * The workout is changed at the same index before the base class handles the position, so list
     * and data stay in step.
     */
    @Override
    public void onRemove(int position) {
        mWorkout.remove(position);
        super.onRemove(position);
    }

    /**
     * Moves the set inside the workout first, then lets the base class handle the same positions.
     */
    @Override
    public void onMove(int fromPosition, int toPosition) {
        mWorkout.move(fromPosition, toPosition);
        super.onMove(fromPosition, toPosition);
    }

    /**
     * Callers tell the two buttons apart by the clicked view's id, since both report only the
     * position.
     */
    interface SetAdapterClickListener {
        void onAdapterClickListener(int position, View view);
    }

    /**
     * Non-static so it can reach the adapter's workout and listener.
     */
    class SetViewHolder extends DragDropAdapter.ViewHolder {
        private ImageButton mEdit;
        private ImageButton mCopy;
        private TextView mTime;
        private TextView mName;

        public SetViewHolder(View itemView) {
            super(itemView);

            mEdit = (ImageButton) itemView.findViewById(R.id.edit);
            mCopy = (ImageButton) itemView.findViewById(R.id.copy);
            mName = (TextView) itemView.findViewById(R.id.set_name);
            mTime = (TextView) itemView.findViewById(R.id.time);

            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so it reflects drags and removals
                    // made since the row was bound.
                    mListener.onAdapterClickListener(getAdapterPosition(), v);
                }
            });

            mCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAdapterClickListener(getAdapterPosition(), v);
                }
            });
        }

        @Override
        protected void bind(int position) {
            long minTime = mWorkout.getSet(position).getTotalTimeMin();
            long maxTime = mWorkout.getSet(position).getTotalTimeMax();
            // A single time when min and max totals match, otherwise "min - max", both formatted
            // by fixTime.
            String time = Workout.fixTime(minTime, false) +
                    (minTime != maxTime ? " - " + Workout.fixTime(maxTime, false) : "");
            mTime.setText(time);
            mName.setText(mWorkout.getSet(position).name);
        }

        @Override
        protected int dragResource() {
            return R.id.icon;
        }
    }
}
