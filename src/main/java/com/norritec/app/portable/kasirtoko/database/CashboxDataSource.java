/*
 * Reads and writes table_cashbox in the file that CashboxDataBase copies from assets, mapping each
 * row to a Cashbox. open() must come before any query, since cashboxSql is only set there, from
 * getDataBase. Uxid lookups pass the value as a bound argument, while searchPart strips quotes and
 * builds its LIKE clause as text. save inserts or updates by uxid. After an update it passes the
 * stored cashbox to CashflowDataSource.updateByCashbox.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Cashbox;

import java.util.LinkedList;

public class CashboxDataSource {
    private SQLiteDatabase cashboxSql;
    private CashboxDataBase cashboxDataBase;
    /**
     * The order must match the indexes cursorToCashbox reads.
     */
    private String[] cashboxColumns = {
            "cashbox_id",
            "cashbox_uxid",
            "cashbox_name",
            "cashbox_default"
    };

    Context mContext;

    public CashboxDataSource(Context context) {
        mContext = context;
        cashboxDataBase = new CashboxDataBase(context);
    }

    public void open() throws SQLException {
        cashboxSql = cashboxDataBase.getDataBase();
    }

    public void close() {
        cashboxDataBase.close();
    }
    /**
     * Reads by position: 0 id, 1 uxid, 2 name, 3 cashbox_default, which is read as a string.
     */
    private Cashbox cursorToCashbox(Cursor cursor) {
        Cashbox cashbox = new Cashbox();
        cashbox.setId(cursor.getString(0));
        cashbox.setUxid(cursor.getString(1));
        cashbox.setName(cursor.getString(2));
        cashbox.setDefault(cursor.getString(3));
        return cashbox;
    }
    public boolean existsByUxid(String uxid){
        boolean exist = false;
        String query = "SELECT * FROM "+CashboxDataBase.TABLE_CASHBOX+" WHERE cashbox_uxid=? LIMIT 1";
        // The uxid is bound to ?, and String.valueOf turns a null uxid into the text "null", which
        // is then matched as such.
        Cursor cursor = cashboxSql.rawQuery(query, new String[]{String.valueOf(uxid)});
        if (cursor.getCount() > 0) { exist = true; }
        cursor.close();
        return exist;
    }
    public Cashbox infoByUxid(String uxid){
        // A miss returns this blank Cashbox rather than null.
        Cashbox cashbox = new Cashbox();
        String query = "SELECT * FROM "+CashboxDataBase.TABLE_CASHBOX+" WHERE cashbox_uxid=? LIMIT 1";
        Cursor cursor = cashboxSql.rawQuery(query, new String[]{String.valueOf(uxid)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            cashbox = cursorToCashbox(cursor);
        }
        cursor.close();
        return cashbox;
    }
    /**
     * A new uxid is inserted. An existing one has its name and default overwritten in place, and
     * the row is re-read. Either way the returned object is read back from the table, so it
     * carries the stored id.
     */
    public Cashbox save(Cashbox d){
        Cashbox item = new Cashbox();
        ContentValues values = new ContentValues();
        values.put("cashbox_uxid", d.getUxid());
        values.put("cashbox_name", d.getName());
        values.put("cashbox_default", d.getDefault());
        if (!existsByUxid(d.getUxid())){
            cashboxSql.insert(CashboxDataBase.TABLE_CASHBOX, null, values);
            item = infoByUxid(d.getUxid());
        } else {
            cashboxSql.update(CashboxDataBase.TABLE_CASHBOX, values, "cashbox_uxid=?", new String[]{String.valueOf(d.getUxid())});
            item = infoByUxid(d.getUxid());
            //--- Cashflow Update
            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
            // A separate CashflowDataSource is opened and closed around the call, so that
            // connection does not outlive this save.
            cashflowDataSource.open();
            cashflowDataSource.updateByCashbox(item);
            cashflowDataSource.close();
        }
        return item;
    }
    public void deleteUxid(String uxid) {
        cashboxSql.delete(CashboxDataBase.TABLE_CASHBOX, "cashbox_uxid=?", new String[]{String.valueOf(uxid)});
    }
    public LinkedList<Cashbox> listAll(){
        LinkedList<Cashbox> items = new LinkedList<Cashbox>();
        try {
            // Sorted by cashbox_id. A SQLiteException is printed, and the method returns the list
            // built so far, normally empty.
            Cursor cursor = cashboxSql.query(CashboxDataBase.TABLE_CASHBOX, cashboxColumns, null, null, null, null, "cashbox_id ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Cashbox d = new Cashbox();
                        d = cursorToCashbox(cursor);
                        items.add(d);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }
    public LinkedList<Cashbox> listPart(int page){
        LinkedList<Cashbox> items = new LinkedList<Cashbox>();
        try {
            // page is a row offset in SQLite's offset,count form: page 0 yields the first 30 rows
            // and page 30 the next 30.
            Cursor cursor = cashboxSql.query(CashboxDataBase.TABLE_CASHBOX, cashboxColumns, null, null, null, null, "cashbox_id ASC", String.valueOf(page) + "," + "30");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Cashbox d = cursorToCashbox(cursor);
                        items.add(d);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }
    public LinkedList<Cashbox> searchPart(String string, int page) {
        // Quotes are removed because the text goes inside the LIKE literal. Results are ordered by
        // name, unlike listPart which orders by id, and they use the same 30-row offset paging.
        string = string.replace("'", "");
        LinkedList<Cashbox> items = new LinkedList<Cashbox>();
        try {
            Cursor cursor = cashboxSql.query(
                    CashboxDataBase.TABLE_CASHBOX,
                    cashboxColumns,
                    "cashbox_name LIKE '%" + string + "%'",
                    null, null, null,
                    "cashbox_name ASC",
                    String.valueOf(page) + "," + "30"
            );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Cashbox d = new Cashbox();
                        d = cursorToCashbox(cursor);
                        items.add(d);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Loads all rows and returns the cursor size, or 0 if the query throws a SQLiteException.
     */
    public int rowCount() {
        int rowCount = 0;
        try {
            Cursor cursor = cashboxSql.query(
                    CashboxDataBase.TABLE_CASHBOX,
                    cashboxColumns, null, null, null, null,
                    null, null
            );
            rowCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rowCount;
    }
}
