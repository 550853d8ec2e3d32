/*
 * Reads and writes supplier rows in supplier.db through a SupplierDataBase helper, turning each
 * row into a Supplier with one shared cursor mapper. open must run before any other method,
 * because every query goes through the handle it sets, and close releases it. Writes are upserts:
 * addPhone keys on the phone number and save on the uxid, each checking for an existing row first
 * and then re-reading the stored row. When an existing supplier changes, both push the refreshed
 * Supplier to the transaction, cart and hutang data sources, which is what the Context is kept
 * for.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Supplier;

import java.util.LinkedList;

public class SupplierDataSource {

    /**
     * Used only to construct the other data sources in the update branches of addPhone and save.
     */
    Context mContext;
    /**
     * Null until open() runs; every query and write in this class goes through it.
     */
    private SQLiteDatabase supplierSql;
    private SupplierDataBase supplierDataBase;

    /**
     * Same order as the table definition and as the indexes cursorToSupplier reads, so a query
     * with these columns and a SELECT * give the same layout.
     */
    private String[] allColumns = {
            "supplier_id", "supplier_uxid",
            "supplier_realname",
            "supplier_code", "supplier_phone",
            "supplier_company", "supplier_email",
            "supplier_address1", "supplier_address2",
            "supplier_address3", "supplier_address4",
            "supplier_address5", "supplier_timestamp"};

    public SupplierDataSource(Context context) {
        mContext = context;
        supplierDataBase = new SupplierDataBase(context);
    }

    public void open() throws SQLException {
        // On the first call the helper creates supplier.db and runs onCreate to build the table.
        supplierSql = supplierDataBase.getWritableDatabase();
    }

    public void close() {
        // Closes the shared database, so supplierSql must not be used again until open() is
        // called.
        supplierDataBase.close();
    }

    /**
     * Reads by position, so the cursor must sit on a row laid out as in allColumns; the id is read
     * as text and the timestamp through getInt.
     */
    private Supplier cursorToSupplier(Cursor cursor) {
        Supplier supplier = new Supplier();
        supplier.setId(cursor.getString(0));
        supplier.setUxid(cursor.getString(1));
        supplier.setRealname(cursor.getString(2));
        supplier.setCode(cursor.getString(3));
        supplier.setPhone(cursor.getString(4));
        supplier.setCompany(cursor.getString(5));
        supplier.setEmail(cursor.getString(6));
        supplier.setAddress1(cursor.getString(7));
        supplier.setAddress2(cursor.getString(8));
        supplier.setAddress3(cursor.getString(9));
        supplier.setAddress4(cursor.getString(10));
        supplier.setAddress5(cursor.getString(11));
        supplier.setTimestamp(cursor.getInt(12));
        return supplier;
    }

    public boolean existsByUxid(String keyword) {
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_uxid=? LIMIT 1";
        // The key is bound with single quotes removed, e.g. O'Ko is looked up as OKo; a null
        // keyword throws from replace.
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword.replace("'", "")});
        // LIMIT 1 caps the count at one, so this only tests presence.
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    public Supplier infoByUxid(String keyword) {
        keyword = keyword.replace("'", "");
        // Returned unchanged when no row matches, so callers get an empty Supplier rather than
        // null.
        Supplier supplier = new Supplier();
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_uxid=? LIMIT 1";
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            supplier = cursorToSupplier(cursor);
        }
        cursor.close();
        return supplier;
    }

    /**
     * Same presence test as existsByUxid, on supplier_code.
     */
    public boolean existsByCode(String keyword) {
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_code=? LIMIT 1";
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword.replace("'", "")});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    public boolean existsByPhone(String keyword) {
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_phone=? LIMIT 1";
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword.replace("'", "")});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Like infoByUxid but matched on supplier_phone; addPhone uses it to read back what it wrote.
     */
    public Supplier infoByPhone(String keyword) {
        keyword = keyword.replace("'", "");
        Supplier supplier = new Supplier();
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_phone=? LIMIT 1";
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            supplier = cursorToSupplier(cursor);
        }
        cursor.close();
        return supplier;
    }

    public boolean existsByEmail(String keyword) {
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_email=? LIMIT 1";
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword.replace("'", "")});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    public Supplier infoByEmail(String keyword) {
        keyword = keyword.replace("'", "");
        Supplier supplier = new Supplier();
        String query = "SELECT * FROM " + SupplierDataBase.TABLE_SUPPLIER + " WHERE " +
                "supplier_email=? LIMIT 1";
        Cursor cursor = supplierSql.rawQuery(query, new String[]{keyword});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            supplier = cursorToSupplier(cursor);
        }
        cursor.close();
        return supplier;
    }

    /**
     * Upsert keyed on phone. A new phone inserts every field; a known phone overwrites only
     * realname and timestamp on each row with that phone, leaving code, company, email and
     * addresses as stored.
     */
    public Supplier addPhone(Supplier supplier) {
        Supplier mSupplier;
        if (!existsByPhone(supplier.getPhone())) {
            ContentValues values = new ContentValues();
            values.put("supplier_uxid", supplier.getUxid());
            values.put("supplier_realname", supplier.getRealname());
            values.put("supplier_code", supplier.getCode());
            values.put("supplier_phone", supplier.getPhone());
            values.put("supplier_company", supplier.getCompany());
            values.put("supplier_email", supplier.getEmail());
            values.put("supplier_address1", supplier.getAddress1());
            values.put("supplier_address2", supplier.getAddress2());
            values.put("supplier_address3", supplier.getAddress3());
            values.put("supplier_address4", supplier.getAddress4());
            values.put("supplier_address5", supplier.getAddress5());
            values.put("supplier_timestamp", supplier.getTimestamp());
            supplierSql.insert(SupplierDataBase.TABLE_SUPPLIER, null, values);
            // Read back so the returned Supplier carries the supplier_id SQLite assigned during
            // the insert.
            mSupplier = infoByPhone(supplier.getPhone());
        } else {
            ContentValues values = new ContentValues();
            values.put("supplier_realname", supplier.getRealname());
            values.put("supplier_timestamp", supplier.getTimestamp());
            supplierSql.update(SupplierDataBase.TABLE_SUPPLIER, values, "supplier_phone=?", new String[]{supplier.getPhone()});
            // Re-read before propagating so the other tables get every stored field, not only the
            // two just updated.
            mSupplier = infoByPhone(supplier.getPhone());

            // propagate the changed supplier to the records that copy its data
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            // Each data source is opened, updated and closed in turn, so none stays open after
            // this method returns.
            transactionDataSource.open();
            transactionDataSource.updateBySupplier(mSupplier);
            transactionDataSource.close();

            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.updateBySupplier(mSupplier);
            cartDataSource.close();

            HutangDataSource hutangDataSource = new HutangDataSource(mContext);
            hutangDataSource.open();
            hutangDataSource.updateBySupplier(mSupplier);
            hutangDataSource.close();

        }
        return mSupplier;
    }

    /**
     * Upsert keyed on uxid; unlike addPhone, the update branch rewrites every column, phone and
     * code included, from the given Supplier.
     */
    public Supplier save(Supplier supplier) {
        ContentValues values = new ContentValues();
        values.put("supplier_uxid", supplier.getUxid());
        values.put("supplier_realname", supplier.getRealname());
        values.put("supplier_code", supplier.getCode());
        values.put("supplier_phone", supplier.getPhone());
        values.put("supplier_company", supplier.getCompany());
        values.put("supplier_email", supplier.getEmail());
        values.put("supplier_address1", supplier.getAddress1());
        values.put("supplier_address2", supplier.getAddress2());
        values.put("supplier_address3", supplier.getAddress3());
        values.put("supplier_address4", supplier.getAddress4());
        values.put("supplier_address5", supplier.getAddress5());
        values.put("supplier_timestamp", supplier.getTimestamp());
        Supplier mSupplier;
        // Only the update branch below propagates to the other data sources; a fresh insert does
        // not.
        if (!existsByUxid(supplier.getUxid())) {
            supplierSql.insert(SupplierDataBase.TABLE_SUPPLIER, null, values);
            mSupplier = infoByUxid(supplier.getUxid());
        } else {
            supplierSql.update(SupplierDataBase.TABLE_SUPPLIER, values, "supplier_uxid=?", new String[]{supplier.getUxid()});
            // Read back after the update so the propagated Supplier holds the stored row,
            // including its id.
            mSupplier = infoByUxid(supplier.getUxid());

            // propagate the changed supplier to the records that copy its data
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            transactionDataSource.updateBySupplier(mSupplier);
            transactionDataSource.close();

            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.updateBySupplier(mSupplier);
            cartDataSource.close();

            HutangDataSource hutangDataSource = new HutangDataSource(mContext);
            hutangDataSource.open();
            hutangDataSource.updateBySupplier(mSupplier);
            hutangDataSource.close();
        }
        return mSupplier;
    }

    public void deleteByUxid(String uxid) {
        // Removes every row with this uxid, without touching the copies held by the other data
        // sources; String.valueOf turns a null uxid into the text "null".
        supplierSql.delete(SupplierDataBase.TABLE_SUPPLIER, "supplier_uxid=?", new String[]{String.valueOf(uxid)});
    }

    /**
     * part is a row offset, not a page number: the limit string "part,30" means skip part rows and
     * return up to 30. For example part 30 returns the 31st to 60th suppliers by realname, so
     * paging passes 0, 30, 60 and so on.
     */
    public LinkedList<Supplier> listPart(int part) {
        LinkedList<Supplier> list = new LinkedList<>();
        try {
            Cursor cursor = supplierSql.query(SupplierDataBase.TABLE_SUPPLIER, allColumns,
                    null, null, null, null, "supplier_realname ASC", String.valueOf(part) + ",30");
            // An empty result skips the loop and leaves the list empty.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Supplier supplier = cursorToSupplier(cursor);
                        list.add(supplier);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Substring match on realname or code, e.g. keyword ab binds as %ab%. Quotes are stripped
     * first, % and _ in the keyword still act as LIKE wildcards, SQLite's LIKE ignores ASCII case,
     * and from is a row offset as in listPart.
     */
    public LinkedList<Supplier> searchPart(String keyword, int from) {
        keyword = keyword.replace("'", "");
        LinkedList<Supplier> list = new LinkedList<>();
        try {
            Cursor cursor = supplierSql.query(SupplierDataBase.TABLE_SUPPLIER, allColumns,
                    "supplier_realname LIKE ? OR " +
                            "supplier_code LIKE ?",
                    new String[]{"%" + keyword + "%", "%" + keyword + "%"}, null, null, "supplier_realname ASC",
                    String.valueOf(from) + ",30");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Supplier supplier = cursorToSupplier(cursor);
                        list.add(supplier);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

}
