/*
 * Reads product rows from the table defined by PosmobProductDataBase and maps each one to an
 * MTProduct. open() stores the handle that listAll() and rowCount() query through, so it must be
 * called first; close() goes through the helper. Only the eleven columns in productColumns are
 * fetched, and cursorToProduct reads them by position.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.MTProduct;

import java.util.LinkedList;

public class PosmobProductDataSource {
	Context mContext;
	private SQLiteDatabase productSql;
	private PosmobProductDataBase posmobProductDataBase;
	
	/**
	 * Leaves out name_long, the three sell totals and refresh. Indexes: 0 _id, 1 uxid, 2 code, 3
	 * _group, 4 category, 5 type, 6 name_short, 7 unit, 8 grosir price, 9 retail price, 10 stock.
	 */
	private String[] productColumns={PosmobProductDataBase.COLUMN_ID, PosmobProductDataBase.COLUMN_UXID, PosmobProductDataBase.COLUMN_CODE,
			PosmobProductDataBase.COLUMN_GROUP, PosmobProductDataBase.COLUMN_CATEGORY, PosmobProductDataBase.COLUMN_TYPE,
			PosmobProductDataBase.COLUMN_NAME_SHORT, PosmobProductDataBase.COLUMN_UNIT,
			PosmobProductDataBase.COLUMN_SALE_PRICE_GROSIR, PosmobProductDataBase.COLUMN_SALE_PRICE_RETAIL,
			PosmobProductDataBase.COLUMN_STOCK};
	
	public PosmobProductDataSource(Context context) {
		mContext=context;
		posmobProductDataBase=new PosmobProductDataBase(context);
	}
	
	public void open() throws SQLException{
		productSql = posmobProductDataBase.getWritableDatabase();
	}
	
	public void close(){
		posmobProductDataBase.close();
	}
	
	/**
	 * Builds an MTProduct from the current row. The name comes from name_short, and the grosir
	 * price (index 8) fills both base price and grosir price. _group and type (3, 5) are fetched
	 * but not set.
	 */
	private MTProduct cursorToProduct(Cursor cursor){
		MTProduct prod=new MTProduct();
		prod.setId(cursor.getString(0));
		prod.setUxid(cursor.getString(1));
		prod.setCode(cursor.getString(2));
		prod.setCategory(cursor.getString(4));
		prod.setName(cursor.getString(6));
		prod.setUnit(cursor.getString(7));
		prod.setBasePrice(cursor.getDouble(8));
		prod.setSalePriceGrosir(cursor.getDouble(8));
		prod.setSalePriceRetail(cursor.getDouble(9));
		prod.setStock(cursor.getDouble(10));
		return prod;
	}
	
	/**
	 * listAll method is to listing all product records from database
	 * 
	 * @return Array of product
	 */
	public LinkedList<MTProduct> listAll() {
        LinkedList<MTProduct> data=new LinkedList<>();
        MTProduct prod;

        try{
            // Ordered by _id. If there are no rows, or an SQLiteException is caught, the list
            // comes back empty.
            Cursor mCursor = productSql.query(PosmobProductDataBase.TABLE_PRODUCT, productColumns, null, null, null, null, PosmobProductDataBase.COLUMN_ID+" ASC", null);
            if(mCursor.getCount()>0){
                if (mCursor.moveToFirst()) {
                    do {
                        prod = cursorToProduct(mCursor);
                        data.add(prod);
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
            // The count is the size of a cursor over the whole table, or 0 if the query throws
            // SQLiteException.
            Cursor mCursor=productSql.query(PosmobProductDataBase.TABLE_PRODUCT, productColumns, null, null, null, null, null, null);
            count=mCursor.getCount();
            mCursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }

        return count;
    }
	
}
