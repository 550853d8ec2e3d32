/*
 * Holds one voucher product's fields, filled either from a JSON object in the constructor or one
 * by one through the setters. Every field except id has a setter and a getter; id can only be set.
 * Strings default to empty, the prices to 0 and the status to "normal".
 */
package com.norritec.app.portable.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One voucher product (pulsa / PLN) under "vcr_"-prefixed keys, the same names as the columns of
 * table_vcr in vcr.db. A status of "normal" marks a voucher that is on sale.
 */
public class Vcr {
    /**
     * Read from "vcr_id" or set with setId; no getter reads it back.
     */
    private String id = "";
    private String uxid = "";
    private String type = "";
    private String srv_code = "";
    private String provider = "";
    private String provider_sub = "";
    private String operator = "";
    private String operator_sub = "";
    private String code = "";
    private String description = "";
    /**
     * Because this is the default, a voucher parsed without a "vcr_status" key counts as on sale.
     */
    private String status = "normal";
    /**
     * The prices stay 0 unless a numeric value is read or set.
     */
    private double price = 0;
    private double sale_price = 0;

    /**
     * All fields keep their defaults until the setters fill them.
     */
    public Vcr() {
    }

    /**
     * Text that does not parse as a JSON object is replaced by an empty object. Each key is read
     * on its own, so a missing or mistyped key leaves only that field at its default.
     */
    public Vcr(String vcr) {
        JSONObject vcrObj;
        try {
            // Any parse failure falls through to an empty object, so every field below keeps its
            // default.
            vcrObj = new JSONObject(vcr);
        }
        catch (JSONException e) {
            vcrObj = new JSONObject();
        }
        // Every key carries the "vcr_" prefix. getString also accepts a numeric value and stores
        // its text.
        try { this.id = vcrObj.getString("vcr_id"); } catch (JSONException e) { }
        try { this.uxid = vcrObj.getString("vcr_uxid"); } catch (JSONException e) { }
        try { this.type = vcrObj.getString("vcr_type"); } catch (JSONException e) { }
        try { this.srv_code = vcrObj.getString("vcr_srv_code"); } catch (JSONException e) { }
        try { this.provider = vcrObj.getString("vcr_provider"); } catch (JSONException e) { }
        try { this.provider_sub = vcrObj.getString("vcr_provider_sub"); } catch (JSONException e) { }
        try { this.operator = vcrObj.getString("vcr_operator"); } catch (JSONException e) { }
        try { this.operator_sub = vcrObj.getString("vcr_operator_sub"); } catch (JSONException e) { }
        try { this.code = vcrObj.getString("vcr_code"); } catch (JSONException e) { }
        try { this.description = vcrObj.getString("vcr_description"); } catch (JSONException e) { }
        try { this.status = vcrObj.getString("vcr_status"); } catch (JSONException e) { }
        // getDouble accepts a number or a numeric string. Any other value throws, and the price
        // stays at 0.
        try { this.price = vcrObj.getDouble("vcr_price"); } catch (JSONException e) { }
        try { this.sale_price = vcrObj.getDouble("vcr_sale_price"); } catch (JSONException e) { }
    }

    /**
     * The setters store the value as given, empty strings included, with no checks.
     */
    public void setId(String id) { this.id = id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setType(String type) { this.type = type; }
    public String getType() { return this.type; }
    public void setSrvCode(String srv_code) { this.srv_code = srv_code; }
    public String getSrvCode() { return this.srv_code; }
    public void setProvider(String provider) { this.provider = provider; }
    public String getProvider() { return this.provider; }
    public void setProviderSub(String provider_sub) { this.provider_sub = provider_sub; }
    public String getProviderSub() { return this.provider_sub; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getOperator() { return this.operator; }
    public void setOperatorSub(String operator_sub) { this.operator_sub = operator_sub; }
    public String getOperatorSub() { return this.operator_sub; }
    public void setCode(String code) { this.code = code; }
    public String getCode() { return this.code; }
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return this.description; }
    public void setStatus(String status) { this.status = status; }
    public String getStatus() { return this.status; }
    public void setPrice(double price) { this.price = price; }
    public double getPrice() { return this.price; }
    public void setSalePrice(double sale_price) { this.sale_price = sale_price; }
    public double getSalePrice() { return this.sale_price; }
}
