/*
 * Carries one service record (code, name, API endpoint and credentials, a balance and two flag
 * strings) and moves it to and from JSON. The string constructor reads each srv_ key into the
 * matching field, and toJSON writes the same keys back. So new Srv(s.getString()) restores every
 * field, and keys absent from the input leave the declared defaults.
 */
package com.norritec.app.portable.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Srv {

    private String code = "";
    private String name = "";
    private String api_url = "";
    private String api_userid = "";
    private String api_key = "";
    private String api_secret = "";
    private double saldo = 0d;
    /**
     * The flags are strings that default to "0", and nothing here checks their content.
     */
    private String available = "0";
    private String active = "0";

    public Srv() {
    }
    /**
     * Input that is not a JSON object leaves every default in place. Each optional key is read in
     * its own try, so one absent or mistyped key does not stop the rest.
     */
    public Srv(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { code = json.getString("srv_code"); } catch (JSONException e) {}
            try { name = json.getString("srv_name"); } catch (JSONException e) {}
            try { api_url = json.getString("srv_api_url"); } catch (JSONException e) {}
            try { api_userid = json.getString("srv_api_userid"); } catch (JSONException e) {}
            try { api_key = json.getString("srv_api_key"); } catch (JSONException e) {}
            try { api_secret = json.getString("srv_api_secret"); } catch (JSONException e) {}
            try { saldo = json.getDouble("srv_saldo"); } catch (JSONException e) {}
            try { available = json.getString("srv_available"); } catch (JSONException e) {}
            // This read is unguarded. An absent srv_active reaches the outer catch, which skips
            // only this line because it is the last read.
            active = json.getString("srv_active");
        } catch (JSONException e) {}
     }

    public void setCode (String value) { code = value; }
    public String getCode () { return code; }
    public void setName (String value) { name = value; }
    public String getName () { return name; }
    public void setApiUrl (String value) { api_url = value; }
    public String getApiUrl () { return api_url; }
    public void setApiUserid (String value) { api_userid = value; }
    public String getApiUserid () { return api_userid; }
    public void setApiKey (String value) { api_key = value; }
    public String getApiKey () { return api_key; }
    public void setApiSecret (String value) { api_secret = value; }
    public String getApiSecret () { return api_secret; }
    public void setSaldo (double value) { saldo = value; }
    /**
     * Returns the primitive balance boxed, so the result is never null.
     */
    public Double getSaldo () { return saldo; }
    public void setAvailable (String value) {available = value; }
    public String getAvailable () {return available; }
    public void setActive (String value) { active = value; }
    public String getActive () { return active; }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("srv_code", code);
            json.put("srv_name", name);
            json.put("srv_api_url", api_url);
            json.put("srv_api_userid", api_userid);
            json.put("srv_api_key", api_key);
            json.put("srv_api_secret", api_secret);
            // org.json rejects a NaN or infinite double here. The catch then swallows the
            // exception, and srv_available and srv_active are left out.
            json.put("srv_saldo", saldo);
            json.put("srv_available", available);
            json.put("srv_active", active);
        } catch (JSONException e) {}
        return json;
    }

    public String getString() { return toJSON().toString(); }

}
