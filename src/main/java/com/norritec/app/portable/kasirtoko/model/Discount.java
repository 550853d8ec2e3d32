/*
 * Holds one discount record for a product, with string ids and product details plus double prices,
 * and converts it to and from a flat JSON object whose keys all carry the discount_ prefix. The
 * no-argument constructor stamps a new record, the String constructor restores a saved one, and
 * toJSON and getString write it back out. product_price is derived: setValue and
 * setProductSalePrice each recompute it from the current value and sale price, so whichever of the
 * two runs last decides it.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Discount {

    private String id               = "";
    private String uxid             = "";
    private String product_uxid     = "";
    private String product_code     = "";
    private String product_name     = "";
    private String product_unit     = "";
    private double product_base_price = 0.0;
    private double product_sale_price = 0.0;
    /**
     * Result of the recalculation in setValue and setProductSalePrice; setProductPrice and the
     * JSON constructor set it directly, and a later call to either recalculating setter replaces
     * it.
     */
    private double product_price      = 0.0;
    private double amount           = 0.0;
    /**
     * Read by both recalculating setters: below 100 it goes through StringFunc.diBagi(value, 100)
     * and diKali, while at 100 or more it is passed to StringFunc.diKurangi unchanged.
     */
    private double value            = 0.0;
    private int expired = 0;
    private int timestamp = 0;

    /**
     * A fresh record gets its uxid from TimeFunc.generateId with the "DSC" argument and the
     * current TimeFunc timestamp; id stays empty.
     */
    public Discount() {
        this.uxid = TimeFunc.generateId("DSC");
        this.timestamp = TimeFunc.getTimestamp();
    }

    /**
     * Each key is read in its own try block, so a key that is missing or unreadable as the asked
     * type leaves only that field at its default. Text that fails to parse leaves every field at
     * its default. No uxid or timestamp is generated, and product_price is taken as stored rather
     * than recomputed.
     */
    public Discount(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            try { id             = obj.getString("discount_id"); } catch (JSONException e) { }
            try { uxid           = obj.getString("discount_uxid"); } catch (JSONException e) { }
            try { product_uxid   = obj.getString("discount_product_uxid"); } catch (JSONException e) { }
            try { product_code   = obj.getString("discount_product_code"); } catch (JSONException e) { }
            try { product_name   = obj.getString("discount_product_name"); } catch (JSONException e) { }
            try { product_unit   = obj.getString("discount_product_unit"); } catch (JSONException e) { }
            try { product_base_price   = obj.getDouble("discount_product_base_price"); } catch (JSONException e) { }
            try { product_sale_price   = obj.getDouble("discount_product_sale_price"); } catch (JSONException e) { }
            try { product_price   = obj.getDouble("discount_product_price"); } catch (JSONException e) { }
            try { amount         = obj.getDouble("discount_amount"); } catch (JSONException e) { }
            try { value          = obj.getDouble("discount_value"); } catch (JSONException e) { }
            try { expired        = obj.getInt("discount_expired");  } catch (JSONException e) { }
            // A failure here skips only this assignment through the outer catch, because it is the
            // last statement, so timestamp stays 0.
            this.timestamp = obj.getInt("discount_timestamp");

        } catch (JSONException ignored) { }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setProductUxid(String product_uxid) {
        this.product_uxid = product_uxid;
    }

    public String getProductUxid() {
        return this.product_uxid;
    }

    public void setProductCode(String product_code) {
        this.product_code = product_code;
    }

    public String getProductCode() {
        return this.product_code;
    }

    public void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public String getProductName() {
        return this.product_name;
    }

    public void setProductUnit(String product_unit) {
        this.product_unit = product_unit;
    }

    public String getProductUnit() {
        return this.product_unit;
    }

    public void setProductBasePrice(double product_base_price) {
        this.product_base_price = product_base_price;
    }

    public double getProductBasePrice() {
        return this.product_base_price;
    }

    /**
     * Stores the sale price, then recomputes product_price with the current value, so setValue may
     * run before or after this.
     */
    public void setProductSalePrice(double product_sale_price) {
        this.product_sale_price = product_sale_price;

        // Recalculate product_price
        if(value < 100) {
            double nilai     = (value > 0) ? StringFunc.diKali(StringFunc.diBagi(value, 100), product_sale_price) : 0;
            this.product_price = StringFunc.diKurangi(product_sale_price, nilai);
        } else {
            double nilai     = this.value;
            this.product_price = StringFunc.diKurangi(product_sale_price, nilai);
        }
    }

    public double getProductSalePrice() {
        return this.product_sale_price;
    }

    public void setProductPrice(double product_price) {
        this.product_price = product_price;
    }

    public double getProductPrice() {
        return this.product_price;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return this.amount;
    }

    /**
     * If the sale price is still 0.0, product_price is computed against 0.0 until
     * setProductSalePrice runs.
     */
    public void setValue(double value) {
        this.value = value;

        // Recalculate product_price
        if(value < 100) {
            double persen    = StringFunc.diBagi(value, 100);
            double nilai     = StringFunc.diKali(persen, product_sale_price);
            this.product_price = StringFunc.diKurangi(product_sale_price, nilai);
        } else {
            double nilai     = value;
            this.product_price = StringFunc.diKurangi(product_sale_price, nilai);
        }
    }

    public double getValue() {
        return this.value;
    }

    public void setExpired(int expired) {
        this.expired = expired;
    }

    public int getExpired() {
        return this.expired;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return this.timestamp;
    }


    /**
     * Writes every field under the same keys the JSON constructor reads, so getString output can
     * be passed to Discount(String), product_price included as stored.
     */
    public JSONObject toJSON() {

        JSONObject obj = new JSONObject();
        try {

            obj.put("discount_id",           this.id);
            obj.put("discount_uxid",         this.uxid);
            obj.put("discount_product_uxid", this.product_uxid);
            obj.put("discount_product_code", this.product_code);
            obj.put("discount_product_name", this.product_name);
            obj.put("discount_product_unit", this.product_unit);
            obj.put("discount_product_base_price", this.product_base_price);
            obj.put("discount_product_sale_price", this.product_sale_price);
            obj.put("discount_product_price",      this.product_price);
            obj.put("discount_amount",       this.amount);
            obj.put("discount_value",        this.value);
            obj.put("discount_expired",      this.expired);
            obj.put("discount_timestamp",    this.timestamp);

        } catch (JSONException ignored) {  }

        return obj;
    }

    public String getString() {
        return toJSON().toString();
    }


}
