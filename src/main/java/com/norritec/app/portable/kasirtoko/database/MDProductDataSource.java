/*
 * Loads products of type BARANG from product.db into Product objects. The constructor creates an
 * MDProductDataBase, open() keeps its writable handle in productSql, and listAll() and rowCount()
 * query through that handle. cursorToProduct() maps a row by position in productColumns. It also
 * sets some fields to fixed values instead of stored ones and converts the weight. An
 * SQLiteException is printed and swallowed.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class MDProductDataSource {
    Context mContext;
    private MDProductDataBase mdProductDataBase;
    private SQLiteDatabase productSql;
    /**
     * This order must match the inline CREATE TABLE in MDProductDataBase: product_id is at index
     * 0, stock_in and stock_out at 14 and 15, stock_amount at 16, and value at 17.
     */
    private String[] productColumns = { 
            "product_id", 
            "product_uxid", 
            "product_code",
            "product_category_uxid",
            "product_category_name",
            "product_type",
            "product_image_url",
            "product_name",
            "product_info",
            "product_detail",
            "product_unit",
            "product_weight",
            "product_base_price",
            "product_sale_price",
            "product_stock_in",
            "product_stock_out",
            "product_stock_amount",
            "product_value"};
    
    public MDProductDataSource(Context context) {
        mContext        = context;
        mdProductDataBase = new MDProductDataBase(context);
    }

    /**
     * Stores productSql. If listAll() or rowCount() runs before this, it throws a
     * NullPointerException that the SQLiteException catch does not handle.
     */
    public void open() throws SQLException {
        productSql = mdProductDataBase.getWritableDatabase();
    }

    public void close() {  mdProductDataBase.close();  }

    private Product cursorToProduct(Cursor cursor) {
        Product obj = new Product();
        obj.setId (cursor.getString(0));
        // The type is fixed to BARANG because listAll() selects only rows with that product_type.
        obj.setType ("BARANG");
        obj.setCategoryName (cursor.getString(4));
        // Latitude and longitude have no column in this table, so they are set to empty strings.
        obj.setLatitude ("");
        obj.setLongitude ("");
        obj.setUxid (cursor.getString(1));
        obj.setCode (cursor.getString(2));
        obj.setName  (cursor.getString(7));
        obj.setInfo (cursor.getString(8));
        obj.setDetail (cursor.getString(9));
        // The image takes product_image_url from index 6, and product_type at index 5 is not read.
        obj.setImage (cursor.getString(6));
        obj.setUnit (cursor.getString(10));
        // The stored weight is multiplied by 1000; for example, a stored 0.25 becomes 250.0.
        obj.setWeight (cursor.getDouble(11) * 1000);
        obj.setBasePrice (cursor.getDouble(12));
        obj.setSalePrice (cursor.getDouble(13));
        // Stock in and stock out are set to 0 instead of the values at indexes 14 and 15. Only
        // stock_amount is carried over.
        obj.setStockIn (0);
        obj.setStockOut (0);
        obj.setStockAmount (cursor.getDouble(16));
        obj.setValue (cursor.getDouble(17));
        // The timestamp is not a stored column. It comes from TimeFunc.getTimestamp() each time a
        // row is mapped.
        obj.setTimestamp (TimeFunc.getTimestamp());
        return obj;
    }

    public LinkedList<Product> listAll() {
        LinkedList<Product> listObjs = new LinkedList<Product>();
        try {
           // The selection product_type='BARANG' limits the list, and the rows are sorted by
           // product_name ascending.
           Cursor cursor = productSql.query(MDProductDataBase.TABLE_PRODUCT, productColumns, "product_type='BARANG'", null, null, null, "product_name ASC", null);
            // For no matching rows, the loop is skipped and the empty list is returned.
            // moveToFirst lets the do-while read the first row.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    do {
                        Product obj = cursorToProduct(cursor);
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
     * Counts every row with no type filter, so the result can exceed the size of listAll(). For
     * example, 3 BARANG rows plus 2 others give a count of 5 and a list of 3. If an
     * SQLiteException occurs, the count is 0.
     */
    public int  rowCount() {
        int rowCount = 0;
        try {
           Cursor cursor = productSql.query(MDProductDataBase.TABLE_PRODUCT, productColumns, null, null, null, null, null, null);
            rowCount = cursor.getCount();
            cursor.close();
        }
        catch  (SQLiteException ex) {  ex.printStackTrace();  }
        return  rowCount;
    }
}
