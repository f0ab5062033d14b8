package it.dortevio.mobile.lamiera.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Generic operations on the tables of the application database.
 */
public class DatabaseHelper {
    /**
     * Static, so every instance uses whatever object the most recent constructor obtained.
     */
    private static SQLiteDatabase sqliteDatabase;


    /**
     * Obtains the shared database instance.
     *
     * @param context
     */
    public DatabaseHelper(Context context) {
        // TODO sistemare istanza
        // The application context means this static reference does not hold on to a caller's
        // Activity.
        sqliteDatabase = SQLiteDatabase.getInstance(context.getApplicationContext());
    }

    /**
     * Deletes every row of the table.
     * @param table
     */
    public int  clearTable(String table) {
        // sua istanza
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getWritableDatabase();
        // A WHERE of "1" removes every row and still returns the number removed.
        return sqLiteDatabase.delete(table, "1", null);
    }

    /**
     * Tells whether the table has no rows.
     * @param table
     */
    public boolean isEmpty(String table) {
        boolean isEmpty = false;
        Cursor cur;

        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getReadableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + table;

        // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is valid
        // even for an empty table.
        cur = sqLiteDatabase.rawQuery(countQuery, null);
        if (cur != null) {
            cur.moveToFirst();      // Always one row returned.
            if (cur.getInt(0) == 0) { // Empty
                isEmpty = true;
            }
        }
        if ( cur != null && !cur.isClosed()) {
            cur.close();
        }
        return isEmpty;
    }

    /**
     * Deletes the matching rows and returns how many were removed.
     */
    public int delete(String tableName, String where, String[] whereArgs) {
        // sua istanza
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getWritableDatabase();
        return sqLiteDatabase.delete(tableName, where, whereArgs);
    }

    public int deleteById(String tableName, long id) {
        // sua istanza
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getWritableDatabase();
        // Matches BaseColumns._ID ("_id"), not the tables' "id" column.
        String WHERE_CONDITION = BaseColumns._ID + "=?";
        return sqLiteDatabase.delete(tableName, WHERE_CONDITION, new String[]{String.valueOf(id)});
    }

}
