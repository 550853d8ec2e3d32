/*
 * Holds a record made of a table name, a data string and an action string, plus no, id and uxid
 * identifiers and a timestamp, and converts it to and from JSON under task_ keys. A new Task gets
 * a uxid from TimeFunc.generateId with the prefix "TASK" and a timestamp from
 * TimeFunc.getTimestamp. A Task parsed from JSON takes both only from the input.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {

    private String no = "";
    /**
     * id defaults to "x" rather than empty, and the string constructor keeps "x" when task_id is
     * absent.
     */
    private String id = "x";
    private String uxid = "";
    private String table = "";
    /**
     * data is an opaque string that nothing here parses.
     */
    private String data = "";
    private String action = "";
    private int timestamp = 0;

    public Task() {
        this.uxid = TimeFunc.generateId("TASK");
        this.timestamp = TimeFunc.getTimestamp();
    }
    /**
     * A missing task_timestamp leaves timestamp at 0, not the current time, and a missing
     * task_uxid leaves uxid empty.
     */
    public Task(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { no = json.getString("task_no"); } catch (JSONException e) {}
            try { id = json.getString("task_id"); } catch (JSONException e) {}
            try { uxid = json.getString("task_uxid"); } catch (JSONException e) {}
            try { table = json.getString("task_table"); } catch (JSONException e) {}
            try { data = json.getString("task_data"); } catch (JSONException e) {}
            try { action = json.getString("task_action"); } catch (JSONException e) {}
            timestamp = json.getInt("task_timestamp");
        } catch (JSONException e) {}
     }

    public void setNo (String value) {
        no = value;
    }
    public String getNo () {
        return no;
    }
    public void setId (String value) {
        id = value;
    }
    public String getId () {
        return id;
    }
    public void setUxid (String value) {
        uxid = value;
    }
    public String getUxid () {
        return uxid;
    }
    public void setTable (String value) {
        table = value;
    }
    public String getTable () {
        return table;
    }
    public void setData (String value) {
        data = value;
    }
    public String getData () {
        return data;
    }
    public void setAction (String value) {
        action = value;
    }
    public String getAction () {
        return action;
    }
    public void setTimestamp (int value) { timestamp = value; }
    public int getTimestamp () { return timestamp; }

    /**
     * The keys match the ones the constructor reads, so getString output rebuilds the same seven
     * fields.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("task_no", no);
            json.put("task_id", id);
            json.put("task_uxid", uxid);
            json.put("task_table", table);
            json.put("task_data", data);
            json.put("task_action", action);
            json.put("task_timestamp", timestamp);
        } catch (JSONException e) {}
        return json;
    }

    public String getString() { return toJSON().toString(); }

}
