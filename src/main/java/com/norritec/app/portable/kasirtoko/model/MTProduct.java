/*
 * Holds one product record in memory and converts it to and from a flat JSON object whose keys all
 * carry the product_ prefix. The no-argument constructor starts from the field defaults plus a
 * uxid from TimeFunc.generateId. The String constructor fills fields by reading keys in a fixed
 * order. toJSON writes every field back under the same keys, so getString output can be passed to
 * the String constructor to rebuild the record.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class MTProduct {
    private String id           = "";
    private String uxid         = "";
    private String code         = "";
    private String group        = "";
    private String category     = "";
    /**
     * These are the values used when a field is never set or when parsing stops before reaching
     * it; type starts as BARANG and unit as pcs.
     */
    private String type         = "BARANG";
    private String picture      = "";
    private String name         = "";
    private String detail       = "";
    private String unit         = "pcs";
    private double basePrice    = 0;
    private double salePriceGrosir = 0;        // Sale Price
    private double salePriceRetail = 0;        // Sale Price
    private double stock        = 0;
    private double value        = 0;

    public MTProduct() {
        uxid = TimeFunc.generateId("PRD");
    }

    /**
     * All fifteen keys are read inside one try block, so the first missing or unreadable key stops
     * the rest. Fields read before it keep their parsed values, fields after it keep their
     * defaults, and the exception is only printed, never rethrown.
     */
    public MTProduct( String json ) {
        // This runs before parsing, so a record whose JSON is invalid or lacks product_uxid still
        // carries a uxid from generateId rather than the empty field default.
        uxid = TimeFunc.generateId("PRD");
        JSONObject obj;
        try {
            obj             = new JSONObject(json);
            id              = obj.getString( "product_id" );
            uxid            = obj.getString( "product_uxid" );
            code            = obj.getString( "product_code" );
            group           = obj.getString( "product_group" );
            category        = obj.getString( "product_category" );
            type            = obj.getString( "product_type" );
            picture         = obj.getString( "product_picture" );
            name            = obj.getString( "product_name" );
            detail          = obj.getString( "product_detail" );
            unit            = obj.getString( "product_unit" );
            // getDouble also accepts a number stored as a JSON string such as "12.5"; a
            // non-numeric value throws and ends parsing at this key.
            basePrice       = obj.getDouble( "product_base_price" );
            salePriceGrosir = obj.getDouble( "product_sale_price_grosir" );
            salePriceRetail = obj.getDouble( "product_sale_price_retail" );
            stock           = obj.getDouble( "product_stock" );
            value           = obj.getDouble( "product_value" );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return uxid; }
    /**
     * trim throws NullPointerException on null. A code set here is stored trimmed, but a code read
     * by the JSON constructor is stored as given, which is why getCode trims again on every read.
     */
    public void setCode(String code) { this.code = code.trim(); }
    public String getCode() { return code.trim(); }
    public void setGroup(String group) { this.group = group; }
    public String getGroup() { return group; }
    public void setCategory(String category) { this.category = category; }
    public String getCategory() { return category; }
    public void setType(String type) { this.type = type; }
    public String getType() { return type; }
    public void setPicture(String picture) { this.picture = picture; }
    public String getPicture() { return picture; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getDetail() { return detail; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getUnit() { return unit; }
    public void setBasePrice(double basePrice) { this.basePrice = basePrice; }
    public double getBasePrice() { return basePrice; }
    public void setSalePriceGrosir(double salePriceGrosir) { this.salePriceGrosir = salePriceGrosir; }
    public double getSalePriceGrosir() { return salePriceGrosir; }
    public void setSalePriceRetail(double salePriceRetail) { this.salePriceRetail = salePriceRetail; }
    public double getSalePriceRetail() { return salePriceRetail; }
    public void setStock(double stock) { this.stock = stock; }
    public double getStock() { return stock; }
    public void setValue(double value) { this.value = value; }
    public double getValue() { return value; }

    /**
     * Each key matches one read by the JSON constructor. code is written as stored, not through
     * getCode, so any untrimmed code read from JSON is written back untrimmed.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put( "product_id",               id );
            obj.put( "product_uxid",             uxid );
            obj.put( "product_code",             code );
            obj.put( "product_group",            group );
            obj.put( "product_category",         category );
            obj.put( "product_type",             type );
            obj.put( "product_picture",          picture );
            obj.put( "product_name",             name );
            obj.put( "product_detail",           detail );
            obj.put( "product_unit",             unit );
            obj.put( "product_base_price",       basePrice );
            obj.put( "product_sale_price_grosir", salePriceGrosir );
            obj.put( "product_sale_price_retail", salePriceRetail );
            obj.put( "product_stock",            stock );
            obj.put( "product_value",            value );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns the compact JSON text of toJSON, which is the form the String constructor accepts.
     */
    public String getString() {
        return toJSON().toString();
    }
}
