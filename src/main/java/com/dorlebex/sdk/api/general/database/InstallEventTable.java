/*
 * Persists one install event per package. Each row keys the package name to the event's JSON text,
 * and reading a row rebuilds the event from that text. Insert, load and delete each lock the table
 * instance first, then the lock shared with the other tables, and then take and release a helper
 * reference around the database work. Inserts and keyed deletes run inside a transaction that
 * commits only if setTransactionSuccessful is reached; otherwise endTransaction rolls the change
 * back.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.content.ContentEventInfo;
import com.dorlebex.sdk.api.general.util.Logger;

public class InstallEventTable extends BaseDbTable {

    private static final String INSTALL_EVENT_TABLE = "InstallEventTable";
    private static final String INSTALL_EVENT_COLUMN_APP_ID = "COLUMN_APP_ID";
    private static final String INSTALL_EVENT_COLUMN_APP_PARAMS = "COLUMN_PARAMS";

    private final String tag = InstallEventTable.class.getName();


    public InstallEventTable(SdkDatabaseHelper helper, Object lock) {
        super(helper, lock);
    }

    public static void createTable(SQLiteDatabase db) {
        synchronized (InstallEventTable.class) {
            if (db != null) {
                // The package name is the primary key, so the table holds at most one row per
                // package.
                db.execSQL("CREATE TABLE " + INSTALL_EVENT_TABLE + "(" + INSTALL_EVENT_COLUMN_APP_ID + " TEXT PRIMARY KEY," +
                        INSTALL_EVENT_COLUMN_APP_PARAMS + " TEXT)");
            }
        }
    }

    /**
     * Empty, so a version change leaves this table as it is.
     */
    public static synchronized void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertRecord(ContentEventInfo event) {
        synchronized (this) {
            if (helper == null || event == null) {
                return;
            }

            synchronized (lock) {
                SQLiteDatabase db = null;
                // Starts at 1 because at most one row is written. It drops to 0 on a -1 result or
                // on any exception, and that value is what gets logged.
                int insertCounter = 1;
                try {
                    db = helper.openDatabase(true);
                    db.beginTransaction();

                    ContentValues initialValues = new ContentValues();
                    initialValues.put(INSTALL_EVENT_COLUMN_APP_ID, event.getPackageName());
                    initialValues.put(INSTALL_EVENT_COLUMN_APP_PARAMS, event.toJson());

                    // CONFLICT_REPLACE overwrites the row of a package that is already stored, so
                    // a repeated event for the same package replaces the older one instead of
                    // failing.
                    int rowId = (int) db.insertWithOnConflict(INSTALL_EVENT_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                    if (rowId == -1) {
                        insertCounter = 0;
                    }

                    // Gives another thread waiting for the database a chance to run; this may
                    // commit the work so far and start a new transaction.
                    db.yieldIfContendedSafely();

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    insertCounter = 0;
                    Logger.printErrorLog(tag, "Error when trying to insert sdk record data: " + e.getMessage());
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }

                    // Runs even after an exception, so the reference from openDatabase(true) is
                    // always released. If that open had failed, the count was already taken back,
                    // and this release leaves it at 0.
                    helper.openDatabase(false);
                }
                logOperation(Operation.INSERT, "InsertRecord", INSTALL_EVENT_TABLE, insertCounter);
            }
        }
    }

    public ContentEventInfo loadRecord(String packageName) {
        synchronized (this) {
            ContentEventInfo sdkEventRecord = null;
            if (helper == null) {
                return null;
            }

            synchronized (lock) {
                SQLiteDatabase db = null;
                Cursor c = null;
                int rowCounter = 0;
                try {
                    db = helper.openDatabase(true);

                    String selection = null;
                    String selectionArgs[] = null;
                    String groupBy = null;
                    String having = null;
                    String orderBy = null;

                    // With a null package name there is no filter. All rows are queried and only
                    // the first is returned, while rowCounter logs how many rows matched.
                    if (packageName != null) {
                        selection = INSTALL_EVENT_COLUMN_APP_ID + "=?";
                        selectionArgs = new String[]{packageName};
                    }

                    c = db.query(INSTALL_EVENT_TABLE, null, selection, selectionArgs, groupBy, having, orderBy);

                    if (c != null) {
                        if (c.getCount() > 0) {
                            rowCounter = c.getCount();
                            c.moveToFirst();
                            // Only the params column is read, because the event is rebuilt
                            // entirely from its stored JSON text. Any exception from the query or
                            // the rebuild is logged, and the method returns null.
                            sdkEventRecord = new ContentEventInfo(c.getString(c.getColumnIndex(INSTALL_EVENT_COLUMN_APP_PARAMS)));
                        }
                    }
                } catch (Exception e) {
                    Logger.printErrorLog(tag, "Error when trying to load install record: " + e.getMessage());
                } finally {
                    if (c != null) c.close();
                    helper.openDatabase(false);
                }
                logOperation(Operation.LOAD, "load sdk record", INSTALL_EVENT_TABLE, rowCounter);
                return sdkEventRecord;
            }
        }
    }

    public void deleteRecord(String packageName) {
        synchronized (this) {
            if (helper == null) {
                return;
            }

            synchronized (lock) {
                // A null package name clears the whole table. clearTable takes the same lock
                // again, which works because Java monitors are reentrant.
                if (packageName == null) {
                    clearTable(INSTALL_EVENT_TABLE);
                } else {
                    SQLiteDatabase db = null;
                    int deleteCounter = 0;
                    try {
                        db = helper.openDatabase(true);
                        db.beginTransaction();

                        // This deletes by primary key, so at most one row matches and
                        // deleteCounter ends at 0 or 1.
                        deleteCounter = db.delete(INSTALL_EVENT_TABLE, INSTALL_EVENT_COLUMN_APP_ID + "=?",
                                new String[]{packageName});
                        if (deleteCounter == -1)
                            deleteCounter = 0;

                        db.yieldIfContendedSafely();

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        Logger.printErrorLog(tag, "Error when trying to delete sdk record: " + e.getMessage());
                    } finally {
                        if (db != null) {
                            db.endTransaction();
                        }

                        helper.openDatabase(false);
                    }
                    logOperation(Operation.DELETE, "Delete Install App SDK record", INSTALL_EVENT_TABLE, deleteCounter);
                }
            }
        }
    }
}
