/*
 * Keeps a shop's profile settings (contact details, name, an address plus five numbered address
 * lines, a footnote, a markup figure, a stock alert level and coordinates) and converts them to
 * and from JSON. Each JSON key is spelled exactly like its field, so the output of getString is
 * read back by the string constructor into the same fields. Fields missing from the input keep the
 * defaults declared below, such as "NAMA TOKO" and "TERIMA KASIH". As a result, a fresh or partly
 * loaded config still has non-empty name, phone and footnote text.
 */
package com.norritec.app.portable.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreConfig {

    private String store_email = "";
    /**
     * Category and type default to "TOKO" and "ECERAN"; no code here restricts them to a fixed
     * set.
     */
    private String store_category = "TOKO";
    private String store_type = "ECERAN";
    private String store_owner = "";
    private String store_name = "NAMA TOKO";
    private String store_about = "";
    /**
     * A placeholder phone that stays until a real one is set or loaded.
     */
    private String store_phone = "0000-0000-0000";
    private String store_company = "";
    /**
     * store_address is a separate field from store_address1 to store_address5, and each is stored
     * and serialized on its own.
     */
    private String store_address = "";
    private String store_address1 = "";
    private String store_address2 = "";
    private String store_address3 = "";
    private String store_address4 = "";
    private String store_address5 = "";
    private String store_footnote = "TERIMA KASIH";
    /**
     * Markup is a plain double with no range check, and the stock alert level is an int that
     * defaults to 0.
     */
    private double store_markup = 0d;
    private int store_stock_alert = 0;
    /**
     * Coordinates are strings that default to "0", not numbers, so callers must parse them
     * themselves.
     */
    private String store_longitude = "0";
    private String store_latitude = "0";

    public StoreConfig() {
    }
    /**
     * Each optional key sits in its own try, so an absent or wrongly typed key leaves only that
     * field at its default. A string that is not a JSON object leaves every field at its default.
     */
    public StoreConfig(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { store_email = json.getString("store_email"); } catch (JSONException e) {}
            try { store_category = json.getString("store_category"); } catch (JSONException e) {}
            try { store_type = json.getString("store_type"); } catch (JSONException e) {}
            try { store_owner = json.getString("store_owner"); } catch (JSONException e) {}
            try { store_name = json.getString("store_name"); } catch (JSONException e) {}
            try { store_about = json.getString("store_about"); } catch (JSONException e) {}
            try { store_phone = json.getString("store_phone"); } catch (JSONException e) {}
            try { store_company = json.getString("store_company"); } catch (JSONException e) {}
            try { store_address = json.getString("store_address"); } catch (JSONException e) {}
            try { store_address1 = json.getString("store_address1"); } catch (JSONException e) {}
            try { store_address2 = json.getString("store_address2"); } catch (JSONException e) {}
            try { store_address3 = json.getString("store_address3"); } catch (JSONException e) {}
            try { store_address4 = json.getString("store_address4"); } catch (JSONException e) {}
            try { store_address5 = json.getString("store_address5"); } catch (JSONException e) {}
            try { store_footnote = json.getString("store_footnote"); } catch (JSONException e) {}
            // Numeric keys use getDouble and getInt. A value these cannot read as a number leaves
            // markup or the alert level unchanged.
            try { store_markup = json.getDouble("store_markup"); } catch (JSONException e) {}
            try { store_stock_alert = json.getInt("store_stock_alert"); } catch (JSONException e) {}
            try { store_longitude = json.getString("store_longitude"); } catch (JSONException e) {}
            // The last read has no inner try. Its exception reaches the outer catch, which loses
            // nothing only because no read follows it.
            store_latitude = json.getString("store_latitude");
        } catch (JSONException e) {}
     }

    public void setStoreEmail (String value) { store_email = value; }
    public String getStoreEmail () { return store_email; }
    public void setStoreCategory (String value) { store_category = value; }
    public String getStoreCategory () { return store_category; }
    public void setStoreType (String value) { store_type = value; }
    public String getStoreType () { return store_type; }
    public void setStoreOwner (String value) { store_owner = value; }
    public String getStoreOwner () { return store_owner; }
    public void setStoreName (String value) { store_name = value; }
    public String getStoreName () { return store_name; }
    public void setStoreAbout (String value) { store_about = value; }
    public String getStoreAbout () { return store_about; }
    public void setStorePhone (String value) { store_phone = value; }
    public String getStorePhone () { return store_phone; }
    public void setStoreCompany (String value) { store_company = value; }
    public String getStoreCompany () { return store_company; }
    public void setStoreAddress (String value) { store_address = value; }
    public String getStoreAddress () { return store_address; }
    public void setStoreAddress1 (String value) { store_address1 = value; }
    public String getStoreAddress1 () { return store_address1; }
    public void setStoreAddress2 (String value) { store_address2 = value; }
    public String getStoreAddress2 () { return store_address2; }
    public void setStoreAddress3 (String value) { store_address3 = value; }
    public String getStoreAddress3 () { return store_address3; }
    public void setStoreAddress4 (String value) { store_address4 = value; }
    public String getStoreAddress4 () { return store_address4; }
    public void setStoreAddress5 (String value) { store_address5 = value; }
    public String getStoreAddress5 () { return store_address5; }
    public void setStoreFootnote (String value) { store_footnote = value; }
    public String getStoreFootnote () { return store_footnote; }
    public void setStoreMarkup (double value) { store_markup = value; }
    public double getStoreMarkup () { return store_markup; }
    public void setStoreStockAlert (int value) { store_stock_alert = value; }
    public int getStoreStockAlert () { return store_stock_alert; }
    public void setStoreLongitude (String value) { store_longitude = value; }
    public String getStoreLongitude () { return store_longitude; }
    public void setStoreLatitude (String value) { store_latitude = value; }
    public String getStoreLatitude () { return store_latitude; }

    /**
     * Writes all nineteen keys in declaration order. A put that throws, such as org.json refusing
     * a NaN or infinite store_markup, is swallowed, and every later key is missing from the
     * returned object.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("store_email", store_email);
            json.put("store_category", store_category);
            json.put("store_type", store_type);
            json.put("store_owner", store_owner);
            json.put("store_name", store_name);
            json.put("store_about", store_about);
            json.put("store_phone", store_phone);
            json.put("store_company", store_company);
            json.put("store_address", store_address);
            json.put("store_address1", store_address1);
            json.put("store_address2", store_address2);
            json.put("store_address3", store_address3);
            json.put("store_address4", store_address4);
            json.put("store_address5", store_address5);
            json.put("store_footnote", store_footnote);
            json.put("store_markup", store_markup);
            json.put("store_stock_alert", store_stock_alert);
            json.put("store_longitude", store_longitude);
            json.put("store_latitude", store_latitude);
        } catch (JSONException e) {}
        return json;
    }

    /**
     * Serializes the result of toJSON; passing it to the string constructor rebuilds a config with
     * the same field values.
     */
    public String getString() { return toJSON().toString(); }

}
