/*
 * Keeps decoded barcodes in a local SQLite table that holds at most 1000 rows; once the table is
 * full, each insert first deletes one row. open must run before any other method, because it
 * creates the helper and the writable database that the others use, and close releases that
 * database. The inner helper creates the table when the database file is new. On a version change
 * it drops and recreates the table, which loses all stored rows.
 */
package pelvatia.kdc.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;

class KDCSWDecoderDB {
    private static final String DATABASE_NAME = "SWDecode.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Row cap: with 1000 rows stored, insertRow deletes one row and then inserts, so the count
     * stays at 1000.
     */
    private static final int MAX_COUNT = 1000;
    private WeakReference<Context> wrContext;
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    KDCSWDecoderDB(Context context){
        wrContext = new WeakReference<>(context);
    }

    KDCSWDecoderDB open() throws SQLException {
        // get() returns null once the context has been garbage collected.
        Context context = wrContext.get();
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    void close(){
        db.close();
    }

    long insertRow(int symbology, String data, byte[] time){
        // Checked before every insert, so this method never grows the table past MAX_COUNT.
        if(count() >= MAX_COUNT) deleteFirstRow();

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.SYMBOLOGY, symbology);
        values.put(DatabaseHelper.BARCODE, data);
        values.put(DatabaseHelper.TIME, time);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(DatabaseHelper.TABLE_NAME, null, values);
    }

    Cursor selectRows(){
        return db.query(DatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
    }

    void deleteAllRows() {
        db.delete(DatabaseHelper.TABLE_NAME,null,null);
    }
    
    int count(){
        // queryNumEntries returns a long; this narrows it to int.
        return (int)DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_NAME);
    }    

    private void deleteFirstRow(){
        // The query has no ORDER BY, so the row removed is whichever one the query returns first.
        Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ID));
        // The id is an int read back from the table, so it is concatenated straight into the WHERE
        // clause.
        db.delete(DatabaseHelper.TABLE_NAME,DatabaseHelper.ID + "=" + id, null);
        cursor.close();
    }

    class DatabaseHelper extends SQLiteOpenHelper {
        static final String ID = "id";
        static final String SYMBOLOGY = "symbology";
        static final String BARCODE = "barcode";
        static final String TIME = "time";
        static final String TABLE_NAME = "swdecoder_table";

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, null);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append(" CREATE TABLE ");
            sb.append(TABLE_NAME);
            // AUTOINCREMENT stops ids of deleted rows from being reused.
            sb.append(" ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(SYMBOLOGY + " INTEGER, ");
            sb.append(BARCODE + " TEXT, ");
            sb.append(TIME + " BLOB ) ");

            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The literal is the same name as TABLE_NAME.
            db.execSQL("DROP TABLE IF EXISTS swdecoder_table");
            onCreate(db);
        }
    }
}
