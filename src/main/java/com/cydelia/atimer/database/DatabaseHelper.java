/*
 * Prepares the app's SQLite file from a database bundled in the assets and brings it up to the
 * current columns. createDatabase is the entry point: it probes the file read-only, copies the
 * asset in when the probe fails, then adds any columns the file lacks, testing one sample column
 * per batch. openDatabase then opens the file at the fixed path read-write and keeps that handle
 * so close can release it along with the helper's own connections. onCreate and onUpgrade are
 * empty, so the schema changes only through the asset and updateDatabase, never through the
 * version number.
 */
package com.cydelia.atimer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.cydelia.atimer.data.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Joined with DATABASE_NAME it gives the one file that checkDatabase probes, copyDatabase
     * writes and openDatabase opens.
     */
    public static final String DATABASE_PATH = Environment.getDataDirectory()
            + "/data/com.cydelia.atimer/databases/";
    /**
     * Used both as the file name under DATABASE_PATH and as the asset name copyDatabase reads, so
     * the bundled database and the installed file share one name.
     */
    public static final String DATABASE_NAME = "data";

    /**
     * Handle from the latest openDatabase call, kept so close can shut it as well.
     */
    private SQLiteDatabase mDatabase;
    private Context mContext;
    /**
     * Handed to the helper, but with onCreate and onUpgrade empty, raising it changes no schema;
     * new columns have to be added in updateDatabase.
     */
    private static final int DATABASE_VERSION = 6;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Opens a connection of its own directly on the file, apart from the helper's cached one;
     * createDatabase must have run first so the file exists, or the open throws. Each call
     * replaces the stored handle.
     */
    SQLiteDatabase openDatabase() throws SQLException {
        mDatabase = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null,
                SQLiteDatabase.OPEN_READWRITE);
        return mDatabase;
    }

    @Override
    public void close() {
        // Guarded because openDatabase may never have been called, or its handle may already be
        // closed.
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }

        super.close();
    }

    /**
     * If the file already opens, only the missing columns are added. Otherwise the asset is copied
     * over the file first. A failed copy is logged, the file is removed so that the next start
     * copies again, and an SQLException is thrown.
     */
    void createDatabase() {
        if (checkDatabase()) {
            updateDatabase();
        } else {
            // Opening through the helper makes the databases directory and a file at the target
            // path, so the FileOutputStream in copyDatabase has somewhere to write; the connection
            // is closed before the copy overwrites that file.
            SQLiteDatabase db_Read = getReadableDatabase();
            db_Read.close();
            try {
                copyDatabase();
            } catch (IOException e) {
                Crashlytics.logException(e);
                SQLiteDatabase.deleteDatabase(new File(DATABASE_PATH + DATABASE_NAME));
                throw new SQLException("Copying the database failed", e);
            }
            // A fresh copy gets the same column check as an existing file, since the asset itself
            // may lack some columns.
            updateDatabase();
        }
        // Leaves the helper holding a cached writable connection; a version mismatch reaches only
        // the empty onCreate or onUpgrade, so the only effect is stamping DATABASE_VERSION on the
        // file.
        getWritableDatabase();
    }

    private void updateDatabase() {
        SQLiteDatabase database = getReadableDatabase();
        // The query is run only so the cursor exposes the column names; getColumnIndex returns -1
        // for a column that is absent. One probe column stands for each batch: color for the two
        // color columns, type for everything added alongside it.
        Cursor cursor = database.rawQuery("SELECT * FROM table_set_main", null);
        if (cursor.getColumnIndex("color") == -1) {
            database.execSQL("ALTER TABLE table_set_main ADD COLUMN color INT");
            database.execSQL("ALTER TABLE table_workout_main ADD COLUMN color INT");
        }
        // Every statement in this batch runs together, so the probe holds only if these columns
        // were always added as a group; a file holding some but not all of them would make ALTER
        // TABLE throw on the duplicate.
        if (cursor.getColumnIndex("type") == -1) {
            // Existing rows get NORMAL's ordinal in the new type column, so rows stored before it
            // existed are tagged as normal actions.
            database.execSQL("ALTER TABLE table_set_main ADD COLUMN type INT DEFAULT "
                    + Action.Type.NORMAL.ordinal());
            database.execSQL("ALTER TABLE table_workout_main ADD COLUMN type INT DEFAULT "
                    + Action.Type.NORMAL.ordinal());
            database.execSQL("ALTER TABLE table_set_main ADD COLUMN pause_after INT2 DEFAULT 0");
            database.execSQL("ALTER TABLE table_workout_main ADD COLUMN pause_after INT2 DEFAULT 0");
            database.execSQL("ALTER TABLE table_set_main ADD COLUMN skip_last INT2 DEFAULT 0");
            database.execSQL("ALTER TABLE table_workout_main ADD COLUMN skip_last INT2 DEFAULT 0");
            database.execSQL("ALTER TABLE table_set_main ADD COLUMN time_extra INT DEFAULT -1");
            database.execSQL("ALTER TABLE table_workout_main ADD COLUMN time_extra INT DEFAULT -1");
            database.execSQL("ALTER TABLE table_workout ADD COLUMN set_count INT DEFAULT -1");
            database.execSQL("ALTER TABLE table_workout ADD COLUMN time_string TEXT");
            database.execSQL("ALTER TABLE table_set ADD COLUMN action_count INT DEFAULT -1");
            database.execSQL("ALTER TABLE table_set ADD COLUMN time_string TEXT");
        }
        cursor.close();
        // A second probe on table_set, since timestamp is added to table_set and table_workout
        // rather than to table_set_main.
        Cursor cursor2 = database.rawQuery("SELECT * FROM table_set", null);
        if (cursor2.getColumnIndex("timestamp") == -1) {
            database.execSQL("ALTER TABLE table_set ADD COLUMN timestamp INT DEFAULT -1");
            database.execSQL("ALTER TABLE table_workout ADD COLUMN timestamp INT DEFAULT -1");
        }
        cursor2.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * A missing or unreadable file throws SQLiteException, which is logged and turned into false;
     * a handle that does open is closed at once, so the result says only whether the file opens.
     */
    private boolean checkDatabase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME,
                    null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Crashlytics.logException(e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    private void copyDatabase() throws IOException {
        // Reads the asset named DATABASE_NAME and overwrites the file the earlier
        // getReadableDatabase left at the target path.
        InputStream inputStream = mContext.getAssets().open(DATABASE_NAME);
        String outputFileName = DATABASE_PATH + DATABASE_NAME;
        OutputStream outputStream = new FileOutputStream(outputFileName);

        byte[] buffer = new byte[1024];
        int readBytes;

        // read returns -1 at end of stream, and the > 0 test ends the loop on that; each pass
        // writes only the bytes read, so a 2500-byte asset goes out as 1024, 1024 and 452.
        while ((readBytes = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, readBytes);
        }

        outputStream.flush();
        outputStream.close();

        inputStream.close();
    }
}
