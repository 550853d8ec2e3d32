/*
 * Loads product rows from table_product into MTProduct objects, using KTProductDataBase for both
 * the file and the column names. The constructor creates the helper, and open() stores a writable
 * handle in productSql. listBarangAll() and rowCount() query through productSql, so open() must
 * come first. cursorToProduct() turns one row into a product by column position. An
 * SQLiteException is printed and swallowed, which yields an empty or partial list, or a count of
 * 0.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.MTProduct;

import java.util.LinkedList;

public class KTProductDataSource {
    Context mContext;
    private KTProductDataBase ktProductDataBase;
    private SQLiteDatabase productSql;

    /**
     * The projection is built from the helper's constants in the same order as DATABASE_CREATE, so
     * cursor index 0 is product_id and index 14 is product_value. cursorToProduct() depends on
     * this order.
     */
    private String[] productColumns = {
            KTProductDataBase.COLUMN_ID,
            KTProductDataBase.COLUMN_UXID,
            KTProductDataBase.COLUMN_CODE,
            KTProductDataBase.COLUMN_GROUP,
            KTProductDataBase.COLUMN_CATEGORY,
            KTProductDataBase.COLUMN_TYPE,
            KTProductDataBase.COLUMN_PICTURE,
            KTProductDataBase.COLUMN_NAME,
            KTProductDataBase.COLUMN_DETAIL,
            KTProductDataBase.COLUMN_UNIT,
            KTProductDataBase.COLUMN_BASE_PRICE,
            KTProductDataBase.COLUMN_SALE_PRICE_GROSIR,
            KTProductDataBase.COLUMN_SALE_PRICE_RETAIL,
            KTProductDataBase.COLUMN_STOCK,
            KTProductDataBase.COLUMN_VALUE};
    
    public KTProductDataSource(Context context) {
        mContext        = context;
        ktProductDataBase = new KTProductDataBase(context);
    }

    /**
     * Assigns productSql. Calling listBarangAll() or rowCount() before this makes the query throw
     * a NullPointerException, which is outside the SQLiteException catch.
     */
    public void open() throws SQLException {
        productSql = ktProductDataBase.getWritableDatabase();
    }

    public void close() {  ktProductDataBase.close();  }

    /**
     * Indexes 0 to 9 are read as strings, including the integer product_id, which SQLite returns
     * as text. Indexes 10 to 14 are read as doubles, matching the five real columns: base price,
     * grosir price, retail price, stock and value.
     */
    private MTProduct cursorToProduct(Cursor cursor) {
        MTProduct obj = new MTProduct();
        obj.setId (cursor.getString(0));
        obj.setUxid (cursor.getString(1));
        obj.setCode (cursor.getString(2));
        obj.setGroup (cursor.getString(3));
        obj.setCategory (cursor.getString(4));
        obj.setType (cursor.getString(5));
        obj.setPicture (cursor.getString(6));
        obj.setName  (cursor.getString(7));
        obj.setDetail (cursor.getString(8));
        obj.setUnit (cursor.getString(9));
        obj.setBasePrice (cursor.getDouble(10));
        obj.setSalePriceGrosir (cursor.getDouble(11));
        obj.setSalePriceRetail (cursor.getDouble(12));
        obj.setStock (cursor.getDouble(13));
        obj.setValue (cursor.getDouble(14));
       return obj;
    }

    /**
     * Returns every product in the table, sorted by product_name ascending. No filter is applied,
     * so the list size equals rowCount() when both queries succeed.
     */
    public LinkedList<MTProduct> listBarangAll() {
        LinkedList<MTProduct> listObjs = new LinkedList<MTProduct>();
        try {
           Cursor cursor = productSql.query(KTProductDataBase.TABLE_PRODUCT, productColumns, null, null, null, null, KTProductDataBase.COLUMN_NAME + " ASC", null);
            // An empty table skips the loop and returns an empty list. moveToFirst positions the
            // cursor on the first row, so the do-while reads it before advancing.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    do {
                        MTProduct obj = cursorToProduct(cursor);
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
     * Counts the rows by fetching the whole unfiltered projection and taking getCount(). If an
     * SQLiteException occurs, the count stays at 0.
     */
    public int  rowCount() {
        int rowCount = 0;
        try {
           Cursor cursor = productSql.query(KTProductDataBase.TABLE_PRODUCT, productColumns, null, null, null, null, null, null);
            rowCount = cursor.getCount();
            cursor.close();
        }
        catch  (SQLiteException ex) {  ex.printStackTrace();  }
        return  rowCount;
    }
}
