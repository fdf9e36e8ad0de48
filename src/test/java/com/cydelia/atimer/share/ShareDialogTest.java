/*
 * Builds a two-set workout, plays it from the main screen to its end on the main looper's clock,
 * unlocks and presses the share button, then drives the share screen. It covers sharing as text,
 * sharing as a picture, and picture sources that fail. Shared content is checked on the
 * ACTION_SEND that shared() unpacks from the chooser intent. The write permission is granted per
 * test, only where a picture is made.
 */
package com.cydelia.atimer.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.timer.PlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Shares a workout that the timer has finished, as text and as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cydelia.atimer.timer") // the timer's clock follows the looper
public class ShareDialogTest {

    /**
     * Robolectric application, set before each test and used for the database, permissions and
     * package manager.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HostData.link(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainScreen.addSounds();
    }

    /**
     * Every action gets the colour yellow. timeSecondary is -1 for the normal action here and is
     * the second time of the ladder, for example 1 then 2.
     */
    private static Action action(Action.Type type, String name, int time, int timeSecondary) {
        Action action = Action.create(type);
        action.name = name;
        action.color = Color.YELLOW;
        action.time = time;
        action.timeSecondary = timeSecondary;
        return action;
    }

    /**
     * Stores a workout, plays it from the main screen to its end, unlocks the share button (20
     * quick taps on the time) and opens the share screen with it.
     */
    private ShareDialog finishWorkoutAndOpenShare() throws Exception {
        // Warm is one round of a 2-second Run; Climb is two rounds of a ladder Steps from 1 to 2;
        // both go into the workout "Morning".
        Set warm = new Set();
        warm.name = "Warm";
        warm.rounds = 1;
        warm.addAction(action(Action.Type.NORMAL, "Run", 2, -1));
        Set climb = new Set();
        climb.name = "Climb";
        climb.rounds = 2;
        climb.addAction(action(Action.Type.LADDER, "Steps", 1, 2));
        Workout workout = new Workout();
        workout.name = "Morning";
        workout.addSet(warm);
        workout.addSet(climb);
        DatabaseAdapter db = new DatabaseAdapter(mApp);
        db.open();
        db.createWorkout(workout);
        db.close();

        // The workout is played from the workouts list of a freshly started main screen.
        PlayActivity play = MainScreen.play(MainScreen.start().get(), R.id.workouts);
        play.findViewById(R.id.pause_button2).performClick();
        // Ten one-second steps of looper time carry the timer past its end; the visible share
        // button checked below confirms that it finished.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Twenty taps on the remaining time, with no time passing between them, unlock the share
        // button.
        for (int i = 0; i < 20; i++) {
            play.findViewById(R.id.time_left).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View share = play.findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // The share screen is started with a plain start, so its intent is taken from the
        // started-activity queue.
        return Robolectric.buildActivity(ShareDialog.class, shadowOf(play).getNextStartedActivity()).setup().get();
    }

    private static Intent shared(ShareDialog dialog) {
        // Sharing must go through a chooser whose wrapped intent is an ACTION_SEND; that inner
        // intent is returned.
        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void aFinishedWorkoutIsSharedAsItsSetsRoundsActionsAndTimes() throws Exception {
        ShareDialog dialog = finishWorkoutAndOpenShare();

        dialog.findViewById(R.id.share_as_text).performClick();

        Intent send = shared(dialog);
        assertEquals("text/plain", send.getType());
        assertEquals("Workout done - Morning", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Format traced: each set gives "Set n: name", then "rounds rounds", then one line per
        // action as "name - mm:ss". A ladder adds " - mm:ss(Ladder)", so Steps 1 to 2 reads "00:01
        // - 00:02(Ladder)". Sets are separated by a blank line.
        assertEquals("Set 1: Warm\n1 rounds\nRun - 00:02\n\n"
                        + "Set 2: Climb\n2 rounds\nSteps - 00:01 - 00:02(Ladder)\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFinishedWorkoutIsSharedAsAPictureOfTheScreen() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareDialog dialog = finishWorkoutAndOpenShare();
        View picture = dialog.findViewById(R.id.parent);

        dialog.findViewById(R.id.share).performClick();
        // Idled so the picture is written and the chooser started before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent send = shared(dialog);
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = dialog.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The decoded bitmap must be as wide as the R.id.parent view, so the picture is taken
            // from that view.
            assertEquals(picture.getWidth(), bitmap.getWidth());
            assertTrue(bitmap.getHeight() > 0);
        }
    }

    /**
     * A camera with no folder to write to, and a crop that wrote no picture, are reported and the
     * screen goes on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is not there decodes to no bitmap
    public void aPictureThatCannotBeHadIsReported() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "crop";
        cropper.activityInfo.name = "Crop";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setDataAndType(Uri.parse("content://pictures/1"), "image/*"),
                cropper);
        ShareDialog dialog = finishWorkoutAndOpenShare();
        String error = dialog.getString(R.string.share_error_camera);

        File folder = new File(Environment.getExternalStorageDirectory(), "aHIITtimer");
        // A plain file at the folder's path leaves the camera nowhere to write; the negative
        // button picks the camera.
        Files.write(folder.toPath(), new byte[0]);
        pictureFrom(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // The folder path is cleared, and the positive button picks the gallery; its answer with
        // the picture URI must start the crop.
        folder.delete();
        pictureFrom(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent gallery = shadowOf(dialog).getNextStartedActivityForResult().intent;
        shadowOf(dialog).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
        Intent crop = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // Toasts are reset so that the next assertion sees a toast from the crop answer alone.
        ShadowToast.reset();
        // A crop answer with no data wrote no picture and must give the same camera error, with
        // the screen left open.
        shadowOf(dialog).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
    }

    /** Taps the picture and picks the gallery (positive) or the camera (negative). */
    private static void pictureFrom(ShareDialog dialog, int button) {
        // Tapping the picture opens an alert dialog choosing the source; each step is idled so the
        // dialog exists before its button is pressed.
        dialog.findViewById(R.id.camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
