/*
 * Creates and versions the SQLite file that holds transaction records, placed under
 * KasirToko/database on external storage instead of the app's private database folder. The helper
 * is handed that full path. The framework calls onCreate when the file has no schema, and
 * onUpgrade when the version stored in the file is below DATABASE_VERSION. onCreate writes the
 * current version 2 schema in one statement, including the two discount columns. onUpgrade brings
 * a version 1 file to the same set of columns, so the create string and the upgrade branches have
 * to change together whenever the version number is raised.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Class yang digunakan untuk membuat database transaksi aplikasi
 */
public class TransactionDataBase extends SQLiteOpenHelper {

    /**
     * Nama table transaksi pada database
     */
    public static final String TABLE_TRANSACTION = "table_transaction";
    /**
     * Nama database transaksi
     */
    private static final String DATABASE_NAME = "transaction.db";
    /**
     * Versi database
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Perintah untuk membuat table transaksi pada SQLite
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRANSACTION + "(" +
            "transaction_id integer primary key autoincrement, " +
            "transaction_type text not null, " +
            "transaction_uxid text not null, " +
            "transaction_number text not null, " +
            "transaction_draft_name text not null, " +
            "transaction_operator_uxid text not null, " +
            "transaction_operator_username text not null, " +
            "transaction_operator_realname text not null, " +
            "transaction_reseller_uxid text not null, " +
            "transaction_reseller_realname text not null, " +
            "transaction_customer_uxid text not null, " +
            "transaction_customer_realname text not null, " +
            "transaction_customer_code text not null, " +
            "transaction_customer_phone text not null, " +
            "transaction_customer_company text not null, " +
            "transaction_customer_email text not null, " +
            "transaction_customer_address1 text not null, " +
            "transaction_customer_address2 text not null, " +
            "transaction_customer_address3 text not null, " +
            "transaction_customer_address4 text not null, " +
            "transaction_customer_address5 text not null, " +
            "transaction_supplier_uxid text not null, " +
            "transaction_supplier_realname text not null, " +
            "transaction_supplier_code text not null, " +
            "transaction_supplier_phone text not null, " +
            "transaction_supplier_company text not null, " +
            "transaction_supplier_email text not null, " +
            "transaction_supplier_address1 text not null, " +
            "transaction_supplier_address2 text not null, " +
            "transaction_supplier_address3 text not null, " +
            "transaction_supplier_address4 text not null, " +
            "transaction_supplier_address5 text not null, " +
            "transaction_shipping_realname text not null, " +
            "transaction_shipping_code text not null, " +
            "transaction_shipping_phone text not null, " +
            "transaction_shipping_company text not null, " +
            "transaction_shipping_email text not null, " +
            "transaction_shipping_address1 text not null, " +
            "transaction_shipping_address2 text not null, " +
            "transaction_shipping_address3 text not null, " +
            "transaction_shipping_address4 text not null, " +
            "transaction_shipping_address5 text not null, " +
            "transaction_shipping_cost real not null, " +
            "transaction_weight real not null, " +
            "transaction_value real not null, " +
            "transaction_tax_percent real not null, " +
            "transaction_tax_value real not null, " +
            "transaction_total real not null, " +
            "transaction_profit real not null, " +
            "transaction_cash_pay real not null, " +
            "transaction_cash_back real not null, " +
            "transaction_day text not null, " +
            "transaction_month text not null, " +
            "transaction_year text not null, " +
            "transaction_date text not null, " +
            "transaction_timestamp integer not null, " +
            "transaction_terms text not null, " +
            "transaction_note text not null, " +
            "transaction_date_fixed text not null, " +
            "transaction_status text not null, " +
            "transaction_discount_value real not null, " +
            "transaction_discount_price real not null" +
            ");";

    /**
     * Membuka database transaksi pada folder KasirToko/database di penyimpanan eksternal
     *
     * @param context
     */
    public TransactionDataBase(Context context) {
        // The whole path is passed as the helper's name, so the database opens at that absolute
        // location. With DATABASE_VERSION at 2, a file recorded as version 1 goes through
        // onUpgrade the first time a readable or writable database is requested, not during
        // construction.
        super(context, Environment.getExternalStorageDirectory()
                + File.separator + "KasirToko"
                + File.separator + "database"
                + File.separator + TransactionDataBase.DATABASE_NAME, null, TransactionDataBase.DATABASE_VERSION);

        /* path to the directory storage */
        File miniStoreHome = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        // Only the top KasirToko folder is made here, one level deep, and the boolean result of
        // mkdir is ignored.
        if(!miniStoreHome.exists()) {
            /* create the directory if it is missing */
            miniStoreHome.mkdir();
        }
    }

    /**
     * Mengeksekusi perintah SQL untuk menciptakan table pada database
     *
     * @param database
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only for a new file and builds the full current schema, so a fresh install never
        // passes through onUpgrade. Its discount columns are NOT NULL without a default, so every
        // insert must supply them.
        database.execSQL(TransactionDataBase.DATABASE_CREATE);
    }

    /**
     * Mengecek apakah file database transaksi dapat dibuka
     */
    private boolean checkDataBase() {
        // Opening read-only and catching SQLiteException turns a missing or unreadable file into a
        // null handle. The handle is closed at once, so the result only says whether the open
        // succeeded.
        SQLiteDatabase checkDB = null;
        try {
            String myPath = Environment.getExternalStorageDirectory()
                    + File.separator + "KasirToko"
                    + File.separator + "database"
                    + File.separator + TransactionDataBase.DATABASE_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Upgrade dari versi 1 ke versi 2 menambahkan kolom discount
     *
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions leaves the table
        // unchanged, so a version 3 schema change needs its own branch here.
        if((oldVersion == 1) && (newVersion == 2) && (newVersion > oldVersion)) {
            Log.e("INFO", "Upgrade database dari versi " + oldVersion + " ke " + newVersion + ", penambahan kolom discount");
            // Both columns are added nullable with DEFAULT 0, unlike the NOT NULL columns in
            // onCreate, so rows written under version 1 read back 0 for discount value and
            // discount price.
            database.execSQL("ALTER TABLE " + TABLE_TRANSACTION + " ADD COLUMN transaction_discount_value real DEFAULT 0");
            database.execSQL("ALTER TABLE " + TABLE_TRANSACTION + " ADD COLUMN transaction_discount_price real DEFAULT 0");
        }
    }

}
