/*
 * Reads products from table_product through a writable database obtained from NunaProductDataBase,
 * turning each row into an MTProduct. Callers construct it, call open to store the database
 * handle, then use listAll or rowCount, and finally close. Both query methods use the handle that
 * open stores, so they fail if called before it. An SQLiteException during a query is printed, and
 * an empty list or a zero count is returned instead of the error.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.MTProduct;

import java.util.LinkedList;

public class NunaProductDataSource {
	private SQLiteDatabase productSql;
	/**
	 * Order matters because cursorToProduct reads by position, with _id at 0 and stock at 10.
	 * Inserting or reordering a name here shifts every mapped field.
	 */
	private String[] productColumns = {
		  "_id",
		  "uxid",
		  "code", 
		  "_group",
		  "category", 
		  "type", 
		  "name_short", 
		  "unit", 
		  "sale_price_grosir",
		  "sale_price_retail",
		  "stock"
    };
	
	private NunaProductDataBase nunaProductDataBase;
	Context mContext;
	public NunaProductDataSource(Context c) {
		mContext=c;	
		nunaProductDataBase = new NunaProductDataBase(c);
	}

	public void open() throws SQLException {
		productSql = nunaProductDataBase.getWritableDatabase();
	}

	public void close() {
		nunaProductDataBase.close();
	}
	
	/**
	 * Expects the cursor to be on a row already. The name comes from name_short at index 6, and
	 * the category comes from index 4.
	 */
	private MTProduct cursorToProduct(Cursor c) {
		MTProduct product =  new MTProduct();
		product.setId(c.getString(0));
		product.setUxid(c.getString(1));
		product.setCode(c.getString(2));
		product.setCategory(c.getString(4));
		product.setName(c.getString(6));
		product.setUnit(c.getString(7));
		// the table has no base price column, the grosir price is used instead
		product.setBasePrice(c.getDouble(8));
		product.setSalePriceGrosir(c.getDouble(8));
		product.setSalePriceRetail(c.getDouble(9));
		product.setStock(c.getDouble(10));
		return product;
	}
	
	public LinkedList<MTProduct> listAll() {
		LinkedList<MTProduct> productList = new LinkedList<MTProduct>();
		try {
			Cursor cursor = productSql.query("table_product",productColumns, null, null, null, null, "_id ASC", null);
			// Checking the count first skips moveToFirst on an empty table, so an empty table
			// gives an empty list.
			if(cursor.getCount()>0){
				if (cursor.moveToFirst()) {
				      do {
				    	  MTProduct comment = cursorToProduct(cursor);
				    	  productList.add(comment);
				      } while (cursor.moveToNext());
				    }
			}
			
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	    
	    return productList;
	  }
	
	/**
	 * The count is the size of a cursor over every row with all listed columns. It is 0 if the
	 * query throws SQLiteException.
	 */
	public int rowCount() {
		int count = 0;
		try {
			Cursor cursor = productSql.query("table_product",productColumns, null, null, null, null, null, null);
			count =  cursor.getCount();
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	    return count;
	  }
	
}
