/*
 * Holds one customer record: realname, code, phone, company, email, five address lines and a
 * timestamp. It converts the record to and from a JSON object keyed customer_. toJSON and the
 * string constructor share keys, so new Customer(c.getString()) restores every field. The
 * no-argument constructor only generates a uxid through TimeFunc.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer {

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
     * Stays 0 on a new Customer, because no constructor here reads the clock. Only setTimestamp or
     * customer_timestamp in JSON sets it.
     */
    private int timestamp = 0;

    public Customer(){
        uxid = TimeFunc.generateId("CST");
    }

    /**
     * A missing or unreadable key leaves its field as initialized. customer_timestamp is read last
     * without its own guard, so if it fails the earlier fields are kept and timestamp stays 0.
     * Values from JSON are stored as given, so single quotes that the setters would strip are kept
     * here. Unparseable text leaves uxid empty.
     */
    public Customer(String jsonString){
        try {
            JSONObject jObj = new JSONObject(jsonString);
            try { id = jObj.getString("customer_id"); } catch(JSONException e){ }
            try { uxid = jObj.getString("customer_uxid"); } catch(JSONException e){ }
            try { realname = jObj.getString("customer_realname"); } catch(JSONException e){ }
            try { code = jObj.getString("customer_code"); } catch(JSONException e){ }
            try { phone = jObj.getString("customer_phone"); } catch(JSONException e){ }
            try { company = jObj.getString("customer_company"); } catch(JSONException e){ }
            try { email = jObj.getString("customer_email"); } catch(JSONException e){ }
            try { address1 = jObj.getString("customer_address1"); } catch(JSONException e){ }
            try { address2 = jObj.getString("customer_address2"); } catch(JSONException e){ }
            try { address3 = jObj.getString("customer_address3"); } catch(JSONException e){ }
            try { address4 = jObj.getString("customer_address4"); } catch(JSONException e){ }
            try { address5 = jObj.getString("customer_address5"); } catch(JSONException e){ }
            timestamp = jObj.getInt("customer_timestamp");
        }
        catch (JSONException ee){}
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    /**
     * The setters for realname, code, phone, company and email strip single quotes, so "Toko
     * 'Maju'" becomes "Toko Maju". Passing null to any of them throws NullPointerException.
     */
    public void setRealname(String realname) { this.realname = realname.replace("'",""); }
    public String getRealname() { return this.realname; }
    public void setCode(String code) { this.code = code.replace("'",""); }
    public String getCode() { return this.code; }
    public void setPhone(String phone) { this.phone = phone.replace("'",""); }
    public String getPhone() { return this.phone; }
    public void setCompany(String company) { this.company = company.replace("'",""); }
    public String getCompany() { return this.company; }
    public void setEmail(String email) { this.email = email.replace("'",""); }
    public String getEmail() { return this.email; }
    /**
     * The address setters store text unchanged, quotes included, and accept null. JSONObject.put
     * with a null value leaves the key out, so that address reads back as empty through the string
     * constructor.
     */
    public void setAddress1(String address1) { this.address1 = address1; }
    public String getAddress1() { return this.address1; }
    public void setAddress2(String address2) { this.address2 = address2; }
    public String getAddress2() { return this.address2; }
    public void setAddress3(String address3) { this.address3 = address3; }
    public String getAddress3() { return this.address3; }
    public void setAddress4(String address4) { this.address4 = address4; }
    public String getAddress4() { return this.address4; }
    public void setAddress5(String address5) { this.address5 = address5; }
    public String getAddress5() { return this.address5; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }

    /**
     * Writes all thirteen fields. None of them is a double, so no put here can fail on a
     * non-finite number.
     */
    public JSONObject toJSON(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("customer_id",id);
            jObj.put("customer_uxid",uxid);
            jObj.put("customer_realname",realname);
            jObj.put("customer_code",code);
            jObj.put("customer_phone",phone);
            jObj.put("customer_company",company);
            jObj.put("customer_email",email);
            jObj.put("customer_address1",address1);
            jObj.put("customer_address2",address2);
            jObj.put("customer_address3",address3);
            jObj.put("customer_address4",address4);
            jObj.put("customer_address5",address5);
            jObj.put("customer_timestamp",timestamp);
        }
        catch (JSONException e){}
        return jObj;
    }

    public String getString(){
        return toJSON().toString();
    }

}
