/*
 * Gives the rest of the app read and write access to table_discount through the writable database
 * that DiscountDataBase opens. open() must run before any other method, because each of them uses
 * discountSql and only open() sets it. Rows are found either by their own discount_uxid (save,
 * infoByUxid, deleteByUxid) or by the product they point to through discount_product_uxid
 * (updateByProduct, deleteByProductUxid, listAllByProductUxid, getDiscount). Every read turns
 * cursor rows into Discount objects through cursorToDiscount, which maps columns by position. save
 * works as an upsert: it checks existsByUxid, updates or inserts, then reads the row back with
 * infoByUxid.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.app.portable.kasirtoko.model.Product;

import java.util.LinkedList;

public class DiscountDataSource{
    /**
     * Set only in open(). Every query and write below uses it, so calling any of them before
     * open() throws a NullPointerException.
     */
    private SQLiteDatabase discountSql;
    private DiscountDataBase discountDataBase;
    /**
     * This order fixes the indexes that cursorToDiscount reads, from 0 for discount_id to 12 for
     * discount_timestamp. The query() calls pass this array, so adding or moving a column means
     * changing both places together.
     */
    private String[] discountColumns = {
        "discount_id",
        "discount_uxid",
        "discount_product_uxid",
        "discount_product_code",
        "discount_product_name",
        "discount_product_unit",
        "discount_product_base_price",
        "discount_product_sale_price",
        "discount_product_price",
        "discount_amount",
        "discount_value",
        "discount_expired",
        "discount_timestamp"
    };

    Context mContext;

    public DiscountDataSource(Context context){
        mContext            = context;
        // Only builds the helper. No database file is opened until open() is called.
        discountDataBase    = new DiscountDataBase(context);
    }

    public void open() throws SQLException{
        // getWritableDatabase creates or opens the file. A failure surfaces as an exception from
        // this call.
        discountSql = discountDataBase.getWritableDatabase();
    }

    public void close(){
        // Closes the helper's database, but discountSql still refers to it, so open() must be
        // called again before the next read or write.
        discountDataBase.close();
    }

    /**
     * Reads columns by position, not by name, so the cursor's columns must come in discountColumns
     * order. For the SELECT * query in infoByUxid that means the table's own column order. The
     * method does not move the cursor; the caller must position it on a row first.
     */
    private Discount cursorToDiscount(Cursor cursor){
        Discount discount = new Discount();
        discount.setId(cursor.getString(0));
        discount.setUxid(cursor.getString(1));
        discount.setProductUxid(cursor.getString(2));
        discount.setProductCode(cursor.getString(3));
        discount.setProductName(cursor.getString(4));
        discount.setProductUnit(cursor.getString(5));
        discount.setProductBasePrice(cursor.getDouble(6));
        discount.setProductSalePrice(cursor.getDouble(7));
        discount.setProductPrice(cursor.getDouble(8));
        discount.setAmount(cursor.getDouble(9));
        discount.setValue(cursor.getDouble(10));
        discount.setExpired(cursor.getInt(11));
        discount.setTimestamp(cursor.getInt(12));
        return discount;
    }

    /**
     * The uxid decides between update and insert. The row is then read back, so the caller gets
     * the stored discount_id. SQLiteDatabase.insert returns -1 on failure rather than throwing,
     * and in that case the read-back returns a blank Discount.
     */
    public Discount save(Discount discount){
        String discount_uxid = discount.getUxid();

        if(existsByUxid(discount_uxid)){

            // discount_uxid is left out of the values because it is the match key in the WHERE
            // clause.
            ContentValues contentValues = new ContentValues();
            contentValues.put("discount_product_uxid",discount.getProductUxid());
            contentValues.put("discount_product_code",discount.getProductCode());
            contentValues.put("discount_product_name",discount.getProductName());
            contentValues.put("discount_product_unit",discount.getProductUnit());
            contentValues.put("discount_product_base_price",discount.getProductBasePrice());
            contentValues.put("discount_product_sale_price",discount.getProductSalePrice());
            contentValues.put("discount_product_price",discount.getProductPrice());
            contentValues.put("discount_amount",discount.getAmount());
            contentValues.put("discount_value",discount.getValue());
            contentValues.put("discount_expired",discount.getExpired());
            contentValues.put("discount_timestamp",discount.getTimestamp());
            // String.valueOf turns a null uxid into the text "null", so a null key matches only a
            // row stored with that literal text.
            discountSql.update("table_discount",contentValues,"discount_uxid=?",new String[]{String.valueOf(discount_uxid)});

        } else{

            ContentValues contentValues = new ContentValues();
            contentValues.put("discount_uxid",discount.getUxid());
            contentValues.put("discount_product_uxid",discount.getProductUxid());
            contentValues.put("discount_product_code",discount.getProductCode());
            contentValues.put("discount_product_name",discount.getProductName());
            contentValues.put("discount_product_unit",discount.getProductUnit());
            contentValues.put("discount_product_base_price",discount.getProductBasePrice());
            contentValues.put("discount_product_sale_price",discount.getProductSalePrice());
            contentValues.put("discount_product_price",discount.getProductPrice());
            contentValues.put("discount_amount",discount.getAmount());
            contentValues.put("discount_value",discount.getValue());
            contentValues.put("discount_expired",discount.getExpired());
            contentValues.put("discount_timestamp",discount.getTimestamp());
            discountSql.insert("table_discount",null,contentValues);
        }
        return infoByUxid(discount_uxid);
    }

    /**
     * Refreshes the copied product code, name, unit, base price and sale price on every discount
     * row of this product. discount_product_price, amount, value, expired and timestamp keep their
     * stored values. A product with no discount rows changes nothing.
     */
    public void updateByProduct(Product product){
        Discount discount = new Discount();
        discount.setProductUxid(product.getUxid());
        discount.setProductCode(product.getCode());
        discount.setProductName(product.getName());
        discount.setProductUnit(product.getUnit());
        discount.setProductBasePrice(product.getBasePrice());
        discount.setProductSalePrice(product.getSalePrice());

        ContentValues contentValues = new ContentValues();
        contentValues.put("discount_product_code",discount.getProductCode());
        contentValues.put("discount_product_name",discount.getProductName());
        contentValues.put("discount_product_unit",discount.getProductUnit());
        contentValues.put("discount_product_base_price",discount.getProductBasePrice());
        contentValues.put("discount_product_sale_price",discount.getProductSalePrice());
        discountSql.update("table_discount",contentValues,"discount_product_uxid=?",new String[]{String.valueOf(discount.getProductUxid())});
    }

    public void deleteByProductUxid(String product_uxid){
        discountSql.delete("table_discount","discount_product_uxid=?",new String[]{String.valueOf(product_uxid)});
    }

    public boolean existsByUxid(String discount_uxid){
        boolean status = false;
        int count = 0;

        // LIMIT 1 keeps the count at 0 or 1.
        String query = "SELECT * FROM table_discount WHERE discount_uxid=? LIMIT 1";
        Cursor cursor = discountSql.rawQuery(query,new String[]{String.valueOf(discount_uxid)});
        count = cursor.getCount();
        if(count > 0){
            status = true;
        }
        cursor.close();

        return status;
    }

    /**
     * On a miss this returns a new, empty Discount rather than null, so callers must check its
     * fields to detect that no row was found.
     */
    public Discount infoByUxid(String discount_uxid){
        Discount discount = new Discount();

        String query = "SELECT * FROM table_discount WHERE discount_uxid=? LIMIT 1";
        Cursor cursor = discountSql.rawQuery(query,new String[]{String.valueOf(discount_uxid)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            discount = cursorToDiscount(cursor);
        }
        cursor.close();

        return discount;
    }

    public void deleteByUxid(String discount_uxid){
        discountSql.delete("table_discount","discount_uxid=?",new String[]{String.valueOf(discount_uxid)});
    }

    /**
     * Picks the tier with the largest discount_amount that does not exceed amount. With tiers at 5
     * and 10, an amount of 7 returns the 5 tier, and an amount of 3 returns null. The amount is
     * appended as Java's double text, for example 7.0. Null is also returned when a
     * SQLiteException is caught.
     */
    public Discount getDiscount(String product_uxid, double amount){
        Discount discount = null;
        try {
            Cursor cursor = discountSql.query("table_discount",discountColumns,"discount_product_uxid=? AND discount_amount<=" + amount,new String[]{String.valueOf(product_uxid)},null,null,"discount_amount DESC","1");
            // Because the limit is "1", this loop body runs at most once.
            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    Discount row = cursorToDiscount(cursor);
                    discount = row;
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return discount;
    }

    public LinkedList<Discount> listAllByProductUxid(String product_uxid){
        LinkedList<Discount> linkedList = new LinkedList<Discount>();
        try {
            Cursor cursor = discountSql.query("table_discount",discountColumns,"discount_product_uxid=?",new String[]{String.valueOf(product_uxid)},null,null,"discount_amount ASC",null);
            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    Discount discount = cursorToDiscount(cursor);
                    linkedList.add(discount);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns pages of 30 rows sorted by product name. The limit string "offset,30" is SQLite's
     * offset-then-count form, so offset 0 gives rows 1 to 30 and offset 30 gives rows 31 to 60.
     */
    public LinkedList<Discount> listPart(int offset){
        LinkedList<Discount> linkedList = new LinkedList<Discount>();
        try {
            Cursor cursor =  discountSql.query("table_discount",discountColumns,null,null,null,null,"discount_product_name ASC",String.valueOf(offset) + ",30");

            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    Discount discount = cursorToDiscount(cursor);
                    linkedList.add(discount);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Matches rows whose product name or code contains keyword anywhere. A % or _ inside keyword
     * acts as a LIKE wildcard, and SQLite's LIKE ignores case for ASCII letters by default. Paging
     * works as in listPart.
     */
    public LinkedList<Discount> searchPart(String keyword, int offset){
        LinkedList<Discount> linkedList = new LinkedList<Discount>();
        try {
            Cursor cursor =  discountSql.query("table_discount",discountColumns,
                "discount_product_name LIKE ? OR discount_product_code LIKE ?",
                    new String[]{"%" + keyword + "%", "%" + keyword + "%"},
                    null,
                    null,
                    "discount_product_name ASC",String.valueOf(offset) + ",30");

            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    Discount discount = cursorToDiscount(cursor);
                    linkedList.add(discount);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Deletes every row but keeps the table. A SQLiteException is printed, not passed to the
     * caller.
     */
    public void empty(){
        try {
            discountSql.delete("table_discount",null,null);
        } catch(SQLiteException e){
            e.printStackTrace();
        }
    }
}
