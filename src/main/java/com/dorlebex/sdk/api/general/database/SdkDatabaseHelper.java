/*
 * Opens the SDK's SQLite database, creates its two tables when the file is first created, and
 * hands out table objects that share one lock. Table code acquires the connection with
 * openDatabase(true) and releases it with openDatabase(false). A counter decides when the
 * connection is actually opened and closed. The tables are built once in the constructor, so the
 * tables obtained from one helper are always the same objects.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlebex.sdk.api.general.util.Logger;

public class SdkDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DORLEBEX_SDK_DATATBASE_1";
    private static final int DATABASE_VERSION = 1;

    private static final String tag = "c";

    private static SdkDatabaseHelper instance;
    /**
     * Passed to both tables, so their database work runs one operation at a time across tables.
     */
    protected final Object lock = new Object();

    private SQLiteDatabase database;
    /**
     * Number of acquires not yet released; the connection is open while this is above 0.
     */
    private int openCount;

    private InstallEventTable installEvents;
    private PropertiesTable propertiesTable;


    /**
     * Lazy singleton, synchronized so two threads arriving at once share one instance.
     */
    public static synchronized SdkDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SdkDatabaseHelper(context);
        }
        return instance;
    }


    public SdkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        initTables();
    }

    private void initTables() {
        installEvents = new InstallEventTable(this, lock);

        propertiesTable = new PropertiesTable(this, lock);
    }

    // Reference-counted: opens on the first acquire, closes when the last user releases
    public SQLiteDatabase openDatabase(boolean writable) {
        synchronized (this) {
            // Each writable call adds a reference; only the first opens the connection. If that
            // open fails, the reference is taken back, so the next acquire tries again.
            if (writable) {
                this.openCount++;
                if (this.openCount == 1) {
                    try {
                        this.database = getWritableDatabase();
                    } catch (Exception e) {
                        Logger.printErrorLog(tag, "Error when trying to open database: " + e.getMessage());
                        this.openCount--;
                    }
                }
            } else {
                // On release the count never drops below 0, and the connection closes once it
                // reaches 0. For example, with two overlapping callers the acquires move 0 to 1
                // (opens) and 1 to 2 (reuses); the releases move 2 to 1 (stays open) and 1 to 0
                // (closes).
                if (this.openCount > 0) {
                    this.openCount--;
                }

                if (this.openCount == 0) {
                    try {
                        if (this.database != null) {
                            this.database.close();
                        }
                    } catch (Exception e) {
                        Logger.printErrorLog(tag, "Error when trying to close database: " + e.getMessage());
                    }
                }
            }

            // After a release this reference may already be closed; table code only uses the value
            // returned by an acquire.
            return this.database;
        }
    }


    public InstallEventTable getInstallEvents() {
        return installEvents;
    }

    public PropertiesTable getProperties() {
        return propertiesTable;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        InstallEventTable.createTable(db);
        PropertiesTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallEventTable.upgradeTable(db, oldVersion, newVersion);
        PropertiesTable.upgradeTable(db, oldVersion, newVersion);
    }
}
