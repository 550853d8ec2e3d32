/*
 * Reads every row of table_supplier from supplier.db into Supplier objects. The constructor
 * creates an MDSupplierDataBase, and open() stores its writable handle in databaseSql. listAll()
 * and rowCount() depend on that handle, so open() must be called before them. cursorToSupplier()
 * maps a row by position in allColumns. An SQLiteException is printed and swallowed, which leaves
 * an empty or partial list, or a count of 0.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Supplier;

import java.util.LinkedList;

public class MDSupplierDataSource {
    Context mContext;
    private MDSupplierDataBase supplierDataBase;
    private SQLiteDatabase databaseSql;
    /**
     * The projection follows table order: id 0, uxid 1, name 2, phone 3, email 4, company 5,
     * address1 to address5 at 6 to 10, and timestamp 11. cursorToSupplier() reads these indexes
     * directly.
     */
    private String[] allColumns = { 
            MDSupplierDataBase.COLUMN_ID, 
            MDSupplierDataBase.COLUMN_UXID, 
            MDSupplierDataBase.COLUMN_NAME, 
            MDSupplierDataBase.COLUMN_PHONE, 
            MDSupplierDataBase.COLUMN_EMAIL, 
            MDSupplierDataBase.COLUMN_COMPANY, 
            MDSupplierDataBase.COLUMN_ADDRESS1,  
            MDSupplierDataBase.COLUMN_ADDRESS2,  
            MDSupplierDataBase.COLUMN_ADDRESS3,  
            MDSupplierDataBase.COLUMN_ADDRESS4,  
            MDSupplierDataBase.COLUMN_ADDRESS5, 
            MDSupplierDataBase.COLUMN_TIMESTAMP};

    public MDSupplierDataSource(Context context) {
        mContext        = context;
        supplierDataBase = new MDSupplierDataBase(context);
    }

    /**
     * Assigns databaseSql. Without this call, listAll() and rowCount() throw a
     * NullPointerException, which falls outside their SQLiteException catch.
     */
    public void open() throws SQLException {
        databaseSql = supplierDataBase.getWritableDatabase();
    }

    public void close() {  supplierDataBase.close();  }

    /**
     * The name at index 2 fills realname, and code repeats the uxid from index 1. Company reads
     * index 5 and email reads index 4, which follows the projection even though the setters run in
     * the other order.
     */
    private Supplier cursorToSupplier(Cursor cursor) {
        Supplier obj = new Supplier();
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
        // The timestamp at index 11 is read with getInt.
        obj.setTimestamp(cursor.getInt(11));
        return obj;
    }

    public LinkedList<Supplier> listAll() {
        LinkedList<Supplier> listObjs = new LinkedList<Supplier>();
        try {
            // Sorts the rows by supplier_id ascending, which is insertion order for the
            // autoincrement key.
            Cursor cursor = databaseSql.query(MDSupplierDataBase.TABLE_SUPPLIER, allColumns, null, null, null, null, MDSupplierDataBase.COLUMN_ID + " ASC", null);
            // An empty table skips the loop and returns the empty list. moveToFirst places the
            // cursor on the first row before the do-while reads it.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    do {
                        Supplier obj = cursorToSupplier(cursor);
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
     * Counts the rows by fetching the unfiltered projection and returning getCount(). If an
     * SQLiteException occurs, the count stays at 0.
     */
    public int  rowCount() {
        int rowCount = 0;
        try {
            Cursor cursor = databaseSql.query(MDSupplierDataBase.TABLE_SUPPLIER, allColumns, null, null, null, null, null, null);
            rowCount = cursor.getCount();
            cursor.close();
        }
        catch  (SQLiteException ex) {  ex.printStackTrace();  }
        return  rowCount;
    }
}
