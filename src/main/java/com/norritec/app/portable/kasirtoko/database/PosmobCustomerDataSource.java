/*
 * Reads customer rows from the table defined by PosmobCustomerDataBase and turns each into a
 * Customer model. open() must be called before listAll() or rowCount(), since both query through
 * the handle that open() stores, which is null until then; close() releases it through the helper.
 * Both queries project allColumns, and cursorToCustomer reads fields by their position in that
 * array, so the two must change together.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

public class PosmobCustomerDataSource {
	Context mContext;
	private SQLiteDatabase databaseSql;
	private PosmobCustomerDataBase customerDataBase;
	
	/**
	 * Positions here run from 0 (_id) to 9 (timestamp), and cursorToCustomer depends on this exact
	 * order.
	 */
	private String[] allColumns={PosmobCustomerDataBase.COLUMN_ID, PosmobCustomerDataBase.COLUMN_UXID, PosmobCustomerDataBase.COLUMN_NAME,
			PosmobCustomerDataBase.COLUMN_COMPANY, PosmobCustomerDataBase.COLUMN_ADDRESS1, PosmobCustomerDataBase.COLUMN_ADDRESS2, 
			PosmobCustomerDataBase.COLUMN_PHONE, PosmobCustomerDataBase.COLUMN_PROFIT, PosmobCustomerDataBase.COLUMN_VALUE, 
			PosmobCustomerDataBase.COLUMN_TIMESTAMP};
	
	public PosmobCustomerDataSource(Context context) {
		mContext=context;
		customerDataBase=new PosmobCustomerDataBase(context);
	}
	
	public void open() throws SQLException{
		databaseSql = customerDataBase.getWritableDatabase();
	}
	
	public void close(){
		customerDataBase.close();
	}
	
	/**
	 * Fills a Customer from the cursor's current row. uxid (index 1) serves as both uxid and code,
	 * profit and value (7, 8) are not read, and email and address3 to address5 are set to empty
	 * strings.
	 */
	private Customer cursorToCustomer(Cursor cursor){
		Customer customer=new Customer();
		customer.setId(cursor.getString(0));
		customer.setUxid(cursor.getString(1));
		customer.setRealname(cursor.getString(2));
		customer.setCode(cursor.getString(1));
		customer.setPhone(cursor.getString(6));
		customer.setCompany(cursor.getString(3));
		customer.setEmail("");
		customer.setAddress1(cursor.getString(4));
		customer.setAddress2(cursor.getString(5));
		customer.setAddress3("");
		customer.setAddress4("");
		customer.setAddress5("");
		customer.setTimestamp(cursor.getInt(9));
		
		return customer;
	}
	
	/**
	 * listAll method is to listing all customer records from database
	 * 
	 * @return Array of Customer
	 */
	public LinkedList<Customer> listAll() {
        LinkedList<Customer> data=new LinkedList<Customer>();
        Customer customer;

        try{
            // Rows come back in _id order. If there are no rows, or an SQLiteException is caught,
            // the list comes back empty.
            Cursor mCursor = databaseSql.query(PosmobCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null, null, null, PosmobCustomerDataBase.COLUMN_ID+" ASC", null);
            if(mCursor.getCount()>0){
                if (mCursor.moveToFirst()) {
                    do {
                        customer = cursorToCustomer(mCursor);
                        data.add(customer);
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
            // Counts by fetching every row of the table and taking the cursor size; an
            // SQLiteException leaves the result at 0.
            Cursor mCursor=databaseSql.query(PosmobCustomerDataBase.TABLE_CUSTOMER, allColumns, null, null, null, null, null, null);
            count=mCursor.getCount();
            mCursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }

        return count;
    }
	
}
