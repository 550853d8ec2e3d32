/*
 * Loads suppliers from table_supplier into Supplier objects. The constructor only builds the
 * NunaSupplierDataBase helper. open must run before listAll or rowCount because both use the
 * database handle it stores, and close releases it. Rows are mapped by column position. SQLite
 * errors during a query are printed and give an empty list or a zero count.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Supplier;

import java.util.LinkedList;

public class NunaSupplierDataSource {
	private SQLiteDatabase databaseSql;
	/**
	 * Same order as the table definition, which cursorToSupplier relies on: uxid is at index 1,
	 * phone at 6 and timestamp at 8. Reordering this array shifts those fields.
	 */
	private String[] allColumns = {NunaSupplierDataBase.COLUMN_ID,
									NunaSupplierDataBase.COLUMN_UXID,
									NunaSupplierDataBase.COLUMN_NAME,
									NunaSupplierDataBase.COLUMN_COMPANY,
									NunaSupplierDataBase.COLUMN_ADDRESS1, 
									NunaSupplierDataBase.COLUMN_ADDRESS2, 
									NunaSupplierDataBase.COLUMN_PHONE, 
									NunaSupplierDataBase.COLUMN_VALUE, 
									NunaSupplierDataBase.COLUMN_TIMESTAMP 
								};
	
	private NunaSupplierDataBase supplierDataBase;
	Context mContext;
	public NunaSupplierDataSource(Context c) {
		mContext=c;	
		supplierDataBase = new NunaSupplierDataBase(c);
	}

	public void open() throws SQLException {
		databaseSql = supplierDataBase.getWritableDatabase();
	}

	public void close() {
		supplierDataBase.close();
	}
	
	private Supplier cursorToSupplier(Cursor c) {
		Supplier supplier =  new Supplier();
		supplier.setId(c.getString(0));
		supplier.setUxid(c.getString(1));
		supplier.setRealname(c.getString(2));
		// The supplier code is filled from the uxid column at index 1, since the table has no code
		// column.
		supplier.setCode(c.getString(1));
		supplier.setPhone(c.getString(6));
		supplier.setCompany(c.getString(3));
		// Email and address lines three to five have no columns in this table, so they are set to
		// empty strings.
		supplier.setEmail("");
		supplier.setAddress1(c.getString(4));
		supplier.setAddress2(c.getString(5));
		supplier.setAddress3("");
		supplier.setAddress4("");
		supplier.setAddress5("");
		// Reads the timestamp from index 8 as an int.
		supplier.setTimestamp(c.getInt(8));
		return supplier;
	}
	
	public LinkedList<Supplier> listAll() {
		LinkedList<Supplier> supplierList = new LinkedList<Supplier>();
		try {
			Cursor cursor = databaseSql.query(NunaSupplierDataBase.TABLE_SUPPLIER,allColumns, null, null, null, null, NunaSupplierDataBase.COLUMN_ID+" ASC", null);
			if(cursor.getCount()>0){
				if (cursor.moveToFirst()) {
				      do {
				    	  Supplier supplier = cursorToSupplier(cursor);
				    	  supplierList.add(supplier);
				      } while (cursor.moveToNext());
				    }
			}
			
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	    
	    return supplierList;
	  }
	
	
	/**
	 * Counts every supplier by taking the size of a cursor over all rows. It returns 0 if the
	 * query throws SQLiteException.
	 */
	public int rowCount() {
		int count = 0;
		try {
			Cursor cursor = databaseSql.query(NunaSupplierDataBase.TABLE_SUPPLIER,allColumns, null, null, null, null, null, null);
			count =  cursor.getCount();
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	    return count;
	  }

}
