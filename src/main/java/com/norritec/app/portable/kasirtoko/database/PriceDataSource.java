/*
 * Reads and writes price rows in the table made by PriceDataBase; each row is a named price for
 * one product plus a copy of that product's code, name, unit and prices. open() must be called
 * first, because the query and write methods use the handle it stores. Single prices are found by
 * price_uxid and whole products by price_product_uxid. save() upserts on price_uxid, and
 * updateByProduct() is what refreshes the copied product fields across a product's rows.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;

import java.util.LinkedList;

public class PriceDataSource {
	Context mContext;
	private SQLiteDatabase priceSql;
	private PriceDataBase priceDataBase;
	
	/**
	 * Order matches the table, and cursorToPrice reads indexes 0 to 9 in this order.
	 */
	private String[] priceColumns={"price_id", "price_uxid", "price_name", "price_product_uxid", "price_product_code",
			"price_product_name", "price_product_unit", "price_product_base_price", "price_product_sale_price",
			"price_value"};
	
	public PriceDataSource(Context context) {
		mContext=context;
		priceDataBase=new PriceDataBase(context);
	}
	
	public void open() throws SQLException{
		priceSql = priceDataBase.getWritableDatabase();
	}
	
	public void close(){
		priceDataBase.close();
	}
	
	private Price cursorToPrice(Cursor cursor){
		Price price=new Price();
		price.setId(cursor.getString(0));
		price.setUxid(cursor.getString(1));
		price.setName(cursor.getString(2));
		price.setProductUxid(cursor.getString(3));
		price.setProductCode(cursor.getString(4));
		price.setProductName(cursor.getString(5));
		price.setProductUnit(cursor.getString(6));
		price.setProductBasePrice(cursor.getDouble(7));
		price.setProductSalePrice(cursor.getDouble(8));
		price.setValue(cursor.getDouble(9));

		return price;
	}
	
	/**
	 * Upsert keyed on uxid: an existing row has every field but price_uxid overwritten, and
	 * otherwise a new row is inserted. The row is then read back with infoByUxid, so the result
	 * carries the database id. If no row with that uxid is found, for example because insert
	 * returned -1 instead of throwing, a blank Price comes back.
	 */
	public Price save(Price p){
		Price price=null;
		if(existsByUxid(p.getUxid())){
			ContentValues values=new ContentValues();
			
			values.put("price_name", p.getName());
			values.put("price_product_uxid", p.getProductUxid());
			values.put("price_product_code", p.getProductCode());
			values.put("price_product_name", p.getProductName());
			values.put("price_product_unit", p.getProductUnit());
			values.put("price_product_base_price", p.getProductBasePrice());
			values.put("price_product_sale_price", p.getProductSalePrice());
			values.put("price_value", p.getValue());
			
			priceSql.update(PriceDataBase.TABLE_PRICE, values, "price_uxid=?", new String[]{String.valueOf(p.getUxid())});
		}else{
			ContentValues values=new ContentValues();
			values.put("price_uxid", p.getUxid());
			values.put("price_name", p.getName());
			values.put("price_product_uxid", p.getProductUxid());
			values.put("price_product_code", p.getProductCode());
			values.put("price_product_name", p.getProductName());
			values.put("price_product_unit", p.getProductUnit());
			values.put("price_product_base_price", p.getProductBasePrice());
			values.put("price_product_sale_price", p.getProductSalePrice());
			values.put("price_value", p.getValue());
			
			priceSql.insert(PriceDataBase.TABLE_PRICE, null, values);
		}
		
		price=infoByUxid(p.getUxid());
		
		return price;
	}
	
	/**
	 * Writes the product's code, name, unit, base price and sale price into every price row whose
	 * price_product_uxid matches. price_name and price_value stay as they are, and if nothing
	 * matches, nothing is updated.
	 */
	public void updateByProduct(Product product){
		Price price=new Price();
		price.setProductUxid(product.getUxid());
		price.setProductCode(product.getCode());
		price.setProductName(product.getName());
		price.setProductUnit(product.getUnit());
		price.setProductBasePrice(product.getBasePrice());
		price.setProductSalePrice(product.getSalePrice());
		
		ContentValues values=new ContentValues();
		values.put("price_product_code", price.getProductCode());
		values.put("price_product_name", price.getProductName());
		values.put("price_product_unit", price.getProductUnit());
		values.put("price_product_base_price", price.getProductBasePrice());
		values.put("price_product_sale_price", price.getProductSalePrice());
		
		priceSql.update(PriceDataBase.TABLE_PRICE, values, "price_product_uxid=?", new String[]{String.valueOf(price.getProductUxid())});
	}
	
	/**
	 * Removes every price of one product, not a single price.
	 */
	public void deleteByProductUxid(String productUxid){
		priceSql.delete(PriceDataBase.TABLE_PRICE, "price_product_uxid=?", new String[]{String.valueOf(productUxid)});
	}
	
	public boolean existsByUxid(String uxid){
		// LIMIT 1 is enough because only whether a row exists is used. A null uxid becomes the
		// text "null" through String.valueOf.
		String sql="SELECT * FROM "+PriceDataBase.TABLE_PRICE+" WHERE price_uxid=? LIMIT 1";
		Cursor cursor=priceSql.rawQuery(sql, new String[]{String.valueOf(uxid)});
		boolean exists=false;
		if(cursor.getCount()>0)
			exists=true;
		cursor.close();
		return exists;
	}
	
	/**
	 * True when this product already has a price with exactly this name; = uses binary comparison,
	 * so case and spacing must match.
	 */
	public boolean existsByPriceName(String productUxid, String priceName){
		String sql="SELECT * FROM "+PriceDataBase.TABLE_PRICE+" WHERE price_product_uxid=? AND price_name=? LIMIT 1";
		Cursor cursor=priceSql.rawQuery(sql, new String[]{String.valueOf(productUxid), String.valueOf(priceName)});
		boolean exists=false;
		if(cursor.getCount()>0)
			exists=true;
		cursor.close();
		return exists;
	}
	
	/**
	 * Returns a new, unfilled Price rather than null when no row matches, so callers cannot test
	 * for null to detect a miss.
	 */
	public Price infoByUxid(String uxid){
		Price price=new Price();
		
		String sql="SELECT * FROM "+PriceDataBase.TABLE_PRICE+" WHERE price_uxid=? LIMIT 1";
		Cursor cursor=priceSql.rawQuery(sql, new String[]{String.valueOf(uxid)});
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			price=cursorToPrice(cursor);
		}
		cursor.close();
		
		return price;
	}
	
	public void deleteByUxid(String uxid){
		priceSql.delete(PriceDataBase.TABLE_PRICE, "price_uxid=?", new String[]{String.valueOf(uxid)});
	}
	
	public LinkedList<Price> listAllByProductUxid(String productUxid) {
		LinkedList<Price> data=new LinkedList<>();
		Price price;
		
		Cursor mCursor = null;
		try{
			// Cheapest first. The cursor is closed in finally, so it is released even if reading
			// rows throws.
			mCursor = priceSql.query(PriceDataBase.TABLE_PRICE, priceColumns, "price_product_uxid=?", new String[]{String.valueOf(productUxid)}, null, null, "price_value ASC", null);
			if(mCursor.getCount()>0){
				if (mCursor.moveToFirst()) {
					do {
						price = cursorToPrice(mCursor);
						data.add(price);
					} while (mCursor.moveToNext());
				}
			}
		}catch(SQLiteException e){
			e.printStackTrace();
		}finally{
			if(mCursor!=null)
				mCursor.close();
		}

		return data;
	}
	
	public LinkedList<Price> listPart(int pagination) {
		LinkedList<Price> data=new LinkedList<>();
		Price price;

		try{
			// The limit string "offset,30" makes pagination a row offset, not a page number:
			// pagination 60 returns rows 61 to 90 by product name.
			Cursor mCursor = priceSql.query(PriceDataBase.TABLE_PRICE, priceColumns, null, null, null, null, "price_product_name ASC", String.valueOf(pagination)+",30");
			if(mCursor.getCount()>0){
				if (mCursor.moveToFirst()) {
					do {
						price = cursorToPrice(mCursor);
						data.add(price);
					} while (mCursor.moveToNext());
				}
			}
			mCursor.close();
		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return data;
	}

	public LinkedList<Price> searchPart(String sText, int pagination) {
		LinkedList<Price> data=new LinkedList<>();
		Price price;

		try{
			// Matches sText anywhere in the product name or code. LIKE ignores ASCII case, a % or
			// _ inside sText also acts as a wildcard, and an empty sText matches every row. Paging
			// works as in listPart.
			String pattern="%"+sText+"%";
			Cursor mCursor = priceSql.query(PriceDataBase.TABLE_PRICE, priceColumns, "price_product_name LIKE ? OR price_product_code LIKE ?", new String[]{pattern, pattern}, null, null, "price_product_name ASC", String.valueOf(pagination)+",30");
			if(mCursor.getCount()>0){
				if (mCursor.moveToFirst()) {
					do {
						price = cursorToPrice(mCursor);
						data.add(price);
					} while (mCursor.moveToNext());
				}
			}
			mCursor.close();
		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return data;
	}

	public void empty(){
		try{
			// Deletes all rows. The AUTOINCREMENT counter is kept, so new price_id values continue
			// above the old highest.
			priceSql.delete(PriceDataBase.TABLE_PRICE, null, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
	}

}
