/*
 * Runs the SQL reads and writes on the session table for one client address and value name at a
 * time. open() must run before any other method, because the database field stays null until then,
 * and close() shuts the helper's connection afterwards. save() acts as an upsert by calling
 * exists() first, and get() returns an empty string when nothing matches.
 */
package com.norritec.app.portable.kasirtoko.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class SessionDataSource {
    private SQLiteDatabase database;
    private SessionDataBase dbHelper;

    public SessionDataSource(Context context) {
        dbHelper = new SessionDataBase(context);
    }

    /**
     * getWritableDatabase may create the file or run onUpgrade on first use, and it throws if the
     * database cannot be opened.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void save(String ip_address, String name, String value) {
        // Addresses of length 0 or 1 are skipped without notice, so nothing is stored for an empty
        // address; a null address throws NullPointerException here.
        if (ip_address.length() > 1) {
            // Checking before writing keeps one row per address and name pair, so a repeated save
            // overwrites the value instead of adding a row.
            if (!exists(ip_address, name)) {
                ContentValues values = new ContentValues();
                values.put(SessionDataBase.COLUMN_IPADDRESS, ip_address);
                values.put(SessionDataBase.COLUMN_NAME, name);
                values.put(SessionDataBase.COLUMN_VALUE, value);
                // All three columns are NOT NULL, so a null name or value makes the insert fail,
                // and SQLiteDatabase.insert then returns -1 rather than throwing.
                database.insert(SessionDataBase.TABLE_SESSION, null, values);
            } else {
                ContentValues values = new ContentValues();
                values.put(SessionDataBase.COLUMN_VALUE, value);
                database.update(SessionDataBase.TABLE_SESSION, values, SessionDataBase.COLUMN_IPADDRESS + "=? AND " + SessionDataBase.COLUMN_NAME + "=?", new String[]{String.valueOf(ip_address), String.valueOf(name)});
            }
        }
    }

    public boolean exists(String ip_address, String name) {
        boolean result;
        String sql = "SELECT * FROM " + SessionDataBase.TABLE_SESSION + " WHERE " + SessionDataBase.COLUMN_IPADDRESS + "=? AND " + SessionDataBase.COLUMN_NAME + "=? limit 1";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(ip_address), String.valueOf(name)});
        // With limit 1 the count is only ever 0 or 1.
        result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public void delete(String ip_address, String name) {
        database.delete(SessionDataBase.TABLE_SESSION, SessionDataBase.COLUMN_IPADDRESS + "=? AND " + SessionDataBase.COLUMN_NAME + "=?", new String[]{String.valueOf(ip_address), String.valueOf(name)});
    }

    public void clear(String ip_address) {
        database.delete(SessionDataBase.TABLE_SESSION, SessionDataBase.COLUMN_IPADDRESS + "=?", new String[]{String.valueOf(ip_address)});
    }

    public String get(String ip_address, String name) {
        String result = "";
        String sql = "SELECT * FROM " + SessionDataBase.TABLE_SESSION + " WHERE " + SessionDataBase.COLUMN_IPADDRESS + "=? AND " + SessionDataBase.COLUMN_NAME  + "=? limit 1";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(ip_address), String.valueOf(name)});
        // only a row with a positive _id counts as a stored value
        if (cursor.moveToFirst() && cursor.getInt(0) > 0){
            // Index 3 is the value column, given the create-table order of _id, ip_address, name,
            // value.
            result = cursor.getString(3);
        }
        cursor.close();
        return result;
    }

    public boolean dataExists() {
        boolean result = false;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + SessionDataBase.TABLE_SESSION, null);
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int count() {
        // -1 marks a failed query, as distinct from a count of 0 for an empty table.
        int result = -1;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + SessionDataBase.TABLE_SESSION, null);
            result = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void empty() {
        try {
            // A null where clause deletes every row in the table.
            database.delete(dbHelper.TABLE_SESSION, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
