package com.cydelia.atimer.seteditor;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Passes a drag's moves to onMove and a swipe to onRemove. Long press and item-view swipe are
 * off, because the row's handle starts both by hand.
 */
public class ItemDragDrop extends ItemTouchHelper.Callback {
    private ItemDragDropListener mListener;

    public ItemDragDrop(ItemDragDropListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        mListener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mListener.onRemove(viewHolder.getAdapterPosition());
    }

    public interface ItemDragDropListener {
        void onMove(int posFrom, int posTo);
        void onRemove(int pos);
    }
}
