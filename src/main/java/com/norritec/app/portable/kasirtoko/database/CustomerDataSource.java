/*
 * Stores and looks up customers in CustomerDataBase's table and keeps customer data held in other
 * tables up to date. open takes the helper's writable handle, which every other method uses, so it
 * must be called first; close releases it. Lookups by uxid, code, phone and email remove single
 * quotes and place the value directly in the SQL text, while updates and deletes bind their
 * arguments. When addPhone or save updates an existing row, it passes the refreshed customer to
 * TransactionDataSource, CartDataSource and PiutangDataSource in turn; an insert does not trigger
 * this step.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

public class CustomerDataSource {
    Context mContext;

    private SQLiteDatabase customerSql;

    private CustomerDataBase customerDataBase;

    /**
     * The order of this projection must match the positions 0 to 12 that cursorToCustomer reads.
     */
    private String[] allColumns = {
            CustomerDataBase.COLUMN_ID,
            CustomerDataBase.COLUMN_UXID,
            CustomerDataBase.COLUMN_REALNAME,
            CustomerDataBase.COLUMN_CODE,
            CustomerDataBase.COLUMN_PHONE,
            CustomerDataBase.COLUMN_COMPANY,
            CustomerDataBase.COLUMN_EMAIL,
            CustomerDataBase.COLUMN_ADDRESS1,
            CustomerDataBase.COLUMN_ADDRESS2,
            CustomerDataBase.COLUMN_ADDRESS3,
            CustomerDataBase.COLUMN_ADDRESS4,
            CustomerDataBase.COLUMN_ADDRESS5,
            CustomerDataBase.COLUMN_TIMESTAMP
    };

    public CustomerDataSource(Context context){
        this.mContext = context;
        this.customerDataBase = new CustomerDataBase(context);
    }

    public void open() throws SQLException {
        customerSql = customerDataBase.getWritableDatabase();
    }

    public void close(){
        customerDataBase.close();
    }

    /**
     * Positions 0 to 12 follow allColumns, which is also the column order in CustomerDataBase's
     * create statement, so SELECT * cursors read the same way. The integer timestamp is read with
     * getInt.
     */
    private Customer cursorToCustomer(Cursor cursor){
        Customer customer = new Customer();

        customer.setId(cursor.getString(0));
        customer.setUxid(cursor.getString(1));
        customer.setRealname(cursor.getString(2));
        customer.setCode(cursor.getString(3));
        customer.setPhone(cursor.getString(4));
        customer.setCompany(cursor.getString(5));
        customer.setEmail(cursor.getString(6));
        customer.setAddress1(cursor.getString(7));
        customer.setAddress2(cursor.getString(8));
        customer.setAddress3(cursor.getString(9));
        customer.setAddress4(cursor.getString(10));
        customer.setAddress5(cursor.getString(11));
        customer.setTimestamp(cursor.getInt(12));

        return customer;
    }

    public boolean existsByUxid(String uxid){
        boolean  exists = false;
        // Quotes are dropped because the value is placed inside a quoted literal, so "ab'c" is
        // searched as "abc". A null uxid throws here.
        uxid = uxid.replace("'", "");
        String query = "SELECT * FROM " + CustomerDataBase.TABLE_CUSTOMER +
                " WHERE " + CustomerDataBase.COLUMN_UXID+"='"+uxid+"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(query, null);
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns a new Customer instead of null when nothing matches. LIMIT 1 takes the first row
     * when several match.
     */
    public Customer infoByUxid(String uxid){
        uxid = uxid.replace("'", "");
        Customer customer = new Customer();
        String Query = "SELECT * FROM "+CustomerDataBase.TABLE_CUSTOMER+
                " WHERE "+CustomerDataBase.COLUMN_UXID+"='"+ uxid +"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(Query, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            customer = cursorToCustomer(cursor);
        }
        cursor.close();
        return customer;
    }

    public boolean existsByCode(String code){
        boolean  exists = false;
        code = code.replace("'", "");
        String query = "SELECT * FROM " + CustomerDataBase.TABLE_CUSTOMER +
                " WHERE " + CustomerDataBase.COLUMN_CODE+"='"+code+"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(query, null);
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public boolean existsByPhone(String phone){
        boolean  exists = false;
        phone = phone.replace("'", "");
        String query = "SELECT * FROM " + CustomerDataBase.TABLE_CUSTOMER +
                " WHERE " + CustomerDataBase.COLUMN_PHONE+"='"+phone+"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(query, null);
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public Customer infoByPhone(String phone){
        phone = phone.replace("'", "");
        Customer customer = new Customer();
        String query = "SELECT * FROM "+CustomerDataBase.TABLE_CUSTOMER+
                " WHERE "+CustomerDataBase.COLUMN_PHONE+"='"+ phone +"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(query, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            customer = cursorToCustomer(cursor);
        }
        cursor.close();
        return customer;
    }

    public boolean existsByEmail(String email){
        boolean  exists = false;
        email = email.replace("'", "");
        String query = "SELECT * FROM " + CustomerDataBase.TABLE_CUSTOMER +
                " WHERE " + CustomerDataBase.COLUMN_EMAIL+"='"+email+"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(query, null);
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public Customer infoByEmail(String email){
        email = email.replace("'", "");
        Customer customer = new Customer();
        String query = "SELECT * FROM "+CustomerDataBase.TABLE_CUSTOMER+
                " WHERE "+CustomerDataBase.COLUMN_EMAIL+"='"+ email +"' LIMIT 1";
        Cursor cursor = customerSql.rawQuery(query, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            customer = cursorToCustomer(cursor);
        }
        cursor.close();
        return customer;
    }

    /**
     * The phone is the key here. A new phone inserts the full row, while a known phone updates
     * only realname and timestamp, on every row with that phone, and leaves the other fields as
     * stored.
     */
    public Customer addPhone(Customer customer){
        Customer newCustomer = new Customer();
        if(!existsByPhone(customer.getPhone())){
            ContentValues values = new ContentValues();
            values.put(CustomerDataBase.COLUMN_UXID, customer.getUxid());
            values.put(CustomerDataBase.COLUMN_REALNAME, customer.getRealname());
            values.put(CustomerDataBase.COLUMN_CODE, customer.getCode());
            values.put(CustomerDataBase.COLUMN_PHONE, customer.getPhone());
            values.put(CustomerDataBase.COLUMN_COMPANY, customer.getCompany());
            values.put(CustomerDataBase.COLUMN_EMAIL, customer.getEmail());
            values.put(CustomerDataBase.COLUMN_ADDRESS1, customer.getAddress1());
            values.put(CustomerDataBase.COLUMN_ADDRESS2, customer.getAddress2());
            values.put(CustomerDataBase.COLUMN_ADDRESS3, customer.getAddress3());
            values.put(CustomerDataBase.COLUMN_ADDRESS4, customer.getAddress4());
            values.put(CustomerDataBase.COLUMN_ADDRESS5, customer.getAddress5());
            values.put(CustomerDataBase.COLUMN_TIMESTAMP, customer.getTimestamp());
            customerSql.insert(CustomerDataBase.TABLE_CUSTOMER, null, values);
            newCustomer = infoByPhone(customer.getPhone());
        }
        else{
            ContentValues values = new ContentValues();
            values.put(CustomerDataBase.COLUMN_REALNAME, customer.getRealname());
            values.put(CustomerDataBase.COLUMN_TIMESTAMP, customer.getTimestamp());
            customerSql.update(CustomerDataBase.TABLE_CUSTOMER, values, CustomerDataBase.COLUMN_PHONE+"=?",
                    new String[]{String.valueOf(customer.getPhone())});
            // Read back after the update so the other tables receive the stored values, including
            // the fields this call did not change.
            newCustomer = infoByPhone(customer.getPhone());

            // Begin Update Transaction by CUSTOMER
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            transactionDataSource.updateByCustomer(newCustomer);
            transactionDataSource.close();
            // End Update Transaction by CUSTOMER

            // Begin Update Cart by CUSTOMER
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.updateByCustomer(newCustomer);
            cartDataSource.close();
            // End Update Cart by CUSTOMER

            // Begin Update Piutang Customer
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            piutangDataSource.updateByCustomer(newCustomer);
            piutangDataSource.close();
            // End Update Piutang Customer

        }
        return newCustomer;
    }

    /**
     * The email is the key here. A new email inserts the full row, while a known email writes
     * nothing and returns the stored row; unlike addPhone, no other table is touched.
     */
    public Customer addEmail(Customer customer){
        Customer newCustomer = new Customer();
        if(!existsByEmail(customer.getEmail())){
            ContentValues values = new ContentValues();
            values.put(CustomerDataBase.COLUMN_UXID, customer.getUxid());
            values.put(CustomerDataBase.COLUMN_REALNAME, customer.getRealname());
            values.put(CustomerDataBase.COLUMN_CODE, customer.getCode());
            values.put(CustomerDataBase.COLUMN_PHONE, customer.getPhone());
            values.put(CustomerDataBase.COLUMN_COMPANY, customer.getCompany());
            values.put(CustomerDataBase.COLUMN_EMAIL, customer.getEmail());
            values.put(CustomerDataBase.COLUMN_ADDRESS1, customer.getAddress1());
            values.put(CustomerDataBase.COLUMN_ADDRESS2, customer.getAddress2());
            values.put(CustomerDataBase.COLUMN_ADDRESS3, customer.getAddress3());
            values.put(CustomerDataBase.COLUMN_ADDRESS4, customer.getAddress4());
            values.put(CustomerDataBase.COLUMN_ADDRESS5, customer.getAddress5());
            values.put(CustomerDataBase.COLUMN_TIMESTAMP, customer.getTimestamp());
            customerSql.insert(CustomerDataBase.TABLE_CUSTOMER, null, values);
            newCustomer = infoByEmail(customer.getEmail());
        }
        else{
            newCustomer = infoByEmail(customer.getEmail());
        }
        return newCustomer;
    }

    /**
     * The uxid is the key here. An unknown uxid inserts a new row, while a known uxid overwrites
     * every column of that row from the given customer and then updates the dependent tables in
     * the same way as addPhone.
     */
    public Customer save(Customer customer){
        Customer newCustomer = new Customer();

        ContentValues values = new ContentValues();
        values.put(CustomerDataBase.COLUMN_UXID, customer.getUxid());
        values.put(CustomerDataBase.COLUMN_REALNAME, customer.getRealname());
        values.put(CustomerDataBase.COLUMN_CODE, customer.getCode());
        values.put(CustomerDataBase.COLUMN_PHONE, customer.getPhone());
        values.put(CustomerDataBase.COLUMN_COMPANY, customer.getCompany());
        values.put(CustomerDataBase.COLUMN_EMAIL, customer.getEmail());
        values.put(CustomerDataBase.COLUMN_ADDRESS1, customer.getAddress1());
        values.put(CustomerDataBase.COLUMN_ADDRESS2, customer.getAddress2());
        values.put(CustomerDataBase.COLUMN_ADDRESS3, customer.getAddress3());
        values.put(CustomerDataBase.COLUMN_ADDRESS4, customer.getAddress4());
        values.put(CustomerDataBase.COLUMN_ADDRESS5, customer.getAddress5());
        values.put(CustomerDataBase.COLUMN_TIMESTAMP, customer.getTimestamp());

        if(!existsByUxid(customer.getUxid())){
            customerSql.insert(CustomerDataBase.TABLE_CUSTOMER, null, values);
            newCustomer = infoByUxid(customer.getUxid());
        }
        else{
            customerSql.update(CustomerDataBase.TABLE_CUSTOMER, values, CustomerDataBase.COLUMN_UXID+"=?",
                    new String[]{String.valueOf(customer.getUxid())});
            newCustomer = infoByUxid(customer.getUxid());

            // Begin Update Transaction by CUSTOMER
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            transactionDataSource.updateByCustomer(newCustomer);
            transactionDataSource.close();
            // End Update Transaction by CUSTOMER

            // Begin Update Cart by CUSTOMER
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.updateByCustomer(newCustomer);
            cartDataSource.close();
            // End Update Cart by CUSTOMER

            // Begin Update Piutang Customer
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            piutangDataSource.updateByCustomer(newCustomer);
            piutangDataSource.close();
            // End Update Piutang Customer

        }

        return newCustomer;
    }

    /**
     * Removes rows from this table only; transactions, carts and the other tables that hold
     * customer data are left as they are.
     */
    public void deleteByUxid(String uxid){
        customerSql.delete(CustomerDataBase.TABLE_CUSTOMER, CustomerDataBase.COLUMN_UXID+"=?",
                new String[]{String.valueOf(uxid)});
    }

    public LinkedList<Customer> listPart(int part){
        LinkedList<Customer> listCustomer = new LinkedList<>();
        try{
            // Rows are sorted by realname, and "part,30" skips part rows and returns up to 30. For
            // example, part 30 returns rows 31 to 60.
            Cursor cursor = customerSql.query(CustomerDataBase.TABLE_CUSTOMER,
                allColumns, null, null, null, null, CustomerDataBase.COLUMN_REALNAME+" ASC",
                String.valueOf(part)+",30");
            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do {
                        listCustomer.add(cursorToCustomer(cursor));
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return listCustomer;
    }

    public LinkedList<Customer> searchPart(String keyword, int part){
        // A row matches when its realname or code contains the keyword. An empty keyword produces
        // '%%', which matches every customer because neither column can be null.
        keyword = keyword.replace("'", "");
        LinkedList<Customer> listCustomer = new LinkedList<>();
        try{
            Cursor cursor = customerSql.query(CustomerDataBase.TABLE_CUSTOMER,
                    allColumns, CustomerDataBase.COLUMN_REALNAME+" LIKE '%"+keyword+"%' OR "+
                    CustomerDataBase.COLUMN_CODE+" LIKE '%"+keyword+"%'", null, null, null,
                    CustomerDataBase.COLUMN_REALNAME + " ASC", String.valueOf(part)+",30");
            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do {
                        listCustomer.add(cursorToCustomer(cursor));
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return listCustomer;
    }
}
