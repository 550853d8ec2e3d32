/*
 * Keeps the line items of transactions as rows of table_cart and moves product stock in
 * table_product to match them. Cart rows are built from a Transaction and a Product by add,
 * addFromEtalase, addFromPulsa, addPiutang or save. These cap sale quantities at the stock on
 * hand, pick a sale or base price from a discount, an earlier customer or supplier price, or the
 * product itself, and store derived weight, value and profit columns. Stock counters change only
 * through cartUpdateStock and cartUpdateStockDelete, which run when an "OK" line is added, turns
 * "OK" or is deleted, and which may raise a low-stock notification. The remaining queries page or
 * aggregate stored rows for history, price lists and reports, all read back through cursorToCart,
 * so every SELECT must return its columns in the order of cartColumns, and open() must run before
 * any of it.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.MainActivity;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

/**
 * One instance holds two database handles plus a snapshot of settings taken at construction;
 * helper data sources for products, discounts and transactions are created, opened and closed
 * inside the methods that need them, so they never outlive a single call.
 */
public class CartDataSource{

    /**
     * Handle on the cart database; it is null until open() assigns it, and every read and write of
     * table_cart in this class goes through it.
     */
    private SQLiteDatabase cartSql;
    /**
     * Handle on the product database, used only for the writes to table_product made by the stock
     * and base-price updates; product reads go through separate ProductDataSource instances
     * instead.
     */
    private SQLiteDatabase productSql;
    /**
     * Helper whose writable database becomes cartSql in open() and which close() shuts down again.
     */
    private CartDataBase cartDataBase;
    /**
     * Helper whose writable database becomes productSql in open(); close() shuts it down together
     * with the cart helper.
     */
    private ProductDataBase productDataBase;
    /**
     * Settings store read once in the constructor for the empty-stock switch, so a later change to
     * that setting is not seen by an instance that already exists.
     */
    AppSettings appSettings;
    /**
     * Context kept for the helper data sources created per call, for settings and for posting
     * notifications.
     */
    Context mContext;

    /**
     * Starts as a default StoreConfig and is replaced only when the "store_config" entry holds
     * something other than the "false" marker.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Stock level at or below which both stock-update methods notify; a value of 0 or below turns
     * the alert off, because both test store_alert > 0 before anything else.
     */
    double store_alert = 0;
    /**
     * The four price-history flags are re-read from appConfigs each time a pricing branch needs
     * one, so these fields only hold the last value read. swStockEmptyEnableStatus is read once in
     * the constructor and, when true, turns off both the stock cap on sales and the low-stock
     * notification.
     */
    boolean sell_price_history = false, buy_price_history = false, rsell_price_history = false, rbuy_price_history = false, swStockEmptyEnableStatus = true;
    /**
     * Second settings store, read once for the store configuration and again on every pricing pass
     * for the price-history switches.
     */
    AppConfigs appConfigs;

    /**
     * Reads every setting that stays fixed for the life of this object and builds the two database
     * helpers; no database is opened here, so open() is still required before any query.
     */
    public CartDataSource(Context context){
        mContext = context;
        cartDataBase = new CartDataBase(mContext);
        productDataBase = new ProductDataBase(mContext);

        appSettings = new AppSettings(mContext);
        // Defaults to false, so unless the setting is stored as true every sale of a "BARANG"
        // product is capped at stock and low stock can trigger a notification.
        swStockEmptyEnableStatus = appSettings.getBoolean("sw_stock_empty_enable", false);

        appConfigs = new AppConfigs(mContext);

        // The default "false" doubles as the marker for a missing entry, so a stored value that is
        // literally "false" also leaves the default StoreConfig in place.
        String storeString = appConfigs.getString("store_config", "false");
        if(!storeString.equals("false")){
            storeConfig = new StoreConfig(storeString);
        }
        // Taken after the optional replacement, so it reflects the parsed configuration when one
        // exists and the default StoreConfig's alert otherwise.
        store_alert = storeConfig.getStoreStockAlert();
    }

    /**
     * Must be called before any other method that reads or writes; without it cartSql and
     * productSql stay null and the first query throws a NullPointerException. Both handles are
     * writable because reads and writes share them.
     */
    public void open() throws SQLException {
        cartSql = cartDataBase.getWritableDatabase();
        productSql = productDataBase.getWritableDatabase();
    }

    /**
     * Closes both helpers and with them the handles open() obtained; the data sources created
     * inside methods open and close their own connections and are not affected.
     */
    public void close(){
        cartDataBase.close();
        productDataBase.close();
    }

    /**
     * Column order of every cart query: cursorToCart reads by position, so the index markers here
     * must keep matching the getters there, and the report SELECTs spell out the same order by
     * hand. Adding or moving a column means changing all three places together.
     */
    private String[] cartColumns = {
        /*0*/ "cart_id", "cart_transaction_uxid", "cart_type", "cart_uxid",
        /*4*/ "cart_operator_uxid", "cart_operator_username", "cart_operator_realname",
        /*7*/ "cart_reseller_uxid", "cart_reseller_realname",
        /*9*/ "cart_customer_uxid", "cart_customer_realname",
        /*11*/ "cart_supplier_uxid", "cart_supplier_realname",
        /*13*/ "cart_product_type", "cart_product_uxid", "cart_product_name",
    "cart_product_code", "cart_product_unit", "cart_product_weight",
    "cart_product_base_price", "cart_product_sale_price",
        /*21*/ "cart_amount", "cart_weight", "cart_base_value", "cart_sale_value",
    "cart_profit", "cart_day", "cart_month", "cart_year", "cart_date",
    "cart_timestamp", "cart_note", "cart_discount_info", "cart_change", "cart_status"
    };

    // binds the values as query arguments; null is bound as the text "null", as a concatenated query would compare it
    private static String[] whereArgs(String... values){
        String[] args = new String[values.length];
        for(int i = 0; i < values.length; i++){
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Maps the current cursor row to a Cart purely by position, so any cursor whose columns follow
     * cartColumns works, including the grouped reports whose SUM columns are aliased back to the
     * same names. Quantity and money columns are read as double, cart_timestamp as int, and all
     * others as strings; cart_id is read as a string and only parsed again in getLastId.
     */
    private Cart cursorToCart(Cursor cursor){
        Cart cart = new Cart();
        cart.setId(cursor.getString(0));
        cart.setTransactionUxid(cursor.getString(1));
        cart.setType(cursor.getString(2));
        cart.setUxid(cursor.getString(3));
        cart.setOperatorUxid(cursor.getString(4));
        cart.setOperatorUsername(cursor.getString(5));
        cart.setOperatorRealname(cursor.getString(6));
        cart.setResellerUxid(cursor.getString(7));
        cart.setResellerRealname(cursor.getString(8));
        cart.setCustomerUxid(cursor.getString(9));
        cart.setCustomerRealname(cursor.getString(10));
        cart.setSupplierUxid(cursor.getString(11));
        cart.setSupplierRealname(cursor.getString(12));
        cart.setProductType(cursor.getString(13));
        cart.setProductUxid(cursor.getString(14));
        cart.setProductName(cursor.getString(15));
        cart.setProductCode(cursor.getString(16));
        cart.setProductUnit(cursor.getString(17));
        // Indexes 18 to 25 are the numeric block: unit weight and prices first, then amount and
        // the four derived totals that the write paths compute from them.
        cart.setProductWeight(cursor.getDouble(18));
        cart.setProductBasePrice(cursor.getDouble(19));
        cart.setProductSalePrice(cursor.getDouble(20));
        cart.setAmount(cursor.getDouble(21));
        cart.setWeight(cursor.getDouble(22));
        cart.setBaseValue(cursor.getDouble(23));
        cart.setSaleValue(cursor.getDouble(24));
        cart.setProfit(cursor.getDouble(25));
        cart.setDay(cursor.getString(26));
        cart.setMonth(cursor.getString(27));
        cart.setYear(cursor.getString(28));
        cart.setDate(cursor.getString(29));
        cart.setTimestamp(cursor.getInt(30));
        cart.setNote(cursor.getString(31));
        cart.setDiscountInfo(cursor.getString(32));
        cart.setChange(cursor.getString(33));
        cart.setStatus(cursor.getString(34));
        return cart;
    }

    /**
     * Puts the product into the transaction's cart without raising an existing line's quantity: an
     * existing line is re-priced and re-capped at its stored amount, while a missing line is
     * inserted with amount 1. Both branches finish by reading the row back with infoByUxid, so the
     * returned Cart shows what was written, or an empty Cart if no row carries that uxid. add
     * follows the same steps but adds one unit to an existing line.
     */
    public Cart addFromEtalase(Transaction transaction, Product product){
        Cart cart;
        double weight = 0, base_value = 0, sale_value = 0, profit = 0;
        // A line is keyed by the pair of transaction uxid and product uxid, so through this method
        // a product appears at most once per transaction and picking it again updates that line
        // instead of inserting a second one.
        if(cartExists(transaction.getUxid(), product.getUxid())){
            // Loads the stored line so that the identity fields, dates, note, change and status
            // written back below are the stored ones rather than values from the Transaction.
            cart = infoCartExists(transaction.getUxid(), product.getUxid());
            // The amount is set to itself, so an existing line keeps its stored quantity and only
            // the stock cap below can lower it.
            cart.setAmount(cart.getAmount());

            // cap the amount at the remaining stock unless selling on empty stock is allowed
            double camount = cart.getAmount();
            // With the switch off, the product's current stock is fetched for every line, but only
            // a "BARANG" product on a "SELL" line is capped. Example: a stored amount of 5 with
            // stock 3 becomes 3; with stock 0 or below the amount becomes 0 and the name gets the
            // "STOK HABIS -> " prefix.
            if(!swStockEmptyEnableStatus){
                double stock = getProductStock(cart.getProductUxid());
                if(cart.getProductType().equals("BARANG") && cart.getType().equals("SELL")){
                    // camount was captured before any change, so the comparison is against the
                    // quantity the line had on entry to this block.
                    if(stock < camount){cart.setAmount(stock);}
                    if(stock <= 0){
                        // Any earlier prefix is removed before it is added again, so repeated
                        // passes over a product without stock never stack the marker.
                        cart.setProductName("STOK HABIS -> "+cart.getProductName().replace("STOK HABIS -> ",""));
                        cart.setAmount(0);
                    }else{
                        // Once stock is above zero again the marker is removed, so the stored name
                        // goes back to the plain product name.
                        cart.setProductName(cart.getProductName().replace("STOK HABIS -> ",""));
                    }
                }
            }

            // Pricing depends on the line type; any type other than the four handled here skips
            // the chain and keeps the prices already stored on the line.
            if(cart.getType().equals("SELL")){
                // A change value of "0" lets the price be recalculated; any other value keeps the
                // line's stored sale price and only clears the discount text, so a hand-entered
                // price survives further scans.
                if(cart.getChange().equals("0")){
                    // A fresh DiscountDataSource is opened and closed around a single lookup,
                    // keyed by product uxid and by the amount after capping, so a line capped to 0
                    // looks up the discount for 0 units.
                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);

                    discountDataSource.open();
                    Discount discount = discountDataSource.getDiscount(cart.getProductUxid(), cart.getAmount());
                    discountDataSource.close();

                    if(discount != null){
                        // Values below 100 are read as a percentage: diBagi with 100 and diKali
                        // with the product's sale price give the deduction, which diKurangi takes
                        // off that price. Values of 100 or more are taken off the price directly.
                        // Example: a value of 10 uses the percentage branch and the info text ends
                        // in "%", while exactly 100 takes the direct branch because the test is
                        // strictly less than 100.
                        if(discount.getValue() < 100){
                            double percent = StringFunc.diBagi(discount.getValue(),100);
                            // The base is the sale price of the Product passed in, not the price
                            // stored on the line, so a new discount is never applied on top of an
                            // earlier one.
                            double disc = StringFunc.diKali(product.getSalePrice(),percent);
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),disc));
                            // The discount text starts with "pot@" and carries the discount value
                            // formatted by StringFunc.toStr; only the percentage branch appends
                            // the "%" sign.
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue())+"%");
                        } else {
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),discount.getValue()));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue()));
                        }
                    }else{
                        // Without a discount the line returns to the product's sale price and
                        // clears its discount text; a remembered customer price may then replace
                        // that price.
                        cart.setProductSalePrice(product.getSalePrice());
                        cart.setDiscountInfo("");
                        // Price history needs a customer on the transaction; an empty or null
                        // customer uxid keeps the product price.
                        if(!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                            // The switch is read on every call, so turning it on or off applies to
                            // the next line without creating a new CartDataSource.
                            sell_price_history = appConfigs.getBoolean("sell_price_history", false);
                            if (sell_price_history) {
                                // Uses the latest "SELL" row for this customer and product by
                                // cart_timestamp, of any status; a null result leaves the product
                                // price in place.
                                Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                                if(priceCartHistory != null){
                                    cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                                }
                            }
                        }
                    }
                }else{
                    // With a change value other than "0" the stored sale price stays and only the
                    // discount text is emptied, so no stale discount label remains next to a price
                    // set some other way.
                    cart.setDiscountInfo("");
                }
            }else if (cart.getType().equals("RSELL")){
                // Customer returns reuse the customer's latest "SELL" price rather than an earlier
                // return price, because the lookup type is fixed to "SELL"; when no history
                // applies, the stored sale price stays.
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                        rsell_price_history = appConfigs.getBoolean("rsell_price_history", false);
                        if (rsell_price_history) {
                            Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("BUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        buy_price_history = appConfigs.getBoolean("buy_price_history", false);
                        if (buy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("RBUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        rbuy_price_history = appConfigs.getBoolean("rbuy_price_history", false);
                        if (rbuy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }

            // The derived columns are recomputed from the final unit values and the amount on
            // every call, so capping or repricing above is reflected in weight, base_value and
            // sale_value.
            weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
            base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

            // Profit is filled only for "SELL" and "RSELL"; for a return the operands of diKurangi
            // are swapped, which lets the reports sum profit across sales and returns with no sign
            // flip. Every other type stores 0.
            if(cart.getType().equals("SELL")) {
                profit = StringFunc.diKurangi(sale_value, base_value);
            }
            if(cart.getType().equals("RSELL")){
                profit = StringFunc.diKurangi(base_value, sale_value);
            }

            // Every column except cart_id and cart_uxid is written; cart_uxid is the key of the
            // update below and stays unchanged.
            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            cartValues.put("cart_weight", weight);
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit", profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // The update is keyed by cart_uxid rather than by the transaction and product pair, so
            // only the row that infoCartExists returned is changed.
            cartSql.update("table_cart",
                    cartValues,
                    "cart_uxid=?",
                    whereArgs(cart.getUxid()));

            // Reads the row back instead of returning the local object, so the caller receives
            // exactly the stored values, including the derived columns.
            return infoByUxid(cart.getUxid());
        } else{

            // A new line takes the transaction's uxid and type and the product's identity and
            // prices; every field not set here, such as cart_uxid, operator, customer, supplier,
            // dates, note, change and status, comes from the defaults of a new Cart.
            cart = new Cart();
            cart.setTransactionUxid(transaction.getUxid());
            cart.setType(transaction.getType());
            cart.setProductType(product.getType());
            cart.setProductUxid(product.getUxid());
            cart.setProductName(product.getName());
            cart.setProductCode(product.getCode());
            cart.setProductUnit(product.getUnit());
            cart.setProductWeight(product.getWeight());
            cart.setProductBasePrice(product.getBasePrice());
            cart.setProductSalePrice(product.getSalePrice());
            // Every new line starts at one unit.
            cart.setAmount(1);

            // cap the amount at the remaining stock unless selling on empty stock is allowed
            double camount = cart.getAmount();
            // Same cap on a fresh line: with stock below 1 the amount drops to the stock, and at 0
            // or below it becomes 0 with the marker prefixed to the product's name. Example: stock
            // 0.5 gives an amount of 0.5.
            if(!swStockEmptyEnableStatus) {
                double stock = getProductStock(cart.getProductUxid());
                if (cart.getProductType().equals("BARANG") && cart.getType().equals("SELL")) {
                    if (stock < camount) {
                        cart.setAmount(stock);
                    }
                    if (stock <= 0) {
                        // The name comes straight from the product here, so it is prefixed without
                        // the strip used on existing lines.
                        cart.setProductName("STOK HABIS -> " + cart.getProductName());
                        cart.setAmount(0);
                    }
                }
            }

            if(cart.getType().equals("SELL")){
                // Change is read from the new Cart's default, so whether a new line is priced by
                // discount depends on that default being "0".
                if(cart.getChange().equals("0")){
                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);

                    discountDataSource.open();
                    // The lookup uses the amount after capping, so a product without stock asks
                    // for the discount at 0 units.
                    Discount discount = discountDataSource.getDiscount(cart.getProductUxid(), cart.getAmount());
                    discountDataSource.close();

                    if(discount != null){
                        if(discount.getValue() < 100){
                            double percent = StringFunc.diBagi(discount.getValue(),100);
                            double disc = StringFunc.diKali(product.getSalePrice(),percent);
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),disc));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue())+"%");
                        } else {
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),discount.getValue()));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue()));
                        }
                    }else{
                        cart.setProductSalePrice(product.getSalePrice());
                        cart.setDiscountInfo("");
                        if(!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                            sell_price_history = appConfigs.getBoolean("sell_price_history", false);
                            if (sell_price_history) {
                                Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                                if(priceCartHistory != null){
                                    cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                                }
                            }
                        }
                    }
                }else{
                    cart.setDiscountInfo("");
                }
            }else if (cart.getType().equals("RSELL")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                        rsell_price_history = appConfigs.getBoolean("rsell_price_history", false);
                        if (rsell_price_history) {
                            // As on existing lines, a customer return takes its price from the
                            // customer's last "SELL" row.
                            Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("BUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        buy_price_history = appConfigs.getBoolean("buy_price_history", false);
                        if (buy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("RBUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        rbuy_price_history = appConfigs.getBoolean("rbuy_price_history", false);
                        if (rbuy_price_history) {
                            // Also on new lines, a supplier return is priced from the "BUY"
                            // history, not from earlier returns.
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }

            // Values for the new line follow the same rule as the update branch, from the final
            // prices and the capped amount.
            weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
            base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

            // Profit rule matches the update branch: sale minus base for "SELL", the reverse order
            // for "RSELL", 0 for every other type.
            if(cart.getType().equals("SELL")) {
                profit = StringFunc.diKurangi(sale_value, base_value);
            }
            if(cart.getType().equals("RSELL")){
                profit = StringFunc.diKurangi(base_value, sale_value);
            }

            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            // Unlike the update branch, the insert writes cart_uxid, which infoByUxid then uses to
            // find the new row.
            cartValues.put("cart_uxid", cart.getUxid());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            cartValues.put("cart_weight", weight);
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit",profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // The row id returned by insert is ignored; if the insert fails, infoByUxid below
            // finds no row and an empty Cart comes back.
            cartSql.insert("table_cart", null, cartValues);

            // Lookup by the uxid of the new Cart, so the returned row is the one just inserted as
            // long as that uxid is unique in table_cart.
            return infoByUxid(cart.getUxid());
        }
    }

    /**
     * Same flow as addFromEtalase except that an existing line gains one unit before capping, so
     * repeated scans of one product count up on a single line. Example: a line at 2 becomes 3;
     * with stock 2 and the switch off, a "BARANG" sale stays at 2.
     */
    public Cart add(Transaction transaction, Product product){
        Cart cart;
        double weight = 0, base_value = 0, sale_value = 0, profit = 0;
        // The transaction and product pair decides between raising an existing line and inserting
        // a new one.
        if(cartExists(transaction.getUxid(), product.getUxid())){
            cart = infoCartExists(transaction.getUxid(), product.getUxid());
            // The increment happens before the cap, so the cap compares stock with the raised
            // amount.
            cart.setAmount(cart.getAmount()+1);

            // cap the amount at the remaining stock unless selling on empty stock is allowed
            double camount = cart.getAmount();
            // The cap applies again on every increment, so scanning beyond the stock keeps the
            // line at the stock figure instead of raising it further.
            if(!swStockEmptyEnableStatus){
                double stock = getProductStock(cart.getProductUxid());
                // Other product types and other line types are never capped, whatever the stock.
                if(cart.getProductType().equals("BARANG") && cart.getType().equals("SELL")){
                    if(stock < camount){cart.setAmount(stock);}
                    if(stock <= 0){
                        // The marker is stripped before being added, so a line that keeps hitting
                        // zero stock carries it only once.
                        cart.setProductName("STOK HABIS -> "+cart.getProductName().replace("STOK HABIS -> ",""));
                        cart.setAmount(0);
                    }else{
                        cart.setProductName(cart.getProductName().replace("STOK HABIS -> ",""));
                    }
                }
            }

            // Same pricing chain as in addFromEtalase: a sale with change "0" is priced by
            // discount or, failing that, by product price and customer history; returns and
            // purchases only consult history.
            if(cart.getType().equals("SELL")){
                if(cart.getChange().equals("0")){
                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);

                    discountDataSource.open();
                    // The discount is looked up for the new, possibly capped, quantity, so a
                    // discount that starts at a given amount applies as soon as the line reaches
                    // it.
                    Discount discount = discountDataSource.getDiscount(cart.getProductUxid(), cart.getAmount());
                    discountDataSource.close();

                    if(discount != null){
                        if(discount.getValue() < 100){
                            double percent = StringFunc.diBagi(discount.getValue(),100);
                            double disc = StringFunc.diKali(product.getSalePrice(),percent);
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),disc));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue())+"%");
                        } else {
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),discount.getValue()));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue()));
                        }
                    }else{
                        cart.setProductSalePrice(product.getSalePrice());
                        cart.setDiscountInfo("");
                        if(!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                            sell_price_history = appConfigs.getBoolean("sell_price_history", false);
                            if (sell_price_history) {
                                Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                                if(priceCartHistory != null){
                                    cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                                }
                            }
                        }
                    }
                }else{
                    cart.setDiscountInfo("");
                }
            }else if (cart.getType().equals("RSELL")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                        rsell_price_history = appConfigs.getBoolean("rsell_price_history", false);
                        if (rsell_price_history) {
                            // A return is priced from the customer's last "SELL" row, not from
                            // previous returns.
                            Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("BUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        buy_price_history = appConfigs.getBoolean("buy_price_history", false);
                        if (buy_price_history) {
                            // A purchase line takes the supplier's last "BUY" base price when
                            // history is on.
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("RBUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        rbuy_price_history = appConfigs.getBoolean("rbuy_price_history", false);
                        if (rbuy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }

            // Totals are recomputed from scratch for the new amount instead of being adjusted from
            // the stored totals.
            weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
            base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

            // Only sales and customer returns carry a profit; purchase, purchase-return and other
            // lines keep 0.
            if(cart.getType().equals("SELL")) {
                profit = StringFunc.diKurangi(sale_value, base_value);
            }
            if(cart.getType().equals("RSELL")){
                profit = StringFunc.diKurangi(base_value, sale_value);
            }

            // The write set mirrors addFromEtalase: all columns except cart_id and cart_uxid.
            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            cartValues.put("cart_weight", weight);
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit", profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // Keyed by cart_uxid of the line that infoCartExists returned.
            cartSql.update("table_cart",
                    cartValues,
                    "cart_uxid=?",
                    whereArgs(cart.getUxid()));

            // Returns the stored row, so callers see the raised quantity and the recomputed
            // totals.
            return infoByUxid(cart.getUxid());
        } else{

            // The insert branch of add matches addFromEtalase; the line starts at one unit.
            cart = new Cart();
            cart.setTransactionUxid(transaction.getUxid());
            cart.setType(transaction.getType());
            cart.setProductType(product.getType());
            cart.setProductUxid(product.getUxid());
            cart.setProductName(product.getName());
            cart.setProductCode(product.getCode());
            cart.setProductUnit(product.getUnit());
            cart.setProductWeight(product.getWeight());
            cart.setProductBasePrice(product.getBasePrice());
            cart.setProductSalePrice(product.getSalePrice());
            // Amount 1 is the quantity the stock cap and the discount lookup below start from.
            cart.setAmount(1);

            // cap the amount at the remaining stock unless selling on empty stock is allowed
            double camount = cart.getAmount();
            // The cap on a new line can only lower the single unit, to the stock when that is
            // below 1 or to 0.
            if(!swStockEmptyEnableStatus) {
                double stock = getProductStock(cart.getProductUxid());
                if (cart.getProductType().equals("BARANG") && cart.getType().equals("SELL")) {
                    if (stock < camount) {
                        cart.setAmount(stock);
                    }
                    if (stock <= 0) {
                        // The prefix is added without stripping because the name was just copied
                        // from the product.
                        cart.setProductName("STOK HABIS -> " + cart.getProductName());
                        cart.setAmount(0);
                    }
                }
            }

            // Prices for the new line follow the same chain as above.
            if(cart.getType().equals("SELL")){
                if(cart.getChange().equals("0")){
                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);

                    discountDataSource.open();
                    // The discount lookup uses the quantity after capping, at most 1 here.
                    Discount discount = discountDataSource.getDiscount(cart.getProductUxid(), cart.getAmount());
                    discountDataSource.close();

                    if(discount != null){
                        if(discount.getValue() < 100){
                            double percent = StringFunc.diBagi(discount.getValue(),100);
                            double disc = StringFunc.diKali(product.getSalePrice(),percent);
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),disc));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue())+"%");
                        } else {
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),discount.getValue()));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue()));
                        }
                    }else{
                        cart.setProductSalePrice(product.getSalePrice());
                        cart.setDiscountInfo("");
                        if(!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                            sell_price_history = appConfigs.getBoolean("sell_price_history", false);
                            if (sell_price_history) {
                                Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                                if(priceCartHistory != null){
                                    cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                                }
                            }
                        }
                    }
                }else{
                    // A change value other than "0" keeps the sale price copied from the product
                    // and clears the discount text.
                    cart.setDiscountInfo("");
                }
            }else if (cart.getType().equals("RSELL")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                        rsell_price_history = appConfigs.getBoolean("rsell_price_history", false);
                        if (rsell_price_history) {
                            Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("BUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        buy_price_history = appConfigs.getBoolean("buy_price_history", false);
                        if (buy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("RBUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        rbuy_price_history = appConfigs.getBoolean("rbuy_price_history", false);
                        if (rbuy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }

            // Totals for the new line use the final unit prices and the amount.
            weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
            base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

            if(cart.getType().equals("SELL")) {
                profit = StringFunc.diKurangi(sale_value, base_value);
            }
            if(cart.getType().equals("RSELL")){
                profit = StringFunc.diKurangi(base_value, sale_value);
            }

            // The insert writes every column except cart_id, including cart_uxid for the
            // read-back.
            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            // cart_uxid comes from the new Cart and is the key infoByUxid uses below.
            cartValues.put("cart_uxid", cart.getUxid());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            cartValues.put("cart_weight", weight);
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit",profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // The result of insert is not checked; a failed insert shows up only as an empty Cart
            // returned by infoByUxid.
            cartSql.insert("table_cart", null, cartValues);

            // Reads the inserted line back by its uxid.
            return infoByUxid(cart.getUxid());
        }
    }

    /**
     * Inserts a one-unit line for the product unless the transaction already has one; an existing
     * line is left untouched and nothing is returned. No stock cap, discount or price history
     * applies, and the line carries the transaction's status from the start.
     */
    public void addFromPulsa(Transaction transaction, Product product){
        Cart cart;
        // A duplicate call for the same transaction and product is silently ignored rather than
        // counting up.
        if (!cartExists(transaction.getUxid(), product.getUxid())) {
            cart = new Cart();
            cart.setTransactionUxid(transaction.getUxid());
            cart.setType(transaction.getType());
            cart.setProductType(product.getType());
            cart.setProductUxid(product.getUxid());
            cart.setProductName(product.getName());
            cart.setProductCode(product.getCode());
            cart.setProductUnit(product.getUnit());
            cart.setProductWeight(product.getWeight());
            cart.setProductBasePrice(product.getBasePrice());
            cart.setProductSalePrice(product.getSalePrice());
            cart.setAmount(1);
            // Unlike add, the line's status comes from the transaction here, so a line created for
            // an "OK" transaction is stored as "OK" at once.
            cart.setStatus(transaction.getStatus());

            // Derived from the product's prices times one unit.
            double base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            double sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());
            // Profit is taken as diKurangi(sale_value, base_value) whatever the transaction type,
            // unlike the type-dependent rule in add.
            double profit = StringFunc.diKurangi(sale_value, base_value);

            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            cartValues.put("cart_uxid", cart.getUxid());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            // Weight is taken from the new Cart's default rather than from product weight times
            // amount.
            cartValues.put("cart_weight", cart.getWeight());
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit", profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // No stock movement follows this insert; stock moves only through the methods that
            // call cartUpdateStock.
            cartSql.insert("table_cart", null, cartValues);
        }
    }

    /**
     * Records a payment as a pseudo-product line keyed by "bayar_piutang", holding the money in
     * the price and value columns while cart_amount stays at one unit. A second call for the same
     * transaction replaces the stored money instead of adding to it. Example: addPiutang(t, 50000)
     * stores base and sale price 50000 with amount 1; a later addPiutang(t, 20000) rewrites both
     * to 20000.
     */
    public Cart addPiutang(Transaction transaction, double amount){
        Cart cart;
        // Existence is tested with the fixed product uxid, so each transaction holds at most one
        // such line through this method.
        if (cartExists(transaction.getUxid(), "bayar_piutang")) {
            // Loads the stored line so its identity, dates and status are written back unchanged.
            cart = infoCartExists(transaction.getUxid(), "bayar_piutang");

            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            // Base and sale price are both set to the given money, which is why profit is fixed at
            // 0 below.
            cartValues.put("cart_product_base_price", amount);
            cartValues.put("cart_product_sale_price", amount);
            // The stored quantity is kept, so the value columns match price times quantity only
            // while that quantity is 1, as set on insert.
            cartValues.put("cart_amount", cart.getAmount());
            // Weight and profit are fixed at 0.0, so this line adds nothing to weight or profit
            // totals.
            cartValues.put("cart_weight", 0.0);
            cartValues.put("cart_base_value", amount);
            cartValues.put("cart_sale_value", amount);
            cartValues.put("cart_profit", 0.0);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // Keyed by the stored line's cart_uxid, so only that one line is rewritten.
            cartSql.update("table_cart",
                    cartValues,
                    "cart_uxid=?",
                    whereArgs(cart.getUxid()));

            // Returns the rewritten line read back from the database.
            return infoByUxid(cart.getUxid());
        } else{

            // A new payment line takes only the transaction's uxid and type; every other field not
            // set below comes from the Cart defaults.
            cart = new Cart();
            cart.setTransactionUxid(transaction.getUxid());
            cart.setType(transaction.getType());
            // The fixed type "BAYAR_PIUTANG" keeps this line apart from "BARANG" products, and no
            // stock update is called, so no product counter is touched.
            cart.setProductType("BAYAR_PIUTANG");
            // The product uxid doubles as the lookup key used by cartExists above.
            cart.setProductUxid("bayar_piutang");
            cart.setProductName("Pembayaran Piutang");
            cart.setProductCode("bayar_piutang");
            cart.setProductUnit("");
            cart.setProductWeight(0);
            // The money is stored as the unit price with amount 1 below, so price and total come
            // out the same.
            cart.setProductBasePrice(amount);
            cart.setProductSalePrice(amount);
            cart.setAmount(1);

            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            cartValues.put("cart_uxid", cart.getUxid());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            // Totals are written straight from the given money instead of being multiplied out.
            cartValues.put("cart_weight", 0.0);
            cartValues.put("cart_base_value", amount);
            cartValues.put("cart_sale_value", amount);
            cartValues.put("cart_profit", 0.0);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // Insert result is not checked; a failure returns an empty Cart from infoByUxid.
            cartSql.insert("table_cart", null, cartValues);

            // Read-back by the uxid of the new Cart.
            return infoByUxid(cart.getUxid());
        }
    }

    /**
     * Writes a caller-built Cart by its cart_uxid, updating the row when it exists and inserting
     * it otherwise, after the same cap and pricing rules as add. It reloads the product and the
     * transaction itself, so the caller's Cart mainly supplies the keys, quantity and type.
     * Nothing is returned and product stock is not moved; that happens in addFast, addStock or
     * updateFromTransactionRefresh.
     */
    public void save(Cart cart){
        // The test uses cart_uxid, not the transaction and product pair used by add, so a Cart
        // with a new uxid for a product already on the transaction inserts a second line.
        boolean exists = existsByUxid(cart.getUxid());
        // The product source is opened only for the single lookup below and closed before any cart
        // work.
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        Product product = new Product();

        // Sales and customer returns read the product through infoByUxidMarkUp, all other types
        // through infoByUxid; the sale price of whichever Product comes back is the base for
        // discounts below.
        if(cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
            product = productDataSource.infoByUxidMarkUp(cart.getProductUxid());
        }else{
            product = productDataSource.infoByUxid(cart.getProductUxid());
        }
        productDataSource.close();

        double weight = 0, base_value = 0, sale_value = 0, profit = 0;
        // Both branches run the same cap and pricing steps; they differ only in the marker
        // handling and in update versus insert.
        if(exists){

            // The transaction is loaded only for its customer and supplier uxids, which decide
            // whether price history applies; the cart's own customer and supplier columns are not
            // consulted.
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            Transaction transaction = transactionDataSource.infoByUxid(cart.getTransactionUxid());
            transactionDataSource.close();

            // cap the amount at the remaining stock unless selling on empty stock is allowed
            double camount = cart.getAmount();
            // The cap uses the quantity the caller set, so an edited amount above stock is lowered
            // to the stock before it is stored.
            if(!swStockEmptyEnableStatus){
                double stock = getProductStock(cart.getProductUxid());
                if(cart.getProductType().equals("BARANG") && cart.getType().equals("SELL")){
                    if(stock < camount){cart.setAmount(stock);}
                    if(stock <= 0){
                        // The marker is stripped before it is added, as in add, so saving the same
                        // line repeatedly keeps one prefix.
                        cart.setProductName("STOK HABIS -> "+cart.getProductName().replace("STOK HABIS -> ",""));
                        cart.setAmount(0);
                    }else{
                        cart.setProductName(cart.getProductName().replace("STOK HABIS -> ",""));
                    }
                }
            }

            // Pricing repeats the chain from add, but with the product loaded above, so a discount
            // is based on that lookup's sale price rather than the price on the incoming Cart.
            if(cart.getType().equals("SELL")){
                if(cart.getChange().equals("0")){
                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);

                    discountDataSource.open();
                    // Discount lookup at the saved quantity after capping.
                    Discount discount = discountDataSource.getDiscount(cart.getProductUxid(), cart.getAmount());
                    discountDataSource.close();

                    if(discount != null){
                        if(discount.getValue() < 100){
                            double percent = StringFunc.diBagi(discount.getValue(),100);
                            // The deduction for a percentage discount is computed from the
                            // reloaded product's sale price.
                            double disc = StringFunc.diKali(product.getSalePrice(),percent);
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),disc));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue())+"%");
                        } else {
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),discount.getValue()));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue()));
                        }
                    }else{
                        cart.setProductSalePrice(product.getSalePrice());
                        cart.setDiscountInfo("");
                        if(!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                            sell_price_history = appConfigs.getBoolean("sell_price_history", false);
                            if (sell_price_history) {
                                Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                                if(priceCartHistory != null){
                                    cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                                }
                            }
                        }
                    }
                }else{
                    cart.setDiscountInfo("");
                }
            }else if (cart.getType().equals("RSELL")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                        rsell_price_history = appConfigs.getBoolean("rsell_price_history", false);
                        if (rsell_price_history) {
                            Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("BUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        buy_price_history = appConfigs.getBoolean("buy_price_history", false);
                        if (buy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("RBUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        rbuy_price_history = appConfigs.getBoolean("rbuy_price_history", false);
                        if (rbuy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }

            // Derived totals are recomputed from the saved quantity and the final prices, so any
            // totals the caller set on the Cart are overwritten.
            weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
            base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

            // Profit is set only for "SELL" and "RSELL", with the operands swapped for the return.
            if(cart.getType().equals("SELL")) {
                profit = StringFunc.diKurangi(sale_value, base_value);
            }
            if(cart.getType().equals("RSELL")){
                profit = StringFunc.diKurangi(base_value, sale_value);
            }

            // The update writes every column except cart_id and cart_uxid.
            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            cartValues.put("cart_weight", weight);
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit",profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // Keyed by cart_uxid, matching the existence test at the top.
            cartSql.update("table_cart",
                    cartValues,
                    "cart_uxid=?",
                    whereArgs(cart.getUxid()));
        } else {

            // The insert branch loads the transaction the same way, for the same customer and
            // supplier check.
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            Transaction transaction = transactionDataSource.infoByUxid(cart.getTransactionUxid());
            transactionDataSource.close();

            // cap the amount at the remaining stock unless selling on empty stock is allowed
            double camount = cart.getAmount();
            // On the insert branch the marker is prefixed without the strip used on the update
            // branch.
            if(!swStockEmptyEnableStatus){
                double stock = getProductStock(cart.getProductUxid());
                if(cart.getProductType().equals("BARANG") && cart.getType().equals("SELL")){
                    if(stock < camount){cart.setAmount(stock);}
                    if(stock <= 0){
                        cart.setProductName("STOK HABIS -> "+cart.getProductName());
                        cart.setAmount(0);
                    }
                }
            }

            // Same pricing chain for a line that is about to be inserted.
            if(cart.getType().equals("SELL")){
                if(cart.getChange().equals("0")){
                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);

                    discountDataSource.open();
                    // Discount lookup uses the capped quantity of the new line.
                    Discount discount = discountDataSource.getDiscount(cart.getProductUxid(), cart.getAmount());
                    discountDataSource.close();

                    if(discount != null){
                        if(discount.getValue() < 100){
                            double percent = StringFunc.diBagi(discount.getValue(),100);
                            double disc = StringFunc.diKali(product.getSalePrice(),percent);
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),disc));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue())+"%");
                        } else {
                            cart.setProductSalePrice(StringFunc.diKurangi(product.getSalePrice(),discount.getValue()));
                            cart.setDiscountInfo("pot@"+StringFunc.toStr(discount.getValue()));
                        }
                    }else{
                        cart.setProductSalePrice(product.getSalePrice());
                        cart.setDiscountInfo("");
                        if(!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                            sell_price_history = appConfigs.getBoolean("sell_price_history", false);
                            if (sell_price_history) {
                                Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                                if(priceCartHistory != null){
                                    cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                                }
                            }
                        }
                    }
                }else{
                    cart.setDiscountInfo("");
                }
            }else if (cart.getType().equals("RSELL")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getCustomerUxid())) {
                        rsell_price_history = appConfigs.getBoolean("rsell_price_history", false);
                        if (rsell_price_history) {
                            Cart priceCartHistory = customerCartHistory("SELL", transaction.getCustomerUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductSalePrice(priceCartHistory.getProductSalePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("BUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        buy_price_history = appConfigs.getBoolean("buy_price_history", false);
                        if (buy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }else if (cart.getType().equals("RBUY")){
                if(cart.getChange().equals("0")) {
                    if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                        rbuy_price_history = appConfigs.getBoolean("rbuy_price_history", false);
                        if (rbuy_price_history) {
                            Cart priceCartHistory = supplierCartHistory("BUY", transaction.getSupplierUxid(), product.getUxid());

                            if(priceCartHistory != null){
                                cart.setProductBasePrice(priceCartHistory.getProductBasePrice());
                            }
                        }
                    }
                }
            }

            // Totals for the inserted line come from the caller's quantity after the cap and the
            // final prices.
            weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
            base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
            sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

            if(cart.getType().equals("SELL")) {
                profit = StringFunc.diKurangi(sale_value, base_value);
            }
            if(cart.getType().equals("RSELL")){
                profit = StringFunc.diKurangi(base_value, sale_value);
            }

            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
            cartValues.put("cart_type", cart.getType());
            // cart_uxid is written on insert so later saves find and update this row.
            cartValues.put("cart_uxid", cart.getUxid());
            cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
            cartValues.put("cart_operator_username", cart.getOperatorUsername());
            cartValues.put("cart_operator_realname", cart.getOperatorRealname());
            cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
            cartValues.put("cart_reseller_realname", cart.getResellerRealname());
            cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
            cartValues.put("cart_customer_realname", cart.getCustomerRealname());
            cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
            cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
            cartValues.put("cart_product_type", cart.getProductType());
            cartValues.put("cart_product_uxid", cart.getProductUxid());
            cartValues.put("cart_product_name", cart.getProductName());
            cartValues.put("cart_product_code", cart.getProductCode());
            cartValues.put("cart_product_unit", cart.getProductUnit());
            cartValues.put("cart_product_weight", cart.getProductWeight());
            cartValues.put("cart_product_base_price", cart.getProductBasePrice());
            cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
            cartValues.put("cart_amount", cart.getAmount());
            cartValues.put("cart_weight", weight);
            cartValues.put("cart_base_value", base_value);
            cartValues.put("cart_sale_value", sale_value);
            cartValues.put("cart_profit", profit);
            cartValues.put("cart_day", cart.getDay());
            cartValues.put("cart_month", cart.getMonth());
            cartValues.put("cart_year", cart.getYear());
            cartValues.put("cart_date", cart.getDate());
            cartValues.put("cart_timestamp", cart.getTimestamp());
            cartValues.put("cart_note", cart.getNote());
            cartValues.put("cart_discount_info", cart.getDiscountInfo());
            cartValues.put("cart_change", cart.getChange());
            cartValues.put("cart_status", cart.getStatus());

            // No read-back and no stock movement follow the insert.
            cartSql.insert("table_cart", null, cartValues);
        }
    }

    /**
     * Inserts the Cart exactly as given, using its own weight, value and profit fields with no cap
     * or repricing, then moves stock once if its status is "OK". It returns the product as read
     * after that movement, so the caller sees the new stock counters.
     */
    public Product addFast(Cart cart){
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
        cartValues.put("cart_type", cart.getType());
        cartValues.put("cart_uxid", cart.getUxid());
        cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
        cartValues.put("cart_operator_username", cart.getOperatorUsername());
        cartValues.put("cart_operator_realname", cart.getOperatorRealname());
        cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
        cartValues.put("cart_reseller_realname", cart.getResellerRealname());
        cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
        cartValues.put("cart_customer_realname", cart.getCustomerRealname());
        cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
        cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
        cartValues.put("cart_product_type", cart.getProductType());
        cartValues.put("cart_product_uxid", cart.getProductUxid());
        cartValues.put("cart_product_name", cart.getProductName());
        cartValues.put("cart_product_code", cart.getProductCode());
        cartValues.put("cart_product_unit", cart.getProductUnit());
        cartValues.put("cart_product_weight", cart.getProductWeight());
        cartValues.put("cart_product_base_price", cart.getProductBasePrice());
        cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
        cartValues.put("cart_amount", cart.getAmount());
        // Derived columns are taken from the Cart rather than recomputed, so the caller is
        // responsible for keeping them consistent with price and amount.
        cartValues.put("cart_weight", cart.getWeight());
        cartValues.put("cart_base_value", cart.getBaseValue());
        cartValues.put("cart_sale_value", cart.getSaleValue());
        cartValues.put("cart_profit", cart.getProfit());
        cartValues.put("cart_day", cart.getDay());
        cartValues.put("cart_month", cart.getMonth());
        cartValues.put("cart_year", cart.getYear());
        cartValues.put("cart_date", cart.getDate());
        cartValues.put("cart_timestamp", cart.getTimestamp());
        cartValues.put("cart_note", cart.getNote());
        cartValues.put("cart_discount_info", cart.getDiscountInfo());
        cartValues.put("cart_change", cart.getChange());
        cartValues.put("cart_status", cart.getStatus());

        // The insert result is not checked, so stock below moves even if the insert failed.
        cartSql.insert("table_cart", null, cartValues);

        // "BUY", "RSELL" and "PLUS" add stock, while "SELL", "RBUY" and "MINUS" remove it; any
        // other type, or any status other than "OK", inserts the row without a stock change.
        // deleteStockHistory and deleteByTransactionUxid reverse exactly this mapping.
        if(cart.getStatus().equals("OK")) {
            if (cart.getType().equals("BUY")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("SELL")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("RSELL")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("RBUY")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("PLUS")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("MINUS")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
        }

        // Reads the product after the movement, through a separate ProductDataSource.
        return infoProductByUxid(cart.getProductUxid());
    }

    /**
     * Same insert and stock movement as addFast, for callers that do not need the updated product
     * back.
     */
    public void addStock(Cart cart){
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
        cartValues.put("cart_type", cart.getType());
        cartValues.put("cart_uxid", cart.getUxid());
        cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
        cartValues.put("cart_operator_username", cart.getOperatorUsername());
        cartValues.put("cart_operator_realname", cart.getOperatorRealname());
        cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
        cartValues.put("cart_reseller_realname", cart.getResellerRealname());
        cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
        cartValues.put("cart_customer_realname", cart.getCustomerRealname());
        cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
        cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
        cartValues.put("cart_product_type", cart.getProductType());
        cartValues.put("cart_product_uxid", cart.getProductUxid());
        cartValues.put("cart_product_name", cart.getProductName());
        cartValues.put("cart_product_code", cart.getProductCode());
        cartValues.put("cart_product_unit", cart.getProductUnit());
        cartValues.put("cart_product_weight", cart.getProductWeight());
        cartValues.put("cart_product_base_price", cart.getProductBasePrice());
        cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
        cartValues.put("cart_amount", cart.getAmount());
        cartValues.put("cart_weight", cart.getWeight());
        cartValues.put("cart_base_value", cart.getBaseValue());
        cartValues.put("cart_sale_value", cart.getSaleValue());
        cartValues.put("cart_profit", cart.getProfit());
        cartValues.put("cart_day", cart.getDay());
        cartValues.put("cart_month", cart.getMonth());
        cartValues.put("cart_year", cart.getYear());
        cartValues.put("cart_date", cart.getDate());
        cartValues.put("cart_timestamp", cart.getTimestamp());
        cartValues.put("cart_note", cart.getNote());
        cartValues.put("cart_discount_info", cart.getDiscountInfo());
        cartValues.put("cart_change", cart.getChange());
        cartValues.put("cart_status", cart.getStatus());

        // Inserted verbatim, with the caller's derived totals and status.
        cartSql.insert("table_cart", null, cartValues);

        // Same type-to-direction mapping as addFast; only "OK" lines move stock.
        if(cart.getStatus().equals("OK")) {
            if (cart.getType().equals("BUY")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("SELL")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("RSELL")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("RBUY")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("PLUS")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("MINUS")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
        }
    }

    /**
     * Copies a changed operator name onto every cart row of that operator; the rows hold their own
     * copy of the name, so without this call they would keep showing the old one.
     */
    public void updateOperatorRealname(String operatorUxid, String realname){
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_operator_realname",realname);

        // Matches every row of the operator across all transactions, not just open ones.
        cartSql.update("table_cart",
                cartValues,
                "cart_operator_uxid=?",
                whereArgs(operatorUxid));
    }

    /**
     * Rewrites both username and realname on all of the operator's rows, keyed by operator uxid.
     */
    public void updateByOperator(Operator operator){
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_operator_username",operator.getUsername());
        cartValues.put("cart_operator_realname",operator.getRealname());

        cartSql.update("table_cart",
                cartValues,
                "cart_operator_uxid=?",
                whereArgs(operator.getUxid()));
    }

    /**
     * Copies the supplier's new name onto all of that supplier's rows; the uxid stays the link.
     */
    public void updateBySupplier(Supplier supplier){
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_supplier_realname",supplier.getRealname());

        cartSql.update("table_cart",
                cartValues,
                "cart_supplier_uxid=?",
                whereArgs(supplier.getUxid()));
    }

    /**
     * Copies the customer's new name onto all of that customer's rows; reports grouped by customer
     * uxid then show the new name.
     */
    public void updateByCustomer(Customer customer){
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_customer_realname",customer.getRealname());

        cartSql.update("table_cart",
                cartValues,
                "cart_customer_uxid=?",
                whereArgs(customer.getUxid()));
    }

    /**
     * Product name, code and unit are copied onto every row of the product; since the rating
     * reports group by cart_product_code, a new code here also regroups that product's past rows.
     */
    public void updateByProduct(Product product){
        ContentValues productValues = new ContentValues();
        productValues.put("cart_product_name",product.getName());
        productValues.put("cart_product_code",product.getCode());
        productValues.put("cart_product_unit",product.getUnit());

        // Prices, amounts and totals are left alone, so past lines keep the prices they were
        // recorded with.
        cartSql.update("table_cart",
                productValues,
                "cart_product_uxid=?",
                whereArgs(product.getUxid()));
    }

    /**
     * Overwrites a stored line with the given Cart, recomputing its derived columns, and moves
     * stock only when the line's status changes to "OK". Because the stored row is compared first,
     * a second call with a status that is already "OK" finds no change and moves nothing.
     */
    public void updateFromTransactionRefresh(Cart cart){
        // Read before the update below, because afterwards the stored status would already equal
        // the new one.
        Cart cartOld = infoByUxid(cart.getUxid());
        boolean swIn = false;
        // Only a stored row with the same uxid can set swIn, so a Cart without a stored row is
        // written by the update but never moves stock.
        if(cart.getUxid().equals(cartOld.getUxid())){
            if(!cart.getStatus().equals(cartOld.getStatus())){
                // Only a transition into "OK" counts; a change from "OK" to any other status
                // leaves stock untouched.
                if(cart.getStatus().equals("OK")){
                    swIn = true;
                }
            }
        }

        // Built after the comparison so that the old row stays available for the status test
        // above.
        ContentValues cartValues = new ContentValues();

        double weight = 0, base_value = 0, sale_value = 0, profit = 0;

        // No cap, discount or history pricing applies here; the Cart's own unit prices and amount
        // are used as given.
        weight = StringFunc.diKali(cart.getProductWeight(), cart.getAmount());
        base_value = StringFunc.diKali(cart.getProductBasePrice(), cart.getAmount());
        sale_value = StringFunc.diKali(cart.getProductSalePrice(), cart.getAmount());

        // Same profit rule as add: sale minus base for "SELL", the reverse for "RSELL", 0
        // otherwise.
        if(cart.getType().equals("SELL")) {
            profit = StringFunc.diKurangi(sale_value, base_value);
        }
        if(cart.getType().equals("RSELL")){
            profit = StringFunc.diKurangi(base_value, sale_value);
        }

        cartValues.put("cart_transaction_uxid", cart.getTransactionUxid());
        cartValues.put("cart_type", cart.getType());
        cartValues.put("cart_operator_uxid", cart.getOperatorUxid());
        cartValues.put("cart_operator_username", cart.getOperatorUsername());
        cartValues.put("cart_operator_realname", cart.getOperatorRealname());
        cartValues.put("cart_reseller_uxid", cart.getResellerUxid());
        cartValues.put("cart_reseller_realname", cart.getResellerRealname());
        cartValues.put("cart_customer_uxid", cart.getCustomerUxid());
        cartValues.put("cart_customer_realname", cart.getCustomerRealname());
        cartValues.put("cart_supplier_uxid", cart.getSupplierUxid());
        cartValues.put("cart_supplier_realname", cart.getSupplierRealname());
        cartValues.put("cart_product_type", cart.getProductType());
        cartValues.put("cart_product_uxid", cart.getProductUxid());
        cartValues.put("cart_product_name", cart.getProductName());
        cartValues.put("cart_product_code", cart.getProductCode());
        cartValues.put("cart_product_unit", cart.getProductUnit());
        cartValues.put("cart_product_weight", cart.getProductWeight());
        cartValues.put("cart_product_base_price", cart.getProductBasePrice());
        cartValues.put("cart_product_sale_price", cart.getProductSalePrice());
        cartValues.put("cart_amount", cart.getAmount());
        cartValues.put("cart_weight", weight);
        cartValues.put("cart_base_value", base_value);
        cartValues.put("cart_sale_value", sale_value);
        cartValues.put("cart_profit", profit);
        cartValues.put("cart_day", cart.getDay());
        cartValues.put("cart_month", cart.getMonth());
        cartValues.put("cart_year", cart.getYear());
        cartValues.put("cart_date", cart.getDate());
        cartValues.put("cart_timestamp", cart.getTimestamp());
        cartValues.put("cart_note", cart.getNote());
        cartValues.put("cart_discount_info", cart.getDiscountInfo());
        cartValues.put("cart_change", cart.getChange());
        cartValues.put("cart_status", cart.getStatus());

        // Keyed by cart_uxid; the row is rewritten even when no stock movement follows.
        cartSql.update("table_cart",
                cartValues,
                "cart_uxid=?",
                whereArgs(cart.getUxid()));

        // The movement uses the new amount from the Cart, not the stored one; "PLUS" and "MINUS"
        // lines are not moved here, unlike in addFast.
        if(cart.getStatus().equals("OK") && swIn){
            if (cart.getType().equals("BUY")) {
                // The stock movement runs before the base price is written, so the product_value
                // it computes still uses the product's earlier base price.
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());

                //set harga beli keterangan
                setBasePrice(cart.getProductUxid(), cart.getProductBasePrice());
            }
            // Sales leave stock when they turn "OK"; customer returns below bring it back.
            if (cart.getType().equals("SELL")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("RSELL")) {
                cartUpdateStock(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("RBUY")) {
                cartUpdateStock(cart.getProductUxid(), "OUT", cart.getAmount());
            }
        }
    }

    /**
     * Removes every line of a transaction and undoes the stock effect of those that were "OK".
     */
    public void deleteByTransactionUxid(String transactionUxid){
        // The lines are read before the delete, since the reversal needs their status, type and
        // amount and the rows are gone afterwards.
        LinkedList<Cart> carts = listAllByTransactionUxid(transactionUxid);

        // One delete removes all lines of the transaction whatever their status.
        cartSql.delete("table_cart",
                "cart_transaction_uxid=?",
                whereArgs(transactionUxid));

        // The loop works from the copies read above; an empty list means nothing to reverse.
        for(int i = 0; i<carts.size(); i++){
            Cart cart = carts.get(i);
            // Directions are the inverse of addFast: "BUY", "RSELL" and "PLUS" lines take stock
            // out, "SELL", "RBUY" and "MINUS" lines put it back. Lines in any other status never
            // moved stock, so they are skipped.
            if(cart.getStatus().equals("OK")){
                if (cart.getType().equals("BUY")) {
                    cartUpdateStockDelete(cart.getProductUxid(), "OUT", cart.getAmount());
                }
                if (cart.getType().equals("SELL")) {
                    cartUpdateStockDelete(cart.getProductUxid(), "IN", cart.getAmount());
                }
                if (cart.getType().equals("RSELL")) {
                    cartUpdateStockDelete(cart.getProductUxid(), "OUT", cart.getAmount());
                }
                if (cart.getType().equals("RBUY")) {
                    cartUpdateStockDelete(cart.getProductUxid(), "IN", cart.getAmount());
                }
                if (cart.getType().equals("MINUS")) {
                    cartUpdateStockDelete(cart.getProductUxid(), "IN", cart.getAmount());
                }
                if (cart.getType().equals("PLUS")) {
                    cartUpdateStockDelete(cart.getProductUxid(), "OUT", cart.getAmount());
                }
            }
        }
    }

    /**
     * True when at least one row has this cart_uxid; LIMIT 1 stops the query at the first match.
     */
    public boolean existsByUxid(String uxid){
        String selectQuery  = "SELECT * FROM table_cart WHERE cart_uxid=? LIMIT 1";

        // Only the row count is used; the selected columns are never read.
        Cursor cursor = cartSql.rawQuery(selectQuery, whereArgs(uxid));
        int cursorCount = cursor.getCount();

        boolean exists = false;
        if(cursorCount > 0){
            exists = true;
        }
        cursor.close();

        return exists;
    }

    /**
     * Applies one stock movement to a product: "IN" raises stock_in and stock_amount, "OUT" raises
     * stock_out and lowers stock_amount, and both recompute product_value from the new
     * stock_amount and the product's base price. The product is reread on each call, so
     * consecutive movements build on each other.
     */
    public void cartUpdateStock(String productUxid, String inout, double amount){
        ProductDataSource productDataSource = new ProductDataSource(mContext);

        productDataSource.open();
        // The product source is opened only for this read; the write below goes through
        // productSql.
        Product product = productDataSource.infoByUxid(productUxid);
        productDataSource.close();

        double str_out = 0;
        double str_in = 0;
        double str_amount = 0;
        double saldo_stock = 0;

        // An empty name is taken to mean the product was not found; then no row is written and the
        // str_ values stay 0 for the alert check below.
        if(!TextUtils.isEmpty(product.getName())) {

            double stock_in = product.getStockIn();
            double stock_out = product.getStockOut();
            double stock_amount = product.getStockAmount();
            double value = product.getValue();
            double base_price = product.getBasePrice();

            // The str_ copies start at the current figures, so the counter this movement does not
            // touch is written back unchanged; an inout other than "IN" or "OUT" rewrites the row
            // with its old figures and only a new timestamp.
            str_in = stock_in;
            str_out = stock_out;
            str_amount = stock_amount;
            saldo_stock = value;

            // Incoming stock goes through diTambah on both the inflow counter and the amount on
            // hand.
            if (inout.equals("IN")) {
                stock_in = StringFunc.diTambah(stock_in, amount);
                stock_amount = StringFunc.diTambah(stock_amount, amount);
                // product_value is recomputed with diKali from the new stock_amount and the
                // current base price rather than adjusted by the moved amount.
                value = StringFunc.diKali(stock_amount, base_price);

                str_in = stock_in;
                str_amount = stock_amount;
                saldo_stock = value;
            }
            // Outgoing stock goes through diTambah on the outflow counter and diKurangi on the
            // amount on hand; nothing stops stock_amount from going below zero.
            if (inout.equals("OUT")) {
                stock_out = StringFunc.diTambah(stock_out, amount);
                stock_amount = StringFunc.diKurangi(stock_amount, amount);
                value = StringFunc.diKali(stock_amount, base_price);

                str_out = stock_out;
                str_amount = stock_amount;
                saldo_stock = value;
            }

            // All four figures are written together so that the counters, the amount and the value
            // change in one update.
            ContentValues productValue = new ContentValues();
            productValue.put("product_stock_in",str_in);
            productValue.put("product_stock_out",str_out);
            productValue.put("product_stock_amount",str_amount);
            productValue.put("product_value",saldo_stock);
            // The product timestamp is refreshed on every movement.
            productValue.put("product_timestamp", TimeFunc.getTimestamp());

            // Keyed by product uxid; a uxid with no row updates nothing.
            productSql.update("table_product",
                    productValue,
                    "product_uxid=?",
                    whereArgs(productUxid));
        }

        // The alert needs a positive threshold and the empty-stock switch off, and applies only to
        // "BARANG" products. Example: with store_alert 5, a product ending at 4 units notifies and
        // one ending at 6 does not.
        if(store_alert > 0 && !swStockEmptyEnableStatus){
            // str_amount is the figure after this movement; when the product was not found it is
            // 0, so only the type test decides.
            if(str_amount <= store_alert && product.getType().equals("BARANG")){
                // The Product passed still carries the stock figures read before this movement,
                // and that is the amount the notification shows.
                showNotification(product);
            }
        }
    }

    /**
     * Undoes an earlier movement instead of recording a new one: "IN" lowers stock_out and raises
     * stock_amount, reversing a past "OUT", and "OUT" lowers stock_in and stock_amount, reversing
     * a past "IN". stock_in and stock_out therefore read as if the deleted line had never been
     * counted.
     */
    public void cartUpdateStockDelete(String productUxid, String inout, double amount){
        ProductDataSource productDataSource = new ProductDataSource(mContext);

        productDataSource.open();
        // Reread on every call, so several reversals for one product build on each other.
        Product product = productDataSource.infoByUxid(productUxid);
        productDataSource.close();

        double str_out = 0;
        double str_in = 0;
        double str_amount = 0;
        double saldo_stock = 0;

        // A product with an empty name is skipped, as in cartUpdateStock.
        if(!TextUtils.isEmpty(product.getName())) {

            double stock_in = product.getStockIn();
            double stock_out = product.getStockOut();
            double stock_amount = product.getStockAmount();
            double value = product.getValue();
            double base_price = product.getBasePrice();

            str_in = stock_in;
            str_out = stock_out;
            str_amount = stock_amount;
            saldo_stock = value;

            // "IN" here takes the amount off the outflow counter rather than adding it to the
            // inflow counter.
            if (inout.equals("IN")) {
                // Uses diKurangi on stock_out, which can go below zero if the reversed amount
                // exceeds what was recorded.
                stock_out = StringFunc.diKurangi(stock_out, amount);
                stock_amount = StringFunc.diTambah(stock_amount, amount);
                value = StringFunc.diKali(stock_amount, base_price);

                str_out = stock_out;
                str_amount = stock_amount;
                saldo_stock = value;
            }
            // "OUT" takes the amount off the inflow counter and off stock on hand.
            if (inout.equals("OUT")) {
                // Mirrors 1627 for the inflow counter.
                stock_in = StringFunc.diKurangi(stock_in, amount);
                stock_amount = StringFunc.diKurangi(stock_amount, amount);
                value = StringFunc.diKali(stock_amount, base_price);

                str_in = stock_in;
                str_amount = stock_amount;
                saldo_stock = value;
            }

            // Writes the same four figures as cartUpdateStock.
            ContentValues productValue = new ContentValues();
            productValue.put("product_stock_in",str_in);
            productValue.put("product_stock_out",str_out);
            productValue.put("product_stock_amount",str_amount);
            productValue.put("product_value",saldo_stock);
            productValue.put("product_timestamp", TimeFunc.getTimestamp());

            productSql.update("table_product",
                    productValue,
                    "product_uxid=?",
                    whereArgs(productUxid));
        }

        // Same alert rule as cartUpdateStock, so putting stock back can still notify when the
        // result stays at or below the threshold.
        if(store_alert > 0 && !swStockEmptyEnableStatus){
            if(str_amount <= store_alert && product.getType().equals("BARANG")){
                showNotification(product);
            }
        }
    }

    /**
     * Current stock_amount of the product through a short-lived ProductDataSource, as held by the
     * product database at call time.
     */
    private double getProductStock(String productUxid){
        ProductDataSource productDataSource = new ProductDataSource(mContext);

        productDataSource.open();
        Product product = productDataSource.infoByUxid(productUxid);
        productDataSource.close();

        // For a product that is not found, the result is whatever the empty Product reports.
        return product.getStockAmount();
    }

    /**
     * Tests the transaction and product pair that add, addFromEtalase, addFromPulsa and addPiutang
     * treat as the key of a line.
     */
    public boolean cartExists(String transactionUxid, String productUxid){
        String selectQuery  = "SELECT * FROM table_cart WHERE cart_transaction_uxid=? AND cart_product_uxid=? LIMIT 1";

        // Both values are bound as arguments, so a null uxid is compared as the text "null".
        Cursor cursor = cartSql.rawQuery(selectQuery, whereArgs(transactionUxid, productUxid));
        int cursorCount = cursor.getCount();

        boolean exists = false;
        if(cursorCount > 0){
            exists = true;
        }
        cursor.close();

        return exists;
    }

    /**
     * Returns the first line for the pair, or an empty new Cart when none exists; callers call
     * cartExists first to tell the two cases apart.
     */
    public Cart infoCartExists(String transactionUxid, String productUxid){
        Cart cart = new Cart();
        String selectQuery  = "SELECT * FROM table_cart WHERE cart_transaction_uxid=? AND cart_product_uxid=? LIMIT 1";

        Cursor cursor = cartSql.rawQuery(selectQuery, whereArgs(transactionUxid, productUxid));
        int cursorCount = cursor.getCount();

        // Without moveToFirst the cursor would sit before the first row and cursorToCart could not
        // read it.
        if(cursorCount > 0){
            cursor.moveToFirst();
            cart = cursorToCart(cursor);
        }
        cursor.close();
        return cart;
    }

    /**
     * Returns an empty new Cart when no row has the uxid; callers that need to know whether it
     * exists use existsByUxid.
     */
    public Cart infoByUxid(String uxid){
        Cart cart = new Cart();
        String selectQuery  = "SELECT * FROM table_cart WHERE cart_uxid=? LIMIT 1";

        Cursor cursor = cartSql.rawQuery(selectQuery, whereArgs(uxid));
        int cursorCount = cursor.getCount();

        if(cursorCount > 0){
            cursor.moveToFirst();
            cart = cursorToCart(cursor);
        }
        cursor.close();
        // The cursor is closed in both cases before returning.
        return cart;
    }

    /**
     * Deletes the row only; stock is left as it is, unlike deleteStockHistory.
     */
    public void deleteByUxid(String uxid){
        cartSql.delete("table_cart",
                "cart_uxid=?",
                whereArgs(uxid));
    }

    /**
     * Deletes one line by its uxid and reverses its stock effect with the same mapping as
     * deleteByTransactionUxid, then returns the product as reread. The reversal uses the status,
     * type and amount of the Cart passed in, not the deleted row, so the caller must pass the
     * stored line.
     */
    public Product deleteStockHistory(Cart cart){
        // The delete runs first; the reversal below still works because it needs only the Cart in
        // hand.
        cartSql.delete("table_cart",
                "cart_uxid=?",
                whereArgs(cart.getUxid()));

        // Only "OK" lines moved stock, so only they are reversed.
        if(cart.getStatus().equals("OK")) {
            if (cart.getType().equals("BUY")) {
                cartUpdateStockDelete(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("SELL")) {
                cartUpdateStockDelete(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("RSELL")) {
                cartUpdateStockDelete(cart.getProductUxid(), "OUT", cart.getAmount());
            }
            if (cart.getType().equals("RBUY")) {
                cartUpdateStockDelete(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("MINUS")) {
                cartUpdateStockDelete(cart.getProductUxid(), "IN", cart.getAmount());
            }
            if (cart.getType().equals("PLUS")) {
                cartUpdateStockDelete(cart.getProductUxid(), "OUT", cart.getAmount());
            }
        }

         // Returns the product after the reversal, read through a separate ProductDataSource.
         return infoProductByUxid(cart.getProductUxid());
    }

    /**
     * Removes lines whose transaction uxid has no row in table_transaction; stock counters are not
     * adjusted for the removed rows.
     */
    public void cartClean(){
        // The subquery reads table_transaction through the cart handle, so that table must be
        // reachable from the cart database.
        String sql = "DELETE FROM table_cart WHERE cart_transaction_uxid NOT IN (SELECT transaction_uxid AS cart_transaction_uxid FROM table_transaction)";
        cartSql.execSQL(sql);
    }

    /**
     * Latest row of the given type for a customer and product, ordered by cart_timestamp and
     * limited to one; rows of any status count. Returns null when nothing matches or the query
     * throws SQLiteException.
     */
    public Cart customerCartHistory(String type, String customerUxid, String productUxid){
        Cart priceCartHistory = null;
        try {
            // Limit "1" makes the loop below assign at most once.
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_type=? AND cart_customer_uxid=? AND cart_product_uxid=?",
                    whereArgs(type, customerUxid, productUxid), null, null, "cart_timestamp DESC", "1");

            // The count test and the do-while together skip an empty cursor and leave
            // priceCartHistory null.
            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        priceCartHistory = cursorToCart(cursor);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            // The error is only printed, and the caller receives null as if there were no history.
            e.printStackTrace();
        }
        // A null result tells the pricing code to keep the price it already has.
        return priceCartHistory;
    }

    /**
     * Supplier counterpart of customerCartHistory: latest row of the type for a supplier and
     * product, of any status, or null when nothing matches or the query fails.
     */
    public Cart supplierCartHistory(String type, String supplierUxid, String productUxid){
        Cart priceCartHistory = null;
        try {
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_type=? AND cart_supplier_uxid=? AND cart_product_uxid=?",
                    whereArgs(type, supplierUxid, productUxid), null, null, "cart_timestamp DESC", "1");

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        priceCartHistory = cursorToCart(cursor);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return priceCartHistory;
    }

    /**
     * All lines of one transaction in cart_id order; an empty list means either no lines or a
     * query error, which is only printed.
     */
    public LinkedList<Cart> listAllByTransactionUxid(String transaction_uxid) {
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // No limit, so every line of the transaction is loaded into memory.
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_transaction_uxid=?",
                    whereArgs(transaction_uxid), null, null, "cart_id ASC", null);

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Pages through a product's "OK" lines, newest first, 30 at a time; part is a row offset, not
     * a page number. Example: part 0 gives the newest 30 rows, part 30 the next 30, while part 1
     * would overlap the first page by 29 rows.
     */
    public LinkedList<Cart> listStockHistoryPart(String product_uxid, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // The status filter is a literal in the clause; only the product uxid is bound.
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_product_uxid=? AND cart_status='OK'",
                    whereArgs(product_uxid),
                    null, null,
                    "cart_timestamp DESC",
                    String.valueOf(part)+",30");

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Totals one type's "OK" lines of a single day per product, ranked by summed profit, 30 per
     * page from offset part. Quantity, weight, value and profit are SUMs aliased back to their
     * column names so cursorToCart can read them, and ORDER BY cart_profit resolves to that summed
     * alias. Every other column comes from one row of each group, so fields such as cart_uxid or
     * cart_timestamp belong to an arbitrary line of the product.
     */
    public LinkedList<Cart> productBestDay(String type, String day, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // The column list must stay in cartColumns order, because cursorToCart reads the
            // result by position.
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_day=? AND cart_month=? AND cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_profit DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            // The date parts and type are bound as arguments, in the order their placeholders
            // appear in the WHERE clause.
            Cursor cursor = cartSql.rawQuery(sql, whereArgs(day, month, year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Monthly version of productBestDay: same grouping, profit ranking and page size of 30, with
     * cart_day left out of the filter.
     */
    public LinkedList<Cart> productBestMonth(String type, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_month=? AND cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_profit DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(month, year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Yearly version: every "OK" line of the type within the year, grouped per product and ranked
     * by summed profit.
     */
    public LinkedList<Cart> productBestYear(String type, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_profit DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Monthly per-product totals limited to one customer's lines, ranked by summed profit; the
     * customer uxid is the first bound argument.
     */
    public LinkedList<Cart> productBestMonthByCustomerUxid(String type, String customer_uxid, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_customer_uxid=? AND cart_month=? AND cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_profit DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(customer_uxid, month, year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Monthly per-product totals for one supplier, ranked by summed amount rather than profit;
     * lines written by add, save or updateFromTransactionRefresh carry 0 profit for purchase
     * types.
     */
    public LinkedList<Cart> productBestMonthBySupplierUxid(String type, String supplier_uxid,String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // Same column layout as the other reports, so cursorToCart reads it unchanged.
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_supplier_uxid=? AND cart_month=? AND cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(supplier_uxid, month, year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Yearly per-product totals for one customer, ranked by summed profit, 30 per page.
     */
    public LinkedList<Cart> productBestYearByCustomerUxid(String type, String customer_uxid, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_customer_uxid=? AND cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_profit DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(customer_uxid, year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Yearly per-product totals for one supplier; unlike the monthly supplier report, this one
     * ranks by summed profit.
     */
    public LinkedList<Cart> productBestYearBySupplierUxid(String type, String supplier_uxid, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(cart_amount) AS cart_amount,"+
                    "SUM(cart_weight) AS cart_weight,"+
                    "SUM(cart_base_value) AS cart_base_value,"+
                    "SUM(cart_sale_value) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_supplier_uxid=? AND cart_year=? AND cart_status='OK' AND cart_type=?"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_profit DESC"+
                    " LIMIT " + String.valueOf(part)+",30";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(supplier_uxid, year, type));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Reads the product through a separate ProductDataSource, so addFast and deleteStockHistory
     * return what the product database holds after their stock update.
     */
    private Product infoProductByUxid(String uxid){
        ProductDataSource productDataSource = new ProductDataSource(mContext);

        productDataSource.open();
        Product product = productDataSource.infoByUxid(uxid);
        productDataSource.close();

        return product;
    }

    /**
     * Writes only product_base_price; stock and product_value are not recomputed, so product_value
     * keeps reflecting the old price until the next movement through cartUpdateStock.
     */
    private void setBasePrice(String productUxid, double basePrice){
        ContentValues productValue = new ContentValues();
        productValue.put("product_base_price",basePrice);

        productSql.update("table_product",
                productValue,
                "product_uxid=?",
                whereArgs(productUxid));
    }

    /* marketing reports: returns (RSELL) or purchase returns (RBUY) count negative in the sums */

    public LinkedList<Cart> productSellByDayMonthYear(String day, String month, String year){
        // One day's net sales per product, with no paging, ordered by summed amount. Example: a
        // product with a "SELL" line of 3 and an "RSELL" line of 1 on that day shows cart_amount
        // 2.
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // cart_profit is summed without a CASE because return lines already store profit with
            // reversed operands.
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_day=? AND cart_month=? AND cart_year=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_amount DESC";

            // Only day, month and year are bound; the status and type filters are literals.
            Cursor cursor = cartSql.rawQuery(sql, whereArgs(day, month, year));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Net sales for one day grouped by cart_product_code rather than by uxid, so distinct products
     * that share a code merge into one entry; 20 per page from offset part.
     */
    public LinkedList<Cart> productRatingByDayMonthYear(String day, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // Ranked by the net amount after returns are subtracted.
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_day=? AND cart_month=? AND cart_year=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(day, month, year));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * For one product code on one day, nets sales against returns per customer, biggest buyers
     * first; lines whose customer column holds the same blank value, or NULL, fall into one group.
     */
    public LinkedList<Cart> productCustomerProductByDayMonthYearCode(String product_code, String day, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // Grouping is by cart_customer_uxid, so the customer name shown is taken from one line
            // of each group.
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_day=? AND cart_month=? AND cart_year=? AND cart_product_code=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_customer_uxid"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(day, month, year, product_code));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Monthly net sales grouped by product code, ranked by net amount, 20 per page.
     */
    public LinkedList<Cart> productRatingByMonthYear(String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_month=? AND cart_year=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(month, year));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Monthly net sales of one customer grouped by product code; the customer uxid is bound third,
     * after month and year.
     */
    public LinkedList<Cart> productRatingByCustomerMonthYear(String customer_uxid, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_month=? AND cart_year=? AND cart_customer_uxid=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(month, year, customer_uxid));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * For one product code in a month, nets sales per customer, ranked by net amount.
     */
    public LinkedList<Cart> productCustomerProductByMonthYearCode(String product_code, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_month=? AND cart_year=? AND cart_product_code=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_customer_uxid"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(month, year, product_code));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Purchase side of the ratings: "BUY" lines minus "RBUY" lines per product code for one
     * supplier and month. Example: a "BUY" of 10 and an "RBUY" of 2 for one code give cart_amount
     * 8.
     */
    public LinkedList<Cart> productRatingBySupplierMonthYear(String supplier_uxid, String month, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // Here the sign flip is keyed on "RBUY" instead of "RSELL", and the type filter admits
            // only purchase lines.
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_month=? AND cart_year=? AND cart_supplier_uxid=? AND cart_status='OK' AND (cart_type='BUY' OR cart_type='RBUY')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(month, year, supplier_uxid));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Yearly net sales grouped by product code, ranked by net amount, 20 per page.
     */
    public LinkedList<Cart> productRatingByYear(String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_year=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(year));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Yearly net sales of one customer grouped by product code.
     */
    public LinkedList<Cart> productRatingByCustomerYear(String customer_uxid, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_year=? AND cart_customer_uxid=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(year, customer_uxid));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * For one product code in a year, nets sales per customer, ranked by net amount.
     */
    public LinkedList<Cart> productCustomerProductByYearCode(String product_code, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_year=? AND cart_product_code=? AND cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_customer_uxid"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(year, product_code));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Yearly purchases minus purchase returns per product code for one supplier.
     */
    public LinkedList<Cart> productRatingBySupplierYear(String supplier_uxid, String year, int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RBUY' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_year=? AND cart_supplier_uxid=? AND cart_status='OK' AND (cart_type='BUY' OR cart_type='RBUY')"+
                    " GROUP BY cart_product_code"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            Cursor cursor = cartSql.rawQuery(sql, whereArgs(year, supplier_uxid));

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * All-time net sales grouped by product uxid rather than code, ranked by net amount, 20 per
     * page from offset part.
     */
    public LinkedList<Cart> productBest(int part){
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            String sql = "SELECT cart_id,cart_transaction_uxid,cart_type,cart_uxid,"+
                    "cart_operator_uxid,cart_operator_username,cart_operator_realname,"+
                    "cart_reseller_uxid,cart_reseller_realname,cart_customer_uxid,cart_customer_realname,"+
                    "cart_supplier_uxid,cart_supplier_realname,"+
                    "cart_product_type,cart_product_uxid,cart_product_name,cart_product_code,cart_product_unit,"+
                    "cart_product_weight,cart_product_base_price,cart_product_sale_price,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_amount*(-1) ELSE cart_amount END) AS cart_amount,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_weight*(-1) ELSE cart_weight END) AS cart_weight,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_base_value*(-1) ELSE cart_base_value END) AS cart_base_value,"+
                    "SUM(CASE WHEN cart_type ='RSELL' THEN cart_sale_value*(-1) ELSE cart_sale_value END) AS cart_sale_value,"+
                    "SUM(cart_profit) AS cart_profit,"+
                    "cart_day,cart_month,cart_year,cart_date,cart_timestamp,cart_note,cart_discount_info,cart_change,cart_status"+
                    " FROM table_cart"+
                    " WHERE cart_status='OK' AND (cart_type='SELL' OR cart_type='RSELL')"+
                    " GROUP BY cart_product_uxid"+
                    " ORDER BY cart_amount DESC"+
                    " LIMIT "+String.valueOf(part)+",20";

            // The clause has no placeholders, so no arguments are bound.
            Cursor cursor = cartSql.rawQuery(sql, null);

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Deletes every cart row without touching product stock; an SQLiteException is only printed.
     */
    public void empty(){
        try {
            // A null where clause deletes all rows of the table.
            cartSql.delete("table_cart",
                null,
                null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    /**
     * Largest cart_id among "OK" rows, or 0 when there are none or the query fails.
     */
    public int getLastId(){
        int lastId = 0;
        try {
            // Descending cart_id with limit 1 picks the highest id, and only "OK" rows qualify.
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_status='OK'",
                    null,
                    null,null,
                    "cart_id DESC",
                    "1");

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        // cart_id travels through cursorToCart as a string and is turned back into
                        // a number with StringFunc.toInt.
                        lastId = StringFunc.toInt(cursorToCart(cursor).getId());
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return lastId;
    }

    /**
     * Every "OK" row with cart_id above id, oldest first, so passing the value that getLastId
     * returned earlier yields the rows added since.
     */
    public LinkedList<Cart> listAllAfterId(int id) {
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // id is an int, so concatenating it can only add a number to the clause.
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_status='OK' AND cart_id>"+id,
                    null,
                    null, null,
                    "cart_id ASC",
                    null);

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Cart cart = cursorToCart(cursor);
                        carts.add(cart);
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Builds a dismissible notification with the product name, the text "Stok Limit" and the stock
     * figure with its unit, opening MainActivity when tapped.
     */
    private void showNotification(Product product){
        // The id comes from StringFunc.textToInt of the product uxid, so as long as that yields
        // the same number for the same uxid, a later alert for a product replaces the earlier one
        // instead of adding another.
        final int notificationId = StringFunc.textToInt(product.getUxid());
        // The launcher icon is decoded for each notification and used as the large icon.
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(bm)
                        .setContentTitle(product.getName())
                        .setContentText("Stok Limit")
                        .setContentInfo(StringFunc.toStr(product.getStockAmount())+" "+product.getUnit())
                        .setOngoing(false);
        // The tap target is MainActivity with no extras, so tapping does not point to the product
        // itself.
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every one of these notifications share a
        // single PendingIntent, updated in place each time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // The system notification service posts the alert; the same id replaces a notification
        // already shown.
        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Up to 10 most recent "OK" sale prices for a product and customer, newest first, skipping
     * lines whose sale price is 0 or below.
     */
    public LinkedList<Cart> priceHistoryListByProductUxidAndCustomerUxid(String product_uxid, String customer_uxid) {
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            // Unlike customerCartHistory, this list is limited to "OK" lines and positive prices.
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_type='SELL' AND cart_status='OK' AND cart_product_sale_price>0 AND cart_product_uxid=? AND cart_customer_uxid=?",
                    whereArgs(product_uxid, customer_uxid),
                    null, null,
                    "cart_timestamp DESC",
                    "10");

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        carts.add(cursorToCart(cursor));
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Up to 10 most recent "OK" purchase base prices for a product from one supplier, skipping
     * base prices of 0 or below.
     */
    public LinkedList<Cart> priceHistoryListByProductUxidAndSupplierUxid(String product_uxid, String supplier_uxid) {
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_type='BUY' AND cart_status='OK' AND cart_product_base_price>0 AND cart_product_uxid=? AND cart_supplier_uxid=?",
                    whereArgs(product_uxid, supplier_uxid),
                    null, null,
                    "cart_timestamp DESC",
                    "10");

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        carts.add(cursorToCart(cursor));
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }

    /**
     * Up to 10 most recent "OK" purchase base prices for a product from any supplier, newest
     * first.
     */
    public LinkedList<Cart> priceHistoryListByProductUxidAndBuy(String product_uxid) {
        LinkedList<Cart> carts = new LinkedList<Cart>();
        try {
            Cursor cursor = cartSql.query("table_cart",
                    cartColumns,
                    "cart_type='BUY' AND cart_status='OK' AND cart_product_base_price>0 AND cart_product_uxid=?",
                    whereArgs(product_uxid),
                    null, null,
                    "cart_timestamp DESC",
                    "10");

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        carts.add(cursorToCart(cursor));
                    } while(cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        return carts;
    }
}
