/*
 * Base for lists whose rows can be dragged to reorder or swiped away from a handle view. The
 * adapter builds an ItemTouchHelper around an ItemDragDrop callback given this adapter, and
 * attaches it when the adapter is placed in a RecyclerView. onMove and onRemove, its listener
 * methods, only notify the view; subclasses override them to change their data first and then call
 * up. Each holder watches touches on its handle and chooses a drag or a swipe from the first
 * movement past the touch slop.
 */
package com.cydelia.atimer.seteditor;

import android.app.Activity;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class DragDropAdapter extends RecyclerView.Adapter<DragDropAdapter.ViewHolder> implements
        ItemDragDrop.ItemDragDropListener {
    protected LayoutInflater mInflater;

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    protected Activity mActivity;
    private float mTouchSlop;

    public DragDropAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
        mActivity = activity;
        mItemTouchHelper = new ItemTouchHelper(new ItemDragDrop(this));
        // Scaled touch slop in pixels; handle movement at or below it starts neither a drag nor a
        // swipe.
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // mRecyclerView is set only here, so holders must not get touch events before the adapter
        // is attached.
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        holder.bind(pos);
    }

    @Override
    public void onMove(int posFrom, int posTo) {
        notifyItemMoved(posFrom, posTo);
    }

    @Override
    public void onRemove(int pos) {
        notifyItemRemoved(pos);
    }

    public abstract class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnTouchListener {
        private float mStartX, mStartY;
        private boolean mItemTouchActivated;

        public ViewHolder(View itemView) {
            super(itemView);
            // Calls the abstract dragResource from the constructor, so a subclass must return an
            // id that does not depend on its own fields, which are not yet set at this point.
            itemView.findViewById(dragResource()).setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event on the handle is consumed, so the handle view gets no clicks of its own.
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mItemTouchActivated = false;
                    // Restores the normal scroll slop once the finger lifts or the gesture is
                    // cancelled.
                    mRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_DEFAULT);
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates stay fixed while the row view moves under the finger.
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    // Paging slop is the larger threshold, so the list needs more movement to
                    // start scrolling while the handle decides on a gesture.
                    mRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once a drag or swipe has started, further moves are left to the
                    // ItemTouchHelper.
                    if (mItemTouchActivated) return true;
                    int deltaX = Math.abs((int) (event.getRawX() - mStartX));
                    int deltaY = Math.abs((int) (event.getRawY() - mStartY));
                    // The vertical test runs first: past the slop on y starts a drag, otherwise
                    // past it on x starts a swipe; with a slop of 16 px, a move of 20 right and 20
                    // down starts a drag.
                    if (deltaY > mTouchSlop) {
                        mItemTouchHelper.startDrag(this);
                        mItemTouchActivated = true;
                    } else if (deltaX > mTouchSlop) {
                        mItemTouchHelper.startSwipe(this);
                        mItemTouchActivated = true;
                    }
                    break;
            }
            return true;
        }

        protected abstract int dragResource();
        protected abstract void bind(int pos);
    }
}
