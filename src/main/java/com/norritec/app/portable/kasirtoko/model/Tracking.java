/*
 * Records one tracked entry (a type, its own uxid, the uxid of a referenced record, a value and a
 * profit, a note and coordinates) with its time, and converts it to and from JSON under tracking_
 * keys. The time is held twice: as an int timestamp and as day, month, year and date strings that
 * TimeFunc derives from it. The no-argument constructor and setTimestamp keep the two in step. The
 * string constructor and the separate day, month, year and date setters do not.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {
    //TRACKING-TYPE, DOC-UXID, VALUE, PROFIT, DAY, MONTH, YEAR, DATE, TIMESTAMP

    private String id = "";
    private String type = "";
    private String uxid = "";
    private String reference_uxid = "";
    /**
     * value and profit are independent doubles, and nothing here computes one from the other.
     */
    private double value = 0d;
    private double profit = 0d;
    /**
     * These four strings are derived from timestamp by TimeFunc whenever the no-argument
     * constructor or setTimestamp runs.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    private int timestamp = 0;
    private String note = "";
    private String latitude = "0";
    private String longitude = "0";

    /**
     * Reads the clock once and derives all four date strings from that single timestamp, so they
     * cannot fall on either side of a day boundary.
     */
    public Tracking() {
        this.uxid = TimeFunc.generateId("TRK");
        this.timestamp = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }
    /**
     * Takes day, month, year and date as stored rather than recomputing them, so they match the
     * timestamp only if the writer kept them in step. Absent keys leave those strings empty and
     * timestamp at 0.
     */
    public Tracking(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { id = json.getString("tracking_id"); } catch (JSONException e) {}
            try { type = json.getString("tracking_type"); } catch (JSONException e) {}
            try { uxid = json.getString("tracking_uxid"); } catch (JSONException e) {}
            try { reference_uxid = json.getString("tracking_reference_uxid"); } catch (JSONException e) {}
            try { value = json.getDouble("tracking_value"); } catch (JSONException e) {}
            try { profit = json.getDouble("tracking_profit"); } catch (JSONException e) {}
            try { day = json.getString("tracking_day"); } catch (JSONException e) {}
            try { month = json.getString("tracking_month"); } catch (JSONException e) {}
            try { year = json.getString("tracking_year"); } catch (JSONException e) {}
            try { date = json.getString("tracking_date"); } catch (JSONException e) {}
            try { timestamp = json.getInt("tracking_timestamp"); } catch (JSONException e) {}
            try { note = json.getString("tracking_note"); } catch (JSONException e) {}
            try { latitude = json.getString("tracking_latitude"); } catch (JSONException e) {}
            // This is the last read and has no inner try. When tracking_longitude is absent, the
            // outer catch keeps the default "0".
            longitude = json.getString("tracking_longitude");
        } catch (JSONException e) {}
     }

    public void setId (String value) { id = value; }
    public String getId() { return id; }
    public void setType (String value) { type = value; }
    public String getType() { return type; }
    public void setUxid (String value) { uxid = value; }
    public String getUxid() { return uxid; }
    public void setReferenceUxid (String value) { reference_uxid = value; }
    public String getReferenceUxid () { return reference_uxid; }
    public void setValue (double value) { this.value = value; }
    public double getValue () { return value; }
    public void setProfit (double value) { this.profit = value; }
    public double getProfit () { return profit; }
    /**
     * A value set directly here is overwritten by the next setTimestamp, so call setTimestamp
     * first when both are needed.
     */
    public void setDay (String value) { this.day = value; }
    public String getDay () { return day; }
    public void setMonth (String value) { this.month = value; }
    public String getMonth () { return month; }
    public void setYear (String value) { this.year = value; }
    public String getYear () { return year; }
    public void setDate (String value) { this.date = value; }
    public String getDate () { return date; }
    /**
     * Recomputes the four date strings from the new value so they stay consistent with it.
     */
    public void setTimestamp (int value) {
        this.timestamp = value;
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }
    public int getTimestamp () { return timestamp; }
    public void setNote (String value) { this.note = value; }
    public String getNote () { return note; }
    public void setLatitude (String value) { this.latitude = value; }
    public String getLatitude () { return latitude; }
    public void setLongitude (String value) { this.longitude = value; }
    public String getLongitude () { return longitude; }

    /**
     * Writes the stored date strings as they are. A put that throws, such as org.json rejecting a
     * NaN value or profit, is swallowed, and the later keys are omitted.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("tracking_id", id);
            json.put("tracking_type", type);
            json.put("tracking_uxid", uxid);
            json.put("tracking_reference_uxid", reference_uxid);
            json.put("tracking_value", value);
            json.put("tracking_profit", profit);
            json.put("tracking_day", day);
            json.put("tracking_month", month);
            json.put("tracking_year", year);
            json.put("tracking_date", date);
            json.put("tracking_timestamp", timestamp);
            json.put("tracking_note", note);
            json.put("tracking_latitude", latitude);
            json.put("tracking_longitude", longitude);
        } catch (JSONException e) {}
        return json;
    }

    public String getString() { return toJSON().toString(); }

}
