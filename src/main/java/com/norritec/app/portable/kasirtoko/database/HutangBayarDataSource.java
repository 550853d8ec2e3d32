/*
 * Reads and writes payment rows in table_hutang_bayar through the writable database that
 * HutangBayarDataBase opens. open() must run first, because every method uses the database field
 * it sets. Each row has its own bayar_uxid and refers to a parent record through
 * bayar_hutang_uxid. Methods therefore work either on one row (save, infoByUxid, deleteByUxid) or
 * on all rows of one parent (listAll, totalHutangBayar, deleteByHutangUxid). Rows come back as
 * HutangBayar objects, built by position in cursorToHutangBayar.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.HutangBayar;

import java.util.LinkedList;

public class HutangBayarDataSource {
    // Database fields
    private SQLiteDatabase database;
    /**
     * Owns the connection; close() closes it through this helper.
     */
    private HutangBayarDataBase dbHelper;
    /**
     * This order fixes the indexes read in cursorToHutangBayar, from 0 for bayar_id to 10 for
     * bayar_timestamp. It matches the order in DATABASE_CREATE, so the SELECT * query in
     * infoByUxid maps correctly too.
     */
    private String[] allColumns = {
        HutangBayarDataBase.bayar_id,
        HutangBayarDataBase.bayar_uxid,
        HutangBayarDataBase.bayar_nilai,
        HutangBayarDataBase.bayar_operator_uxid,
        HutangBayarDataBase.bayar_operator_username,
        HutangBayarDataBase.bayar_hutang_uxid,
        HutangBayarDataBase.bayar_day,
        HutangBayarDataBase.bayar_month,
        HutangBayarDataBase.bayar_year,
        HutangBayarDataBase.bayar_date,
        HutangBayarDataBase.bayar_timestamp
    };

    public HutangBayarDataSource(Context context) {
        dbHelper = new HutangBayarDataBase(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Maps columns by position and does not move the cursor; the caller must place it on a row
     * first.
     */
    private HutangBayar cursorToHutangBayar(Cursor cursor){
        HutangBayar hutangBayar = new HutangBayar();
        hutangBayar.setId(cursor.getString(0));
        hutangBayar.setUxid(cursor.getString(1));
        hutangBayar.setNilai(cursor.getDouble(2));
        hutangBayar.setOperatorUxid(cursor.getString(3));
        hutangBayar.setOperatorUsername(cursor.getString(4));
        hutangBayar.setHutangUxid(cursor.getString(5));
        hutangBayar.setDay(cursor.getString(6));
        hutangBayar.setMonth(cursor.getString(7));
        hutangBayar.setYear(cursor.getString(8));
        hutangBayar.setDate(cursor.getString(9));
        hutangBayar.setTimestamp(cursor.getInt(10));

        return hutangBayar;
    }

    /**
     * Works as an upsert keyed on bayar_uxid: the row is updated when existsByUxid finds it and
     * inserted otherwise. Unlike DiscountDataSource.save, nothing is returned to the caller.
     */
    public void save(HutangBayar hutangBayar){
        String bayar_uxid = hutangBayar.getUxid();

        if(existsByUxid(bayar_uxid)){

            // bayar_uxid is left out of the values because it is the match key in the WHERE
            // clause.
            ContentValues contentValues = new ContentValues();
            contentValues.put(HutangBayarDataBase.bayar_nilai,hutangBayar.getNilai());
            contentValues.put(HutangBayarDataBase.bayar_operator_uxid,hutangBayar.getOperatorUxid());
            contentValues.put(HutangBayarDataBase.bayar_operator_username,hutangBayar.getOperatorUsername());
            contentValues.put(HutangBayarDataBase.bayar_hutang_uxid,hutangBayar.getHutangUxid());
            contentValues.put(HutangBayarDataBase.bayar_day,hutangBayar.getDay());
            contentValues.put(HutangBayarDataBase.bayar_month,hutangBayar.getMonth());
            contentValues.put(HutangBayarDataBase.bayar_year,hutangBayar.getYear());
            contentValues.put(HutangBayarDataBase.bayar_date,hutangBayar.getDate());
            contentValues.put(HutangBayarDataBase.bayar_timestamp,hutangBayar.getTimestamp());
            database.update(HutangBayarDataBase.TABLE_HUTANG_BAYAR,contentValues,HutangBayarDataBase.bayar_uxid + "=?",new String[]{String.valueOf(bayar_uxid)});

        } else{
            ContentValues contentValues = new ContentValues();
            contentValues.put(HutangBayarDataBase.bayar_uxid,hutangBayar.getUxid());
            contentValues.put(HutangBayarDataBase.bayar_nilai,hutangBayar.getNilai());
            contentValues.put(HutangBayarDataBase.bayar_operator_uxid,hutangBayar.getOperatorUxid());
            contentValues.put(HutangBayarDataBase.bayar_operator_username,hutangBayar.getOperatorUsername());
            contentValues.put(HutangBayarDataBase.bayar_hutang_uxid,hutangBayar.getHutangUxid());
            contentValues.put(HutangBayarDataBase.bayar_day,hutangBayar.getDay());
            contentValues.put(HutangBayarDataBase.bayar_month,hutangBayar.getMonth());
            contentValues.put(HutangBayarDataBase.bayar_year,hutangBayar.getYear());
            contentValues.put(HutangBayarDataBase.bayar_date,hutangBayar.getDate());
            contentValues.put(HutangBayarDataBase.bayar_timestamp,hutangBayar.getTimestamp());
            database.insert(HutangBayarDataBase.TABLE_HUTANG_BAYAR,null,contentValues);
        }
    }

    public boolean existsByUxid(String bayar_uxid){
        boolean status = false;
        int count = 0;

        // LIMIT 1 keeps the count at 0 or 1. A null uxid becomes the text "null" through
        // String.valueOf.
        String query = "SELECT * FROM " + HutangBayarDataBase.TABLE_HUTANG_BAYAR + " WHERE " + HutangBayarDataBase.bayar_uxid + "=? LIMIT 1";
        Cursor cursor = database.rawQuery(query,new String[]{String.valueOf(bayar_uxid)});
        count = cursor.getCount();
        if(count > 0){
            status = true;
        }
        cursor.close();

        return status;
    }

    /**
     * On a miss this returns a new, empty HutangBayar rather than null.
     */
    public HutangBayar infoByUxid(String bayar_uxid){
        HutangBayar hutangBayar = new HutangBayar();

        String query = "SELECT * FROM " + HutangBayarDataBase.TABLE_HUTANG_BAYAR + " WHERE " + HutangBayarDataBase.bayar_uxid + "=? LIMIT 1";
        Cursor cursor = database.rawQuery(query,new String[]{String.valueOf(bayar_uxid)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            hutangBayar = cursorToHutangBayar(cursor);
        }
        cursor.close();

        return hutangBayar;
    }

    public void deleteByUxid(String bayar_uxid){
        database.delete(HutangBayarDataBase.TABLE_HUTANG_BAYAR,HutangBayarDataBase.bayar_uxid + "=?",new String[]{String.valueOf(bayar_uxid)});
    }

    /**
     * Removes every payment of one parent in a single statement, whereas deleteByUxid removes one
     * payment.
     */
    public void deleteByHutangUxid(String bayar_hutang_uxid){
        database.delete(HutangBayarDataBase.TABLE_HUTANG_BAYAR,HutangBayarDataBase.bayar_hutang_uxid + "=?",new String[]{String.valueOf(bayar_hutang_uxid)});
    }

    /**
     * Rows are ordered by bayar_id ascending, which with autoincrement is the order they were
     * inserted. The list is empty when there are no rows or when a SQLiteException is caught.
     */
    public LinkedList<HutangBayar> listAll(String hutang_uxid){
        LinkedList<HutangBayar> hutangBayarLinkedList = new LinkedList<HutangBayar>();
        try {
            Cursor cursor = database.query(HutangBayarDataBase.TABLE_HUTANG_BAYAR,allColumns,HutangBayarDataBase.bayar_hutang_uxid + "=?",new String[]{String.valueOf(hutang_uxid)},null,null,HutangBayarDataBase.bayar_id + " ASC",null);

            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    HutangBayar hutangBayar = cursorToHutangBayar(cursor);
                    hutangBayarLinkedList.add(hutangBayar);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return hutangBayarLinkedList;
    }

    /**
     * Adds up bayar_nilai over all rows of one parent; payments of 50000 and 25000 give 75000. An
     * aggregate query returns one row even with no matches, where SUM is NULL and getDouble reads
     * it as 0.
     */
    public double totalHutangBayar(String hutang_uxid){
        Cursor cursor = database.rawQuery("SELECT SUM(" + HutangBayarDataBase.bayar_nilai + ")," + HutangBayarDataBase.bayar_hutang_uxid + " FROM " + HutangBayarDataBase.TABLE_HUTANG_BAYAR + " WHERE " + HutangBayarDataBase.bayar_hutang_uxid+ "=?",new String[]{String.valueOf(hutang_uxid)});

        double total = 0;
        if(cursor.moveToFirst()){
            total = cursor.getDouble(0);
        }
        cursor.close();

        return total;
    }

    /**
     * Loads the whole table only to test whether any row exists. A SQLiteException also gives
     * false.
     */
    public boolean dataExists(){
        boolean status = false;

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + HutangBayarDataBase.TABLE_HUTANG_BAYAR,null);
            if(cursor.getCount() > 0){
                status = true;
            }
            cursor.close();
        } catch(SQLiteException e){
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Counts rows through the cursor over the full table. It returns 0 on a SQLiteException, which
     * looks the same as an empty table.
     */
    public int rowCount(){
        int count = 0;

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + HutangBayarDataBase.TABLE_HUTANG_BAYAR,null);
            count = cursor.getCount();
            cursor.close();
        } catch(SQLiteException e){
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Deletes every row but keeps the table. Errors are printed, not passed to the caller.
     */
    public void empty(){
        try {
            database.delete(HutangBayarDataBase.TABLE_HUTANG_BAYAR,null,null);
        } catch(SQLiteException e){
            e.printStackTrace();
        }
    }
}
