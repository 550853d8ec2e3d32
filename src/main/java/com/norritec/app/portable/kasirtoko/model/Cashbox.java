/*
 * Holds one cashbox record and converts it to and from a flat JSON object keyed cashbox_id,
 * cashbox_uxid, cashbox_name and cashbox_default. toJSON and the string constructor use the same
 * keys, so new Cashbox(box.getString()) restores all four fields.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Cashbox {

    private String id = "";
    private String uxid = "";
    private String name = "";
    private String isdefault = "0";


    public Cashbox(){
        uxid = TimeFunc.generateId("CBX");
    }

    /**
     * A missing or unreadable key leaves its field at its initial value. cashbox_default is read
     * last without its own guard, so if it fails the outer catch still keeps the earlier fields.
     * Unparseable text leaves uxid empty, not generated.
     */
    public Cashbox(String jsonString){
        try {
            JSONObject jObj = new JSONObject(jsonString);
            try { id = jObj.getString("cashbox_id"); } catch(JSONException e){ }
            try { uxid = jObj.getString("cashbox_uxid"); } catch(JSONException e){ }
            try { name = jObj.getString("cashbox_name"); } catch(JSONException e){ }
            isdefault = jObj.getString("cashbox_default");
        }
        catch (JSONException ee){}
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    /**
     * Strips single quotes, so "Kas 'A'" becomes "Kas A". A null name throws NullPointerException.
     */
    public void setName(String name) { this.name = name.replace("'",""); }
    public String getName() { return this.name; }
    public void setDefault(String isdefault) { this.isdefault = isdefault; }
    public String getDefault() { return this.isdefault; }


    public JSONObject toJSON(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("cashbox_id",id);
            jObj.put("cashbox_uxid",uxid);
            jObj.put("cashbox_name",name);
            jObj.put("cashbox_default",isdefault);
        }
        catch (JSONException e){}
        return jObj;
    }

    public String getString(){
        return toJSON().toString();
    }

}
