/*
 * Holds one category record and converts it to and from a flat JSON object keyed category_id,
 * category_uxid, category_name and category_default. toJSON and the string constructor use the
 * same keys, so new Category(cat.getString()) restores all four fields.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private String id = "";
    private String uxid = "";
    private String name = "";
    private String isdefault = "0";


    public Category(){
        uxid = TimeFunc.generateId("CAT");
    }

    /**
     * A missing or unreadable key leaves its field at its initial value. category_default is read
     * last without its own guard, so if it fails the outer catch still keeps the earlier fields.
     * Unparseable text leaves uxid empty, not generated.
     */
    public Category(String jsonString){
        try {
            JSONObject jObj = new JSONObject(jsonString);
            try { id = jObj.getString("category_id"); } catch(JSONException e){ }
            try { uxid = jObj.getString("category_uxid"); } catch(JSONException e){ }
            try { name = jObj.getString("category_name"); } catch(JSONException e){ }
            isdefault = jObj.getString("category_default");
        }
        catch (JSONException ee){}
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    /**
     * Strips single quotes, so "Makanan 'Ringan'" becomes "Makanan Ringan". A null name throws
     * NullPointerException.
     */
    public void setName(String name) { this.name = name.replace("'",""); }
    public String getName() { return this.name; }
    public void setDefault(String isdefault) { this.isdefault = isdefault; }
    public String getDefault() { return this.isdefault; }


    public JSONObject toJSON(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("category_id",id);
            jObj.put("category_uxid",uxid);
            jObj.put("category_name",name);
            jObj.put("category_default",isdefault);
        }
        catch (JSONException e){}
        return jObj;
    }

    public String getString(){
        return toJSON().toString();
    }

}
