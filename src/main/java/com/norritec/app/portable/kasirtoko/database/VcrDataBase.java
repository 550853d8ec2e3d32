package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * Class database untuk data vcr
 */
public class VcrDataBase extends SQLiteOpenHelper {

    /**
     * Nama tabel vcr pada database sqlite
     */
    public static final String TABLE_VCR = "table_vcr";
    /**
     * Nama database untuk vcr
     */
    private static final String DATABASE_NAME = "vcr.db";
    /**
     * Versi database untuk vcr
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Perintah untuk menciptakan tabel vcr pada database
     */
    private static final String DATABASE_CREATE = "create table "
          + TABLE_VCR + "(" +
          "vcr_id integer primary key autoincrement, " +
          "vcr_uxid text not null, " +
          "vcr_type text not null, " +
          "vcr_srv_code text not null, " +
          "vcr_provider text not null, " +
          "vcr_provider_sub text not null, " +
          "vcr_operator text not null, " +
          "vcr_operator_sub text not null, " +
          "vcr_code text not null, " +
          "vcr_description text not null, " +
          "vcr_status text not null, " +
          "vcr_price real not null, " +
          "vcr_sale_price real not null" +
          ");";

    /**
     * Membuka database vcr pada folder KasirToko/database di penyimpanan eksternal
     *
     * @param context
     */
    public VcrDataBase(Context context) {
        // Same folder as transaction.db, but a separate file with its own helper and its own
        // version number, so each schema is upgraded on its own.
        super(context, Environment.getExternalStorageDirectory()
              + File.separator + "KasirToko"
              + File.separator + "database"
              + File.separator + VcrDataBase.DATABASE_NAME, null, VcrDataBase.DATABASE_VERSION);

        /* path to the directory storage */
        File miniStoreHome = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        // Only the KasirToko folder is made here. mkdir creates one level, and its result is
        // ignored.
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
        // Runs once, when vcr.db has no schema. All columns except vcr_id are not null with no
        // default, so every insert must supply each of them.
        database.execSQL(VcrDataBase.DATABASE_CREATE);
    }

    /**
     * Belum ada perubahan skema antar versi
     *
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
