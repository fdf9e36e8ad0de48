package com.cydelia.atimer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that ignores touch: only the timer moves it.
 */
public class NoTouchGallery extends Gallery {

    public NoTouchGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Selects the position and lays the items out around it at once; setSelection(int) alone
     * waits for the next layout pass.
     */
    public void setSelectionBugfix(int position, boolean animate) {
        setSelection(position, animate);
    }
}
