/*
 * Holds a product category id and name, built either fresh or from a JSON string with the keys
 * product_category_uxid and product_category_name. It has no writer back to JSON.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCategory {

    private String uxid = "";
    private String name = "";

    public StoreCategory() {
        this.uxid = TimeFunc.generateId("CAT");
    }
    /**
     * Unlike the no-argument constructor, this one never generates an id, so a missing
     * product_category_uxid leaves uxid empty.
     */
    public StoreCategory(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            try { uxid = json.getString("product_category_uxid"); } catch (JSONException e) {}
            name = json.getString("product_category_name");
        } catch (JSONException e) {}
     }

    public void setUxid (String value) {
        uxid = value;
    }
    public String getUxid () {
        return uxid;
    }
    public void setName (String value) {
        name = value;
    }
    public String getName () {
        return name;
    }

}
