/*
 * Loads product rows from the database handled by MTProductDataBase and maps each row to an
 * MTProduct. open() must run first to set productSql, which listAll, listBarangAll and rowCount
 * all share; close() releases it through the helper. The two list methods sort by product name and
 * differ only in a filter on the type column. A SQLiteException is printed and swallowed, so a
 * failing query yields an empty list or zero.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.MTProduct;

import java.util.LinkedList;

public class MTProductDataSource {

    Context mContext;
    private MTProductDataBase mtProductDataBase;
    private SQLiteDatabase productSql;
    /**
     * The trailing comma after the last entry is legal in a Java array initializer and adds no
     * element; the fifteen entries, in this order, give the indexes read in cursorToProduct.
     */
    private String[] productColumns = {
            MTProductDataBase.COLUMN_ID,
            MTProductDataBase.COLUMN_UXID,
            MTProductDataBase.COLUMN_CODE,
            MTProductDataBase.COLUMN_GROUP,
            MTProductDataBase.COLUMN_CATEGORY,
            MTProductDataBase.COLUMN_TYPE,
            MTProductDataBase.COLUMN_PICTURE,
            MTProductDataBase.COLUMN_NAME,
            MTProductDataBase.COLUMN_DETAIL,
            MTProductDataBase.COLUMN_UNIT,
            MTProductDataBase.COLUMN_BASE_PRICE,
            MTProductDataBase.COLUMN_SALE_PRICE_GROSIR,
            MTProductDataBase.COLUMN_SALE_PRICE_RETAIL,
            MTProductDataBase.COLUMN_STOCK,
            MTProductDataBase.COLUMN_VALUE,
    };

    public MTProductDataSource(Context context) {
        this.mContext = context;
        mtProductDataBase = new MTProductDataBase(context);
    }

    //Open Database Call
    public void open() throws SQLException {
        // Opening in write mode also triggers table creation on the first run.
        productSql = mtProductDataBase.getWritableDatabase();
    }

    //Close Database Call
    public void close() {
        mtProductDataBase.close();
    }

    /**
     * Indexes 0 to 9 are read as strings and 10 to 14 as doubles, matching the TEXT and REAL
     * column types; the id is read as a string even though its column is an integer.
     */
    private MTProduct cursorToProduct(Cursor cursor) {
        MTProduct newMTProduct = new MTProduct();
        newMTProduct.setId(cursor.getString(0));
        newMTProduct.setUxid(cursor.getString(1));
        newMTProduct.setCode(cursor.getString(2));
        newMTProduct.setGroup(cursor.getString(3));
        newMTProduct.setCategory(cursor.getString(4));
        newMTProduct.setType(cursor.getString(5));
        newMTProduct.setPicture(cursor.getString(6));
        newMTProduct.setName(cursor.getString(7));
        newMTProduct.setDetail(cursor.getString(8));
        newMTProduct.setUnit(cursor.getString(9));
        newMTProduct.setBasePrice(cursor.getDouble(10));
        newMTProduct.setSalePriceGrosir(cursor.getDouble(11));
        newMTProduct.setSalePriceRetail(cursor.getDouble(12));
        newMTProduct.setStock(cursor.getDouble(13));
        newMTProduct.setValue(cursor.getDouble(14));

        return newMTProduct;
    }


    /*
    LIST SEMUA
     */

    public LinkedList<MTProduct> listAll() {
        LinkedList<MTProduct> returnList = new LinkedList<>();
        try {
            // Rows come back ordered by name ascending, not by id.
            final Cursor cursor = productSql.query(MTProductDataBase.TABLE_PRODUCT, productColumns, null, null,
                    null, null, MTProductDataBase.COLUMN_NAME + " ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        final MTProduct mtProduct = cursorToProduct(cursor);
                        returnList.add(mtProduct);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return returnList;
    }

    /*
    LIST BARANG
     */

    public LinkedList<MTProduct> listBarangAll() {
        LinkedList<MTProduct> returnList = new LinkedList<>();
        try {
            // The filter compares type with the exact literal BARANG; SQLite's default binary
            // collation makes this case-sensitive, so a type stored as barang in lower case is
            // left out.
            final Cursor cursor = productSql.query(MTProductDataBase.TABLE_PRODUCT, productColumns, MTProductDataBase.COLUMN_TYPE+"='BARANG'", null,
                    null, null, MTProductDataBase.COLUMN_NAME + " ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        final MTProduct mtProduct = cursorToProduct(cursor);
                        returnList.add(mtProduct);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return returnList;
    }

    /*
    ROW COUNT
     */

    public int rowCount() {
        int returnCount = 0;
        try {
            // Counts the whole table with no type filter, so the result can exceed the size of
            // listBarangAll's list.
            final Cursor cursor = productSql.query(MTProductDataBase.TABLE_PRODUCT, productColumns, null, null,
                    null, null, null, null);
            returnCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return returnCount;
    }
}
