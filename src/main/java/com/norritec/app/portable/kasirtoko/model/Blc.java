/*
 * Holds one balance entry: an account type and uxid, debit, credit, amount and last_amount
 * figures, and a reference code and uxid, stamped with a timestamp and its date parts. A new entry
 * takes one timestamp and derives date, day, month and year from that same value through TimeFunc,
 * so the parts agree with each other. An entry built from JSON takes those parts from the string
 * instead and does not recompute them. Keys are prefixed with "blc_", and the value field travels
 * under "blc_amount".
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Blc {

    private String uxid = "";
    private String number = "";
    private String account_type = "";
    private String account_uxid = "";
    private String type = "";
    private double debit = 0;
    private double credit = 0;
    /**
     * Named value, but exposed as getAmount/setAmount and stored under the JSON key blc_amount; a
     * JSON key named after this field is never read or written.
     */
    private double value = 0;
    private double last_amount = 0;
    private String reference_code = "";
    private String reference_uxid = "";
    private String detail = "";
    private String date = "";
    private String day = "";
    private String month = "";
    private String year = "";
    private int timestamp = 0;

    /**
     * The timestamp is read once and passed to each TimeFunc call, so date, day, month and year
     * all describe that single moment.
     */
    public Blc(){
        uxid = TimeFunc.generateId("BLC");
        timestamp = TimeFunc.getTimestamp();
        date = TimeFunc.getDate(timestamp);
        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
    }

    // Constructor from JSON
    public Blc(String json){
        // Invalid JSON leaves every field at its default, with uxid empty and the date parts
        // blank, because the no-arg constructor isn't run here. A missing blc_timestamp only skips
        // that last read.
        try {
            JSONObject jo = new JSONObject(json);
            try{ uxid = jo.getString("blc_uxid"); } catch (JSONException jex){}
            try{ number = jo.getString("blc_number"); } catch (JSONException jex){}
            try{ account_type = jo.getString("blc_account_type"); } catch (JSONException jex){}
            try{ account_uxid = jo.getString("blc_account_uxid"); } catch (JSONException jex){}
            try{ type = jo.getString("blc_type"); } catch (JSONException jex){}
            try{ debit = jo.getDouble("blc_debit"); } catch (JSONException jex){}
            try{ credit = jo.getDouble("blc_credit"); } catch (JSONException jex){}
            // Read from blc_amount into value, matching the key toJSON writes.
            try{ value = jo.getDouble("blc_amount"); } catch (JSONException jex){}
            try{ last_amount = jo.getDouble("blc_last_amount"); } catch (JSONException jex){}
            try{ reference_code = jo.getString("blc_reference_code"); } catch (JSONException jex){}
            try{ reference_uxid = jo.getString("blc_reference_uxid"); } catch (JSONException jex){}
            try{ detail = jo.getString("blc_detail"); } catch (JSONException jex){}
            try{ date = jo.getString("blc_date"); } catch (JSONException jex){}
            try{ day = jo.getString("blc_day"); } catch (JSONException jex){}
            try{ month = jo.getString("blc_month"); } catch (JSONException jex){}
            try{ year = jo.getString("blc_year"); } catch (JSONException jex){}
            timestamp = jo.getInt("blc_timestamp");
        } catch (JSONException e) {}
    }

    public void setUxid(String v){
        this.uxid = v;
    }
    public String getUxid(){
        return this.uxid;
    }

    public void setNumber(String v){
        this.number = v;
    }
    public String getNumber(){
        return this.number;
    }

    public void setAccountType(String v){
        this.account_type = v;
    }
    public String getAccountType(){
        return this.account_type;
    }

    public void setAccountUxid(String v){
        this.account_uxid = v;
    }
    public String getAccountUxid(){
        return this.account_uxid;
    }

    public void setType(String v){
        this.type = v;
    }
    public String getType(){
        return this.type;
    }

    /**
     * Takes a boxed Double that is unboxed into the double field, so passing null throws
     * NullPointerException; setCredit and setLastAmount behave the same way.
     */
    public void setDebit(Double v){
        this.debit = v;
    }
    /**
     * Autoboxes the double field, so the result is never null.
     */
    public Double getDebit(){
        return this.debit;
    }

    public void setCredit(Double v){
        this.credit = v;
    }
    public Double getCredit(){
        return this.credit;
    }

    /**
     * Takes a primitive, unlike setDebit and setCredit, so a null can't reach it.
     */
    public void setAmount(double v){
        this.value = v;
    }
    public double getAmount(){
        return this.value;
    }

    public void setLastAmount(Double v){
        this.last_amount = v;
    }
    public Double getLastAmount(){
        return this.last_amount;
    }

    public void setReferenceCode(String v){
        this.reference_code = v;
    }
    public String getReferenceCode(){
        return this.reference_code;
    }

    public void setReferenceUxid(String v){
        this.reference_uxid = v;
    }
    public String getReferenceUxid(){
        return this.reference_uxid;
    }

    public void setDetail(String v){
        this.detail = v;
    }
    public String getDetail(){
        return this.detail;
    }

    /**
     * Overwriting date does not update day, month, year or timestamp; each part is set
     * independently.
     */
    public void setDate(String v){
        this.date = v;
    }
    public String getDate(){
        return this.date;
    }

    public void setDay(String v){
        this.day = v;
    }
    public String getDay(){
        return this.day;
    }

    public void setMonth(String v){
        this.month = v;
    }
    public String getMonth(){
        return this.month;
    }

    public void setYear(String v){
        this.year = v;
    }
    public String getYear(){
        return this.year;
    }

    public void setTimestamp(int v){
        this.timestamp = v;
    }
    public int getTimestamp(){
        return this.timestamp;
    }

    /**
     * Writes the fields under the keys the JSON constructor reads. A non-finite debit, credit,
     * amount or last amount makes put throw, and the object ends before that key.
     */
    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("blc_uxid", this.uxid);
            jo.put("blc_number", this.number);
            jo.put("blc_account_type", this.account_type);
            jo.put("blc_account_uxid", this.account_uxid);
            jo.put("blc_type", this.type);
            jo.put("blc_debit", this.debit);
            jo.put("blc_credit", this.credit);
            jo.put("blc_amount", this.value);
            jo.put("blc_last_amount", this.last_amount);
            jo.put("blc_reference_code", this.reference_code);
            jo.put("blc_reference_uxid", this.reference_uxid);
            jo.put("blc_detail", this.detail);
            jo.put("blc_date", this.date);
            jo.put("blc_day", this.day);
            jo.put("blc_month", this.month);
            jo.put("blc_year", this.year);
            jo.put("blc_day", this.day);
            jo.put("blc_timestamp", this.timestamp);
        } catch(JSONException je){
        }
        return jo;
    }

    /**
     * Compact JSON text, accepted back by the String constructor.
     */
    public String getString(){
        return this.toJSON().toString();
    }
}
