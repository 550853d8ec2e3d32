/*
 * Reads every row of table_customer from customer.db into Customer objects. The constructor
 * creates an MDCustomerDataBase, and open() stores its writable handle in databaseSql. listAll()
 * and rowCount() query through that handle, so open() has to be called before them.
 * cursorToCustomer() maps a row by position in allColumns. An SQLiteException is printed and
 * swallowed, which leaves an empty or partial list, or a count of 0.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

public class MDCustomerDataSource {
    Context mContext;
    private MDCustomerDataBase customerDataBase;
    private SQLiteDatabase databaseSql;
    /**
     * The projection follows the table's column order: id 0, uxid 1, name 2, phone 3, email 4,
     * company 5, address1 to address5 at 6 to 10, and timestamp 11. cursorToCustomer() uses these
     * indexes directly.
     */
    private String[] allColumns = { 
            MDCustomerDataBase.COLUMN_ID, 
            MDCustomerDataBase.COLUMN_UXID, 
            MDCustomerDataBase.COLUMN_NAME, 
            MDCustomerDataBase.COLUMN_PHONE, 
            MDCustomerDataBase.COLUMN_EMAIL, 
            MDCustomerDataBase.COLUMN_COMPANY, 
            MDCustomerDataBase.COLUMN_ADDRESS1,  
            MDCustomerDataBase.COLUMN_ADDRESS2,  
            MDCustomerDataBase.COLUMN_ADDRESS3,  
            MDCustomerDataBase.COLUMN_ADDRESS4,  
            MDCustomerDataBase.COLUMN_ADDRESS5, 
            MDCustomerDataBase.COLUMN_TIMESTAMP};

    public MDCustomerDataSource(Context context) {
        mContext        = context;
        customerDataBase = new MDCustomerDataBase(context);
    }

    /**
     * Assigns databaseSql. Without this call, the queries in listAll() and rowCount() hit a null
     * handle and throw a NullPointerException, which is not caught.
     */
    public void open() throws SQLException {
        databaseSql = customerDataBase.getWritableDatabase();
    }

    public void close() {  customerDataBase.close();  }

    /**
     * Code repeats the uxid from index 1. setCompany reads index 5 and setEmail reads index 4;
     * this matches the projection, where email comes before company, even though the setter calls
     * run in the other order.
     */
    private Customer cursorToCustomer(Cursor cursor) {
        Customer obj = new Customer();
        obj.setId(cursor.getString(0));
        obj.setUxid(cursor.getString(1));
        obj.setRealname(cursor.getString(2));
        obj.setCode(cursor.getString(1));
        obj.setPhone(cursor.getString(3));
        obj.setCompany(cursor.getString(5));
        obj.setEmail(cursor.getString(4));
        obj.setAddress1(cursor.getString(6));
        obj.setAddress2(cursor.getString(7));
        obj.setAddress3(cursor.getString(8));
        obj.setAddress4(cursor.getString(9));
        obj.setAddress5(cursor.getString(10));
        // The timestamp at index 11 is read as an int.
        obj.setTimestamp(cursor.getInt(11));
        return obj;
    }

    /**
     * Sorts the rows by customer_id ascending, which is insertion order for an autoincrement key.
     */
    public LinkedList<Customer> listAll() {
        LinkedList<Customer> listObjs = new LinkedList<Customer>();
        try {
            Cursor cursor = databaseSql.query(MDCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null, null, null, MDCustomerDataBase.COLUMN_ID + " ASC", null);
            // For an empty table the loop is skipped and the empty list is returned. moveToFirst
            // places the cursor on row 0, so the do-while reads it before moveToNext.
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
     * Counts the rows by running the unfiltered projection query and returning getCount(). If an
     * SQLiteException occurs, the count is 0.
     */
    public int  rowCount() {
        int rowCount = 0;
        try {
            Cursor cursor = databaseSql.query(MDCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null, null, null, null, null);
            rowCount = cursor.getCount();
            cursor.close();
        }
        catch  (SQLiteException ex) {  ex.printStackTrace();  }
        return  rowCount;
    }
}
