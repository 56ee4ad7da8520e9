/*
 * Keeps text log lines with their insert time in a single SQLite table, log_list, opened through
 * SQLiteOpenHelper. A version upgrade reads every row, recreates the table and inserts the texts
 * again, while a downgrade recreates it empty.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Date;

public class LogDatabaseHelper extends SQLiteOpenHelper {

    public LogDatabaseHelper(
        Context context, String name, SQLiteDatabase.CursorFactory factory, int version
    ) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, and log_date holds the epoch
        // milliseconds set by insertLog.
        db.execSQL(
            " CREATE TABLE log_list (" +
            "  _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "  log TEXT NOT NULL," +
            "  log_date NUMERIC NOT NULL " +
            ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are read before the drop so their text survives; re-inserted rows get fresh ids and
        // the upgrade time as log_date.
        SparseArray<String> logs = readLogs(db);

        db.execSQL("DROP TABLE IF EXISTS log_list");
        onCreate(db);

        if(logs != null) {
            for(int i = 0; i < logs.size(); i++) {
                insertLog(db, logs.valueAt(i));
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS log_list");
        onCreate(db);
    }

    public boolean insertLog(
        SQLiteDatabase db,
        String log
    ) {
        // A null db or a null or empty log returns false without writing.
        if (db == null || TextUtils.isEmpty(log)) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put("log", log);
            values.put("log_date", new Date().getTime());
            // insert gives -1 on failure, so true means a row was written.
            return db.insert("log_list", null, values) != -1;
        }
    }

    public boolean deleteLog(SQLiteDatabase db, int id) {
        // True only when a row with that id existed and was removed.
        return db.delete("log_list", "_id="+ Integer.toString(id), null) > 0;
    }

    /**
     * Returns rows keyed by _id; SparseArray keeps keys sorted, so onUpgrade re-inserts them in
     * ascending id order. An empty table gives an empty array.
     */
    public SparseArray<String> readLogs(SQLiteDatabase db) {
        SparseArray<String> result = new SparseArray<>();
        Cursor cursor = db.rawQuery("SELECT _id, log FROM log_list;", null);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String log = cursor.getString(cursor.getColumnIndex("log"));

            if (result.indexOfKey(id) < 0) {
                result.put(id, log);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

}
