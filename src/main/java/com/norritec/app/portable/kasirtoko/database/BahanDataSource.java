/*
 * Reads and writes rows of table_bahan through a database handle taken from BahanDataBase, turning
 * each row into a Bahan. open() must be called before any other method, because every query uses
 * bahanSql and only open() assigns it; close() closes the underlying BahanDataBase. Lookups and
 * listings share cursorToBahan, which reads columns by position. Writes build ContentValues and
 * then read the row back by uxid, so callers get what the table holds. bahan_code is kept unique
 * here rather than by the table: save and updateBarang check existsByCode first and return a blank
 * Bahan when they refuse to write.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Bahan;

import java.util.LinkedList;

public class BahanDataSource {
    private SQLiteDatabase bahanSql;
    private BahanDataBase bahanDataBase;
    /**
     * The order here must match the indexes cursorToBahan reads, from 0 for id through 12 for
     * timestamp.
     */
    private String[] bahanColumns = {
            "bahan_id",
            "bahan_uxid",
            "bahan_code",
            "bahan_name",
            "bahan_detail",
            "bahan_image",
            "bahan_unit",
            "bahan_price",
            "bahan_stock_in",
            "bahan_stock_out",
            "bahan_stock_amount",
            "bahan_value",
            "bahan_timestamp"
    };

    Context mContext;

    public BahanDataSource(Context context) {
        mContext = context;
        bahanDataBase = new BahanDataBase(context);
    }

    /**
     * The only place bahanSql is set, so every query method needs this call first.
     */
    public void open() throws SQLException {
        bahanSql = bahanDataBase.getWritableDatabase();
    }

    public void close() {
        bahanDataBase.close();
    }
    /**
     * Reads purely by index, so it only works on cursors whose columns come in bahanColumns order.
     * The SELECT * queries depend on the table's own column order matching that list.
     */
    private Bahan cursorToBahan(Cursor cursor) {
        Bahan bahan = new Bahan();
        bahan.setId(cursor.getString(0));
        bahan.setUxid(cursor.getString(1));
        bahan.setCode(cursor.getString(2));
        bahan.setName(cursor.getString(3));
        bahan.setDetail(cursor.getString(4));
        bahan.setImage(cursor.getString(5));
        bahan.setUnit(cursor.getString(6));
        bahan.setPrice(cursor.getDouble(7));
        bahan.setStockIn(cursor.getDouble(8));
        bahan.setStockOut(cursor.getDouble(9));
        bahan.setStockAmount(cursor.getDouble(10));
        bahan.setValue(cursor.getDouble(11));
        bahan.setTimestamp(cursor.getInt(12));
        return bahan;
    }
    public boolean existsByUxid(String uxid){
        // Single quotes are removed before the value is spliced into the SQL text, so the value
        // cannot close the quoted literal. A uxid such as a'b is therefore looked up as ab.
        uxid = uxid.replace("'", "");
        boolean exist = false;
        String query = "SELECT * FROM table_bahan WHERE bahan_uxid='"+uxid+"' LIMIT 1";
        Cursor cursor = bahanSql.rawQuery(query, null);
        if (cursor.getCount() > 0) { exist = true; }
        cursor.close();
        return exist;
    }
    public boolean existsByCode(String code){
        code = code.replace("'", "");
        boolean exist = false;
        String query = "SELECT * FROM table_bahan WHERE bahan_code='"+code+"' LIMIT 1";
        Cursor cursor = bahanSql.rawQuery(query, null);
        if (cursor.getCount() > 0) { exist = true; }
        cursor.close();
        return exist;
    }
    public Bahan infoByUxid(String uxid){
        uxid = uxid.replace("'", "");
        // A miss returns this blank Bahan rather than null, so callers cannot tell "not found"
        // from the result alone.
        Bahan bahan = new Bahan();
        String query = "SELECT * FROM table_bahan WHERE bahan_uxid='"+uxid+"' LIMIT 1";
        Cursor cursor = bahanSql.rawQuery(query, null);
        // LIMIT 1 plus this check means at most one row is mapped. If several rows share a uxid,
        // SQLite decides which one comes first.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            bahan = cursorToBahan(cursor);
        }
        cursor.close();
        return bahan;
    }
    public Bahan infoByCode(String code){
        code = code.replace("'", "");
        Bahan bahan = new Bahan();
        String query = "SELECT * FROM table_bahan WHERE bahan_code='"+code+"' LIMIT 1";
        Cursor cursor = bahanSql.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            bahan = cursorToBahan(cursor);
        }
        cursor.close();
        return bahan;
    }
    /**
     * Inserts only when no row already has the same code; otherwise nothing is written and the
     * blank Bahan created above is returned. After an insert the row is read back by uxid, so the
     * returned object carries the database-assigned id.
     */
    public Bahan save(Bahan d){
        Bahan item = new Bahan();
        ContentValues values = new ContentValues();
        values.put("bahan_uxid", d.getUxid());
        values.put("bahan_code", d.getCode());
        values.put("bahan_name", d.getName());
        values.put("bahan_detail", d.getDetail());
        values.put("bahan_image", d.getImage());
        values.put("bahan_unit", d.getUnit());
        values.put("bahan_price", d.getPrice());
        values.put("bahan_stock_in", d.getStockIn());
        values.put("bahan_stock_out", d.getStockOut());
        values.put("bahan_stock_amount", d.getStockAmount());
        values.put("bahan_value", d.getValue());
        values.put("bahan_timestamp", d.getTimestamp());
        if (!existsByCode(d.getCode())){
            bahanSql.insert("table_bahan", null, values);
            item = infoByUxid(d.getUxid());
        }
        return item;
    }
    /**
     * Changes only code, name, detail, image, unit and price. Stock counts, value and timestamp
     * are left untouched. The row is found by uxid, so uxid acts as the key here, not as a field
     * that can be edited.
     */
    public Bahan updateBarang(Bahan d){
        Bahan item = new Bahan();
        ContentValues values = new ContentValues();
        values.put("bahan_uxid", d.getUxid());
        values.put("bahan_code", d.getCode());
        values.put("bahan_name", d.getName());
        values.put("bahan_detail", d.getDetail());
        values.put("bahan_image", d.getImage());
        values.put("bahan_unit", d.getUnit());
        values.put("bahan_price", d.getPrice());
        Bahan date = infoByUxid(d.getUxid());
        // Keeping the current code is always allowed. Switching to a new code is allowed only when
        // no row uses it yet. For example, changing code A1 to B2 is refused if B2 already exists,
        // and the method then returns a blank Bahan.
        if (date.getCode().equals(d.getCode())){
            bahanSql.update("table_bahan", values, "bahan_uxid=?", new String[]{d.getUxid()});
            item = infoByUxid(d.getUxid());
        } else {
            if (!existsByCode(d.getCode())){
                bahanSql.update("table_bahan", values, "bahan_uxid=?", new String[]{d.getUxid()});
                item = infoByUxid(d.getUxid());
            }
        }
        return item;
    }
    /**
     * Zeroes the four stock and value columns on every row, since the where clause is null. Names,
     * codes and prices stay as they are.
     */
    public void reset(){
        ContentValues values = new ContentValues();
        values.put("bahan_stock_in", 0);
        values.put("bahan_stock_out", 0);
        values.put("bahan_stock_amount", 0);
        values.put("bahan_value", 0);
        bahanSql.update("table_bahan", values, null, null);
    }
    public void deleteUxid(String uxid) {
        bahanSql.delete("table_bahan", "bahan_uxid=?", new String[]{String.valueOf(uxid)});
    }
    public LinkedList<Bahan> listAll(){
        LinkedList<Bahan> items = new LinkedList<Bahan>();
        try {
            // Fetches every row sorted by name. A SQLiteException is printed, and the method
            // returns whatever list was built so far, normally empty.
            Cursor cursor = bahanSql.query("table_bahan", bahanColumns, null, null, null, null, "bahan_name ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Bahan bahan = cursorToBahan(cursor);
                        items.add(bahan);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }

    public LinkedList<Bahan> searchAll(String string) {
        // Quotes are stripped because the text goes inside LIKE literals. Rows match when the name
        // or the code contains the text anywhere, and at most 50 rows are returned.
        string = string.replace("'", "");
        LinkedList<Bahan> items = new LinkedList<Bahan>();
        try {
            Cursor cursor = bahanSql.query(
                    "table_bahan",
                    bahanColumns,
                    "bahan_name LIKE '%" + string + "%' OR " +
                            "bahan_code LIKE '%" + string + "%'",
                    null, null, null,
                    "bahan_name ASC",
                    "50"
            );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Bahan item = cursorToBahan(cursor);
                        items.add(item);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }

    public LinkedList<Bahan> listPart(int page){
        LinkedList<Bahan> items = new LinkedList<Bahan>();
        try {
            // The limit string "page,30" is SQLite's offset,count form, so page is a row offset,
            // not a page number. Page 0 gives rows 1–30 and page 30 gives rows 31–60, so callers
            // must step it by 30.
            Cursor cursor = bahanSql.query("table_bahan", bahanColumns, null, null, null, null, "bahan_name ASC", String.valueOf(page) + "," + "30");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Bahan bahan = cursorToBahan(cursor);
                        items.add(bahan);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Same name-or-code substring match as searchAll, but paged like listPart: page is a row
     * offset and each call returns up to 30 rows.
     */
    public LinkedList<Bahan> searchPart(String string, int page) {
        string = string.replace("'", "");
        LinkedList<Bahan> items = new LinkedList<Bahan>();
        try {
            Cursor cursor = bahanSql.query(
                    "table_bahan",
                    bahanColumns,
                    "bahan_name LIKE '%" + string + "%' OR " +
                            "bahan_code LIKE '%" + string + "%'",
                    null, null, null,
                    "bahan_name ASC",
                    String.valueOf(page) + "," + "30"
            );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Bahan item = cursorToBahan(cursor);
                        items.add(item);
                    } while  (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return items;
    }
    /**
     * SUM is an aggregate, so the query yields one row and moveToFirst succeeds even when the
     * table is empty.
     */
    public double getTotalValue() {
        double value = 0;
        String query = "SELECT SUM(bahan_value) FROM table_bahan";
        Cursor cursor = bahanSql.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            value = cursor.getDouble(0);
        }
        cursor.close();
        return value;
    }
    /**
     * Counts by fetching every row with all columns and reading the cursor size. It returns 0 if
     * the query throws a SQLiteException.
     */
    public int rowCount() {
        int rowCount = 0;
        try {
            Cursor cursor = bahanSql.query(
                    "table_bahan",
                    bahanColumns, null, null, null, null,
                    null, null
            );
            rowCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rowCount;
    }
}
