/*
 * Holds one account's profile, store details and receipt text as plain fields, and converts them
 * to and from a JSON object whose keys are the field names prefixed with "account_". A new account
 * gets a generated uxid and the current timestamp. An account rebuilt from a JSON string takes
 * each value it can read from the string and keeps the empty or zero default for the rest. toJSON
 * writes the same keys the JSON constructor reads, so getString output passed back to the String
 * constructor restores the same values; setters change single fields between those two steps.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    /**
     * Every String field starts as "" and the numbers as 0, so a getter returns an empty value
     * rather than null until a setter stores something else. The setters do no checking and will
     * store null if given it.
     */
    private String id = "";
    private String uxid = "";
    private String email = "";
    private String password = "";
    private String realname = "";
    private String logo = "";
    private String about = "";
    private String company = "";
    private String phone = "";
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String address4 = "";
    private String address5 = "";
    private String store_name = "";
    private String store_info = "";
    private String store_detail = "";
    private String store_company = "";
    private String store_phone = "";
    private String store_address = "";
    private String store_address1 = "";
    private String store_address2 = "";
    private String store_address3 = "";
    private String store_address4 = "";
    private String store_address5 = "";
    /**
     * Markup is the only fractional field; it is read with getDouble and written as a JSON number.
     */
    private double store_markup = 0;
    private String struk_info = "";
    private String struk_footnote = "";
    private String gcmid = "";
    private String longitude = "";
    private String latitude = "";
    private String verified = "";
    private String level = "";
    /**
     * Whole-number timestamp, taken from TimeFunc.getTimestamp in the no-arg constructor or from
     * account_timestamp; it stays 0 when the JSON has no readable value.
     */
    private int timestamp = 0;

    /**
     * Fresh account for local creation: uxid comes from TimeFunc.generateId with prefix "A" and
     * the timestamp is taken once here. All other fields keep their empty defaults.
     */
    public Account(){
        uxid = TimeFunc.generateId("A");
        timestamp = TimeFunc.getTimestamp();
    }

    // Constructor from JSON
    public Account(String json){
        // There are two levels of catch. The outer one covers a string that isn't valid JSON; then
        // no field is set, and even uxid and timestamp stay empty and zero, because the no-arg
        // constructor is not run on this path.
        try {
            JSONObject jo = new JSONObject(json);
            // Each key is read in its own try, so one missing or unconvertible key leaves just
            // that field at its default and the reads after it still run. For example, JSON
            // holding only account_email and account_timestamp yields an Account with that email
            // and that timestamp, and every other field empty.
            try{ id = jo.getString("account_id"); } catch (JSONException jex){}
            try{ uxid = jo.getString("account_uxid"); } catch (JSONException jex){}
            try{ email = jo.getString("account_email"); } catch (JSONException jex){}
            try{ password = jo.getString("account_password"); } catch (JSONException jex){}
            try{ realname = jo.getString("account_realname"); } catch (JSONException jex){}
            try{ logo = jo.getString("account_logo"); } catch (JSONException jex){}
            try{ about = jo.getString("account_about"); } catch (JSONException jex){}
            try{ company = jo.getString("account_company"); } catch (JSONException jex){}
            try{ phone = jo.getString("account_phone"); } catch (JSONException jex){}
            try{ address1 = jo.getString("account_address1"); } catch (JSONException jex){}
            try{ address2 = jo.getString("account_address2"); } catch (JSONException jex){}
            try{ address3 = jo.getString("account_address3"); } catch (JSONException jex){}
            try{ address4 = jo.getString("account_address4"); } catch (JSONException jex){}
            try{ address5 = jo.getString("account_address5"); } catch (JSONException jex){}
            try{ store_name = jo.getString("account_store_name"); } catch (JSONException jex){}
            try{ store_info = jo.getString("account_store_info"); } catch (JSONException jex){}
            try{ store_detail = jo.getString("account_store_detail"); } catch (JSONException jex){}
            try{ store_company = jo.getString("account_store_company"); } catch (JSONException jex){}
            try{ store_phone = jo.getString("account_store_phone"); } catch (JSONException jex){}
            try{ store_address = jo.getString("account_store_address"); } catch (JSONException jex){}
            try{ store_address1 = jo.getString("account_store_address1"); } catch (JSONException jex){}
            try{ store_address2 = jo.getString("account_store_address2"); } catch (JSONException jex){}
            try{ store_address3 = jo.getString("account_store_address3"); } catch (JSONException jex){}
            try{ store_address4 = jo.getString("account_store_address4"); } catch (JSONException jex){}
            try{ store_address5 = jo.getString("account_store_address5"); } catch (JSONException jex){}
            // A missing or unconvertible markup leaves store_markup at 0 instead of aborting the
            // rest of the parse.
            try{ store_markup = jo.getDouble("account_store_markup"); } catch (JSONException jex){}
            try{ struk_info = jo.getString("account_struk_info"); } catch (JSONException jex){}
            try{ struk_footnote = jo.getString("account_struk_footnote"); } catch (JSONException jex){}
            try{ gcmid = jo.getString("account_gcmid"); } catch (JSONException jex){}
            try{ longitude = jo.getString("account_longitude"); } catch (JSONException jex){}
            try{ latitude = jo.getString("account_latitude"); } catch (JSONException jex){}
            try{ verified = jo.getString("account_verified"); } catch (JSONException jex){}
            try{ level = jo.getString("account_level"); } catch (JSONException jex){}
            // Not wrapped: a missing timestamp throws to the outer catch. That is harmless only
            // because this is the last read, so every earlier field is already set; moving it
            // higher would make a missing timestamp skip all the reads below it.
            timestamp = jo.getInt("account_timestamp");
        } catch (JSONException e) {}
    }

    public void setId(String v){
        this.id = v;
    }
    public String getId(){
        return this.id;
    }

    /**
     * Overwrites the generated id; nothing in this class keeps uxid unique or non-empty.
     */
    public void setUxid(String v){
        this.uxid = v;
    }
    public String getUxid(){
        return this.uxid;
    }

    public void setEmail(String v){
        this.email = v;
    }
    public String getEmail(){
        return this.email;
    }

    /**
     * Stored exactly as given, and written unchanged into toJSON and getString output.
     */
    public void setPassword(String v){
        this.password = v;
    }
    public String getPassword(){
        return this.password;
    }

    public void setRealname(String v){
        this.realname = v;
    }
    public String getRealname(){
        return this.realname;
    }

    public void setLogo(String v){
        this.logo = v;
    }
    public String getLogo(){
        return this.logo;
    }

    public void setAbout(String v){
        this.about = v;
    }
    public String getAbout(){
        return this.about;
    }

    public void setCompany(String v){
        this.company = v;
    }
    public String getCompany(){
        return this.company;
    }

    public void setPhone(String v){
        this.phone = v;
    }
    public String getPhone(){
        return this.phone;
    }

    public void setAddress1(String v){
        this.address1 = v;
    }
    public String getAddress1(){
        return this.address1;
    }
    public void setAddress2(String v){
        this.address2 = v;
    }
    public String getAddress2(){
        return this.address2;
    }
    public void setAddress3(String v){
        this.address3 = v;
    }
    public String getAddress3(){
        return this.address3;
    }
    public void setAddress4(String v){
        this.address4 = v;
    }
    public String getAddress4(){
        return this.address4;
    }
    public void setAddress5(String v){
        this.address5 = v;
    }
    public String getAddress5(){
        return this.address5;
    }

    public void setStoreName(String v){
        this.store_name = v;
    }
    public String getStoreName(){
        return this.store_name;
    }

    public void setStoreInfo(String v){
        this.store_info = v;
    }
    public String getStoreInfo(){
        return this.store_info;
    }

    public void setStoreDetail(String v){
        this.store_detail = v;
    }
    public String getStoreDetail(){
        return this.store_detail;
    }

    public void setStoreCompany(String v){
        this.store_company = v;
    }
    public String getStoreCompany(){
        return this.store_company;
    }

    public void setStorePhone(String v){
        this.store_phone = v;
    }
    public String getStorePhone(){
        return this.store_phone;
    }

    public void setStoreAddress(String v){
        this.store_address = v;
    }
    public String getStoreAddress(){
        return this.store_address;
    }

    public void setStoreAddress1(String v){
        this.store_address1 = v;
    }
    public String getStoreAddress1(){
        return this.store_address1;
    }
    public void setStoreAddress2(String v){
        this.store_address2 = v;
    }
    public String getStoreAddress2(){
        return this.store_address2;
    }
    public void setStoreAddress3(String v){
        this.store_address3 = v;
    }
    public String getStoreAddress3(){
        return this.store_address3;
    }
    public void setStoreAddress4(String v){
        this.store_address4 = v;
    }
    public String getStoreAddress4(){
        return this.store_address4;
    }
    public void setStoreAddress5(String v){
        this.store_address5 = v;
    }
    public String getStoreAddress5(){
        return this.store_address5;
    }

    /**
     * Stored as given; toJSON needs it to be a finite number to write every key.
     */
    public void setStoreMarkup(double v){
        this.store_markup = v;
    }
    public double getStoreMarkup(){
        return this.store_markup;
    }

    public void setStrukInfo(String v){
        this.struk_info = v;
    }
    public String getStrukInfo(){
        return this.struk_info;
    }

    public void setStrukFootnote(String v){
        this.struk_footnote = v;
    }
    public String getStrukFootnote(){
        return this.struk_footnote;
    }

    public void setGcmid(String v){
        this.gcmid = v;
    }
    public String getGcmid(){
        return this.gcmid;
    }

    public void setLongitude(String v){
        this.longitude = v;
    }
    public String getLongitude(){
        return this.longitude;
    }

    public void setLatitude(String v){
        this.latitude = v;
    }
    public String getLatitude(){
        return this.latitude;
    }

    public void setVerified(String v){
        this.verified = v;
    }
    public String getVerified(){
        return this.verified;
    }

    public void setLevel(String v){
        this.level = v;
    }
    public String getLevel(){
        return this.level;
    }

    /**
     * Replaces the creation timestamp; no other field in this class is derived from it.
     */
    public void setTimestamp(int v){
        this.timestamp = v;
    }
    public int getTimestamp(){
        return this.timestamp;
    }

    /**
     * Builds a new JSONObject on each call, putting every field under the key the JSON constructor
     * reads. put throws JSONException for a non-finite double, so if store_markup is NaN or
     * infinite the catch ends the object after account_store_address5. The result then lacks the
     * markup and every key written after it.
     */
    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("account_id", this.id);
            jo.put("account_uxid", this.uxid);
            jo.put("account_email", this.email);
            jo.put("account_password", this.password);
            jo.put("account_realname", this.realname);
            jo.put("account_logo", this.logo);
            jo.put("account_about", this.about);
            jo.put("account_company", this.company);
            jo.put("account_phone", this.phone);
            jo.put("account_address1", this.address1);
            jo.put("account_address2", this.address2);
            jo.put("account_address3", this.address3);
            jo.put("account_address4", this.address4);
            jo.put("account_address5", this.address5);
            jo.put("account_store_name", this.store_name);
            jo.put("account_store_info", this.store_info);
            jo.put("account_store_detail", this.store_detail);
            jo.put("account_store_company", this.store_company);
            jo.put("account_store_phone", this.store_phone);
            jo.put("account_store_address", this.store_address);
            jo.put("account_store_address1", this.store_address1);
            jo.put("account_store_address2", this.store_address2);
            jo.put("account_store_address3", this.store_address3);
            jo.put("account_store_address4", this.store_address4);
            jo.put("account_store_address5", this.store_address5);
            jo.put("account_store_markup", this.store_markup);
            jo.put("account_struk_info", this.struk_info);
            jo.put("account_struk_footnote", this.struk_footnote);
            jo.put("account_gcmid", this.gcmid);
            jo.put("account_longitude", this.longitude);
            jo.put("account_latitude", this.latitude);
            jo.put("account_verified", this.verified);
            jo.put("account_level", this.level);
            jo.put("account_timestamp", this.timestamp);
        } catch(JSONException je){
        }
        // Returned even after a caught exception, so callers always get an object, though possibly
        // with fewer keys.
        return jo;
    }

    /**
     * Compact JSON text of toJSON, in the form the String constructor accepts back.
     */
    public String getString(){
        return this.toJSON().toString();
    }
}
