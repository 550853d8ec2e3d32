/*
 * Holds a named price entry with product_ fields (uxid, code, name, unit, base and sale price)
 * kept as plain values beside its own value, and maps it to and from a flat JSON object with
 * price_ keys. The no-argument constructor assigns a uxid from TimeFunc.generateId, the String
 * constructor reads each key on its own, and toJSON writes the same ten keys back, so getString
 * output can rebuild the object.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Price {
    private String id = "";
    private String uxid = "";
    private String name = "";
    private String product_uxid = "";
    private String product_code = "";
    private String product_name = "";
    private String product_unit = "";
    /**
     * Amounts here are doubles, unlike the int amounts in Ppob and PpobTrx, and the JSON
     * constructor reads them with getDouble.
     */
    private double product_base_price = 0D;
    private double product_sale_price = 0D;
    private double value = 0D;
    public Price() {
        this.uxid = TimeFunc.generateId("PRC");
    }
    /**
     * Malformed text yields an empty JSONObject, so the result keeps its defaults: empty strings,
     * zero amounts and uxid "" rather than a generated one. A missing or non-numeric key skips
     * only its own field.
     */
    public Price(String price) {
        JSONObject priceObj;
        try {
            priceObj = new JSONObject(price);
        }
        catch (JSONException e) {
            priceObj = new JSONObject();
        }
        try { this.id = priceObj.getString("price_id"); } catch (JSONException e) { }
        try { this.uxid = priceObj.getString("price_uxid"); } catch (JSONException e) { }
        try { this.name = priceObj.getString("price_name"); } catch (JSONException e) { }
        try { this.product_uxid = priceObj.getString("price_product_uxid"); } catch (JSONException e) { }
        try { this.product_code = priceObj.getString("price_product_code"); } catch (JSONException e) { }
        try { this.product_name = priceObj.getString("price_product_name"); } catch (JSONException e) { }
        try { this.product_unit = priceObj.getString("price_product_unit"); } catch (JSONException e) { }
        try { this.product_base_price = priceObj.getDouble("price_product_base_price"); } catch (JSONException e) { }
        try { this.product_sale_price = priceObj.getDouble("price_product_sale_price"); } catch (JSONException e) { }
        try { this.value = priceObj.getDouble("price_value"); } catch (JSONException e) { }
    }
    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    /**
     * Removes every single quote, e.g. "Tea 'Large'" becomes "Tea Large"; a null argument throws
     * NullPointerException. The String constructor bypasses this setter, so names read from JSON
     * keep their quotes.
     */
    public void setName(String name) { this.name = name.replace("'", ""); }
    public String getName() { return this.name; }
    public void setProductUxid(String product_uxid) { this.product_uxid = product_uxid; }
    public String getProductUxid() { return this.product_uxid; }
    public void setProductCode(String product_code) { this.product_code = product_code; }
    public String getProductCode() { return this.product_code; }
    public void setProductName(String product_name) { this.product_name = product_name; }
    public String getProductName() { return this.product_name; }
    public void setProductUnit(String product_unit) { this.product_unit = product_unit; }
    public String getProductUnit() { return this.product_unit; }
    public void setProductBasePrice(double product_base_price) { this.product_base_price = product_base_price; }
    public double getProductBasePrice() { return this.product_base_price; }
    public void setProductSalePrice(double product_sale_price) { this.product_sale_price = product_sale_price; }
    public double getProductSalePrice() { return this.product_sale_price; }
    public void setValue(double value) { this.value = value; }
    public double getValue() { return this.value; }

    /**
     * A non-finite double such as NaN makes org.json's put throw, and the catch then returns the
     * object holding only the keys added before that put.
     */
    public JSONObject toJSON() {
        JSONObject priceObj = new JSONObject();
        try {
            priceObj.put("price_id", this.id);
            priceObj.put("price_uxid", this.uxid);
            priceObj.put("price_name", this.name);
            priceObj.put("price_product_uxid", this.product_uxid);
            priceObj.put("price_product_code", this.product_code);
            priceObj.put("price_product_name", this.product_name);
            priceObj.put("price_product_unit", this.product_unit);
            priceObj.put("price_product_base_price", this.product_base_price);
            priceObj.put("price_product_sale_price", this.product_sale_price);
            priceObj.put("price_value", this.value);
        } catch (JSONException e) { }
        return priceObj;
    }

    public String getString() {
        return this.toJSON().toString();
    }
}
