package net.daltafen.android.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import net.daltafen.android.DaltafenKuranUygulamasi;

/**
 * Uygulamanın SQLite veritabanlarını açıp sorgulayan yardımcı sınıf.
 */
public class EnvDataBaseHelper  {

    /**
     * These are the databaseIndex values. Any other value leaves myPath null.
     */
    public static final int AUX_3_DICT_DB = 3;
    public static final int AUX_2_RW_DB = 2;
    public static final int MAIN_DB = 1;

    private SQLiteDatabase db = null;
    private Cursor cursor = null;
    private String myPath = null;

    private EnvDataBaseHelper(int flags, int databaseIndex, int retryCount) {
        super();

        switch (databaseIndex) {
            case MAIN_DB:
                myPath = DaltafenKuranUygulamasi.Prefs.dbPath;
                break;

            case AUX_2_RW_DB:
                myPath = DaltafenKuranUygulamasi.Prefs.dbPath2;
                break;

            case AUX_3_DICT_DB:
                myPath = DaltafenKuranUygulamasi.Prefs.dbPath3;
                break;

            default:
                myPath = null;
                break;
        }

        // Makes up to retryCount attempts and waits 233 ms after every failure, including the
        // last. The default of 4 attempts can sleep about 932 ms before throwing the last error.
        SQLiteException lastException = null;
        for (int i = 0; i < retryCount; i++) {
            try {
                // NO_LOCALIZED_COLLATORS skips locale collator setup, so files without an
                // android_metadata table still open.
                db = SQLiteDatabase.openDatabase(myPath, null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                lastException = null;
                // Setting i to retryCount ends the loop after a successful open.
                i = retryCount;
            } catch (SQLiteException e) {
                lastException = e;

                try {
                    // Açılamadıysa kısa bir süre bekleyip yeniden dene.
                    Thread.sleep(233);
                } catch (InterruptedException in) {}

                db = null;
            }
        }

        // If retryCount is 0 or less, no open is attempted and db stays null without an exception.
        if (lastException != null) {
            throw lastException;
        }
    }

    public EnvDataBaseHelper() {
        this(SQLiteDatabase.OPEN_READONLY, MAIN_DB);
    }

    public EnvDataBaseHelper(int path) {
        this(SQLiteDatabase.OPEN_READONLY, path);
    }

    public EnvDataBaseHelper(int flags, int path) {
        this(flags, path, 4);
    }

    public static boolean isAnyPathNull() {
        return DaltafenKuranUygulamasi.Prefs.dbPath == null || DaltafenKuranUygulamasi.Prefs.dbPath2 == null ||
                DaltafenKuranUygulamasi.Prefs.dbPath3 == null;
    }

    /**
     *
     * @param db uygulamanın veritabanı.
     * @return Veritabanı bozuksa true.
     */
    public static boolean ifItIsCorrupted(int db) {
        EnvDataBaseHelper helper = null;
        try {
            // Makes one read-write attempt. Reading the schema forces a real read from the file.
            // A corrupt file counts as corrupt; the platform's error handler deletes it while
            // opening, so the open's retry throws SQLiteCantOpenDatabaseException. Other errors,
            // such as a locked file, return false.
            helper = new EnvDataBaseHelper(SQLiteDatabase.OPEN_READWRITE, db, 1);
            Cursor c = helper.getDb().rawQuery("select tbl_name from sqlite_master", null);
            c.deactivate();
            c.close();
            helper.close();
        } catch (SQLiteException e) {
            if (helper != null) {
                helper.close();
            }

            if (e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteCantOpenDatabaseException) {
                return true;
            }
        }

        return false;
    }

    public Cursor query(String table, String[] columns) {
        return query(table, columns, null, null, null, null, null, null);
    }

    /**
     * Tablo adı çift tırnak içine alınır; önceki imleç kapatılır.
     *
     * @param columns
     * @param selection 'a = ? AND b = ? AND ...'
     * @param orderBy
     * @param selectionArgs
     */
    public Cursor query(String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        // A helper holds one cursor at a time. Each query closes the previous one, so callers must
        // finish with an earlier cursor first.
        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }

        // Quoting allows table names with spaces or reserved words. The name itself must not
        // contain a double quote.
        final String myTable = "\"" + table + "\"";

        cursor = null;
        // A failing query returns null instead of throwing.
        try {
            cursor =  db.query(myTable,
                    columns, selection, selectionArgs, groupBy, having,
                    orderBy, limit);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Tablo adı çift tırnak içine alınır; önceki imleç kapatılır.
     *
     * @param columns
     * @param selection 'a = ? AND b = ? AND ...'
     * @param orderBy
     * @param selectionArgs
     */
    public Cursor query(boolean distinct, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {

        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }

        final String myTable = "\"" + table + "\"";

        cursor = null;
        try {
            cursor =  db.query(distinct, myTable,
                    columns, selection, selectionArgs, groupBy, having,
                    orderBy, limit);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Closes both the last cursor and the database. The helper cannot be queried afterwards.
     */
    public void close() {
        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }

        if (db != null) {
            db.close();
        }
    }
}
