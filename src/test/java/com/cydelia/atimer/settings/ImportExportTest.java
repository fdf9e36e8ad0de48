/*
 * Tests import, export, backup and share by walking from the main screen's settings into the
 * import-and-export sub-screen, starting the chosen dialog activity from the intent it sends, and
 * answering its alert dialogs. Fixtures are written straight through DatabaseAdapter. Exported
 * files are opened as SQLite databases in the external "aHIITtimer" folder, and their name columns
 * are read back in _id order. The helpers dialog, check, press and name all act on the latest
 * AlertDialog after idling the main looper, so each step sees the dialog the previous step opened.
 * waitFor polls with real sleeps for results that are not ready after one idle, such as file lists
 * and the end of an import.
 */
package com.cydelia.atimer.settings;

import static com.cydelia.atimer.settings.SettingsTest.click;
import static com.cydelia.atimer.settings.SettingsTest.openSettings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydelia.atimer.HostData;
import com.cydelia.atimer.MainActivity;
import com.cydelia.atimer.MainScreen;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.IWorkout;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.database.DatabaseAdapter;
import com.cydelia.atimer.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Import, export, backup and share of the database, from the main screen's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * App folder on the emulated external storage, where exports are written and where the import
     * and share lists look.
     */
    private File mFolder;
    /**
     * Main screen and settings screen are set by openEntry and kept, so the import test can hand
     * results back up that chain.
     */
    private ActivityController<MainActivity> mMain;
    private Preferences mPreferences;

    @Before
    public void setUp() throws Exception {
        HostData.link(RuntimeEnvironment.getApplication());
        // Storage is mounted and the write permission is granted before each test, so the dialogs
        // can reach the external folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mFolder = new File(Environment.getExternalStorageDirectory(), "aHIITtimer");
    }

    /** Stores sets and workouts (of one action each) named so in the app's database. */
    private static void store(String... names) {
        DatabaseAdapter adapter = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        adapter.open();
        // Names starting with "W" become a workout holding one set; any other name becomes a set.
        // Each set has 2 rounds and one NORMAL action "Run" of time 30. For example, store("S0",
        // "W0") gives one set named S0 and one workout named W0.
        for (String name : names) {
            Set set = new Set();
            set.name = name;
            set.rounds = 2;
            Action action = Action.create(Action.Type.NORMAL);
            action.name = "Run";
            action.time = 30;
            set.addAction(action);
            if (name.startsWith("W")) {
                Workout workout = new Workout();
                workout.name = name;
                workout.addSet(set);
                adapter.createWorkout(workout);
            } else {
                adapter.createSet(set);
            }
        }
        adapter.close();
    }

    private static List<String> names(File file, String table, String column) {
        List<String> names = new ArrayList<>();
        // Opens the exported file itself read-only; ordering by _id returns rows in the order they
        // were inserted.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query(table, new String[]{column}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        db.close();
        return names;
    }

    /** Main screen → settings → import and export → the entry with this key; the screen it starts. */
    private <T extends Activity> T openEntry(String key, Class<T> type) throws Exception {
        mMain = MainScreen.start();
        mPreferences = openSettings(mMain.get());
        // The main screen is paused and stopped, as it would be behind the settings screen, before
        // MainScreen.sync.
        mMain.pause().stop();
        MainScreen.sync(mMain.get());
        click(mPreferences.getListView(), "importexport");
        // "importexport" is a nested PreferenceScreen whose rows live in its own dialog, so the
        // second click searches that dialog's list.
        PreferenceScreen screen = (PreferenceScreen) mPreferences.findPreference("importexport");
        click(screen.getDialog().findViewById(android.R.id.list), key);
        // The entry's screen is started for result, so its intent is taken from the for-result
        // queue.
        Intent intent = shadowOf(mPreferences).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void check(int... rows) {
        for (int row : rows) {
            // Looks the latest dialog up again for each row, then taps the row at that index.
            dialog().getListView().performItemClick(null, row, row);
        }
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void name(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 5 seconds. Each pass sleeps 10 ms and then idles the main looper so that
        // posted results can run; once the deadline passes, the assertion fails with its message.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 5 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void exportWritesOnlyTheChosenSetsAndWorkouts() throws Exception {
        store("S0", "S1", "S2", "S3", "S4", "W0", "W1");
        openEntry("export", ExportDialog.class);

        // Five sets get a "select all" row first; the workouts do not.
        check(3);
        press(DialogInterface.BUTTON_POSITIVE);
        // Behind the select-all row, row 3 is S2. In the workout list, which has no such row, row
        // 1 is W1.
        check(1);
        press(DialogInterface.BUTTON_POSITIVE);
        name("mine");

        // The file name is the typed name plus ".ahiit", inside the app folder.
        File file = new File(mFolder, "mine.ahiit");
        assertEquals(List.of("S2"), names(file, "table_set", "set_name"));
        assertEquals(List.of("W1"), names(file, "table_workout", "workout"));
    }

    @Test
    public void exportWithoutSetsGoesStraightToTheWorkouts() throws Exception {
        store("W0");
        // With no sets, the export screen stays open and its first list is the workout list, where
        // row 0 is W0.
        assertFalse(openEntry("export", ExportDialog.class).isFinishing());
        check(0);
        press(DialogInterface.BUTTON_POSITIVE);
        name("w");
        assertEquals(List.of("W0"), names(new File(mFolder, "w.ahiit"), "table_workout", "workout"));
    }

    @Test
    public void backupKeepsEverythingAndRefusesAnExistingName() throws Exception {
        store("S0", "W0");
        // Backup asks for no selection, only a name, and the file must hold every stored set and
        // workout.
        ExportDialog export = openEntry("backup", ExportDialog.class);
        name("all");
        File file = new File(mFolder, "all.ahiit");
        assertEquals(List.of("S0"), names(file, "table_set", "set_name"));
        assertEquals(List.of("W0"), names(file, "table_workout", "workout"));

        store("S1");
        // Same intent, so a second backup with the name "all" must be refused with the exists
        // toast; the file keeps only S0 even though S1 is now stored.
        Robolectric.buildActivity(ExportDialog.class, export.getIntent()).setup();
        name("all");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.export_dialog_file_exists_error),
                ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("S0"), names(file, "table_set", "set_name"));
    }

    @Test
    public void anExportThatCannotWriteItsFileSaysSo() throws Exception {
        store("S0");
        // A file where the export folder should be
        Files.write(mFolder.toPath(), new byte[0]);
        openEntry("backup", ExportDialog.class);
        // Writing under a path that is a plain file fails, and that failure must show as the
        // export-failed toast.
        name("all");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.export_dialog_export_failed),
                ShadowToast.getTextOfLatestToast());
    }

    /** With the search limited to the app's folder and no folder yet, both lists stay open, empty. */
    @Test
    public void importAndShareListNothingWhenTheirFolderIsMissing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ImportDialog.INTENT_IMPORT_SEARCH, true).commit();
        for (Class<? extends Activity> type : List.of(ImportDialog.class, ShareDialog.class)) {
            // Each pass starts a fresh main screen and opens the import or share entry by its key.
            Activity dialog = openEntry(type == ImportDialog.class ? "import" : "share", type);
            TextView text = dialog.findViewById(R.id.text);
            // The status text turns to select_file once listing is done; waiting for it keeps the
            // count check from running on a list still being filled.
            waitFor(() -> dialog.getString(R.string.select_file).equals(text.getText().toString()));
            assertFalse(dialog.isFinishing());
            assertEquals(0, ((ListView) dialog.findViewById(android.R.id.list)).getCount());
        }
    }

    @Test
    public void importTakesTheChosenSetsAndWorkoutsIntoTheMainScreenAndCancelLeavesAll() throws Exception {
        store("Imp A", "Imp B", "Win");
        mFolder.mkdirs();
        // The database is copied as in.ahiit while it holds Imp A and Imp B as sets and Win as a
        // workout.
        Files.copy(new File(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_NAME).toPath(),
                new File(mFolder, "in.ahiit").toPath());
        DatabaseAdapter adapter = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        adapter.open();
        // The deletes by set ids 1 and 2 and workout id 1 target the rows just stored in a fresh
        // database, so the main screen starts without what the file holds.
        for (int id = 1; id <= 2; id++) {
            adapter.deleteSet(id);
        }
        adapter.deleteWorkout(1);
        adapter.close();
        ImportDialog importDialog = openEntry("import", ImportDialog.class);
        ListView files = importDialog.findViewById(android.R.id.list);
        // The single file listed is in.ahiit.
        waitFor(() -> files.getAdapter().getCount() == 1);
        // The dialog screens' window is dark under the theme's light text.
        int background = ((ColorDrawable) importDialog.getWindow().getDecorView().getBackground()).getColor();
        // The window must be dark (luminance under 0.2) and the status text light (over 0.6).
        assertTrue(Color.luminance(background) < 0.2f);
        assertTrue(Color.luminance(((TextView) importDialog.findViewById(R.id.text)).getCurrentTextColor()) > 0.6f);

        files.performItemClick(null, 0, 0);
        // Cancelling at the first list shows the cancelled toast and keeps the screen open for a
        // second try.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(importDialog.getString(R.string.import_dialog_import_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(importDialog.isFinishing());

        files.performItemClick(null, 0, 0);
        // The set list here has no select-all row, so row 1 is Imp B; in the workout list that
        // follows, row 0 is Win.
        check(1);
        press(DialogInterface.BUTTON_POSITIVE);
        check(0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(importDialog::isFinishing);

        // Results are passed back by hand: the import screen's result goes to settings, back is
        // pressed, and the settings result goes to the main screen, which must then list only Imp
        // B and Win.
        shadowOf(mPreferences).receiveResult(importDialog.getIntent(), shadowOf(importDialog).getResultCode(),
                shadowOf(importDialog).getResultIntent());
        mPreferences.onBackPressed();
        MainActivity main = mMain.get();
        shadowOf(main).receiveResult(mPreferences.getIntent(), shadowOf(mPreferences).getResultCode(),
                shadowOf(mPreferences).getResultIntent());
        ListView sets = main.findViewById(R.id.sets);
        ListView workouts = main.findViewById(R.id.workouts);
        MainScreen.waitFor(main, () -> sets.getCount() == 1 && workouts.getCount() == 1);
        assertEquals("Imp B", ((IWorkout) sets.getItemAtPosition(0)).getName());
        assertEquals("Win", ((IWorkout) workouts.getItemAtPosition(0)).getName());
    }

    @Test
    public void shareSendsABackupFileFromAnyFolderThroughTheChooserAsAContentUri() throws Exception {
        // The file sits in Download, not the app folder, and no search preference is set, yet the
        // share list must still find it.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        Files.write(new File(downloads, "received.ahiit").toPath(), new byte[]{1, 2, 3});
        ShareDialog share = openEntry("share", ShareDialog.class);
        ListView files = share.findViewById(android.R.id.list);
        waitFor(() -> files.getAdapter().getCount() == 1);

        files.performItemClick(null, 0, 0);

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent must grant read access to its content URI; reading that URI back must
        // return the three bytes written.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = share.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }
}
