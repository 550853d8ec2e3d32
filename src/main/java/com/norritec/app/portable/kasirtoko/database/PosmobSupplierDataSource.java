/*
 * Reads supplier rows from the table defined by PosmobSupplierDataBase and turns each into a
 * Supplier. open() has to run before listAll() or rowCount(), which query through the handle it
 * stores; close() goes through the helper. cursorToSupplier reads by position in allColumns, so
 * that array and the mapping must change together.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Supplier;

import java.util.LinkedList;

public class PosmobSupplierDataSource {
	Context mContext;
	private SQLiteDatabase databaseSql;
	private PosmobSupplierDataBase supplierDataBase;
	
	/**
	 * Indexes run from 0 (_id) to 8 (timestamp). With no profit column, value is 7 and timestamp
	 * is 8, one lower than in the customer source.
	 */
	private String[] allColumns={PosmobSupplierDataBase.COLUMN_ID, PosmobSupplierDataBase.COLUMN_UXID, PosmobSupplierDataBase.COLUMN_NAME,
			PosmobSupplierDataBase.COLUMN_COMPANY, PosmobSupplierDataBase.COLUMN_ADDRESS1, PosmobSupplierDataBase.COLUMN_ADDRESS2, 
			PosmobSupplierDataBase.COLUMN_PHONE, PosmobSupplierDataBase.COLUMN_VALUE, 
			PosmobSupplierDataBase.COLUMN_TIMESTAMP};
	
	public PosmobSupplierDataSource(Context context) {
		mContext=context;
		supplierDataBase=new PosmobSupplierDataBase(context);
	}
	
	public void open() throws SQLException{
		databaseSql = supplierDataBase.getWritableDatabase();
	}
	
	public void close(){
		supplierDataBase.close();
	}
	
	/**
	 * uxid (index 1) fills both uxid and code, value (7) is not read, and email and address3 to
	 * address5 are set to empty strings.
	 */
	private Supplier cursorToSupplier(Cursor cursor){
		Supplier supplier=new Supplier();
		supplier.setId(cursor.getString(0));
		supplier.setUxid(cursor.getString(1));
		supplier.setRealname(cursor.getString(2));
		supplier.setCode(cursor.getString(1));
		supplier.setPhone(cursor.getString(6));
		supplier.setCompany(cursor.getString(3));
		supplier.setEmail("");
		supplier.setAddress1(cursor.getString(4));
		supplier.setAddress2(cursor.getString(5));
		supplier.setAddress3("");
		supplier.setAddress4("");
		supplier.setAddress5("");
		supplier.setTimestamp(cursor.getInt(8));
		
		return supplier;
	}
	
	/**
	 * listAll method is to listing all supplier records from database
	 * 
	 * @return Array of supplier
	 */
	public LinkedList<Supplier> listAll() {
        LinkedList<Supplier> data=new LinkedList<Supplier>();
        Supplier supplier;

        try{
            // Sorted by _id ascending. If there are no rows, or SQLiteException is thrown, the
            // list comes back empty.
            Cursor mCursor = databaseSql.query(PosmobSupplierDataBase.TABLE_SUPPLIER, allColumns, null, null, null, null, PosmobSupplierDataBase.COLUMN_ID+" ASC", null);
            if(mCursor.getCount()>0){
                if (mCursor.moveToFirst()) {
                    do {
                        supplier = cursorToSupplier(mCursor);
                        data.add(supplier);
                    } while (mCursor.moveToNext());
                }
            }
            mCursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }

		return data;
	}

    public int rowCount(){
        int count=0;

        try{
            // Counts rows by fetching all of them into a cursor, and returns 0 when the query
            // throws SQLiteException.
            Cursor mCursor=databaseSql.query(PosmobSupplierDataBase.TABLE_SUPPLIER, allColumns, null, null, null, null, null, null);
            count=mCursor.getCount();
            mCursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }

        return count;
    }
	
}
