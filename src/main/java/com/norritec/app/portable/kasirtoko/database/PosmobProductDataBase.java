/*
 * Opens a SQLite file for products at POSMOB/table_product.db under the external storage root, in
 * the same folder as the customer and supplier files, and creates the product table when the file
 * is new. PosmobProductDataSource constructs, opens and closes this helper, and it projects and
 * reads columns through these public constants.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class PosmobProductDataBase extends SQLiteOpenHelper {
	public static final String TABLE_PRODUCT="table_product";
	
	public static final String COLUMN_ID="_id";
	public static final String COLUMN_UXID="uxid";
	public static final String COLUMN_CODE="code";
	/**
	 * Named _group because a bare group is an SQL keyword and would need quoting in every
	 * statement.
	 */
	public static final String COLUMN_GROUP="_group";
	public static final String COLUMN_CATEGORY="category";
	public static final String COLUMN_TYPE="type";
	public static final String COLUMN_NAME_SHORT="name_short";
	public static final String COLUMN_NAME_LONG="name_long";
	public static final String COLUMN_UNIT="unit";
	public static final String COLUMN_SALE_PRICE_GROSIR="sale_price_grosir";
	public static final String COLUMN_SALE_PRICE_RETAIL="sale_price_retail";
	public static final String COLUMN_STOCK="stock";
    public static final String COLUMN_TOTAL_SELL_AMOUNT="total_sell_amount";
    public static final String COLUMN_TOTAL_SELL_VALUE="total_sell_value";
    public static final String COLUMN_TOTAL_SELL_PROFIT="total_sell_profit";
    public static final String COLUMN_REFRESH="refresh";
	
	/**
	 * Sixteen columns: _id, nine text fields (uxid, code, _group, category, type, both names, unit
	 * and refresh), and six real fields for the two sale prices, stock and the three sell totals.
	 * Every column but _id is NOT NULL.
	 */
	private static final String DATABASE_CREATE="create table "+TABLE_PRODUCT+"("+COLUMN_ID+" integer primary key autoincrement, "+
            COLUMN_UXID+" text not null, "+COLUMN_CODE+" text not null, "+COLUMN_GROUP+" text not null, "+
            COLUMN_CATEGORY+" text not null, "+COLUMN_TYPE+" text not null, "+COLUMN_NAME_SHORT+" text not null, "+
            COLUMN_NAME_LONG+" text not null, "+COLUMN_UNIT+" text not null, "+COLUMN_SALE_PRICE_GROSIR+" real not null, "+
            COLUMN_SALE_PRICE_RETAIL+" real not null, "+COLUMN_STOCK+" real not null, "+
            COLUMN_TOTAL_SELL_AMOUNT+" real not null, "+COLUMN_TOTAL_SELL_VALUE+" real not null, "+
            COLUMN_TOTAL_SELL_PROFIT+" real not null, "+
            COLUMN_REFRESH+" text not null);";
	
	private static final String DATABASE_NAME="table_product.db";
	public static final String DB_DIR="POSMOB";
	private static final int DATABASE_VERSION=1;
	
	public PosmobProductDataBase(Context context) {
		// The helper gets a full path instead of a bare name, so it opens the file on external
		// storage rather than in the app's private database folder.
		super(context, (Environment.getExternalStorageDirectory()+File.separator+DB_DIR+File.separator+DATABASE_NAME), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
