/*
 * Opens price.db under KasirToko/database on external storage, and creates the price table when
 * the file is new.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class PriceDataBase extends SQLiteOpenHelper {
	public static final String TABLE_PRICE="table_price";
	
	/**
	 * price_product_base_price and price_product_sale_price have no declared type, so SQLite keeps
	 * values as written; the data source writes doubles into them.
	 */
	private static final String DATABASE_CREATE="create table "+TABLE_PRICE+"(price_id integer primary key autoincrement, price_uxid text not null, price_name text not null, price_product_uxid text not null, price_product_code text not null, price_product_name text not null, price_product_unit text not null, price_product_base_price not null, price_product_sale_price not null, price_value real not null);";
	private static final String DATABASE_NAME="price.db";
	private static final int DATABASE_VERSION=1;
	
	public PriceDataBase(Context context) {
		super(context, (Environment.getExternalStorageDirectory()+File.separator+"KasirToko"+File.separator+"database"+File.separator+DATABASE_NAME), null, DATABASE_VERSION);
		// This runs after super(), which does not open the file yet, so the KasirToko folder
		// exists before the first getWritableDatabase(). mkdir makes only that one level.
		File dirSqlFile=new File(Environment.getExternalStorageDirectory(), "KasirToko");
		if(!dirSqlFile.exists())
			dirSqlFile.mkdir();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
