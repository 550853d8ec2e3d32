/*
 * Reads customer rows from the table_customer table into Customer objects. The constructor builds
 * a KTCustomerDataBase helper, and open() takes a writable SQLiteDatabase from it. listAll() and
 * rowCount() both query through that stored handle, so open() must run before them and close()
 * after them. cursorToCustomer() maps one cursor row by column position, which ties it to the
 * order of allColumns. A failing query raises an SQLiteException, which is printed and swallowed,
 * so the caller gets an empty or partial list, or a count of 0.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

public class KTCustomerDataSource {
    Context mContext;
    private KTCustomerDataBase customerDataBase;
    private SQLiteDatabase databaseSql;
    /**
     * The order of this projection fixes the cursor indexes that cursorToCustomer() reads: index 0
     * is customer_id and index 10 is customer_timestamp. Inserting or reordering an entry shifts
     * every getter after it.
     */
    private String[] allColumns = { 
            "customer_id", 
            "customer_uxid", 
            "customer_realname", 
            "customer_phone", 
            "customer_company", 
            "customer_address1",  
            "customer_address2",  
            "customer_address3",  
            "customer_address4",  
            "customer_address5", 
            "customer_timestamp"};

    public KTCustomerDataSource(Context context) {
        mContext        = context;
        customerDataBase = new KTCustomerDataBase(context);
    }

    /**
     * Stores the handle in databaseSql. If listAll() or rowCount() runs before this, databaseSql
     * is null and the query throws a NullPointerException, which their SQLiteException catch
     * blocks do not handle.
     */
    public void open() throws SQLException {
        databaseSql = customerDataBase.getWritableDatabase();
    }

    public void close() {  customerDataBase.close();  }

    private Customer cursorToCustomer(Cursor cursor) {
        Customer obj = new Customer();
        obj.setId(cursor.getString(0));
        obj.setUxid(cursor.getString(1));
        obj.setRealname(cursor.getString(2));
        // Code reads the same uxid column (index 1) as setUxid, so both fields hold the same
        // string. Email is set to an empty string because the projection has no email column.
        obj.setCode(cursor.getString(1));
        obj.setPhone(cursor.getString(3));
        obj.setCompany(cursor.getString(4));
        obj.setEmail("");
        obj.setAddress1(cursor.getString(5));
        obj.setAddress2(cursor.getString(6));
        obj.setAddress3(cursor.getString(7));
        obj.setAddress4(cursor.getString(8));
        obj.setAddress5(cursor.getString(9));
        // The timestamp is read with getInt, so the stored value is taken as a 32-bit int.
        obj.setTimestamp(cursor.getInt(10));
        return obj;
    }

    public LinkedList<Customer> listAll() {
        LinkedList<Customer> listObjs = new LinkedList<Customer>();
        try {
            Cursor cursor = databaseSql.query("table_customer", allColumns, null, null, null, null, "customer_id ASC", null);
            // When the table is empty, the count check skips reading and the empty list is
            // returned. moveToFirst positions the cursor on the first row so the do-while reads it
            // before calling moveToNext.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    do {
                        Customer obj = cursorToCustomer(cursor);
                        listObjs.add(obj);
                    }  while (cursor.moveToNext());
                }
            }
            cursor.close();
        }
        catch  (SQLiteException ex) {  ex.printStackTrace();  }
        return listObjs;
    }

    /**
     * Counts rows by running the full projection query with no filter and returning getCount(). If
     * an SQLiteException occurs, the result stays at 0.
     */
    public int  rowCount() {
        int rowCount = 0;
        try {
            Cursor cursor = databaseSql.query("table_customer", allColumns, null, null, null, null, null, null);
            rowCount = cursor.getCount();
            cursor.close();
        }
        catch  (SQLiteException ex) {  ex.printStackTrace();  }
        return  rowCount;
    }
}
