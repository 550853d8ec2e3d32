/*
 * Stores and reads payment rows in table_piutang_bayar. Each row is tied to one receivable through
 * bayar_piutang_uxid and is identified on its own by bayar_uxid. open() must run before any other
 * method, because every query goes through the database field that open() assigns; close() leaves
 * shutdown to the helper. save() chooses between update and insert by first asking existsByUxid(),
 * and the read methods turn rows into PiutangBayar objects through cursorToPiutangBayar(). The
 * list and the total are scoped to a single receivable's uxid.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.PiutangBayar;

import java.util.LinkedList;

public class PiutangBayarDataSource {
    private SQLiteDatabase database;
    private PiutangBayarDataBase dbHelper;
    /**
     * Column order here fixes the cursor indexes read in cursorToPiutangBayar(). listAll() is the
     * only query that passes this array. infoByUxid() uses SELECT *, so it relies on the table's
     * own column order matching this one.
     */
    private String[] allColumns = {
            "bayar_id",
            "bayar_uxid",
            "bayar_nilai",
            "bayar_operator_uxid",
            "bayar_operator_username",
            "bayar_piutang_uxid",
            "bayar_day",
            "bayar_month",
            "bayar_year",
            "bayar_date",
            "bayar_timestamp"
    };

    /**
     * Reads by position, not by name, from index 0 for bayar_id through 10 for bayar_timestamp.
     * Adding or reordering a column means changing both this method and allColumns.
     */
    private PiutangBayar cursorToPiutangBayar(Cursor cursor) {
        PiutangBayar ge = new PiutangBayar();
        ge.setId(cursor.getString(0));
        ge.setUxid(cursor.getString(1));
        ge.setNilai(cursor.getDouble(2));
        ge.setOperatorUxid(cursor.getString(3));
        ge.setOperatorUsername(cursor.getString(4));
        ge.setPiutangUxid(cursor.getString(5));
        ge.setDay(cursor.getString(6));
        ge.setMonth(cursor.getString(7));
        ge.setYear(cursor.getString(8));
        ge.setDate(cursor.getString(9));
        ge.setTimestamp(cursor.getInt(10));
        return ge;
    }

    public PiutangBayarDataSource(Context context) {
        dbHelper = new PiutangBayarDataBase(context);
    }

    public void open() throws SQLException {
        // Sets the handle that every other method uses, so they need this call first.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Upsert keyed on bayar_uxid. The update branch rewrites every column except bayar_id and
     * bayar_uxid, which stay as stored. The insert branch also writes bayar_uxid and never sets
     * bayar_id.
     */
    public void save(PiutangBayar record) {
        String piutang_bayar_uxid = record.getUxid();
        if (existsByUxid(piutang_bayar_uxid)) {
            ContentValues values = new ContentValues();
            values.put("bayar_nilai", record.getNilai());
            values.put("bayar_operator_uxid", record.getOperatorUxid());
            values.put("bayar_operator_username", record.getOperatorUsername());
            values.put("bayar_piutang_uxid", record.getPiutangUxid());
            values.put("bayar_day", record.getDay());
            values.put("bayar_month", record.getMonth());
            values.put("bayar_year", record.getYear());
            values.put("bayar_date", record.getDate());
            values.put("bayar_timestamp", record.getTimestamp());

            // Rewrites every row carrying this uxid; existsByUxid() only confirmed that at least
            // one exists.
            database.update("table_piutang_bayar", values, "bayar_uxid=?", new String[]{String.valueOf(piutang_bayar_uxid)});
        } else {
            ContentValues values = new ContentValues();
            values.put("bayar_uxid", record.getUxid());
            values.put("bayar_nilai", record.getNilai());
            values.put("bayar_operator_uxid", record.getOperatorUxid());
            values.put("bayar_operator_username", record.getOperatorUsername());
            values.put("bayar_piutang_uxid", record.getPiutangUxid());
            values.put("bayar_day", record.getDay());
            values.put("bayar_month", record.getMonth());
            values.put("bayar_year", record.getYear());
            values.put("bayar_date", record.getDate());
            values.put("bayar_timestamp", record.getTimestamp());

            // A rejected insert does not throw: SQLiteDatabase.insert() signals it only through a
            // -1 return value, and save() returns nothing either way.
            database.insert("table_piutang_bayar", null, values);
        }
    }

    public boolean existsByUxid(String piutang_bayar_uxid) {
        boolean exists = false;
        String checkQuery = "SELECT * FROM table_piutang_bayar WHERE bayar_uxid=? LIMIT 1";
        Cursor cursor = database.rawQuery(checkQuery, new String[]{String.valueOf(piutang_bayar_uxid)});
        // LIMIT 1 caps the count at 1, so this only tests whether any row matches.
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Returns a fresh, empty PiutangBayar rather than null when nothing matches, so callers tell a
     * miss apart by the object's contents.
     */
    public PiutangBayar infoByUxid(String piutang_bayar_uxid) {
        PiutangBayar bayar = new PiutangBayar();
        String selectQuery = "SELECT * FROM table_piutang_bayar WHERE bayar_uxid=? LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(piutang_bayar_uxid)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            bayar = cursorToPiutangBayar(cursor);
        }
        cursor.close();
        return bayar;
    }

    public void deleteByUxid(String piutang_bayar_uxid) {
        database.delete("table_piutang_bayar", "bayar_uxid=?", new String[]{String.valueOf(piutang_bayar_uxid)});
    }

    /**
     * Removes every payment of one receivable; PiutangDataSource.deleteByReferenceUxid() calls
     * this once for each receivable it deletes.
     */
    public void deleteByPiutangUxid(String piutang_uxid) {
        database.delete("table_piutang_bayar", "bayar_piutang_uxid=?", new String[]{String.valueOf(piutang_uxid)});
    }

    /**
     * Payments of one receivable, oldest first by bayar_id. SQLite errors are printed and
     * swallowed, so a failure yields an empty or partial list instead of an exception.
     */
    public LinkedList<PiutangBayar> listAll(String piutang_uxid) {
        LinkedList<PiutangBayar> records = new LinkedList<>();
        try {
            Cursor cursor = database.query("table_piutang_bayar", allColumns, "bayar_piutang_uxid=?", new String[]{String.valueOf(piutang_uxid)}, null, null, "bayar_id ASC", null);
            // On an empty result moveToFirst() returns false, which keeps the do-while from
            // mapping a row that isn't there.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    PiutangBayar ge = cursorToPiutangBayar(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }

    /**
     * Sums bayar_nilai for one receivable; for example, payments of 20000 and 15000 give 35000. An
     * aggregate without GROUP BY always returns exactly one row, so moveToFirst() succeeds even
     * with no payments, and SUM is NULL in that case. The selected bayar_piutang_uxid column is
     * never read.
     */
    public double totalPiutangBayar(String piutang_uxid) {
        double total = 0;
        String selectQuery = "SELECT SUM(bayar_nilai),bayar_piutang_uxid FROM table_piutang_bayar WHERE bayar_piutang_uxid=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(piutang_uxid)});
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        cursor.close();
        return total;
    }

    /**
     * Any SQLiteException, such as a missing table, is printed and reported as false.
     */
    public boolean dataExists() {
        boolean exists = false;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM table_piutang_bayar", null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return exists;
    }

    /**
     * Counts by loading every row through SELECT *; errors give 0.
     */
    public int rowCount() {
        int jml = 0;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM table_piutang_bayar", null);
            jml = cursor.getCount();
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return jml;
    }

    /**
     * Deletes the payment rows of all receivables at once; failures are printed, not thrown.
     */
    public void empty() {
        try {
            database.delete("table_piutang_bayar", null, null);
        } catch (SQLiteException see) {see.printStackTrace();}
    }
}
