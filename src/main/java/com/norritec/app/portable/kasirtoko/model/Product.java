/*
 * Holds a product's catalogue data, stock figures and a visibility value, and maps them to and
 * from a flat JSON object with product_ keys. The no-argument constructor assigns a uxid from
 * TimeFunc.generateProductUxid and stamps the current timestamp, while the String constructor
 * fills fields only from the keys it can read and generates nothing. toJSON writes the same
 * twenty-one keys the String constructor reads, so getString output rebuilds an object with the
 * same values. Three setters strip single quotes, but the JSON path does not.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    private String id = "";
    private String type = "";
    private String category_name = "";
    /**
     * latitude and longitude are kept as strings, not numbers, and are read with getString.
     */
    private String latitude = "";
    private String longitude = "";
    private String uxid = "";
    private String code = "";
    private String name = "";
    private String info = "";
    private String detail = "";
    private String image = "";
    private String unit = "";
    private double weight = 0;
    private double base_price = 0;
    private double sale_price = 0;
    /**
     * stock_in, stock_out and stock_amount are independent doubles: nothing here computes
     * stock_amount from the other two, e.g. setting stock_in to 5 leaves stock_amount unchanged.
     */
    private double stock_in = 0;
    private double stock_out = 0;
    private double stock_amount = 0;
    private double value = 0;
    private int timestamp = 0;
    /**
     * visible defaults to "1" while the numeric fields default to 0, so a product read from JSON
     * that lacks product_visible keeps "1".
     */
    private String visible = "1";
    /**
     * The uxid comes from generateProductUxid, not generateId as in Ppob, Price and PpobTrx; only
     * this constructor sets timestamp from the clock.
     */
    public Product() {
        this.uxid = TimeFunc.generateProductUxid("PRD");
        this.timestamp = TimeFunc.getTimestamp();
    }
    /**
     * Malformed text becomes an empty JSONObject, so the product keeps uxid "", timestamp 0 and
     * visible "1"; each key sits in its own try, so one missing or mistyped value skips only that
     * field.
     */
    public Product(String product) {
        JSONObject productObj;
        try {
            productObj = new JSONObject(product);
        }
        catch (JSONException e) {
            productObj = new JSONObject();
        }
        try { this.id = productObj.getString("product_id"); } catch (JSONException e) { }
        try { this.type = productObj.getString("product_type"); } catch (JSONException e) { }
        try { this.category_name = productObj.getString("product_category_name"); } catch (JSONException e) { }
        try { this.latitude = productObj.getString("product_latitude"); } catch (JSONException e) { }
        try { this.longitude = productObj.getString("product_longitude"); } catch (JSONException e) { }
        try { this.uxid = productObj.getString("product_uxid"); } catch (JSONException e) { }
        try { this.code = productObj.getString("product_code"); } catch (JSONException e) { }
        try { this.name = productObj.getString("product_name"); } catch (JSONException e) { }
        try { this.info = productObj.getString("product_info"); } catch (JSONException e) { }
        try { this.detail = productObj.getString("product_detail"); } catch (JSONException e) { }
        try { this.image = productObj.getString("product_image"); } catch (JSONException e) { }
        try { this.unit = productObj.getString("product_unit"); } catch (JSONException e) { }
        try { this.weight = productObj.getDouble("product_weight"); } catch (JSONException e) { }
        try { this.base_price = productObj.getDouble("product_base_price"); } catch (JSONException e) { }
        try { this.sale_price = productObj.getDouble("product_sale_price"); } catch (JSONException e) { }
        try { this.stock_in = productObj.getDouble("product_stock_in"); } catch (JSONException e) { }
        try { this.stock_out = productObj.getDouble("product_stock_out"); } catch (JSONException e) { }
        try { this.stock_amount = productObj.getDouble("product_stock_amount"); } catch (JSONException e) { }
        try { this.value = productObj.getDouble("product_value"); } catch (JSONException e) { }
        try { this.timestamp = productObj.getInt("product_timestamp"); } catch (JSONException e) { }
        try { this.visible = productObj.getString("product_visible"); } catch (JSONException e) { }
    }
    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setType(String type) { this.type = type; }
    public String getType() { return this.type; }
    /**
     * This setter and those for code and name remove every single quote, e.g. "Men's Wear" becomes
     * "Mens Wear"; a null argument throws NullPointerException. Values read by the String
     * constructor skip this step and keep their quotes.
     */
    public void setCategoryName(String category_name) { this.category_name = category_name.replace("'", ""); }
    public String getCategoryName() { return this.category_name; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLatitude() { return this.latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLongitude() { return this.longitude; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setCode(String code) { this.code = code.replace("'", ""); }
    public String getCode() { return this.code; }
    public void setName(String name) { this.name = name.replace("'", ""); }
    public String getName() { return this.name; }
    public void setInfo(String info) { this.info = info; }
    public String getInfo() { return this.info; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getDetail() { return this.detail; }
    public void setImage(String image) { this.image = image; }
    public String getImage() { return this.image; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getUnit() { return this.unit; }
    public void setWeight(double weight) { this.weight = weight; }
    public double getWeight() { return this.weight; }
    public void setBasePrice(double base_price) { this.base_price = base_price; }
    public double getBasePrice() { return this.base_price; }
    public void setSalePrice(double sale_price) { this.sale_price = sale_price; }
    public double getSalePrice() { return this.sale_price; }
    public void setStockIn(double stock_in) { this.stock_in = stock_in; }
    public double getStockIn() { return this.stock_in; }
    public void setStockOut(double stock_out) { this.stock_out = stock_out; }
    public double getStockOut() { return this.stock_out; }
    public void setStockAmount(double stock_amount) { this.stock_amount = stock_amount; }
    public double getStockAmount() { return this.stock_amount; }
    public void setValue(double value) { this.value = value; }
    public double getValue() { return this.value; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }
    public void setVisible(String visible) { this.visible = visible; }
    public String getVisible() { return this.visible; }

    /**
     * One try covers all puts: a non-finite double or any other failing put stops the remaining
     * puts and the object is returned with only the keys added so far, and a null string field is
     * left out because org.json's put with null removes the key.
     */
    public JSONObject toJSON() {
        JSONObject productObj = new JSONObject();
        try {
            productObj.put("product_id", this.id);
            productObj.put("product_type", this.type);
            productObj.put("product_category_name", this.category_name);
            productObj.put("product_latitude", this.latitude);
            productObj.put("product_longitude", this.longitude);
            productObj.put("product_uxid", this.uxid);
            productObj.put("product_code", this.code);
            productObj.put("product_name", this.name);
            productObj.put("product_info", this.info);
            productObj.put("product_detail", this.detail);
            productObj.put("product_image", this.image);
            productObj.put("product_unit", this.unit);
            productObj.put("product_weight", this.weight);
            productObj.put("product_base_price", this.base_price);
            productObj.put("product_sale_price", this.sale_price);
            productObj.put("product_stock_in", this.stock_in);
            productObj.put("product_stock_out", this.stock_out);
            productObj.put("product_stock_amount", this.stock_amount);
            productObj.put("product_value", this.value);
            productObj.put("product_timestamp", this.timestamp);
            productObj.put("product_visible", this.visible);
        } catch (JSONException e) { }
        return productObj;
    }

    /**
     * Text form for round trips: new Product(p.getString()) restores p's uxid and timestamp rather
     * than generating new ones.
     */
    public String getString() {
        return this.toJSON().toString();
    }
}
