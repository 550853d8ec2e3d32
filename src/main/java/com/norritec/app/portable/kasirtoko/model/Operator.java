/*
 * Holds one operator account and converts it to and from a flat JSON object whose keys carry the
 * operator_ prefix. The account has a login name, a password, a real name, a set of permission
 * flags stored as strings and an integer timestamp. The String constructor reads each key on its
 * own, so missing keys leave defaults instead of stopping the parse. toJSON writes every field
 * back under the same keys, so getString output is readable by that constructor. The username,
 * password and real-name setters strip single quotes, but values coming from JSON are kept as they
 * are.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Operator {
    /**
     * This is empty until set or parsed. Only the no-argument constructor fills uxid through
     * TimeFunc.generateId, so an operator built from JSON without operator_uxid keeps an empty
     * uxid.
     */
    private String id           = "";
    private String uxid         = "";
    private String username     = "";
    private String password     = "";
    private String realname     = "";
    /**
     * Permissions are held as text. A new operator starts with rights_sell as "1" and every other
     * flag as "0", and the JSON constructor keeps these defaults for any key it cannot read.
     */
    private String rights_sell      = "1";
    private String rights_rsell     = "0";
    private String rights_buy       = "0";
    private String rights_rbuy      = "0";
    private String rights_cashin    = "0";
    private String rights_cashout   = "0";
    private String rights_product   = "0";
    private String rights_stock     = "0";
    private String rights_customer  = "0";
    private String rights_supplier  = "0";
    private String rights_edit      = "0";
    private String rights_delete    = "0";
    private String rights_hutang        = "0";
    private String rights_piutang       = "0";
    private String rights_cashflow      = "0";
    private String rights_report        = "0";
    private String rights_sell_price_edit = "0";
    private String rights_date_edit       = "0";
    private String rights_discount        = "0";
    private String rights_price_level     = "0";
    /**
     * The timestamp is stored and serialised as an int, and it stays 0 when operator_timestamp is
     * absent.
     */
    private int    timestamp            = 0;

    public Operator() {
        uxid = TimeFunc.generateId("OP");
    }

    /**
     * If json is not valid JSON text, the outer catch leaves every field at its default, including
     * an empty uxid, because no id is generated in this constructor.
     */
    public Operator( String json ) {
        JSONObject obj;
        try {
            obj             = new JSONObject(json);
            // Each key sits in its own try with an empty catch, so a missing or unreadable key
            // skips only that field and parsing continues with the next one. For example, JSON
            // holding only operator_username and operator_rights_buy "1" yields that username,
            // rights_buy "1", rights_sell still "1" and all other flags "0".
            try { id        = obj.getString("operator_id"); } catch (JSONException e) { }
            try { uxid      = obj.getString( "operator_uxid" ); } catch (JSONException e) { }
            try { username  = obj.getString( "operator_username" ); } catch (JSONException e) { }
            try { password  = obj.getString( "operator_password" ); } catch (JSONException e) { }
            try { realname  = obj.getString( "operator_realname" ); } catch (JSONException e) { }
            try { rights_sell = obj.getString( "operator_rights_sell" ); } catch (JSONException e) { }
            try { rights_rsell = obj.getString( "operator_rights_rsell" ); } catch (JSONException e) { }
            try { rights_buy = obj.getString( "operator_rights_buy" ); } catch (JSONException e) { }
            try { rights_rbuy = obj.getString( "operator_rights_rbuy" ); } catch (JSONException e) { }
            try { rights_cashin = obj.getString( "operator_rights_cashin" ); } catch (JSONException e) { }
            try { rights_cashout = obj.getString( "operator_rights_cashout" ); } catch (JSONException e) { }
            try { rights_product = obj.getString( "operator_rights_product" ); } catch (JSONException e) { }
            try { rights_stock = obj.getString( "operator_rights_stock" ); } catch (JSONException e) { }
            try { rights_customer = obj.getString( "operator_rights_customer" ); } catch (JSONException e) { }
            try { rights_supplier = obj.getString( "operator_rights_supplier" ); } catch (JSONException e) { }
            try { rights_edit = obj.getString( "operator_rights_edit" ); } catch (JSONException e) { }
            try { rights_delete = obj.getString( "operator_rights_delete" ); } catch (JSONException e) { }
            try { rights_hutang = obj.getString( "operator_rights_hutang" ); } catch (JSONException e) { }
            try { rights_piutang = obj.getString( "operator_rights_piutang" ); } catch (JSONException e) { }
            try { rights_cashflow = obj.getString( "operator_rights_cashflow" ); } catch (JSONException e) { }
            try { rights_report = obj.getString( "operator_rights_report" ); } catch (JSONException e) { }
            try { rights_sell_price_edit = obj.getString( "operator_rights_sell_price_edit" ); } catch (JSONException e) { }
            try { rights_date_edit = obj.getString( "operator_rights_date_edit" ); } catch (JSONException e) { }
            try { rights_discount = obj.getString( "operator_rights_discount" ); } catch (JSONException e) { }
            try { rights_price_level = obj.getString( "operator_rights_price_level" ); } catch (JSONException e) { }
            // Unlike the reads above, this one is guarded only by the outer catch. Because it is
            // the last read, a missing or non-integer timestamp leaves timestamp at 0 and skips
            // nothing else. getInt also accepts a numeric string and truncates a fractional number
            // toward zero.
            timestamp       = obj.getInt( "operator_timestamp" );
        } catch (JSONException e) {
        }
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setUxid(String uxid) {
        this.uxid = uxid;
    }
    public String getUxid() {
        return uxid;
    }
    /**
     * Every single quote is removed before storing, so "ab'c" becomes "abc" and "''" becomes an
     * empty string. A null argument throws NullPointerException from replace.
     */
    public void setUsername(String username) {
        this.username = username.replace("'","");
    }
    public String getUsername() {
        return username;
    }
    /**
     * This uses the same quote stripping as setUsername, so the stored password differs from the
     * argument whenever the argument contains a single quote.
     */
    public void setPassword(String password) {
        this.password = password.replace("'","");
    }
    public String getPassword() {
        return password;
    }
    /**
     * This strips single quotes like the other two text setters; the remaining setters store their
     * argument unchanged.
     */
    public void setRealname(String realname) {
        this.realname = realname.replace("'","");
    }
    public String getRealname() {
        return realname;
    }
    public void setRightsSell(String rights_sell) {
        this.rights_sell = rights_sell;
    }
    public String getRightsSell() {
        return rights_sell;
    }
    public void setRightsRsell(String rights_rsell) {
        this.rights_rsell = rights_rsell;
    }
    public String getRightsRsell() {
        return rights_rsell;
    }
    public void setRightsBuy(String rights_buy) {
        this.rights_buy = rights_buy;
    }
    public String getRightsBuy() {
        return rights_buy;
    }
    public void setRightsRbuy(String rights_rbuy) {
        this.rights_rbuy = rights_rbuy;
    }
    public String getRightsRbuy() {
        return rights_rbuy;
    }
    public void setRightsCashin(String rights_cashin) {
        this.rights_cashin = rights_cashin;
    }
    public String getRightsCashin() {
        return rights_cashin;
    }
    public void setRightsCashout(String rights_cashout) {
        this.rights_cashout = rights_cashout;
    }
    public String getRightsCashout() {
        return rights_cashout;
    }
    public void setRightsProduct(String rights_product) {
        this.rights_product = rights_product;
    }
    public String getRightsProduct() {
        return rights_product;
    }
    public void setRightsStock(String rights_stock) {
        this.rights_stock = rights_stock;
    }
    public String getRightsStock() {
        return rights_stock;
    }
    public void setRightsCustomer(String rights_customer) {
        this.rights_customer = rights_customer;
    }
    public String getRightsCustomer() {
        return rights_customer;
    }
    public void setRightsSupplier(String rights_supplier) {
        this.rights_supplier = rights_supplier;
    }
    public String getRightsSupplier() {
        return rights_supplier;
    }
    public void setRightsEdit(String rights_edit) {
        this.rights_edit = rights_edit;
    }
    public String getRightsEdit() {
        return rights_edit;
    }
    public void setRightsDelete(String rights_delete) {
        this.rights_delete = rights_delete;
    }
    public String getRightsDelete() {
        return rights_delete;
    }
    public void setRightsHutang(String rights_hutang) {
        this.rights_hutang = rights_hutang;
    }
    public String getRightsHutang() {
        return rights_hutang;
    }
    public void setRightsPiutang(String rights_piutang) {
        this.rights_piutang = rights_piutang;
    }
    public String getRightsPiutang() {
        return rights_piutang;
    }
    public void setRightsCashflow(String rights_cashflow) {
        this.rights_cashflow = rights_cashflow;
    }
    public String getRightsCashflow() {
        return rights_cashflow;
    }
    public void setRightsReport(String rights_report) {
        this.rights_report = rights_report;
    }
    public String getRightsReport() {
        return rights_report;
    }
    public void setRightsSellPriceEdit(String rights_sell_price_edit) {
        this.rights_sell_price_edit = rights_sell_price_edit;
    }
    public String getRightsSellPriceEdit() {
        return rights_sell_price_edit;
    }
    public void setRightsDateEdit(String rights_date_edit) {
        this.rights_date_edit = rights_date_edit;
    }
    public String getRightsDateEdit() {
        return rights_date_edit;
    }
    public void setRightsDiscount(String rights_discount) {
        this.rights_discount = rights_discount;
    }
    public String getRightsDiscount() {
        return rights_discount;
    }
    public void setRightsPriceLevel(String rights_price_level) {
        this.rights_price_level = rights_price_level;
    }
    public String getRightsPriceLevel() {
        return rights_price_level;
    }
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * All twenty-six fields are written, the password included, under the keys the String
     * constructor reads. The catch is empty, so a failing put would return an object holding only
     * the keys written before it.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put( "operator_id", id );
            obj.put( "operator_uxid", uxid );
            obj.put( "operator_username", username );
            obj.put( "operator_password", password );
            obj.put( "operator_realname", realname );
            obj.put( "operator_rights_sell", rights_sell );
            obj.put( "operator_rights_rsell", rights_rsell );
            obj.put( "operator_rights_buy", rights_buy );
            obj.put( "operator_rights_rbuy", rights_rbuy );
            obj.put( "operator_rights_cashin", rights_cashin );
            obj.put( "operator_rights_cashout", rights_cashout );
            obj.put( "operator_rights_product", rights_product );
            obj.put( "operator_rights_stock", rights_stock);
            obj.put( "operator_rights_customer", rights_customer);
            obj.put( "operator_rights_supplier", rights_supplier);
            obj.put( "operator_rights_edit", rights_edit);
            obj.put( "operator_rights_delete", rights_delete);
            obj.put( "operator_rights_hutang", rights_hutang );
            obj.put( "operator_rights_piutang", rights_piutang );
            obj.put( "operator_rights_cashflow", rights_cashflow );
            obj.put( "operator_rights_report", rights_report );
            obj.put( "operator_rights_sell_price_edit", rights_sell_price_edit );
            obj.put( "operator_rights_date_edit", rights_date_edit );
            obj.put( "operator_rights_discount", rights_discount );
            obj.put( "operator_rights_price_level", rights_price_level );
            obj.put( "operator_timestamp", timestamp );
        } catch (JSONException e) {

        }
        return obj;
    }

    /**
     * Returns the compact JSON text of toJSON; passing it to the String constructor rebuilds an
     * operator with the same field values.
     */
    public String getString() {
        return toJSON().toString();
    }
}
