/*
 * Holds one cash movement record: cashbox and operator identity, free-text detail, a reference
 * uxid, three amounts, and a timestamp with day, month, year and date strings. The no-argument
 * constructor stamps the current time through TimeFunc and fills the date strings from it, and
 * setTimestamp repeats that derivation. The string constructor and toJSON copy every field through
 * keys prefixed cashflow_ and derive nothing, so new Cashflow(flow.getString()) restores all
 * nineteen fields when the amounts are finite.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Cashflow {

    private String id = "";
    private String uxid = "";
    private String type = "";
    private String flow = "";
    private String cashbox_uxid = "";
    private String cashbox_name = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String detail = "";
    private String reference_uxid = "";
    /**
     * The three amounts are independent doubles. This class never computes value from in and out.
     */
    private double in =0;
    private double out =0;
    private double value =0;
    /**
     * Only the no-argument constructor and setTimestamp derive day, month, year and date from
     * timestamp. The individual setters and the JSON constructor store them as given, so they can
     * disagree with timestamp.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    /**
     * Stored as an int, so toJSON writes a JSON integer and the string constructor reads it back
     * with getInt.
     */
    private int timestamp = 0;

    public Cashflow(){
        uxid = TimeFunc.generateId("CFL");
        timestamp = TimeFunc.getTimestamp();
        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
        date = TimeFunc.getDateTime(timestamp);
    }

    /**
     * Every key except cashflow_timestamp has its own try, so a missing or unreadable key leaves
     * that field at its initializer, with amounts at 0. cashflow_timestamp is read last. If it
     * fails, the outer catch keeps the fields already read and timestamp stays 0. The date strings
     * are taken from JSON as they are, not recomputed. Unparseable text leaves uxid empty and
     * timestamp 0.
     */
    public Cashflow(String jsonString){
        try {
            JSONObject jObj = new JSONObject(jsonString);
            try { id = jObj.getString("cashflow_id"); } catch(JSONException e){ }
            try { uxid = jObj.getString("cashflow_uxid"); } catch(JSONException e){ }
            try { type = jObj.getString("cashflow_type"); } catch(JSONException e){ }
            try { flow = jObj.getString("cashflow_flow"); } catch(JSONException e){ }
            try { cashbox_uxid = jObj.getString("cashflow_cashbox_uxid"); } catch(JSONException e){ }
            try { cashbox_name = jObj.getString("cashflow_cashbox_name"); } catch(JSONException e){ }
            try { operator_uxid = jObj.getString("cashflow_operator_uxid"); } catch(JSONException e){ }
            try { operator_username = jObj.getString("cashflow_operator_username"); } catch(JSONException e){ }
            try { operator_realname = jObj.getString("cashflow_operator_realname"); } catch(JSONException e){ }
            try { detail = jObj.getString("cashflow_detail"); } catch(JSONException e){ }
            try { reference_uxid = jObj.getString("cashflow_reference_uxid"); } catch(JSONException e){ }
            try { in = jObj.getDouble("cashflow_in"); } catch(JSONException e){ }
            try { out = jObj.getDouble("cashflow_out"); } catch(JSONException e){ }
            try { value = jObj.getDouble("cashflow_value"); } catch(JSONException e){ }
            try { day = jObj.getString("cashflow_day"); } catch(JSONException e){ }
            try { month = jObj.getString("cashflow_month"); } catch(JSONException e){ }
            try { year = jObj.getString("cashflow_year"); } catch(JSONException e){ }
            try { date = jObj.getString("cashflow_date"); } catch(JSONException e){ }
            timestamp = jObj.getInt("cashflow_timestamp");
        }
        catch (JSONException ee){}
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setType(String type) { this.type = type; }
    public String getType() { return this.type; }
    public void setFlow(String flow) { this.flow = flow; }
    public String getFlow() { return this.flow; }
    public void setCashboxUxid(String cashbox_uxid) { this.cashbox_uxid = cashbox_uxid; }
    public String getCashboxUxid() { return this.cashbox_uxid; }
    public void setCashboxName(String cashbox_name) { this.cashbox_name = cashbox_name; }
    public String getCashboxName() { return this.cashbox_name; }
    public void setOperatorUxid(String operator_uxid) { this.operator_uxid = operator_uxid; }
    public String getOperatorUxid() { return this.operator_uxid; }
    public void setOperatorUsername(String operator_username) { this.operator_username = operator_username; }
    public String getOperatorUsername() { return this.operator_username; }
    public void setOperatorRealname(String operator_realname) { this.operator_realname = operator_realname; }
    public String getOperatorRealname() { return this.operator_realname; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getDetail() { return this.detail; }
    public void setReferenceUxid(String reference_uxid) { this.reference_uxid = reference_uxid; }
    public String getReferenceUxid() { return this.reference_uxid; }
    public void setIn(double in) { this.in = in; }
    public double getIn() { return this.in; }
    public void setOut(double out) { this.out = out; }
    public double getOut() { return this.out; }
    public void setValue(double value) { this.value = value; }
    public double getValue() { return this.value; }
    public void setDay(String day) { this.day = day; }
    public String getDay() { return this.day; }
    public void setMonth(String month) { this.month = month; }
    public String getMonth() { return this.month; }
    public void setYear(String year) { this.year = year; }
    public String getYear() { return this.year; }
    public void setDate(String date) { this.date = date; }
    public String getDate() { return this.date; }
    /**
     * Overwrites day, month, year and date from the new timestamp, so a value set earlier through
     * setDay, setMonth, setYear or setDate is lost. Call those setters after this one to keep an
     * override.
     */
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; day = TimeFunc.getDay(timestamp); month = TimeFunc.getMonth(timestamp); year = TimeFunc.getYear(timestamp); date = TimeFunc.getDateTime(timestamp); }
    public int getTimestamp() { return this.timestamp; }


    /**
     * Writes all nineteen fields under the keys the string constructor reads. JSONObject.put
     * rejects a NaN or infinite double with JSONException. The catch then returns the object
     * without that key and every key after it, including the date strings and timestamp.
     */
    public JSONObject toJSON(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("cashflow_id",id);
            jObj.put("cashflow_uxid",uxid);
            jObj.put("cashflow_type",type);
            jObj.put("cashflow_flow",flow);
            jObj.put("cashflow_cashbox_uxid",cashbox_uxid);
            jObj.put("cashflow_cashbox_name",cashbox_name);
            jObj.put("cashflow_operator_uxid",operator_uxid);
            jObj.put("cashflow_operator_username",operator_username);
            jObj.put("cashflow_operator_realname",operator_realname);
            jObj.put("cashflow_detail",detail);
            jObj.put("cashflow_reference_uxid",reference_uxid);
            jObj.put("cashflow_in",in);
            jObj.put("cashflow_out",out);
            jObj.put("cashflow_value",value);
            jObj.put("cashflow_day",day);
            jObj.put("cashflow_month",month);
            jObj.put("cashflow_year",year);
            jObj.put("cashflow_date",date);
            jObj.put("cashflow_timestamp",timestamp);
        }
        catch (JSONException e){}
        return jObj;
    }

    /**
     * Compact JSON text from toJSON, in the form the string constructor accepts.
     */
    public String getString(){
        return toJSON().toString();
    }

}
