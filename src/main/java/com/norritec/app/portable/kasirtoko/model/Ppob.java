/*
 * Holds one Ppob record's settings and converts them to and from a flat JSON object whose keys all
 * carry a ppob_ prefix. The no-argument constructor keeps the field defaults and gets a fresh uxid
 * from TimeFunc.generateId, while the String constructor parses JSON and overwrites only the
 * fields whose keys it can read. toJSON writes the same fourteen keys that the String constructor
 * reads, so new Ppob(p.getString()) rebuilds an object with p's non-null field values, and
 * getString is toJSON rendered as text.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Ppob {
    private int priority = 10;
    private String uxid = "";
    private String category = "";
    private String code = "";
    private String name = "";
    private String detail = "";
    private String jabber_center = "";
    /**
     * This default and the one below are kept whenever the JSON lacks a readable key for them; the
     * class only stores the text and substitutes nothing into its bracketed tokens.
     */
    private String format_check = "TG.PLN.[idpel].081200000000.YOUR_PIN";
    private String format_payment = "BY.[idtagihan].YOUR_PIN";
    private int admin = 0;
    private int fee_srv = 0;
    private int fee_app = 0;
    private int fee_user = 0;
    /**
     * available is a string defaulting to "0", not a boolean, and it is read with getString and
     * written back as text.
     */
    private String available = "0";
    /**
     * Only this constructor generates a uxid; an object built from JSON keeps "" unless ppob_uxid
     * is present.
     */
    public Ppob() {
        this.uxid = TimeFunc.generateId("PPOB");
    }
    /**
     * Parsing never throws to the caller: malformed text becomes an empty JSONObject, so every
     * field keeps its initializer, e.g. new Ppob("oops") has priority 10, uxid "" and the default
     * format strings.
     */
    public Ppob(String ppob) {
        JSONObject ppobObj;
        try {
            ppobObj = new JSONObject(ppob);
        }
        catch (JSONException e) {
            ppobObj = new JSONObject();
        }
        // Each key is read in its own try, so a missing or wrongly typed key skips only that
        // field; with {"ppob_name":"A"} just name changes.
        try { this.priority = ppobObj.getInt("ppob_priority"); } catch (JSONException e) { }
        try { this.uxid = ppobObj.getString("ppob_uxid"); } catch (JSONException e) { }
        try { this.category = ppobObj.getString("ppob_category"); } catch (JSONException e) { }
        try { this.code = ppobObj.getString("ppob_code"); } catch (JSONException e) { }
        try { this.name = ppobObj.getString("ppob_name"); } catch (JSONException e) { }
        try { this.detail = ppobObj.getString("ppob_detail"); } catch (JSONException e) { }
        try { this.jabber_center = ppobObj.getString("ppob_jabber_center"); } catch (JSONException e) { }
        try { this.format_check = ppobObj.getString("ppob_format_check"); } catch (JSONException e) { }
        try { this.format_payment = ppobObj.getString("ppob_format_payment"); } catch (JSONException e) { }
        try { this.admin = ppobObj.getInt("ppob_admin"); } catch (JSONException e) { }
        try { this.fee_srv = ppobObj.getInt("ppob_fee_srv"); } catch (JSONException e) { }
        try { this.fee_app = ppobObj.getInt("ppob_fee_app"); } catch (JSONException e) { }
        try { this.fee_user = ppobObj.getInt("ppob_fee_user"); } catch (JSONException e) { }
        try { this.available = ppobObj.getString("ppob_available"); } catch (JSONException e) { }
    }
    public void setPriority(int priority) { this.priority = priority; }
    public int getPriority() { return this.priority; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setCategory(String category) { this.category = category; }
    public String getCategory() { return this.category; }
    public void setCode(String code) { this.code = code; }
    public String getCode() { return this.code; }
    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getDetail() { return this.detail; }
    public void setJabberCenter(String jabber_center) { this.jabber_center = jabber_center; }
    public String getJabberCenter() { return this.jabber_center; }
    public void setFormatCheck(String format_check) { this.format_check = format_check; }
    public String getFormatCheck() { return this.format_check; }
    public void setFormatPayment(String format_payment) { this.format_payment = format_payment; }
    public String getFormatPayment() { return this.format_payment; }
    public void setAdmin(int admin) { this.admin = admin; }
    public int getAdmin() { return this.admin; }
    public void setFeeSrv(int fee_srv) { this.fee_srv = fee_srv; }
    public int getFeeSrv() { return this.fee_srv; }
    public void setFeeApp(int fee_app) { this.fee_app = fee_app; }
    public int getFeeApp() { return this.fee_app; }
    public void setFeeUser(int fee_user) { this.fee_user = fee_user; }
    public int getFeeUser() { return this.fee_user; }
    public void setAvailable(String available) { this.available = available; }
    public String getAvailable() { return this.available; }

    /**
     * Every put shares one try, so if one throws, the catch returns the object with only the keys
     * written so far. A null string field is not written, since org.json's put with a null value
     * removes the key, and reading it back then leaves that field's default.
     */
    public JSONObject toJSON() {
        JSONObject ppobObj = new JSONObject();
        try {
            ppobObj.put("ppob_priority", this.priority);
            ppobObj.put("ppob_uxid", this.uxid);
            ppobObj.put("ppob_category", this.category);
            ppobObj.put("ppob_code", this.code);
            ppobObj.put("ppob_name", this.name);
            ppobObj.put("ppob_detail", this.detail);
            ppobObj.put("ppob_jabber_center", this.jabber_center);
            ppobObj.put("ppob_format_check", this.format_check);
            ppobObj.put("ppob_format_payment", this.format_payment);
            ppobObj.put("ppob_admin", this.admin);
            ppobObj.put("ppob_fee_srv", this.fee_srv);
            ppobObj.put("ppob_fee_app", this.fee_app);
            ppobObj.put("ppob_fee_user", this.fee_user);
            ppobObj.put("ppob_available", this.available);
        } catch (JSONException e) { }
        return ppobObj;
    }

    public String getString() { return this.toJSON().toString(); }
}
