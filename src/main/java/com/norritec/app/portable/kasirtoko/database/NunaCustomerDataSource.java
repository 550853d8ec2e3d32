/*
 * Reads the NUNA_CASHIER customer table and converts each row into the same Customer model used
 * for the MANAJEMEN_TOKO customers, so both layouts can be listed alike. open() must come before
 * listAll() and rowCount(), which share the databaseSql handle, and close() releases it. A
 * SQLiteException during a query is printed, and the result falls back to an empty list or zero.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

public class NunaCustomerDataSource {
    Context mContext;
    private NunaCustomerDataBase customerDataBase;
    private SQLiteDatabase databaseSql;
    /**
     * Ten columns whose indexes follow this order, so phone is 6 and timestamp 9, unlike the MT
     * layout where phone is 3 and timestamp 10.
     */
    private String[] allColumns = {
            NunaCustomerDataBase.COLUMN_ID,
            NunaCustomerDataBase.COLUMN_UXID,
            NunaCustomerDataBase.COLUMN_NAME,
            NunaCustomerDataBase.COLUMN_COMPANY,
            NunaCustomerDataBase.COLUMN_ADDRESS1,
            NunaCustomerDataBase.COLUMN_ADDRESS2,
            NunaCustomerDataBase.COLUMN_PHONE,
            NunaCustomerDataBase.COLUMN_PROFIT,
            NunaCustomerDataBase.COLUMN_VALUE,
            NunaCustomerDataBase.COLUMN_TIMESTAMP
    };

    public NunaCustomerDataSource(Context context) {
        this.mContext = context;
        customerDataBase = new NunaCustomerDataBase(context);
    }

    //Open Database Call
    public void open() throws SQLException {
        databaseSql = customerDataBase.getWritableDatabase();
    }

    //Close Database Call
    public void close() {
        customerDataBase.close();
    }

    /**
     * Maps by position: company 3, address1 4, address2 5, phone 6; address3 to address5 and email
     * are set to empty strings because this table lacks them, and profit and value at indexes 7
     * and 8 are fetched but not copied into the Customer. The uxid fills both uxid and code.
     */
    private Customer cursorToCustomer(Cursor cursor) {
        Customer newCustomer = new Customer();
        newCustomer.setId(cursor.getString(0));
        newCustomer.setUxid(cursor.getString(1));
        newCustomer.setRealname(cursor.getString(2));
        newCustomer.setCode(cursor.getString(1));
        newCustomer.setPhone(cursor.getString(6));
        newCustomer.setCompany(cursor.getString(3));
        newCustomer.setEmail("");
        newCustomer.setAddress1(cursor.getString(4));
        newCustomer.setAddress2(cursor.getString(5));
        newCustomer.setAddress3("");
        newCustomer.setAddress4("");
        newCustomer.setAddress5("");
        newCustomer.setTimestamp(cursor.getInt(9));
        return newCustomer;
    }

    /*
    LIST SEMUA
     */

    public LinkedList<Customer> listAll() {
        LinkedList<Customer> returnList = new LinkedList<>();
        try {
            // Ordered by _id ascending; a null databaseSql, when open() was not called, raises
            // NullPointerException, which this catch does not handle.
            final Cursor cursor = databaseSql.query(NunaCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null,
                    null, null, NunaCustomerDataBase.COLUMN_ID + " ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        final Customer customer = cursorToCustomer(cursor);
                        returnList.add(customer);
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
            // The row count comes from the cursor size over the full table.
            final Cursor cursor = databaseSql.query(NunaCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null,
                    null, null, null, null);
            returnCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return returnCount;
    }
}
