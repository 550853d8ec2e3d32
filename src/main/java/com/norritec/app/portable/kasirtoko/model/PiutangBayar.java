/*
 * Holds one record that pairs a double nilai with a piutang_uxid string and operator details, and
 * converts it to and from a flat JSON object whose keys carry the prefix "bayar_". A new object
 * gets a generated uxid with prefix "BPIU" and the current timestamp, and day, month, year and
 * date are derived from it. The JSON constructor reads the keys toJSON writes and keeps declared
 * defaults for any key it cannot read. Nothing here checks piutang_uxid against any Piutang.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class PiutangBayar {
    private String id = "";
    private String uxid = "";
    private String piutang_uxid = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private double nilai = 0;
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    private int timestamp = 0;


    /**
     * A single clock reading feeds timestamp and all four date strings, so they describe the same
     * instant.
     */
    public PiutangBayar() {
        uxid = TimeFunc.generateId("BPIU");
        timestamp = TimeFunc.getTimestamp();

        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
        date = TimeFunc.getDateTime(timestamp);
    }

    /**
     * Each key is read inside its own try, so a missing key only leaves that field at its default.
     * Text that is not a JSON object leaves every field at its declared default, including an
     * empty uxid.
     */
    public PiutangBayar(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            try {this.id = jo.getString("bayar_id"); } catch (JSONException ignored) {}
            try {this.uxid = jo.getString("bayar_uxid"); } catch (JSONException ignored) {}
            try {this.piutang_uxid = jo.getString("bayar_piutang_uxid"); } catch (JSONException ignored) {}
            try {this.operator_uxid = jo.getString("bayar_operator_uxid"); } catch (JSONException ignored) {}
            try {this.operator_username = jo.getString("bayar_operator_username"); } catch (JSONException ignored) {}
            try {this.nilai = jo.getDouble("bayar_nilai"); } catch (JSONException ignored) {}
            try {this.day = jo.getString("bayar_day"); } catch (JSONException ignored) {}
            try {this.month = jo.getString("bayar_month"); } catch (JSONException ignored) {}
            try {this.year = jo.getString("bayar_year"); } catch (JSONException ignored) {}
            try {this.date = jo.getString("bayar_date"); } catch (JSONException ignored) {}
            // This last read has no inner try; if bayar_timestamp is missing, the outer catch
            // leaves timestamp at 0. The date strings read above are not recomputed from this
            // value.
            this.timestamp = jo.getInt("bayar_timestamp");
        } catch (JSONException ignored) {}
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

    public void setPiutangUxid(String piutang_uxid) {
        this.piutang_uxid = piutang_uxid;
    }
    public String getPiutangUxid() {
        return piutang_uxid;
    }

    public void setOperatorUxid(String operator_uxid) {
        this.operator_uxid = operator_uxid;
    }
    public String getOperatorUxid() {
        return operator_uxid;
    }

    public void setOperatorUsername(String operator_username) {
        this.operator_username = operator_username;
    }
    public String getOperatorUsername() {
        return operator_username;
    }

    public void setNilai(double nilai) {
        this.nilai = nilai;
    }
    public double getNilai() {
        return nilai;
    }

    public void setDay(String day) {
        this.day = day;
    }
    public String getDay() {
        return day;
    }

    public void setMonth(String month) {
        this.month = month;
    }
    public String getMonth() {
        return month;
    }

    public void setYear(String year) {
        this.year = year;
    }
    public String getYear() {
        return year;
    }

    public void setDate(String date) {
        this.date = date;
    }
    public String getDate() {
        return date;
    }

    /**
     * Rebuilds day, month, year and date from the new value, overwriting anything set through
     * their own setters.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Keys are written in a different order from the fields, which is harmless because JSON object
     * keys are unordered. A NaN or infinite nilai makes put throw right after bayar_uxid, so every
     * later key, including bayar_timestamp, is left out.
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("bayar_id", id);
            jo.put("bayar_uxid", uxid);
            jo.put("bayar_nilai", nilai);
            jo.put("bayar_operator_uxid", operator_uxid);
            jo.put("bayar_operator_username", operator_username);
            jo.put("bayar_piutang_uxid", piutang_uxid);
            jo.put("bayar_day", day);
            jo.put("bayar_month", month);
            jo.put("bayar_year", year);
            jo.put("bayar_date", date);
            jo.put("bayar_timestamp", timestamp);
        } catch (JSONException ignored) {}
        return jo;
    }

    public String getString() {
        return this.toJSON().toString();
    }
}
