/*
 * Reads customer rows from the database file managed by MTCustomerDataBase and turns each row into
 * a Customer model. Callers must call open() before listAll() or rowCount(), since both use the
 * databaseSql handle that open() sets, and call close() afterwards to release the helper's
 * connection. A query failure of type SQLiteException is printed and swallowed, so callers see an
 * empty list or a zero count instead of an error.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

public class MTCustomerDataSource {
    Context mContext;
    private MTCustomerDataBase customerDataBase;
    private SQLiteDatabase databaseSql;
    /**
     * The order here fixes the cursor indexes used in cursorToCustomer: 0 is the id, 1 the uxid,
     * and so on up to 10 for the timestamp.
     */
    private String[] allColumns = {
            MTCustomerDataBase.COLUMN_ID,
            MTCustomerDataBase.COLUMN_UXID,
            MTCustomerDataBase.COLUMN_NAME,
            MTCustomerDataBase.COLUMN_PHONE,
            MTCustomerDataBase.COLUMN_COMPANY,
            MTCustomerDataBase.COLUMN_ADDRESS1,
            MTCustomerDataBase.COLUMN_ADDRESS2,
            MTCustomerDataBase.COLUMN_ADDRESS3,
            MTCustomerDataBase.COLUMN_ADDRESS4,
            MTCustomerDataBase.COLUMN_ADDRESS5,
            MTCustomerDataBase.COLUMN_TIMESTAMP
    };

    public MTCustomerDataSource(Context context) {
        this.mContext = context;
        customerDataBase = new MTCustomerDataBase(context);
    }

    //Open Database Call
    public void open() throws SQLException {
        // The first call creates the file and table through MTCustomerDataBase.onCreate if they do
        // not exist yet.
        databaseSql = customerDataBase.getWritableDatabase();
    }

    //Close Database Call
    public void close() {
        customerDataBase.close();
    }

    /**
     * Reads by position, so it depends on allColumns; the uxid at index 1 fills both uxid and
     * code, and email is always set to an empty string because the table has no email column.
     */
    private Customer cursorToCustomer(Cursor cursor) {
        Customer newCustomer = new Customer();
        newCustomer.setId(cursor.getString(0));
        newCustomer.setUxid(cursor.getString(1));
        newCustomer.setRealname(cursor.getString(2));
        newCustomer.setCode(cursor.getString(1));
        newCustomer.setPhone(cursor.getString(3));
        newCustomer.setCompany(cursor.getString(4));
        newCustomer.setEmail("");
        newCustomer.setAddress1(cursor.getString(5));
        newCustomer.setAddress2(cursor.getString(6));
        newCustomer.setAddress3(cursor.getString(7));
        newCustomer.setAddress4(cursor.getString(8));
        newCustomer.setAddress5(cursor.getString(9));
        newCustomer.setTimestamp(cursor.getInt(10));
        return newCustomer;
    }

    /*
    LIST SEMUA
     */

    public LinkedList<Customer> listAll() {
        LinkedList<Customer> returnList = new LinkedList<>();
        try {
            // Without a prior open() databaseSql is null and this line throws
            // NullPointerException, which the SQLiteException catch does not handle.
            final Cursor cursor = databaseSql.query(MTCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null,
                    null, null, MTCustomerDataBase.COLUMN_ID + " ASC", null);
            // An empty table skips the loop, and the method returns an empty list.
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
            // Counts rows by fetching every column of every row and reading the cursor's size.
            final Cursor cursor = databaseSql.query(MTCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null,
                    null, null, null, null);
            returnCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return returnCount;
    }
}
