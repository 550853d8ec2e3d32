/*
 * Reads and writes receivable rows in table_piutang through the PiutangDataBase helper. When
 * receivables are deleted by reference it also opens a PiutangBayarDataSource, so their payments
 * are removed too. open() must run first, since every method uses the database field it sets.
 * save() is an upsert keyed on piutang_uxid that re-reads the stored row, and setBayar() builds on
 * it to rewrite the paid amount and balance. All row reads go through cursorToPiutang(), and most
 * lists are sorted newest first by piutang_id. The four part methods page 30 rows at a time.
 * listAllByCustomerUxid(), piutangSaldoListAll() and totalPiutangCustomerUxid() keep only rows
 * whose saldo is above zero.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class PiutangDataSource {
    private SQLiteDatabase database;
    private PiutangDataBase dbHelper;
    /**
     * Kept so deleteByReferenceUxid() can build its own PiutangBayarDataSource.
     */
    Context mContext;
    /**
     * Same order as the create statement in PiutangDataBase, which cursorToPiutang() relies on by
     * index. Queries using SELECT * depend on that match as well.
     */
    private String[] allColumns = {
            PiutangDataBase.piutang_id,
            PiutangDataBase.piutang_uxid,
            PiutangDataBase.piutang_operator_uxid,
            PiutangDataBase.piutang_operator_username,
            PiutangDataBase.piutang_operator_realname,
            PiutangDataBase.piutang_customer_uxid,
            PiutangDataBase.piutang_customer_realname,
            PiutangDataBase.piutang_detail,
            PiutangDataBase.piutang_type,
            PiutangDataBase.piutang_reference_uxid,
            PiutangDataBase.piutang_nilai,
            PiutangDataBase.piutang_bayar,
            PiutangDataBase.piutang_saldo,
            PiutangDataBase.piutang_day,
            PiutangDataBase.piutang_month,
            PiutangDataBase.piutang_year,
            PiutangDataBase.piutang_date_start,
            PiutangDataBase.piutang_time_start,
            PiutangDataBase.piutang_date_expired,
            PiutangDataBase.piutang_time_expired
    };

    /**
     * Maps by position, from index 0 through 19. piutangSaldoListAll() uses the same mapping: its
     * hand-written select list keeps this order and aliases the summed columns back to their own
     * names.
     */
    private Piutang cursorToPiutang(Cursor cursor) {
        Piutang ge = new Piutang();
        ge.setId(cursor.getString(0));
        ge.setUxid(cursor.getString(1));
        ge.setOperatorUxid(cursor.getString(2));
        ge.setOperatorUsername(cursor.getString(3));
        ge.setOperatorRealname(cursor.getString(4));
        ge.setCustomerUxid(cursor.getString(5));
        ge.setCustomerRealname(cursor.getString(6));
        ge.setDetail(cursor.getString(7));
        ge.setType(cursor.getString(8));
        ge.setReferenceUxid(cursor.getString(9));
        ge.setNilai(cursor.getDouble(10));
        ge.setBayar(cursor.getDouble(11));
        ge.setSaldo(cursor.getDouble(12));
        ge.setDay(cursor.getString(13));
        ge.setMonth(cursor.getString(14));
        ge.setYear(cursor.getString(15));
        ge.setDateStart(cursor.getString(16));
        ge.setTimeStart(cursor.getInt(17));
        ge.setDateExpired(cursor.getString(18));
        ge.setTimeExpired(cursor.getInt(19));
        return ge;
    }

    /**
     * Only builds the helper; no database is opened until open().
     */
    public PiutangDataSource(Context context) {
        dbHelper = new PiutangDataBase(context);
        mContext = context;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Upsert keyed on piutang_uxid. The update branch rewrites every column except piutang_id and
     * piutang_uxid; the insert branch adds piutang_uxid. Every column is NOT NULL, so a null field
     * fails that constraint. On the insert path, SQLiteDatabase.insert() reports this by returning
     * -1 instead of throwing.
     */
    public Piutang save(Piutang record) {
        String piutang_uxid = record.getUxid();
        if (existsByUxid(piutang_uxid)) {
            ContentValues values = new ContentValues();
            values.put(PiutangDataBase.piutang_operator_uxid, record.getOperatorUxid());
            values.put(PiutangDataBase.piutang_operator_username, record.getOperatorUsername());
            values.put(PiutangDataBase.piutang_operator_realname, record.getOperatorRealname());
            values.put(PiutangDataBase.piutang_customer_uxid, record.getCustomerUxid());
            values.put(PiutangDataBase.piutang_customer_realname, record.getCustomerRealname());
            values.put(PiutangDataBase.piutang_detail, record.getDetail());
            values.put(PiutangDataBase.piutang_type, record.getType());
            values.put(PiutangDataBase.piutang_reference_uxid, record.getReferenceUxid());
            values.put(PiutangDataBase.piutang_nilai, record.getNilai());
            values.put(PiutangDataBase.piutang_bayar, record.getBayar());
            values.put(PiutangDataBase.piutang_saldo, record.getSaldo());
            values.put(PiutangDataBase.piutang_day, record.getDay());
            values.put(PiutangDataBase.piutang_month, record.getMonth());
            values.put(PiutangDataBase.piutang_year, record.getYear());
            values.put(PiutangDataBase.piutang_date_start, record.getDateStart());
            values.put(PiutangDataBase.piutang_time_start, record.getTimeStart());
            values.put(PiutangDataBase.piutang_date_expired, record.getDateExpired());
            values.put(PiutangDataBase.piutang_time_expired, record.getTimeExpired());

            database.update(PiutangDataBase.TABLE_PIUTANG, values, PiutangDataBase.piutang_uxid + "=?", new String[]{String.valueOf(piutang_uxid)});
        } else {
            ContentValues values = new ContentValues();
            values.put(PiutangDataBase.piutang_uxid, record.getUxid());
            values.put(PiutangDataBase.piutang_operator_uxid, record.getOperatorUxid());
            values.put(PiutangDataBase.piutang_operator_username, record.getOperatorUsername());
            values.put(PiutangDataBase.piutang_operator_realname, record.getOperatorRealname());
            values.put(PiutangDataBase.piutang_customer_uxid, record.getCustomerUxid());
            values.put(PiutangDataBase.piutang_customer_realname, record.getCustomerRealname());
            values.put(PiutangDataBase.piutang_detail, record.getDetail());
            values.put(PiutangDataBase.piutang_type, record.getType());
            values.put(PiutangDataBase.piutang_reference_uxid, record.getReferenceUxid());
            values.put(PiutangDataBase.piutang_nilai, record.getNilai());
            values.put(PiutangDataBase.piutang_bayar, record.getBayar());
            values.put(PiutangDataBase.piutang_saldo, record.getSaldo());
            values.put(PiutangDataBase.piutang_day, record.getDay());
            values.put(PiutangDataBase.piutang_month, record.getMonth());
            values.put(PiutangDataBase.piutang_year, record.getYear());
            values.put(PiutangDataBase.piutang_date_start, record.getDateStart());
            values.put(PiutangDataBase.piutang_time_start, record.getTimeStart());
            values.put(PiutangDataBase.piutang_date_expired, record.getDateExpired());
            values.put(PiutangDataBase.piutang_time_expired, record.getTimeExpired());

            database.insert(PiutangDataBase.TABLE_PIUTANG, null, values);
        }
        // Re-reads instead of returning the argument, so the caller gets the stored row, including
        // the piutang_id the autoincrement key assigned on insert. If no row matches, the result
        // is an empty Piutang.
        return infoByUxid(piutang_uxid);
    }

    /**
     * Copies an operator's current username and realname onto every receivable recorded under that
     * operator's uxid, keeping the names stored in this table in step.
     */
    public void updateByOperator(Operator data) {
        ContentValues cvs = new ContentValues();
        cvs.put(PiutangDataBase.piutang_operator_username, data.getUsername());
        cvs.put(PiutangDataBase.piutang_operator_realname, data.getRealname());
        database.update(PiutangDataBase.TABLE_PIUTANG, cvs, PiutangDataBase.piutang_operator_uxid + "=?", new String[]{String.valueOf(data.getUxid())});
    }

    /**
     * Refreshes the stored customer realname on every receivable with that customer uxid.
     */
    public void updateByCustomer(Customer data) {
        ContentValues cvs = new ContentValues();
        cvs.put(PiutangDataBase.piutang_customer_realname, data.getRealname());
        database.update(PiutangDataBase.TABLE_PIUTANG, cvs, PiutangDataBase.piutang_customer_uxid + "=?", new String[]{String.valueOf(data.getUxid())});
    }

    /**
     * Moves every receivable whose reference_uxid equals the transaction's uxid to the
     * transaction's current customer, updating both uxid and realname.
     */
    public void updateByTransaction(Transaction data) {
        ContentValues cvs = new ContentValues();
        cvs.put(PiutangDataBase.piutang_customer_uxid, data.getCustomerUxid());
        cvs.put(PiutangDataBase.piutang_customer_realname, data.getCustomerRealname());
        database.update(PiutangDataBase.TABLE_PIUTANG, cvs, PiutangDataBase.piutang_reference_uxid + "=?", new String[]{String.valueOf(data.getUxid())});
    }

    /**
     * Replaces the paid amount rather than adding to it, stores StringFunc.diKurangi(nilai, bayar)
     * as saldo, then saves. For example, nilai 100000 and bayar 40000 pass 100000 and 40000 to
     * diKurangi, and its result becomes the new saldo.
     */
    public Piutang setBayar(String piutang_uxid, double bayar) {
        Piutang piutang = infoByUxid(piutang_uxid);
        piutang.setBayar(bayar);
        piutang.setSaldo(StringFunc.diKurangi(piutang.getNilai(), bayar));
        save(piutang);
        return infoByUxid(piutang_uxid);
    }

    /**
     * LIMIT 1 keeps the count at 0 or 1.
     */
    public boolean existsByUxid(String piutang_uxid) {
        boolean exists = false;
        String checkQuery = "SELECT * FROM " + PiutangDataBase.TABLE_PIUTANG + " WHERE " + PiutangDataBase.piutang_uxid + "=? LIMIT 1";
        Cursor cursor = database.rawQuery(checkQuery, new String[]{String.valueOf(piutang_uxid)});
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Tells whether any receivable already points at this reference uxid.
     */
    public boolean existsByReferenceUxid(String reference_uxid) {
        boolean exists = false;
        String checkQuery = "SELECT * FROM " + PiutangDataBase.TABLE_PIUTANG + " WHERE " + PiutangDataBase.piutang_reference_uxid + "=? LIMIT 1";
        Cursor cursor = database.rawQuery(checkQuery, new String[]{String.valueOf(reference_uxid)});
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Never returns null: a miss gives a new, empty Piutang, so callers detect it by checking its
     * fields.
     */
    public Piutang infoByUxid(String piutang_uxid) {
        Piutang piutang = new Piutang();
        String selectQuery = "SELECT * FROM " + PiutangDataBase.TABLE_PIUTANG + " WHERE " + PiutangDataBase.piutang_uxid + "=? LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(piutang_uxid)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            piutang = cursorToPiutang(cursor);
        }
        cursor.close();
        return piutang;
    }

    public void deleteByUxid(String piutang_uxid) {
        database.delete(PiutangDataBase.TABLE_PIUTANG, PiutangDataBase.piutang_uxid + "=?", new String[]{String.valueOf(piutang_uxid)});
    }

    public void deleteByReferenceUxid(String reference_uxid) {
        // Must be read before the delete below. The receivable uxids it returns are what the
        // payment cleanup needs, and they are gone once the rows are removed.
        LinkedList<Piutang> records = listAllByReferenceUxid(reference_uxid);
        database.delete(PiutangDataBase.TABLE_PIUTANG, PiutangDataBase.piutang_reference_uxid + "=?", new String[]{String.valueOf(reference_uxid)});

        // Also remove the payments recorded against each deleted receivable
        PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
        // A separate data source with its own helper and handle. It is opened once, used for every
        // deleted receivable, then closed.
        piutangBayarDataSource.open();
        for (int i = 0; i < records.size(); i++) {
            piutangBayarDataSource.deleteByPiutangUxid(records.get(i).getUxid());
        }
        piutangBayarDataSource.close();
    }

    /**
     * Newest first by piutang_id. SQLite errors are printed and give an empty or partial list.
     */
    public LinkedList<Piutang> listAllByReferenceUxid(String reference_uxid) {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            Cursor cursor = database.query(PiutangDataBase.TABLE_PIUTANG, allColumns, PiutangDataBase.piutang_reference_uxid + "=?", new String[]{String.valueOf(reference_uxid)}, null, null, PiutangDataBase.piutang_id + " DESC", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }

    // Returns up to 30 rows starting at the given offset
    public LinkedList<Piutang> listPart(int part) {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            // part counts rows, not pages: part 0 returns the 30 newest rows, and part 30 the next
            // 30.
            Cursor cursor = database.query(PiutangDataBase.TABLE_PIUTANG, allColumns, null, null, null, null, PiutangDataBase.piutang_id + " DESC", String.valueOf(part) + ",30");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }
    /**
     * Matches key anywhere in piutang_detail or piutang_reference_uxid, with paging as in
     * listPart(). SQLite's LIKE ignores case only for ASCII letters.
     */
    public LinkedList<Piutang> searchPart(String key, int part) {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            Cursor cursor = database.query(PiutangDataBase.TABLE_PIUTANG, allColumns, PiutangDataBase.piutang_detail + " LIKE ? OR " + PiutangDataBase.piutang_reference_uxid + " LIKE ?", new String[]{"%" + key + "%", "%" + key + "%"}, null, null, PiutangDataBase.piutang_id + " DESC", String.valueOf(part) + ",30");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }

    /**
     * Thirty rows at a time of one customer's receivables, newest first, including ones with a
     * zero balance.
     */
    public LinkedList<Piutang> listPartByCustomerUxid(String customer_uxid, int part) {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            Cursor cursor = database.query(PiutangDataBase.TABLE_PIUTANG, allColumns, PiutangDataBase.piutang_customer_uxid + "=?", new String[]{String.valueOf(customer_uxid)}, null, null, PiutangDataBase.piutang_id + " DESC", String.valueOf(part) + ",30");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }
    public LinkedList<Piutang> searchPartByCustomerUxid(String customer_uxid, String key, int part) {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            // The parentheses keep the customer filter applied to both LIKE terms. Without them,
            // OR would bind looser than AND and return other customers' matches.
            Cursor cursor = database.query(PiutangDataBase.TABLE_PIUTANG, allColumns, PiutangDataBase.piutang_customer_uxid + "=? AND (" + PiutangDataBase.piutang_detail + " LIKE ? OR " + PiutangDataBase.piutang_reference_uxid + " LIKE ?)", new String[]{String.valueOf(customer_uxid), "%" + key + "%", "%" + key + "%"}, null, null, PiutangDataBase.piutang_id + " DESC", String.valueOf(part) + ",30");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }

    /**
     * Only open receivables of one customer: saldo above zero, ordered by piutang_time_start
     * ascending so the oldest comes first, and not paged.
     */
    public LinkedList<Piutang> listAllByCustomerUxid(String customer_uxid) {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            Cursor cursor = database.query(PiutangDataBase.TABLE_PIUTANG, allColumns, PiutangDataBase.piutang_saldo + ">0 AND " + PiutangDataBase.piutang_customer_uxid + "=?", new String[]{String.valueOf(customer_uxid)}, null, null, PiutangDataBase.piutang_time_start + " ASC", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }

    // One row per customer with outstanding balance, amounts summed
    public LinkedList<Piutang> piutangSaldoListAll() {
        LinkedList<Piutang> records = new LinkedList<>();
        try {
            // GROUP BY customer uxid turns each customer's open receivables into one row whose
            // nilai, bayar and saldo are sums; for example, saldos of 50000 and 25000 become one
            // row with 75000. The other columns are bare, so SQLite takes them from one row of the
            // group, and their id, uxid, detail and dates describe a single receivable. Groups are
            // ordered by that row's piutang_time_expired.
            Cursor cursor = database.rawQuery("SELECT " + PiutangDataBase.piutang_id + "," + PiutangDataBase.piutang_uxid + "," + PiutangDataBase.piutang_operator_uxid + "," + PiutangDataBase.piutang_operator_username + "," + PiutangDataBase.piutang_operator_realname + "," + PiutangDataBase.piutang_customer_uxid + "," + PiutangDataBase.piutang_customer_realname + "," + PiutangDataBase.piutang_detail + "," + PiutangDataBase.piutang_type + "," + PiutangDataBase.piutang_reference_uxid + ",SUM(" + PiutangDataBase.piutang_nilai + ") AS " + PiutangDataBase.piutang_nilai + ",SUM(" + PiutangDataBase.piutang_bayar + ") AS " + PiutangDataBase.piutang_bayar + ",SUM(" + PiutangDataBase.piutang_saldo + ") AS " + PiutangDataBase.piutang_saldo + "," + PiutangDataBase.piutang_day + "," + PiutangDataBase.piutang_month + "," + PiutangDataBase.piutang_year + "," + PiutangDataBase.piutang_date_start + "," + PiutangDataBase.piutang_time_start + "," + PiutangDataBase.piutang_date_expired + "," + PiutangDataBase.piutang_time_expired + " FROM " + PiutangDataBase.TABLE_PIUTANG + " WHERE " + PiutangDataBase.piutang_saldo + ">0 GROUP BY " + PiutangDataBase.piutang_customer_uxid + " ORDER BY " + PiutangDataBase.piutang_time_expired + " ASC", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Piutang ge = cursorToPiutang(cursor);
                    records.add(ge);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return records;
    }

    /**
     * Sums saldo over every row with no saldo filter, so rows at or below zero enter the total
     * too. On an empty table SUM is NULL, though one row still comes back.
     */
    public double totalPiutang() {
        double total = 0;
        String selectQuery = "SELECT SUM(" + PiutangDataBase.piutang_saldo + ") FROM " + PiutangDataBase.TABLE_PIUTANG;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        cursor.close();
        return total;
    }

    /**
     * Like totalPiutang(), but for one customer and only over rows with saldo above zero; for
     * example, saldos of 30000, 0 and 20000 total 50000. The customer uxid column is also
     * selected, but only index 0 is read.
     */
    public double totalPiutangCustomerUxid(String customer_uxid) {
        double total = 0;
        String selectQuery = "SELECT SUM(" + PiutangDataBase.piutang_saldo + ") AS " + PiutangDataBase.piutang_saldo + "," + PiutangDataBase.piutang_customer_uxid + " FROM " + PiutangDataBase.TABLE_PIUTANG + " WHERE " + PiutangDataBase.piutang_saldo + ">0 AND " + PiutangDataBase.piutang_customer_uxid + "=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(customer_uxid)});
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        cursor.close();
        return total;
    }

    /**
     * Counts by pulling every row through SELECT *; errors give 0.
     */
    public int rowCount() {
        int jml = 0;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + PiutangDataBase.TABLE_PIUTANG, null);
            jml = cursor.getCount();
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return jml;
    }

    /**
     * Any SQLiteException is printed and reported as false.
     */
    public boolean dataExists() {
        boolean exists = false;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + PiutangDataBase.TABLE_PIUTANG, null);
            if(cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        } catch (SQLiteException see) {see.printStackTrace();}
        return exists;
    }

    /**
     * Removes every receivable. Unlike deleteByReferenceUxid(), it leaves their payment rows in
     * table_piutang_bayar.
     */
    public void empty() {
        try {
            database.delete(PiutangDataBase.TABLE_PIUTANG, null, null);
        } catch (SQLiteException see) {see.printStackTrace();}
    }
}
