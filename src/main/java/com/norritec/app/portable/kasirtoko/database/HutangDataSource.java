/*
 * Wraps one SQLite table of hutang rows, keyed by hutang_uxid, behind typed read and write
 * methods. Call open before any other method, because every query goes through the handle that
 * open assigns, and call close when done. Writes go through save, which updates or inserts
 * depending on existsByUxid and then returns the row read back by infoByUxid; setBayar and the
 * bulk update methods build on the same table. Each read turns cursor rows into Hutang objects
 * through cursorToHutang, which reads columns by position. Deleting by reference also removes
 * related rows through a separate HutangBayarDataSource.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class HutangDataSource {
    /**
     * Used only so deleteByReferenceUxid can open a HutangBayarDataSource on the same context.
     */
    Context mContext;
    // Database fields
    private SQLiteDatabase database;
    /**
     * The helper that owns the database file: open takes the writable handle from it, and close
     * shuts it.
     */
    private HutangDataBase dbHelper;
    /**
     * This column order is the index order cursorToHutang reads, from hutang_id at 0 to
     * hutang_time_expired at 19. The list queries pass it as the projection, so adding or
     * reordering a column means changing cursorToHutang as well.
     */
    private String[] allColumns = {
            "hutang_id",
            "hutang_uxid",
            "hutang_operator_uxid",
            "hutang_operator_username",
            "hutang_operator_realname",
            "hutang_supplier_uxid",
            "hutang_supplier_realname",
            "hutang_detail",
            "hutang_type",
            "hutang_reference_uxid",
            "hutang_nilai",
            "hutang_bayar",
            "hutang_saldo",
            "hutang_day",
            "hutang_month",
            "hutang_year",
            "hutang_date_start",
            "hutang_time_start",
            "hutang_date_expired",
            "hutang_time_expired"
    };

    /**
     * Only builds the helper; no database is opened until open is called.
     */
    public HutangDataSource(Context context) {
        dbHelper = new HutangDataBase(context);
        this.mContext = context;
    }

    /**
     * Must run before any other method. getWritableDatabase throws if the file cannot be opened
     * for writing.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper, which also closes the handle that open returned; call open again
     * before any further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Update-or-insert keyed on uxid. If a row with that uxid exists, every other column is
     * overwritten; otherwise a new row is inserted. The row is then read back, so the result
     * carries the stored hutang_id, which neither branch writes.
     */
    public Hutang save(Hutang item) {
        String uxid = item.getUxid();
        if(existsByUxid(uxid)) {
            /// update kalau sudah ada
            ContentValues values = new ContentValues();
            values.put("hutang_operator_uxid", item.getOperatorUxid());
            values.put("hutang_operator_username", item.getOperatorUsername());
            values.put("hutang_operator_realname", item.getOperatorRealname());
            values.put("hutang_supplier_uxid", item.getSupplierUxid());
            values.put("hutang_supplier_realname", item.getSupplierRealname());
            values.put("hutang_detail", item.getDetail());
            values.put("hutang_type", item.getType());
            values.put("hutang_reference_uxid", item.getReferenceUxid());
            values.put("hutang_nilai", item.getNilai());
            values.put("hutang_bayar", item.getBayar());
            values.put("hutang_saldo", item.getSaldo());
            values.put("hutang_day", item.getDay());
            values.put("hutang_month", item.getMonth());
            values.put("hutang_year", item.getYear());
            values.put("hutang_date_start", item.getDateStart());
            values.put("hutang_time_start", item.getTimeStart());
            values.put("hutang_date_expired", item.getDateExpired());
            values.put("hutang_time_expired", item.getTimeExpired());
            // hutang_uxid is the match key, so the update branch leaves it out of values.
            database.update("table_hutang", values, "hutang_uxid=?", new String[]{String.valueOf(uxid)});
        } else {
            /// insert baru kalau belum ada
            ContentValues values = new ContentValues();
            values.put("hutang_uxid", item.getUxid());
            values.put("hutang_operator_uxid", item.getOperatorUxid());
            values.put("hutang_operator_username", item.getOperatorUsername());
            values.put("hutang_operator_realname", item.getOperatorRealname());
            values.put("hutang_supplier_uxid", item.getSupplierUxid());
            values.put("hutang_supplier_realname", item.getSupplierRealname());
            values.put("hutang_detail", item.getDetail());
            values.put("hutang_type", item.getType());
            values.put("hutang_reference_uxid", item.getReferenceUxid());
            values.put("hutang_nilai", item.getNilai());
            values.put("hutang_bayar", item.getBayar());
            values.put("hutang_saldo", item.getSaldo());
            values.put("hutang_day", item.getDay());
            values.put("hutang_month", item.getMonth());
            values.put("hutang_year", item.getYear());
            values.put("hutang_date_start", item.getDateStart());
            values.put("hutang_time_start", item.getTimeStart());
            values.put("hutang_date_expired", item.getDateExpired());
            values.put("hutang_time_expired", item.getTimeExpired());
            // The insert result is not checked. If the insert fails, the read below finds no row
            // and returns a new, empty Hutang.
            database.insert("table_hutang", null, values);
        }
        return infoByUxid(uxid);
    }

    /**
     * Copies the operator's current username and realname into every hutang row that stores that
     * operator's uxid, so the names kept in this table match the operator record.
     */
    public void updateByOperator(Operator item) {
        ContentValues values = new ContentValues();
        values.put("hutang_operator_username", item.getUsername());
        values.put("hutang_operator_realname", item.getRealname());
        database.update("table_hutang", values, "hutang_operator_uxid=?", new String[]{String.valueOf(item.getUxid())});
    }

    /**
     * Same pattern for suppliers, except that only hutang_supplier_realname is refreshed, on all
     * rows with the supplier's uxid.
     */
    public void updateBySupplier(Supplier supplier) {
        ContentValues values = new ContentValues();
        values.put("hutang_supplier_realname", supplier.getRealname());
        database.update("table_hutang", values, "hutang_supplier_uxid=?", new String[]{String.valueOf(supplier.getUxid())});
    }

    /**
     * Rows are matched where hutang_reference_uxid equals the transaction's uxid. Both supplier
     * fields are overwritten from the transaction, which moves those rows to the transaction's
     * current supplier.
     */
    public void updateByTransaction(Transaction trx) {
        ContentValues values = new ContentValues();
        values.put("hutang_supplier_uxid", trx.getSupplierUxid());
        values.put("hutang_supplier_realname", trx.getSupplierRealname());

        database.update("table_hutang", values, "hutang_reference_uxid=?", new String[]{String.valueOf(trx.getUxid())});
    }

    /**
     * Replaces bayar with dibayarkan rather than adding to it. It recomputes saldo with
     * StringFunc.diKurangi from nilai and dibayarkan, writes the row back through save, and then
     * reads it again.
     */
    public Hutang setBayar(String hutang_uxid, double dibayarkan) {
        Hutang obj = infoByUxid(hutang_uxid);
        obj.setBayar(dibayarkan);
        double saldo = StringFunc.diKurangi(obj.getNilai(),dibayarkan);
        obj.setSaldo(saldo);
        save(obj);
        return infoByUxid(hutang_uxid);
    }

    /**
     * LIMIT 1 stops at the first match, so the count is only ever 0 or 1. The cursor is closed
     * before the result is returned.
     */
    public boolean existsByUxid(String uxid) {
        String q = "SELECT * FROM table_hutang WHERE hutang_uxid=? LIMIT 1";
        Cursor cursor = database.rawQuery(q, new String[]{String.valueOf(uxid)});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * True when at least one row points at reference_uxid; several rows can share one reference,
     * which is why listAllByReferenceUxid returns a list.
     */
    public boolean existsByReferenceUxid(String reference_uxid) {
        String q = "SELECT * FROM table_hutang WHERE hutang_reference_uxid=? LIMIT 1";
        Cursor cursor = database.rawQuery(q, new String[]{String.valueOf(reference_uxid)});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * Never returns null. When no row matches, the freshly built Hutang is returned unchanged, so
     * absence has to be checked with existsByUxid. cursorToHutang reads the SELECT * result by
     * position, which assumes the table's column order matches allColumns.
     */
    public Hutang infoByUxid(String uxid) {
        Hutang obj = new Hutang();
        String q = "SELECT * FROM table_hutang WHERE hutang_uxid=? LIMIT 1";
        Cursor cursor = database.rawQuery(q, new String[]{String.valueOf(uxid)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            obj = cursorToHutang(cursor);
        }
        cursor.close();
        return obj;
    }

    /**
     * Removes only the hutang row; unlike deleteByReferenceUxid, it leaves the hutang bayar rows
     * in place.
     */
    public void deleteByUxid(String uxid) {
        database.delete("table_hutang", "hutang_uxid=?", new String[]{String.valueOf(uxid)});
    }

    /// delete by reference_uxid
    /// - list all hutang
    /// - delete all hutang
    /// - delete all hutang bayar
    /// - done
    public void deleteByReferenceUxid(String reference_uxid) {
        String referenceuxid = reference_uxid;
        // The rows are listed before the delete because their uxids are needed afterwards to
        // remove the matching hutang bayar rows, and once deleted they can no longer be read.
        LinkedList<Hutang> hutangList = listAllByReferenceUxid(referenceuxid);
        database.delete("table_hutang", "hutang_reference_uxid=?", new String[]{String.valueOf(referenceuxid)});

        /// delete hutang bayar
        HutangBayarDataSource hutangBayarDS = new HutangBayarDataSource(mContext);
        hutangBayarDS.open();
        for(int i=0;i<hutangList.size();i++) {
            Hutang hutang = hutangList.get(i);
            hutangBayarDS.deleteByHutangUxid(hutang.getUxid());
        }
        hutangBayarDS.close();
    }

    /**
     * Returns every row with this reference, newest hutang_id first. On SQLiteException the stack
     * trace is printed and the method returns whatever rows were read so far, or an empty list.
     */
    public LinkedList<Hutang> listAllByReferenceUxid(String reference_uxid) {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            Cursor cursor = database.query("table_hutang" , allColumns, "hutang_reference_uxid=?", new String[]{String.valueOf(reference_uxid)},
                    null, null,"hutang_id DESC", null);
            if( cursor.getCount()>0 ) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    /**
     * Pages through all rows newest first, 30 per page. The limit string start,30 is SQLite's
     * offset,count form: start 0 gives the first 30 rows and start 60 gives rows 61 to 90. start
     * is a row offset, not a page number.
     */
    public LinkedList<Hutang> listPart(int start) {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            Cursor cursor = database.query("table_hutang" , allColumns, null, null,
                    null, null,"hutang_id DESC", String.valueOf(start) + ",30");
            if( cursor.getCount()>0 ) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    /**
     * Same paging as listPart, keeping rows whose detail or reference uxid contains keyword
     * anywhere. The keyword is wrapped in % and bound as a LIKE pattern, so any % or _ inside it
     * acts as a wildcard. An empty keyword becomes %%, which matches every row where either column
     * is not null.
     */
    public LinkedList<Hutang> searchPart(String keyword, int start) {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            Cursor cursor = database.query("table_hutang" , allColumns,
                    "hutang_detail LIKE ?" +
                            " OR hutang_reference_uxid LIKE ?"
                    , new String[]{"%" + keyword + "%", "%" + keyword + "%"},
                    null, null,"hutang_id DESC", String.valueOf(start) + ",30");
            if( cursor.getCount()>0 ) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    public LinkedList<Hutang> listPartBySupplierUxid(String supplier_uxid, int start) {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            Cursor cursor = database.query("table_hutang" , allColumns, "hutang_supplier_uxid=?", new String[]{String.valueOf(supplier_uxid)},
                    null, null,"hutang_id DESC", String.valueOf(start) + ",30");
            if( cursor.getCount()>0 ) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    public LinkedList<Hutang> searchPartBySupplierUxid(String supplier_uxid, String keyword, int start) {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            // The parentheses keep the supplier filter on both LIKE branches. Without them AND
            // binds tighter than OR, and rows of other suppliers whose reference uxid matched
            // would also come back.
            Cursor cursor = database.query("table_hutang" , allColumns, "hutang_supplier_uxid=? AND (" +
                            "hutang_detail LIKE ?" +
                            " OR hutang_reference_uxid LIKE ?)"
                    , new String[]{String.valueOf(supplier_uxid), "%" + keyword + "%", "%" + keyword + "%"},
                    null, null,"hutang_id DESC", String.valueOf(start) + ",30");
            if( cursor.getCount()>0 ) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    /**
     * Unlike the paged lists, returns every match at once. It keeps only rows with saldo above
     * zero and orders them by hutang_time_start, oldest first, instead of by id.
     */
    public LinkedList<Hutang> listAllBySupplierUxid(String supplier_uxid) {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            Cursor cursor = database.query("table_hutang", allColumns,
                    "hutang_saldo>0 AND " +
                            "hutang_supplier_uxid=?", new String[]{String.valueOf(supplier_uxid)},
                    null, null, "hutang_time_start ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    /**
     * Returns one summary row per supplier, built only from rows with saldo above zero, ordered by
     * hutang_time_expired ascending.
     */
    public LinkedList<Hutang> hutangSaldoListAll() {
        LinkedList<Hutang> objList = new LinkedList<Hutang>();
        try {
            // nilai, bayar and saldo are summed per hutang_supplier_uxid and aliased back to their
            // own names, in allColumns order, so cursorToHutang can read the result. The columns
            // that are not aggregated take their values from one row of each group, as SQLite
            // allows, so fields such as hutang_uxid or the dates describe a single hutang, not the
            // group. Example: two open rows for one supplier with saldo 30000 and 20000 give one
            // Hutang with saldo 50000.
            Cursor cursor =
                    database.rawQuery("SELECT " +
                            "hutang_id," +
                            "hutang_uxid," +
                            "hutang_operator_uxid," +
                            "hutang_operator_username," +
                            "hutang_operator_realname," +
                            "hutang_supplier_uxid," +
                            "hutang_supplier_realname," +
                            "hutang_detail," +
                            "hutang_type," +
                            "hutang_reference_uxid," +
                            "SUM(hutang_nilai) AS hutang_nilai," +
                            "SUM(hutang_bayar) AS hutang_bayar," +
                            "SUM(hutang_saldo) AS hutang_saldo," +
                            "hutang_day," +
                            "hutang_month," +
                            "hutang_year," +
                            "hutang_date_start," +
                            "hutang_time_start," +
                            "hutang_date_expired," +
                            "hutang_time_expired " +
                            "FROM table_hutang WHERE hutang_saldo>0 " +
                            "GROUP BY hutang_supplier_uxid " +
                        "ORDER BY hutang_time_expired ASC", null);
            if( cursor.getCount()>0 ) {
                if (cursor.moveToFirst()) {
                    do {
                        Hutang obj = cursorToHutang(cursor);
                        objList.add(obj);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return objList;
    }

    /**
     * Sums saldo over all rows, with no WHERE clause, so rows with saldo zero or below are
     * included. An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even
     * on an empty table; ret starts at 0 for the case where it does not.
     */
    public double totalHutang() {
        double ret = 0;
        Cursor cursor = database.rawQuery("SELECT SUM(hutang_saldo)" +
                " FROM table_hutang", null);
        if(cursor.moveToFirst()) {
            ret = cursor.getDouble(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Only the first column, the sum, is read; the hutang_supplier_uxid in the select list is
     * unused. Unlike totalHutang, rows with saldo zero or below are left out.
     */
    public double totalHutangSupplierUxid(String supplier_uxid) {
        double ret = 0;
        Cursor cursor = database.rawQuery("SELECT " +
                "SUM(hutang_saldo) AS hutang_saldo," +
                "hutang_supplier_uxid" +
                " FROM table_hutang WHERE hutang_saldo>0 AND " +
                "hutang_supplier_uxid=?"
                , new String[]{String.valueOf(supplier_uxid)});
        if(cursor.moveToFirst()) {
            ret = cursor.getDouble(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Counts by loading every row into a cursor and taking getCount. Returns 0 if the query
     * throws.
     */
    public int rowCount() {
        int result = 0;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM table_hutang" , null);
            result = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs the same full-table query as rowCount, reduced to whether any row exists.
     */
    public boolean dataExists() {
        boolean exists = false;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM table_hutang", null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Deletes every row in table_hutang without touching hutang bayar rows. A SQLiteException is
     * printed, not thrown.
     */
    public void empty() {
        try {
            database.delete("table_hutang", null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads by position, not by name, so the cursor's columns must be in allColumns order.
     * hutang_id is read as a string, nilai, bayar and saldo as doubles, and the two time columns
     * as ints.
     */
    private Hutang cursorToHutang(Cursor cursor) {
        Hutang obj = new Hutang();
        obj.setId(cursor.getString(0));
        obj.setUxid(cursor.getString(1));
        obj.setOperatorUxid(cursor.getString(2));
        obj.setOperatorUsername(cursor.getString(3));
        obj.setOperatorRealname(cursor.getString(4));
        obj.setSupplierUxid(cursor.getString(5));
        obj.setSupplierRealname(cursor.getString(6));
        obj.setDetail(cursor.getString(7));
        obj.setType(cursor.getString(8));
        obj.setReferenceUxid(cursor.getString(9));
        obj.setNilai(cursor.getDouble(10));
        obj.setBayar(cursor.getDouble(11));
        obj.setSaldo(cursor.getDouble(12));
        obj.setDay(cursor.getString(13));
        obj.setMonth(cursor.getString(14));
        obj.setYear(cursor.getString(15));
        obj.setDateStart(cursor.getString(16));
        obj.setTimeStart(cursor.getInt(17));
        obj.setDateExpired(cursor.getString(18));
        obj.setTimeExpired(cursor.getInt(19));
        return obj;
    }
}
