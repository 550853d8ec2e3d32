/*
 * Reads and writes rows of the vcr table created by VcrDataBase, mapping each row to a Vcr model
 * through cursorToVcr. The constructor only builds the helper; open() must run first to set the
 * shared vcrSql handle that every lookup, insert, update and delete uses, and close() ends it.
 * Lookups by uxid or by the service code and code pair build raw SQL with single quotes stripped
 * from the inputs. save treats that pair as the row's key. The list and search methods return
 * pages of thirty rows in vcr_id order.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Vcr;

import java.util.LinkedList;

/**
 * Class untuk mengakses data vcr pada database
 */
public class VcrDataSource {

    /**
     * Used only to build the helper in the constructor.
     */
    Context mContext;
    /**
     * Helper database vcr
     */
    private VcrDataBase vcrDataBase;
    /**
     * Koneksi database sqlite yang sedang dibuka
     */
    private SQLiteDatabase vcrSql;
    /**
     * Daftar kolom table vcr
     */
    private String[] allColumns = {
            "vcr_id",
            "vcr_uxid",
            "vcr_type",
            "vcr_srv_code",
            "vcr_provider",
            "vcr_provider_sub",
            "vcr_operator",
            "vcr_operator_sub",
            "vcr_code",
            "vcr_description",
            "vcr_status",
            "vcr_price",
            "vcr_sale_price"};

    /**
     * @param context
     */
    public VcrDataSource(Context context) {
        this.mContext = context;
        // Creating the helper does not open the file yet; it also makes the KasirToko folder if it
        // is missing.
        vcrDataBase = new VcrDataBase(mContext);
    }

    /**
     * Membuka database
     */
    public void open() throws SQLException {
        // Every other method goes through vcrSql, so calling any of them before open() fails on a
        // null handle.
        vcrSql = vcrDataBase.getWritableDatabase();
    }

    /**
     * Menutup database
     */
    public void close() {
        // Closing the helper closes the handle it returned, but vcrSql still refers to it, so
        // open() must be called again before further use.
        vcrDataBase.close();
    }

    /**
     * Mengubah baris cursor saat ini menjadi objek Vcr
     *
     * @param cursor
     * @return
     */
    private Vcr cursorToVcr(Cursor cursor) {
        // Reads by position, so it depends on columns arriving in the order of allColumns, which
        // matches the create statement and therefore SELECT *. vcr_id is read as text.
        Vcr vcr = new Vcr();

        vcr.setId(cursor.getString(0));
        vcr.setUxid(cursor.getString(1));
        vcr.setType(cursor.getString(2));
        vcr.setSrvCode(cursor.getString(3));
        vcr.setProvider(cursor.getString(4));
        vcr.setProviderSub(cursor.getString(5));
        vcr.setOperator(cursor.getString(6));
        vcr.setOperatorSub(cursor.getString(7));
        vcr.setCode(cursor.getString(8));
        vcr.setDescription(cursor.getString(9));
        vcr.setStatus(cursor.getString(10));
        vcr.setPrice(cursor.getDouble(11));
        vcr.setSalePrice(cursor.getDouble(12));

        return vcr;
    }

    public boolean existsByUxid(String id) {
        boolean isExists;

        // Single quotes are removed before the value is placed inside the quoted literal, so a
        // uxid such as a'b is searched as ab. A null id throws on replace.
        id = id.replace("'", "");
        String querySql = "SELECT * "
                + "FROM " + VcrDataBase.TABLE_VCR + " "
                + "WHERE vcr_uxid='"+id+"' "
                + "LIMIT 1";

        Cursor cursor = vcrSql.rawQuery(querySql,null);
        if(cursor.getCount() > 0) {
            isExists = true;
        } else {
            isExists = false;
        }
        cursor.close();

        return isExists;
    }

    public Vcr infoByUxid(String id) {
        id = id.replace("'", "");
        // Starts as a new Vcr, so a missing uxid returns this object rather than null; callers can
        // check existsByUxid first to tell the cases apart.
        Vcr info = new Vcr();
        String querySql = "SELECT * "
                + "FROM " + VcrDataBase.TABLE_VCR + " "
                + "WHERE vcr_uxid='"+id+"' "
                + "LIMIT 1";

        Cursor cursor = vcrSql.rawQuery(querySql,null);
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            info = this.cursorToVcr(cursor);
        }
        cursor.close();

        return info;
    }

    public boolean existsBySrvCodeAndCode(String srvCode, String code) {
        boolean isExists;

        srvCode = srvCode.replace("'", "");
        code = code.replace("'", "");
        String querySql = "SELECT * "
                + "FROM " + VcrDataBase.TABLE_VCR + " "
                + "WHERE vcr_srv_code='"+srvCode+"' "
                + "AND vcr_code='"+code+"' "
                + "LIMIT 1";

        Cursor cursor = vcrSql.rawQuery(querySql,null);
        if(cursor.getCount() > 0) {
            isExists = true;
        } else {
            isExists = false;
        }
        cursor.close();

        return isExists;
    }

    public Vcr infoBySrvCodeAndCode(String srvCode, String code) {
        srvCode = srvCode.replace("'", "");
        code = code.replace("'", "");
        Vcr info = new Vcr();
        String querySql = "SELECT * "
                + "FROM " + VcrDataBase.TABLE_VCR + " "
                + "WHERE vcr_srv_code='"+srvCode+"' "
                + "AND vcr_code='"+code+"' "
                + "LIMIT 1";

        Cursor cursor = vcrSql.rawQuery(querySql,null);
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            info = this.cursorToVcr(cursor);
        }
        cursor.close();

        return info;
    }

    public Vcr save(Vcr vcr) {
        Vcr vcrSaved;

        // The service code and code pair acts as the key: a row holding both values is updated,
        // otherwise a new row is inserted. uxid plays no part in the choice, so the same pair
        // arriving with a new uxid overwrites the stored one.
        if(!this.existsBySrvCodeAndCode(vcr.getSrvCode(),vcr.getCode())) {
            ContentValues values = new ContentValues();
            values.put("vcr_uxid", vcr.getUxid());
            values.put("vcr_type", vcr.getType());
            values.put("vcr_srv_code", vcr.getSrvCode());
            values.put("vcr_provider", vcr.getProvider());
            values.put("vcr_provider_sub", vcr.getProviderSub());
            values.put("vcr_operator", vcr.getOperator());
            values.put("vcr_operator_sub", vcr.getOperatorSub());
            values.put("vcr_code", vcr.getCode());
            values.put("vcr_description", vcr.getDescription());
            values.put("vcr_status", vcr.getStatus());
            values.put("vcr_price", vcr.getPrice());
            values.put("vcr_sale_price", vcr.getSalePrice());

            // The row is read back after the insert so the returned Vcr carries the vcr_id
            // assigned by autoincrement.
            vcrSql.insert(VcrDataBase.TABLE_VCR, null, values);
            vcrSaved = this.infoBySrvCodeAndCode(vcr.getSrvCode(),vcr.getCode());
        } else {
            ContentValues values = new ContentValues();
            values.put("vcr_uxid", vcr.getUxid());
            values.put("vcr_type", vcr.getType());
            values.put("vcr_srv_code", vcr.getSrvCode());
            values.put("vcr_provider", vcr.getProvider());
            values.put("vcr_provider_sub", vcr.getProviderSub());
            values.put("vcr_operator", vcr.getOperator());
            values.put("vcr_operator_sub", vcr.getOperatorSub());
            values.put("vcr_code", vcr.getCode());
            values.put("vcr_description", vcr.getDescription());
            values.put("vcr_status", vcr.getStatus());
            values.put("vcr_price", vcr.getPrice());
            values.put("vcr_sale_price", vcr.getSalePrice());

            // Bound arguments keep the raw values here. Every row holding the pair is changed.
            vcrSql.update(VcrDataBase.TABLE_VCR, values, "vcr_srv_code=? AND vcr_code=?", new String[]{vcr.getSrvCode(), vcr.getCode()});
            vcrSaved = this.infoBySrvCodeAndCode(vcr.getSrvCode(),vcr.getCode());
        }

        return vcrSaved;
    }

    /**
     * Uses a bound argument, so quotes in id are kept, and String.valueOf turns a null id into the
     * text null.
     */
    public void deleteByUxid(String id) {
        vcrSql.delete(VcrDataBase.TABLE_VCR, "vcr_uxid=?", new String[]{String.valueOf(id)});
    }

    public LinkedList<Vcr> listPart(int offset) {
        LinkedList<Vcr> vcrs = new LinkedList<>();
        try {
            // The limit string offset,30 skips offset rows and returns up to 30. For example,
            // offset 60 yields the 61st to 90th rows by vcr_id, and an offset past the end gives
            // an empty list.
            Cursor cursor = vcrSql.query(VcrDataBase.TABLE_VCR, this.allColumns, null, null, null, null, "vcr_id ASC", String.valueOf(offset)+",30");
            if(cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    do {
                        vcrs.add(this.cursorToVcr(cursor));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            // A query failure is only printed, and the list is still returned, empty or partly
            // filled.
            e.printStackTrace();
        }

        return vcrs;
    }

    public LinkedList<Vcr> searchPart(String query, int offset) {
        query = query.replace("'", "");
        LinkedList<Vcr> vcrs = new LinkedList<>();
        try {
            // The text sits between % signs, so any description containing it matches, and an
            // empty query matches every row. A % or _ in the text acts as a LIKE wildcard.
            Cursor cursor = vcrSql.query(VcrDataBase.TABLE_VCR, this.allColumns, "vcr_description LIKE '%"+query+"%'", null, null, null, "vcr_id ASC", String.valueOf(offset) + ",30");
            if(cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    do {
                        vcrs.add(this.cursorToVcr(cursor));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return vcrs;
    }

    public LinkedList<Vcr> listByProviderPart(String provider, int offset) {
        LinkedList<Vcr> vcrs = new LinkedList<>();
        try {
            // Provider must match exactly and is bound as an argument, so unlike the search text
            // it keeps its quotes.
            Cursor cursor = vcrSql.query(VcrDataBase.TABLE_VCR, this.allColumns, "vcr_provider=?", new String[]{String.valueOf(provider)}, null, null, "vcr_id ASC", String.valueOf(offset)+",30");
            if(cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    do {
                        vcrs.add(this.cursorToVcr(cursor));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return vcrs;
    }

    public LinkedList<Vcr> searchByProviderPart(String provider, String query, int offset) {
        query = query.replace("'", "");
        LinkedList<Vcr> vcrs = new LinkedList<>();
        try {
            // Combines a bound provider with the quote-stripped text inlined in the LIKE pattern,
            // then pages the same way as listPart.
            Cursor cursor = vcrSql.query(VcrDataBase.TABLE_VCR, this.allColumns, "vcr_provider=? AND vcr_description LIKE '%"+query+"%'", new String[]{String.valueOf(provider)}, null, null, "vcr_id ASC", String.valueOf(offset) + ",30");
            if(cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    do {
                        vcrs.add(this.cursorToVcr(cursor));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return vcrs;
    }
}
