/*
 * Turns rows of the supplier table managed by MTSupplierDataBase into Supplier models. A caller
 * opens the connection with open(), which sets databaseSql for listAll() and rowCount(), and later
 * calls close() on the helper. Both readers catch SQLiteException, print it, and fall back to an
 * empty list or a count of zero.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Supplier;

import java.util.LinkedList;

public class MTSupplierDataSource {
    Context mContext;
    private MTSupplierDataBase supplierDataBase;
    private SQLiteDatabase databaseSql;
    private String[] allColumns = {
            MTSupplierDataBase.COLUMN_ID,
            MTSupplierDataBase.COLUMN_UXID,
            MTSupplierDataBase.COLUMN_NAME,
            MTSupplierDataBase.COLUMN_PHONE,
            MTSupplierDataBase.COLUMN_COMPANY,
            MTSupplierDataBase.COLUMN_ADDRESS1,
            MTSupplierDataBase.COLUMN_ADDRESS2,
            MTSupplierDataBase.COLUMN_ADDRESS3,
            MTSupplierDataBase.COLUMN_ADDRESS4,
            MTSupplierDataBase.COLUMN_ADDRESS5,
            MTSupplierDataBase.COLUMN_TIMESTAMP
    };

    public MTSupplierDataSource(Context context) {
        this.mContext = context;
        supplierDataBase = new MTSupplierDataBase(context);
    }

    //Open Database Call
    public void open() throws SQLException {
        // Creates the file and table on first use through MTSupplierDataBase.onCreate.
        databaseSql = supplierDataBase.getWritableDatabase();
    }

    //Close Database Call
    public void close() {
        supplierDataBase.close();
    }

    /**
     * The mapping is positional and tied to allColumns; the uxid at index 1 is copied into both
     * uxid and code, and email is set to an empty string since the table stores none.
     */
    private Supplier cursorToSupplier(Cursor cursor) {
        Supplier newSupplier = new Supplier();
        newSupplier.setId(cursor.getString(0));
        newSupplier.setUxid(cursor.getString(1));
        newSupplier.setRealname(cursor.getString(2));
        newSupplier.setCode(cursor.getString(1));
        newSupplier.setPhone(cursor.getString(3));
        newSupplier.setCompany(cursor.getString(4));
        newSupplier.setEmail("");
        newSupplier.setAddress1(cursor.getString(5));
        newSupplier.setAddress2(cursor.getString(6));
        newSupplier.setAddress3(cursor.getString(7));
        newSupplier.setAddress4(cursor.getString(8));
        newSupplier.setAddress5(cursor.getString(9));
        newSupplier.setTimestamp(cursor.getInt(10));
        return newSupplier;
    }

    /*
    LIST SEMUA
     */

    public LinkedList<Supplier> listAll() {
        LinkedList<Supplier> returnList = new LinkedList<>();
        try {
            // Sorted by id ascending, which follows insertion order for autoincrement ids;
            // databaseSql must have been set by open(), otherwise this throws NullPointerException
            // outside the catch.
            final Cursor cursor = databaseSql.query(MTSupplierDataBase.TABLE_SUPPLIER, allColumns, null, null,
                    null, null, MTSupplierDataBase.COLUMN_ID + " ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        final Supplier supplier = cursorToSupplier(cursor);
                        returnList.add(supplier);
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
            // The count is the size of a cursor over all rows and columns.
            final Cursor cursor = databaseSql.query(MTSupplierDataBase.TABLE_SUPPLIER, allColumns, null, null,
                    null, null, null, null);
            returnCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return returnCount;
    }
}
