/*
 * Holds a supplier's contact record and converts it to and from JSON under supplier_ keys. The
 * no-argument constructor assigns a uxid from TimeFunc.generateId with the prefix "SPL", while the
 * string constructor takes uxid only from the input and leaves it empty when absent. Setters for
 * realname, code, phone, company and email drop single quotes, but values read by the string
 * constructor are kept as given. So the two paths can store different text for the same input.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Supplier {

    /**
     * id and uxid are separate strings, and this class never derives one from the other.
     */
    private String id = "";
    private String uxid = "";
    private String realname = "";
    private String code = "";
    private String phone = "";
    private String company = "";
    private String email = "";
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String address4 = "";
    private String address5 = "";
    /**
     * The timestamp is an int and stays 0 unless it is loaded or set.
     */
    private int timestamp = 0;

    public Supplier() {
        this.uxid = TimeFunc.generateId("SPL");
    }
    /**
     * Input that is not a JSON object leaves every field at its default, including an empty uxid.
     * Each optional key is guarded on its own, so one bad key skips only its field.
     */
    public Supplier(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { id = json.getString("supplier_id"); } catch (JSONException e) {}
            try { uxid = json.getString("supplier_uxid"); } catch (JSONException e) {}
            try { realname = json.getString("supplier_realname"); } catch (JSONException e) {}
            try { code = json.getString("supplier_code"); } catch (JSONException e) {}
            try { phone = json.getString("supplier_phone"); } catch (JSONException e) {}
            try { company = json.getString("supplier_company"); } catch (JSONException e) {}
            try { email = json.getString("supplier_email"); } catch (JSONException e) {}
            try { address1 = json.getString("supplier_address1"); } catch (JSONException e) {}
            try { address2 = json.getString("supplier_address2"); } catch (JSONException e) {}
            try { address3 = json.getString("supplier_address3"); } catch (JSONException e) {}
            try { address4 = json.getString("supplier_address4"); } catch (JSONException e) {}
            try { address5 = json.getString("supplier_address5"); } catch (JSONException e) {}
            // supplier_timestamp is read last and without an inner try. When it is absent, the
            // outer catch ends parsing with timestamp left at 0.
            timestamp = json.getInt("supplier_timestamp");
        } catch (JSONException e) {}
    }

    public void setId (String value) { id = value; }
    public String getId () { return id; }
    public void setUxid (String value) { uxid = value; }
    public String getUxid () { return uxid; }
    /**
     * Strips every single quote, so "a'b" becomes "ab". A null argument throws
     * NullPointerException from replace.
     */
    public void setRealname (String value) { realname = value.replace("'", ""); }
    public String getRealname () { return realname; }
    public void setCode (String value) { code = value.replace("'", ""); }
    public String getCode () { return code; }
    public void setPhone (String value) { phone = value.replace("'", ""); }
    public String getPhone () { return phone; }
    public void setCompany (String value) { company = value.replace("'", ""); }
    public String getCompany () { return company; }
    public void setEmail (String value) { email = value.replace("'", ""); }
    public String getEmail () { return email; }
    /**
     * The address setters keep quotes, unlike the five setters above.
     */
    public void setAddress1 (String value) { address1 = value; }
    public String getAddress1 () { return address1; }
    public void setAddress2 (String value) { address2 = value; }
    public String getAddress2 () { return address2; }
    public void setAddress3 (String value) { address3 = value; }
    public String getAddress3 () { return address3; }
    public void setAddress4 (String value) { address4 = value; }
    public String getAddress4 () { return address4; }
    public void setAddress5 (String value) { address5 = value; }
    public String getAddress5 () { return address5; }
    public void setTimestamp (int value) {timestamp = value; }
    public int getTimestamp () { return timestamp; }

    /**
     * Writes the same thirteen keys the string constructor reads, so getString output parses back
     * to equal fields. A put failure is swallowed, and the later keys are omitted.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("supplier_id", id);
            json.put("supplier_uxid", uxid);
            json.put("supplier_realname", realname);
            json.put("supplier_code", code);
            json.put("supplier_phone", phone);
            json.put("supplier_company", company);
            json.put("supplier_email", email);
            json.put("supplier_address1", address1);
            json.put("supplier_address2", address2);
            json.put("supplier_address3", address3);
            json.put("supplier_address4", address4);
            json.put("supplier_address5", address5);
            json.put("supplier_timestamp", timestamp);
        } catch (JSONException e) {}
        return json;
    }

    public String getString() { return toJSON().toString(); }

}
