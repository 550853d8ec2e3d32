/*
 * Stores, looks up and pages through product rows in the SQLite table table_product, turning each
 * row into a Product by column position. A caller builds an instance, calls open() to get the
 * writable handle kept in productSql, runs any number of the query and write methods on that
 * shared handle, then calls close(). Rows are read either through cursorToProduct or through
 * cursorToProductMarkup, which raises the sale price using the markup read once from the stored
 * store configuration in the constructor. The two update methods also pass the resulting product
 * to the discount, price and cart data sources, each opened and closed around a single
 * updateByProduct call. The lookup, save and update methods return a newly constructed Product
 * rather than null when no row matches or a write is refused.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

/**
 * One instance holds one database handle at a time. The markup fields are set only in the
 * constructor, so a store configuration saved later is seen only by an instance created after
 * that.
 */
public class ProductDataSource {
    /**
     * Stays null until open() runs; every query and write method dereferences it, so open() must
     * come first.
     */
    private SQLiteDatabase productSql;
    /**
     * Helper that supplies productSql in open() and whose close() releases it.
     */
    private ProductDataBase productDataBase;
    Context mContext;
    /**
     * markup is the value returned by StoreConfig.getStoreMarkup(); markupDecimal is
     * StringFunc.diBagi(markup, 100), computed only when markup > 0 and otherwise left at 0. Only
     * markupDecimal is used when prices are adjusted.
     */
    double markup = 0, markupDecimal = 0;
    AppConfigs appConfigs;
    /**
     * Default configuration, used when nothing is stored under "store_config", so getStoreMarkup()
     * always has an object to read from.
     */
    StoreConfig storeConfig = new StoreConfig();

    /**
     * The order here is a contract with cursorToProduct and cursorToProductMarkup, which read
     * indexes 0 to 19 in exactly this sequence; inserting or reordering a name here means changing
     * both mappers to match.
     */
    private String[] productColumns = {
            "product_id",
            "product_type",
            "product_category_name",
            "product_latitude",
            "product_longitude",
            "product_uxid",
            "product_code",
            "product_name",
            "product_info",
            "product_detail",
            "product_image",
            "product_unit",
            "product_weight",
            "product_base_price",
            "product_sale_price",
            "product_stock_in",
            "product_stock_out",
            "product_stock_amount",
            "product_value",
            "product_timestamp"
    };

    /**
     * Loads the store configuration and derives the markup fields; the database is not opened
     * here, so open() is still required before querying.
     */
    public ProductDataSource(Context context) {
        mContext = context;
        productDataBase = new ProductDataBase(context);

        appConfigs = new AppConfigs(mContext);

        // "false" is the default handed back when no configuration is stored, and it doubles as
        // the "nothing saved" signal tested below.
        String storeConfigJsonString = appConfigs.getString("store_config", "false");

        // A stored JSON string replaces the default StoreConfig; when nothing is stored, the
        // default object built at the field declaration stays in place.
        if (!storeConfigJsonString.equals("false")) {
            storeConfig = new StoreConfig(storeConfigJsonString);
        }
        markup = storeConfig.getStoreMarkup();

        // A markup of zero or below skips the conversion, so markupDecimal keeps its initial 0.
        if (markup > 0) {

            markupDecimal = StringFunc.diBagi(markup, 100);

        }
    }

    /**
     * Must be called before any other method, because every query goes through productSql, which
     * this assigns.
     */
    public void open() throws SQLException {
        productSql = productDataBase.getWritableDatabase();
    }

    /**
     * Closes through the helper; productSql is not cleared, so another open() is needed before the
     * instance is used again.
     */
    public void close() {
        productDataBase.close();
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have moved it onto a row
     * first. Indexes follow productColumns; when a query uses SELECT *, the table's own column
     * order has to match that array for these indexes to land on the right fields. The timestamp
     * is read as an int and the numeric fields as doubles.
     */
    private Product cursorToProduct(Cursor cr) {

        Product pr = new Product();
        pr.setId(cr.getString(0));
        pr.setType(cr.getString(1));
        pr.setCategoryName(cr.getString(2));
        pr.setLatitude(cr.getString(3));
        pr.setLongitude(cr.getString(4));
        pr.setUxid(cr.getString(5));
        pr.setCode(cr.getString(6));
        pr.setName(cr.getString(7));
        pr.setInfo(cr.getString(8));
        pr.setDetail(cr.getString(9));
        pr.setImage(cr.getString(10));
        pr.setUnit(cr.getString(11));
        pr.setWeight(cr.getDouble(12));
        pr.setBasePrice(cr.getDouble(13));
        pr.setSalePrice(cr.getDouble(14));
        pr.setStockIn(cr.getDouble(15));
        pr.setStockOut(cr.getDouble(16));
        pr.setStockAmount(cr.getDouble(17));
        pr.setValue(cr.getDouble(18));
        pr.setTimestamp(cr.getInt(19));

        return pr;
    }

    /**
     * Maps the row the same way as cursorToProduct, then replaces only the sale price with a
     * marked-up value; the base price and every other field stay as stored.
     */
    private Product cursorToProductMarkup(Cursor cr) {
        Product pr = new Product();
        pr.setId(cr.getString(0));
        pr.setType(cr.getString(1));
        pr.setCategoryName(cr.getString(2));
        pr.setLatitude(cr.getString(3));
        pr.setLongitude(cr.getString(4));
        pr.setUxid(cr.getString(5));
        pr.setCode(cr.getString(6));
        pr.setName(cr.getString(7));
        pr.setInfo(cr.getString(8));
        pr.setDetail(cr.getString(9));
        pr.setImage(cr.getString(10));
        pr.setUnit(cr.getString(11));
        pr.setWeight(cr.getDouble(12));
        pr.setBasePrice(cr.getDouble(13));
        pr.setSalePrice(cr.getDouble(14));
        pr.setStockIn(cr.getDouble(15));
        pr.setStockOut(cr.getDouble(16));
        pr.setStockAmount(cr.getDouble(17));
        pr.setValue(cr.getDouble(18));
        pr.setTimestamp(cr.getInt(19));

        // The adjustment starts from the sale price just read, not from the base price, despite
        // the variable name.
        double basePriceMarkup = pr.getSalePrice();

        // The computed amount is StringFunc.diKali(salePrice, markupDecimal), and the new sale
        // price is StringFunc.diTambah of the stored sale price and that amount; markupDecimal was
        // fixed in the constructor.
        double markupValue = StringFunc.diKali(basePriceMarkup, markupDecimal);

        basePriceMarkup = StringFunc.diTambah(basePriceMarkup, markupValue);

        pr.setSalePrice(basePriceMarkup);

        return pr;
    }

    /**
     * Single quotes are removed before the value is put inside the quoted literal, so a uxid
     * containing quotes is matched without them. LIMIT 1 is enough because only whether a row
     * exists matters.
     */
    public boolean existsByUxid(String uxid) {
        uxid = uxid.replace("'", "");

        String query = "SELECT * FROM table_product WHERE product_uxid='" + uxid + "' LIMIT 1";
        Cursor dbCursor = productSql.rawQuery(query, null);
        boolean exists = (dbCursor.getCount() > 0);
        dbCursor.close();
        return exists;
    }

    /**
     * Same check by product code; saveJasa, saveBarang, the update methods and importData all use
     * it to keep a code from being stored on a second row.
     */
    public boolean existsByCode(String code) {
        code = code.replace("'", "");

        String query = "SELECT * FROM table_product WHERE product_code='" + code + "' LIMIT 1";
        Cursor dbCursor = productSql.rawQuery(query, null);
        boolean exists = (dbCursor.getCount() > 0);
        dbCursor.close();
        return exists;
    }

    /**
     * Returns a fresh Product when no row has this uxid, so callers get an object, not null, for a
     * missing product.
     */
    public Product infoByUxid(String uxid) {
        uxid = uxid.replace("'", "");

        Product pr = new Product();

        String query = "SELECT * FROM table_product WHERE product_uxid='" + uxid + "' LIMIT 1";
        Cursor dbCursor = productSql.rawQuery(query, null);

        // A cursor starts before its first row, so moveToFirst is needed before the mapper reads
        // columns.
        if (dbCursor.getCount() > 0) {
            dbCursor.moveToFirst();
            pr = cursorToProduct(dbCursor);
        }
        dbCursor.close();
        return pr;
    }

    /**
     * Same as infoByUxid, keyed on product_code with quotes stripped the same way; a missing code
     * yields a fresh Product.
     */
    public Product infoByCode(String code) {
        code = code.replace("'", "");

        Product pr = new Product();

        String query = "SELECT * FROM table_product WHERE product_code='" + code + "' LIMIT 1";
        Cursor dbCursor = productSql.rawQuery(query, null);

        if (dbCursor.getCount() > 0) {
            dbCursor.moveToFirst();
            pr = cursorToProduct(dbCursor);
        }
        dbCursor.close();
        return pr;
    }

    /**
     * Like infoByUxid, except the row passes through cursorToProductMarkup, so the returned sale
     * price includes the store markup.
     */
    public Product infoByUxidMarkUp(String uxid) {
        uxid = uxid.replace("'", "");

        Product pr = new Product();

        String query = "SELECT * FROM table_product WHERE product_uxid='" + uxid + "' LIMIT 1";
        Cursor dbCursor = productSql.rawQuery(query, null);

        if (dbCursor.getCount() > 0) {
            dbCursor.moveToFirst();
            pr = cursorToProductMarkup(dbCursor);
        }
        dbCursor.close();
        return pr;
    }

    /**
     * Like infoByCode, but the found row is mapped through cursorToProductMarkup.
     */
    public Product infoByCodeMarkUp(String code) {
        code = code.replace("'", "");

        Product pr = new Product();

        String query = "SELECT * FROM table_product WHERE product_code='" + code + "' LIMIT 1";
        Cursor dbCursor = productSql.rawQuery(query, null);

        if (dbCursor.getCount() > 0) {
            dbCursor.moveToFirst();
            pr = cursorToProductMarkup(dbCursor);
        }
        dbCursor.close();
        return pr;
    }

    /**
     * The type is always written as "JASA", whatever pro.getType() holds. The row is inserted only
     * when no row already has this code; the result is then read back by uxid, so the caller
     * receives the stored row including its database id. Example: saving code "A1" while a row
     * with "A1" exists inserts nothing and returns a fresh Product.
     */
    public Product saveJasa(Product pro) {

        Product outPro = new Product();
        ContentValues values = new ContentValues();
        values.put("product_type", "JASA");
        values.put("product_category_name", pro.getCategoryName());
        values.put("product_latitude", pro.getLatitude());
        values.put("product_longitude", pro.getLongitude());
        values.put("product_uxid", pro.getUxid());
        values.put("product_code", pro.getCode());
        values.put("product_name", pro.getName());
        values.put("product_info", pro.getInfo());
        values.put("product_detail", pro.getDetail());
        values.put("product_image", pro.getImage());
        values.put("product_unit", pro.getUnit());
        values.put("product_weight", pro.getWeight());
        values.put("product_base_price", pro.getBasePrice());
        values.put("product_sale_price", pro.getSalePrice());
        values.put("product_stock_in", pro.getStockIn());
        values.put("product_stock_out", pro.getStockOut());
        values.put("product_stock_amount", pro.getStockAmount());
        values.put("product_value", pro.getValue());
        values.put("product_timestamp", pro.getTimestamp());

        // Uniqueness is checked on the code only; a uxid that already exists is not tested here.
        if (!existsByCode(pro.getCode())) {
            productSql.insert("table_product", null, values);
            outPro = infoByUxid(pro.getUxid());
        }
        return outPro;
    }

    /**
     * Writes only the descriptive and price fields; the stock counters, value and timestamp are
     * not put into values, so the stored ones survive the update. The row to change is found by
     * uxid.
     */
    public Product updateJasa(Product pro) {

        Product outPro = new Product();
        Product proInfo;
        ContentValues values = new ContentValues();
        values.put("product_type", "JASA");
        values.put("product_category_name", pro.getCategoryName());
        values.put("product_latitude", pro.getLatitude());
        values.put("product_longitude", pro.getLongitude());
        values.put("product_uxid", pro.getUxid());
        values.put("product_code", pro.getCode());
        values.put("product_name", pro.getName());
        values.put("product_info", pro.getInfo());
        values.put("product_detail", pro.getDetail());
        values.put("product_image", pro.getImage());
        values.put("product_unit", pro.getUnit());
        values.put("product_weight", pro.getWeight());
        values.put("product_base_price", pro.getBasePrice());
        values.put("product_sale_price", pro.getSalePrice());

        // Reads the current row so its code can be compared with the incoming one.
        proInfo = infoByUxid(pro.getUxid());

        // An unchanged code is always written back. A changed code is written only when no other
        // row already uses it; otherwise nothing is updated and outPro stays a fresh Product.
        if (proInfo.getCode().equals(pro.getCode())) {

            productSql.update("table_product", values, "product_uxid=?", new String[]{pro.getUxid()});
            outPro = infoByUxid(pro.getUxid());

        } else {
            if (!existsByCode(pro.getCode())) {
                productSql.update("table_product", values, "product_uxid=?", new String[]{pro.getUxid()});
                outPro = infoByUxid(pro.getUxid());
            }
        }

        // update harga dan diskon mulai sekarang dan selanjutnya

        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        // The discount, price and cart data sources each receive outPro, the row as read back
        // after the update, and each is opened and closed around its single call.
        discountDataSource.open();
        discountDataSource.updateByProduct(outPro);
        discountDataSource.close();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        priceDataSource.updateByProduct(outPro);
        priceDataSource.close();

        // update item carts
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        cartDataSource.updateByProduct(outPro);
        cartDataSource.close();

        return outPro;
    }

    /**
     * Same flow as saveJasa, but the type column is always written as "BARANG".
     */
    public Product saveBarang(Product pro) {
        Product outPro = new Product();
        ContentValues values = new ContentValues();
        values.put("product_type", "BARANG");
        values.put("product_category_name", pro.getCategoryName());
        values.put("product_latitude", pro.getLatitude());
        values.put("product_longitude", pro.getLongitude());
        values.put("product_uxid", pro.getUxid());
        values.put("product_code", pro.getCode());
        values.put("product_name", pro.getName());
        values.put("product_info", pro.getInfo());
        values.put("product_detail", pro.getDetail());
        values.put("product_image", pro.getImage());
        values.put("product_unit", pro.getUnit());
        values.put("product_weight", pro.getWeight());
        values.put("product_base_price", pro.getBasePrice());
        values.put("product_sale_price", pro.getSalePrice());
        values.put("product_stock_in", pro.getStockIn());
        values.put("product_stock_out", pro.getStockOut());
        values.put("product_stock_amount", pro.getStockAmount());
        values.put("product_value", pro.getValue());
        values.put("product_timestamp", pro.getTimestamp());

        if (!existsByCode(pro.getCode())) {
            productSql.insert("table_product", null, values);
            outPro = infoByUxid(pro.getUxid());
        }
        return outPro;
    }

    /**
     * Same write rules as updateJasa with the type set to "BARANG": stock, value and timestamp are
     * kept, and a new code is accepted only when unused.
     */
    public Product updateBarang(Product pro) {

        Product outPro = new Product();
        Product proInfo;
        ContentValues values = new ContentValues();
        values.put("product_type", "BARANG");
        values.put("product_category_name", pro.getCategoryName());
        values.put("product_latitude", pro.getLatitude());
        values.put("product_longitude", pro.getLongitude());
        values.put("product_uxid", pro.getUxid());
        values.put("product_code", pro.getCode());
        values.put("product_name", pro.getName());
        values.put("product_info", pro.getInfo());
        values.put("product_detail", pro.getDetail());
        values.put("product_image", pro.getImage());
        values.put("product_unit", pro.getUnit());
        values.put("product_weight", pro.getWeight());
        values.put("product_base_price", pro.getBasePrice());
        values.put("product_sale_price", pro.getSalePrice());

        proInfo = infoByUxid(pro.getUxid());

        if (proInfo.getCode().equals(pro.getCode())) {

            productSql.update("table_product", values, "product_uxid=?", new String[]{pro.getUxid()});
            outPro = infoByUxid(pro.getUxid());

        } else {
            if (!existsByCode(pro.getCode())) {
                productSql.update("table_product", values, "product_uxid=?", new String[]{pro.getUxid()});
                outPro = infoByUxid(pro.getUxid());
            }
        }

        // update harga dan diskon mulai sekarang dan selanjutnya
        Product productUpdate = infoByUxid(pro.getUxid());

        // Discount and price receive productUpdate, re-read after the write, while the cart
        // receives outPro. They match when the update succeeds; when a new code is refused,
        // productUpdate holds the unchanged stored row and outPro is a fresh Product.
        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        discountDataSource.updateByProduct(productUpdate);
        discountDataSource.close();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        priceDataSource.updateByProduct(productUpdate);
        priceDataSource.close();

        // update item carts
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        cartDataSource.updateByProduct(outPro);
        cartDataSource.close();

        return outPro;
    }

    /**
     * Zeroes stock in, stock out, stock amount and value on every row, because no where clause is
     * given; names, codes and prices are left as they are.
     */
    public void reset() {
        ContentValues values = new ContentValues();
        values.put("product_stock_in", 0);
        values.put("product_stock_out", 0);
        values.put("product_stock_amount", 0);
        values.put("product_value", 0);
        productSql.update("table_product", values, null, null);
    }

    /**
     * Renames a category on every product that carries the old name. The old name is passed as a
     * bound argument, and quotes are removed only from the new name before it is stored.
     */
    public void updateCategory(String oldCategoryName, String newCategoryName) {
        newCategoryName = newCategoryName.replace("'", "");
        ContentValues values = new ContentValues();
        values.put("product_category_name", newCategoryName);
        productSql.update("table_product", values, "product_category_name=?", new String[]{String.valueOf(oldCategoryName)});
    }

    /**
     * Quotes are stripped from the detail text even though it is stored through ContentValues, so
     * a detail written here never contains a single quote.
     */
    public void updateDetail(String uxid, String detail) {
        detail = detail.replace("'", "");
        ContentValues values = new ContentValues();
        values.put("product_detail", detail);
        productSql.update("table_product", values, "product_uxid=?", new String[]{String.valueOf(uxid)});
    }

    /**
     * Overwrites the stored sale price of the row with this uxid; a uxid with no row changes
     * nothing.
     */
    public void updateSalePrice(String uxid, double price) {
        ContentValues values = new ContentValues();
        values.put("product_sale_price", price);
        productSql.update("table_product", values, "product_uxid=?", new String[]{String.valueOf(uxid)});
    }

    /**
     * Replaces only the image column of the matching row; other columns are untouched.
     */
    public void updateImage(String uxid, String image) {
        ContentValues values = new ContentValues();
        values.put("product_image", image);
        productSql.update("table_product", values, "product_uxid=?", new String[]{String.valueOf(uxid)});
    }

    /**
     * Merges one incoming product in three ways. A new uxid with a new code is inserted with every
     * column, stock included. A new uxid whose code already exists updates the row holding that
     * code. A known uxid updates that row by uxid.
     */
    public void importData(Product pro) {
        ContentValues values = new ContentValues();
        // The uxid check comes before the code check, so a row matched by uxid is always updated
        // in place, even when its code is also present elsewhere.
        if (!existsByUxid(pro.getUxid())) {
            if (!existsByCode(pro.getCode())) {
                values.put("product_type", pro.getType());
                values.put("product_category_name", pro.getCategoryName());
                values.put("product_latitude", pro.getLatitude());
                values.put("product_longitude", pro.getLongitude());
                values.put("product_uxid", pro.getUxid());
                values.put("product_code", pro.getCode());
                values.put("product_name", pro.getName());
                values.put("product_info", pro.getInfo());
                values.put("product_detail", pro.getDetail());
                values.put("product_image", pro.getImage());
                values.put("product_unit", pro.getUnit());
                values.put("product_weight", pro.getWeight());
                values.put("product_base_price", pro.getBasePrice());
                values.put("product_sale_price", pro.getSalePrice());
                values.put("product_stock_in", pro.getStockIn());
                values.put("product_stock_out", pro.getStockOut());
                values.put("product_stock_amount", pro.getStockAmount());
                values.put("product_value", pro.getValue());
                values.put("product_timestamp", pro.getTimestamp());
                productSql.insert("table_product", null, values);
            } else {
                // The existing row with this code takes on the incoming uxid and descriptive and
                // price fields; stock counters, value and timestamp are not in values, so that row
                // keeps its own.
                values.put("product_type", pro.getType());
                values.put("product_category_name", pro.getCategoryName());
                values.put("product_latitude", pro.getLatitude());
                values.put("product_longitude", pro.getLongitude());
                values.put("product_uxid", pro.getUxid());
                values.put("product_code", pro.getCode());
                values.put("product_name", pro.getName());
                values.put("product_info", pro.getInfo());
                values.put("product_detail", pro.getDetail());
                values.put("product_image", pro.getImage());
                values.put("product_unit", pro.getUnit());
                values.put("product_weight", pro.getWeight());
                values.put("product_base_price", pro.getBasePrice());
                values.put("product_sale_price", pro.getSalePrice());
                productSql.update("table_product", values, "product_code=?", new String[]{pro.getCode()});
            }
        } else {
            // product_code is left out of this update, so a row matched by uxid keeps its stored
            // code even when the incoming one differs; stock fields are left out as well.
            values.put("product_type", pro.getType());
            values.put("product_category_name", pro.getCategoryName());
            values.put("product_latitude", pro.getLatitude());
            values.put("product_longitude", pro.getLongitude());
            values.put("product_uxid", pro.getUxid());
            values.put("product_name", pro.getName());
            values.put("product_info", pro.getInfo());
            values.put("product_detail", pro.getDetail());
            values.put("product_image", pro.getImage());
            values.put("product_unit", pro.getUnit());
            values.put("product_weight", pro.getWeight());
            values.put("product_base_price", pro.getBasePrice());
            values.put("product_sale_price", pro.getSalePrice());
            productSql.update("table_product", values, "product_uxid=?", new String[]{pro.getUxid()});
        }
    }

    /**
     * Removes every row with this uxid; no discount, price or cart data is touched here.
     */
    public void deleteUxid(String uxid) {
        productSql.delete("table_product", "product_uxid=?", new String[]{String.valueOf(uxid)});
    }

    /**
     * Returns every product sorted by name with no row limit.
     */
    public LinkedList<Product> listAll() {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            //Select All Query
            Cursor cr = productSql.query("table_product", productColumns, null, null, null, null, "product_name ASC", null);

            // The do-while maps the first row before advancing, so the loop runs once per row; an
            // empty result skips it and returns an empty list.
            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            // An SQLiteException is only printed; the caller gets whatever rows were added before
            // it, possibly none, and no exception.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Unlike the paged searches this returns at most 50 rows, sorted by name.
     */
    public LinkedList<Product> searchAll(String keyword) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            // The keyword is placed inside both LIKE patterns, so a product matches on part of its
            // name or its code; an empty keyword gives '%%', which matches every row whose name or
            // code is not null.
            Cursor cr = productSql.query("table_product", productColumns, "product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%'", null, null, null, "product_name ASC", "50");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Pages of 30 sorted by name; the limit string "offset,30" skips offset rows, so offset 30
     * returns the 31st to 60th products.
     */
    public LinkedList<Product> listPart(int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            //Select All Query
            Cursor cr = productSql.query("table_product", productColumns, null, null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Paged form of searchAll: the same name-or-code filter, 30 rows from offset.
     */
    public LinkedList<Product> searchPart(String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%'", null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The category name is passed as a bound argument, so it is matched exactly, including any
     * quotes it contains.
     */
    public LinkedList<Product> listPartByCategory(String categoryName, int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=?", new String[]{String.valueOf(categoryName)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The parentheses keep the OR inside the keyword test; without them, a code match from another
     * category would pass the category filter.
     */
    public LinkedList<Product> searchPartByCategory(String categoryName, String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=? AND (product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%')", new String[]{String.valueOf(categoryName)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Keeps products of one category whose stock amount is at most limit, so limit 5 includes
     * stock 5, 0 and any negative amount.
     */
    public LinkedList<Product> listPartByCategoryAndLimit(String categoryName, int limit, int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=? AND product_stock_amount <=" + limit, new String[]{String.valueOf(categoryName)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Only rows of type "BARANG", sorted by name, with no limit.
     */
    public LinkedList<Product> listBarangAll() {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG'", null, null, null, "product_name ASC", null);

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Pages of 30 over the "BARANG" rows, starting after offset rows.
     */
    public LinkedList<Product> listBarangPart(int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG'", null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The keyword test is parenthesised so its OR cannot bypass the type filter.
     */
    public LinkedList<Product> searchBarangPart(String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG' AND (product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%')", null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * "BARANG" rows whose stock amount is at most limit, 30 per page from offset.
     */
    public LinkedList<Product> listBarangPartByLimit(int limit, int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG' AND product_stock_amount<=" + limit, null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Turns a start/end range into an SQL offset and count. Example: start 10, end 20 gives size
     * 10, then offset 9 and size 11, so rows 10 to 20 in name order are returned, both ends
     * included. start 0 and end 0 gives size 30 from offset 0.
     */
    public LinkedList<Product> listBarangByLimitStartEnd(int limit, int start, int end) {
        LinkedList<Product> list = new LinkedList<Product>();

        int offset = 0;
        int size = end - start;
        // An empty or reversed range (end not greater than start) falls back to a page of 30
        // instead of a zero or negative count.
        if (size <= 0) {
            size = 30;
        }

        // Only a positive start is shifted down by one and widened by one; start 0 keeps offset 0
        // and the plain size.
        if (start > 0) {
            offset = start - 1;
            size = size + 1;
        }

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG' AND product_stock_amount<=" + limit, null, null, null, "product_name ASC", String.valueOf(offset) + "," + String.valueOf(size));

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same range arithmetic as listBarangByLimitStartEnd, with the category added as a bound
     * argument and combined with the type and stock filters.
     */
    public LinkedList<Product> listBarangByCategoryLimitStartEnd(int limit, String category, int start, int end) {
        LinkedList<Product> list = new LinkedList<Product>();

        int offset = 0;
        int size = end - start;
        if (size <= 0) {
            size = 30;
        }

        if (start > 0) {
            offset = start - 1;
            size = size + 1;
        }

        try {
            Cursor cr = productSql.query(
                    "table_product",
                    productColumns,
                    "product_category_name=? AND product_type='BARANG' AND product_stock_amount<=" + limit,
                    new String[]{String.valueOf(category)},
                    null,
                    null,
                    "product_name ASC", String.valueOf(offset) + "," + String.valueOf(size));

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * "BARANG" rows in one category, 30 per page from offset, sorted by name.
     */
    public LinkedList<Product> listBarangPartByCategory(String category, int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=? AND product_type='BARANG'", new String[]{String.valueOf(category)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Category, type and keyword filters together; the parentheses keep the name-or-code OR from
     * escaping the other two conditions.
     */
    public LinkedList<Product> searchBarangPartByCategory(String category, String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=? AND product_type='BARANG' AND (product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%')", new String[]{String.valueOf(category)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The stock ceiling is joined into the where clause as a number, while the category stays a
     * bound argument.
     */
    public LinkedList<Product> listBarangPartByCategoryAndLimit(int stockLimit, String category, int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=? AND product_type='BARANG' AND product_stock_amount<=" + stockLimit, new String[]{String.valueOf(category)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Runs the same query as listBarangPart: "BARANG" rows, 30 from offset, by name.
     */
    public LinkedList<Product> barangListPart(int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG'", null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Runs the same query as searchBarangPart, with the keyword stripped of quotes before it is
     * placed into both LIKE patterns.
     */
    public LinkedList<Product> barangSearchPart(String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_type='BARANG' AND (product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%')", null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProduct(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    //     markup
    public LinkedList<Product> markupListAll() {
        // Same full listing as listAll, but every row goes through cursorToProductMarkup, so sale
        // prices include the markup fixed at construction.
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            //Select All Query
            Cursor cr = productSql.query("table_product", productColumns, null, null, null, null, "product_name ASC", null);

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProductMarkup(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Paged like listPart, 30 from offset, with marked-up sale prices.
     */
    public LinkedList<Product> markupListPart(int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            //Select All Query
            Cursor cr = productSql.query("table_product", productColumns, null, null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProductMarkup(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same filter and paging as searchPart; only the sale price in each result is marked up.
     */
    public LinkedList<Product> markupSearchPart(String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%'", null, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProductMarkup(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Category page of 30 with marked-up sale prices; the category is bound and matched exactly.
     */
    public LinkedList<Product> markupListPartByCategory(String categoryName, int offset) {
        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=?", new String[]{String.valueOf(categoryName)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProductMarkup(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Category plus keyword search with marked-up prices; the parentheses keep the OR inside the
     * category filter.
     */
    public LinkedList<Product> markupSearchPartByCategory(String categoryName, String keyword, int offset) {
        keyword = keyword.replace("'", "");

        LinkedList<Product> list = new LinkedList<Product>();

        try {
            Cursor cr = productSql.query("table_product", productColumns, "product_category_name=? AND (product_name LIKE '%" + keyword + "%' OR product_code LIKE '%" + keyword + "%')", new String[]{String.valueOf(categoryName)}, null, null, "product_name ASC", String.valueOf(offset) + ",30");

            if (cr.getCount() > 0 && cr.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Product pro = cursorToProductMarkup(cr);
                    list.add(pro);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }
    //     end markup

    public double getTotalValue() {
        // Totals product_value over every row; value stays 0 if the cursor cannot move to a row.
        double value = 0;
        Cursor cr = productSql.rawQuery("SELECT SUM(product_value) FROM table_product", null);
        // An aggregate query with no GROUP BY yields one row, so moveToFirst succeeds even on an
        // empty table.
        if (cr.moveToFirst()) {
            value = cr.getDouble(0);
        }
        cr.close();
        return value;
    }

    /**
     * Row count of table_product; returns 0 when an SQLiteException occurs.
     */
    public int rowCount() {
        int count = 0;
        try {
            // The count comes from the cursor size of a full query over every column, so every row
            // is queried just to be counted.
            Cursor cr = productSql.query("table_product", productColumns, null, null, null, null, null, null);
            count = cr.getCount();
            cr.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }
}
