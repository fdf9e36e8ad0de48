package com.cydelia.atimer.seteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cydelia.atimer.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Moves between the screens of the editors as Android does, and types and drags in their lists.
 */
public final class Editors {

    /** Builds the activity that from started last, checked to be of class cls. */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        return build(from, cls).get();
    }

    /** As open, keeping the controller, so that the activity can be recreated as on a rotation. */
    public static <T extends Activity> ActivityController<T> build(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Hands the finished child's real result to the parent that started it. */
    public static void giveBack(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** Presses back_button, checks the keep-changes dialog and presses the given button. */
    public static void back(Activity editor, int button) {
        editor.findViewById(R.id.back_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.keep_changes_question), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    /** Clicks a save button and returns the extra the editor hands back with RESULT_OK. */
    public static <T extends Parcelable> T save(Activity editor, int button, String extra) {
        editor.findViewById(button).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getParcelableExtra(extra);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View row(Activity activity, int pos) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Focus first, then text, as a user types. */
    public static void type(Activity activity, int pos, int field, String text) {
        EditText view = row(activity, pos).findViewById(field);
        view.requestFocus();
        view.setText(text);
    }

    /** Moves the handle of row pos by dx, dy in small steps, lifts, and lets animations end. */
    public static void drag(Activity activity, int pos, int dx, int dy) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        View handle = row(activity, pos).findViewById(R.id.icon);
        float x = handle.getWidth() / 2f, y = handle.getHeight() / 2f;
        for (View v = handle; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long t = SystemClock.uptimeMillis();
        send(list, t, t, MotionEvent.ACTION_DOWN, x, y);
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 12;
        for (int i = 1; i <= steps; i++) {
            send(list, t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        send(list, t, t + 10 * steps + 10, MotionEvent.ACTION_UP, x + dx, y + dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A frame, as on a device: ItemTouchHelper drops its ended animations while drawing.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void send(View list, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
