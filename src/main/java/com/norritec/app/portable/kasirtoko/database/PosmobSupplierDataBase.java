/*
 * Opens a SQLite file for suppliers at POSMOB/table_supplier.db under the external storage root,
 * and creates the supplier table when the file is new. PosmobSupplierDataSource uses the public
 * column names and handles opening and closing.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class PosmobSupplierDataBase extends SQLiteOpenHelper {
	public static final String TABLE_SUPPLIER="table_supplier";

	public static final String COLUMN_ID="_id";
	public static final String COLUMN_UXID="uxid";
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_COMPANY="company";
	public static final String COLUMN_ADDRESS1="address1";
	public static final String COLUMN_ADDRESS2="address2";
	public static final String COLUMN_PHONE="phone";
	public static final String COLUMN_VALUE="value";
	public static final String COLUMN_TIMESTAMP="timestamp";

	/**
	 * Same layout as the customer table without profit: nine columns, all but _id NOT NULL, with
	 * value as real and timestamp as integer.
	 */
	private static final String DATABASE_CREATE="create table "+TABLE_SUPPLIER+"("+COLUMN_ID+" integer primary key autoincrement, "+
            COLUMN_UXID+" text not null, "+COLUMN_NAME+" text not null, "+COLUMN_COMPANY+" text not null, "+
            COLUMN_ADDRESS1+" text not null, "+COLUMN_ADDRESS2+" text not null, "+COLUMN_PHONE+" text not null, "+
            COLUMN_VALUE+" real not null, "+
            COLUMN_TIMESTAMP+" integer not null);";
	
	private static final String DATABASE_NAME="table_supplier.db";
	public static final String DB_DIR="POSMOB";
	private static final int DATABASE_VERSION=1;
	
	public PosmobSupplierDataBase(Context context) {
		// The helper gets a full external-storage path instead of a bare name, so the file is not
		// kept in the app's private database folder.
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
