/*
 * Holds one payment record carrying a hutang_uxid string, the paying operator, a double nilai and
 * broken-out date strings. It converts the record to and from a flat JSON object with
 * bayar_-prefixed keys. The no-argument constructor and setTimestamp both derive day, month, year
 * and date from the timestamp through TimeFunc, while the JSON constructor and the individual date
 * setters store strings as given. A later setTimestamp call therefore overwrites any date parts
 * set before it.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class HutangBayar {

    private String id          = "";
    private String uxid        = "";
    private String hutang_uxid = "";
    private String operator_uxid     = "";
    private String operator_username = "";
    private double nilai = 0.0;
    private String day         = "";
    private String month       = "";
    private String year        = "";
    private String date        = "";
    private int    timestamp   = 0;

    /**
     * Takes the uxid from TimeFunc.generateId with the "BHTG" argument. It reads the clock once
     * and derives all four date strings from that value.
     */
    public HutangBayar() {
        this.uxid      = TimeFunc.generateId("BHTG");
        this.timestamp = TimeFunc.getTimestamp();
        day     = TimeFunc.getDay(this.timestamp);
        month   = TimeFunc.getMonth(this.timestamp);
        year    = TimeFunc.getYear(this.timestamp);
        date    = TimeFunc.getDateTime(this.timestamp);
    }

    /**
     * Each key is read in its own try block, so a missing or unreadable key leaves only that field
     * at its default, and text that fails to parse leaves everything at its default. The date
     * strings are taken as stored, not recomputed from bayar_timestamp.
     */
    public HutangBayar(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            try { id                  = obj.getString("bayar_id"); } catch (JSONException e) { }
            try { uxid                = obj.getString("bayar_uxid"); } catch (JSONException e) { }
            try { hutang_uxid         = obj.getString("bayar_hutang_uxid"); } catch (JSONException e) { }
            try { operator_uxid       = obj.getString("bayar_operator_uxid"); } catch (JSONException e) { }
            try { operator_username   = obj.getString("bayar_operator_username"); } catch (JSONException e) { }
            try { nilai               = obj.getDouble("bayar_nilai"); } catch (JSONException e) { }
            try { day                 = obj.getString("bayar_day");   } catch (JSONException e) { }
            try { month               = obj.getString("bayar_month"); } catch (JSONException e) { }
            try { year                = obj.getString("bayar_year");  } catch (JSONException e) { }
            try { date                = obj.getString("bayar_date");  } catch (JSONException e) { }
            // As the last statement, a failure here skips only this assignment through the outer
            // catch, so timestamp stays 0.
            this.timestamp = obj.getInt("bayar_timestamp");

        } catch (JSONException ignored) { }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setHutangUxid(String hutang_uxid) {
        this.hutang_uxid = hutang_uxid;
    }

    public String getHutangUxid() {
        return this.hutang_uxid;
    }

    public void setOperatorUxid(String operator_uxid) {
        this.operator_uxid = operator_uxid;
    }

    public String getOperatorUxid() {
        return this.operator_uxid;
    }

    public void setOperatorUsername(String operator_username) {
        this.operator_username = operator_username;
    }

    public String getOperatorUsername() {
        return this.operator_username;
    }

    public void setNilai(double nilai) {
        this.nilai = nilai;
    }

    public double getNilai() {
        return this.nilai;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return this.day;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return this.month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return this.year;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Unlike the plain date setters, this re-derives day, month, year and date from the new
     * timestamp and replaces their earlier values.
     */
    public void setTimestamp(int timestamp) {
       this.timestamp = timestamp;
       this.day     = TimeFunc.getDay(timestamp);
       this.month   = TimeFunc.getMonth(timestamp);
       this.year    = TimeFunc.getYear(timestamp);
       this.date    = TimeFunc.getDateTime(timestamp);
    }

    public int getTimestamp() {
        return this.timestamp;
    }


    /**
     * Writes the same set of keys the String constructor reads. The order differs, but lookups are
     * by key, so getString output can be passed to HutangBayar(String).
     */
    public JSONObject toJSON() {

        JSONObject obj = new JSONObject();
        try {

            obj.put("bayar_id",               this.id);
            obj.put("bayar_uxid",             this.uxid);
            obj.put("bayar_nilai",            this.nilai);
            obj.put("bayar_operator_uxid",    this.operator_uxid);
            obj.put("bayar_operator_username", this.operator_username);
            obj.put("bayar_hutang_uxid",       this.hutang_uxid);
            obj.put("bayar_day",           this.day);
            obj.put("bayar_month",         this.month);
            obj.put("bayar_year",          this.year);
            obj.put("bayar_date",          this.date);
            obj.put("bayar_timestamp",     this.timestamp);

        } catch (JSONException ignored) {  }

        return obj;
    }

    public String getString() {
        return toJSON().toString();
    }


}
