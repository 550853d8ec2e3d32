/*
 * Wraps one AppConfigsDB connection for reading and writing name/value rows. open must come before
 * any other method, since database stays null until then, and close releases the helper's
 * connection. AppConfigs follows open, one call, close every time. save picks insert or update by
 * calling exists, and get falls back to the caller's default when no row matches.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class AppConfigsDS {
    private SQLiteDatabase database;
    private AppConfigsDB dbHelper;

    public AppConfigsDS(Context context) {
        dbHelper = new AppConfigsDB(context);
    }

    public void open() throws SQLException {
        // getWritableDatabase runs AppConfigsDB.onCreate on first use, which creates the table.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void save(String name, String value) {
        // The schema does not make name unique, so this check is what keeps one row per name; the
        // update branch rewrites every row with that name.
        if (!exists(name)) {
            ContentValues values = new ContentValues();
            values.put(AppConfigsDB.COLUMN_NAME, name);
            values.put(AppConfigsDB.COLUMN_VALUE, value);
            database.insert(AppConfigsDB.TABLE_SETTINGS, null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put(AppConfigsDB.COLUMN_VALUE, value);
            database.update(AppConfigsDB.TABLE_SETTINGS, values, AppConfigsDB.COLUMN_NAME + "=?", new String[]{ String.valueOf(name) });
        }
    }

    public boolean exists(String name) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + AppConfigsDB.TABLE_SETTINGS + " WHERE " + AppConfigsDB.COLUMN_NAME + "=? limit 1", new String[]{ String.valueOf(name) });
        int row = cursor.getCount();
        cursor.close();
        return row > 0 ? true : false;
    }

    public void delete(String name) {
        database.delete(AppConfigsDB.TABLE_SETTINGS, AppConfigsDB.COLUMN_NAME + "=?", new String[]{ String.valueOf(name) });
    }

    public String get(String name, String def) {
        String value = "";
        String selectQuery = "SELECT * FROM " + AppConfigsDB.TABLE_SETTINGS + " WHERE " + AppConfigsDB.COLUMN_NAME + "=? limit 1";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{ String.valueOf(name) });
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Index 2 is the value column, following the _id, name, value order of the create
            // statement.
            value = cursor.getString(2);
        } else {
            // The default is returned as given, with no trimming or null check here.
            value = def;
        }
        cursor.close();
        return value;
    }

    public boolean dataExists() {
        boolean result = false;
        try {
            String selectQuery = "SELECT * FROM " + AppConfigsDB.TABLE_SETTINGS;
            Cursor cursor = database.rawQuery(selectQuery, null);
            // Scans the whole table; an SQLiteException is printed and leaves the result false.
            int _count = cursor.getCount();

            if (_count > 0) {
                result = true;
            }
            cursor.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
        the number of data
    */
    public int count() {
        int result = 0;
        try {
            String selectQuery = "SELECT * FROM " + AppConfigsDB.TABLE_SETTINGS;
            Cursor cursor = database.rawQuery(selectQuery, null);
            // Any SQLiteException is printed and the method returns 0.
            result = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void empty() {
        try {
            // A null where clause deletes every row while keeping the table.
            database.delete(AppConfigsDB.TABLE_SETTINGS, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
