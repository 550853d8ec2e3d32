/*
 * Holds a named pattern string and converts it to and from a JSON object with the keys regex_name
 * and regex_value. toJSON and getString produce text that the string constructor reads back into
 * the same two fields.
 */
package com.norritec.app.portable.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Regex {

    private String name = "";
    private String value = "";

    public Regex() {
    }
    public Regex(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { name = json.getString("regex_name"); } catch (JSONException e) {}
            // If regex_value is missing, parsing jumps to the outer catch and value stays empty,
            // while a name read just before is kept.
            value = json.getString("regex_value");
        } catch (JSONException e) {}
     }

    public void setName (String value) { name = value; }
    public String getName () { return name; }
    public void setValue (String value) { this.value = value; }
    public String getValue () { return value; }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("regex_name", name);
            json.put("regex_value", value);
        } catch (JSONException e) {}
        return json;
    }

    public String getString() { return toJSON().toString(); }

}
