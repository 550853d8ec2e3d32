/*
 * Holds a branch login profile as string fields and converts it to and from JSON text whose keys
 * start with login_cabang_. A new profile gets its uxid from TimeFunc with the prefix "C". A
 * profile built from text reads each field from its key and keeps the field's default when that
 * key is absent. toJSON writes the fields back under the same keys and getString turns that object
 * into text, so text from getString can be passed back to the string constructor to rebuild a
 * profile with the same non-null values.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class CabangLoginDetail {
    private String cabang_uxid               = "";
    private String cabang_username           = "";
    private String cabang_name               = "";
    private String cabang_contact_name       = "";
    private String cabang_contact_phone      = "";
    private String cabang_max_upload_day     = "";
    private String cabang_msgid              = "";
    private String cabang_latitude           = "";
    private String cabang_longitude          = "";
    /**
     * The map coordinates start as the text "0" while every other field starts empty, so a profile
     * without map keys still returns "0" for both.
     */
    private String cabang_map_latitude       = "0";
    private String cabang_map_longitude      = "0";
    private String cabang_map_address        = "";

    /**
     * Only the uxid is filled here. Every other field keeps its initializer, so a fresh profile
     * serializes with empty strings and "0" map coordinates.
     */
    public CabangLoginDetail(){
        this.cabang_uxid                = TimeFunc.generateId("C");
    }

    /**
     * The text is parsed once, and each key is then read inside its own try, so a missing key
     * affects only its own field. If the text is not valid JSON, the outer catch swallows the
     * error and every field keeps its default, including an empty uxid, because this constructor
     * never generates one.
     */
    public CabangLoginDetail(String string_cabang){
        try {
            JSONObject json_cabang          = new JSONObject(string_cabang);
            try { this.cabang_uxid              = json_cabang.getString("login_cabang_uxid");               } catch (JSONException e) {}
            try { this.cabang_username          = json_cabang.getString("login_cabang_username");           } catch (JSONException e) {}
            try { this.cabang_name              = json_cabang.getString("login_cabang_name");               } catch (JSONException e) {}
            try { this.cabang_contact_name      = json_cabang.getString("login_cabang_contact_name");       } catch (JSONException e) {}
            try { this.cabang_contact_phone     = json_cabang.getString("login_cabang_contact_phone");      } catch (JSONException e) {}
            try { this.cabang_max_upload_day    = json_cabang.getString("login_cabang_max_upload_day");     } catch (JSONException e) {}
            try { this.cabang_msgid             = json_cabang.getString("login_cabang_msgid");              } catch (JSONException e) {}
            try { this.cabang_latitude          = json_cabang.getString("login_cabang_latitude");           } catch (JSONException e) {}
            try { this.cabang_longitude         = json_cabang.getString("login_cabang_longitude");          } catch (JSONException e) {}
            try { this.cabang_map_latitude      = json_cabang.getString("login_cabang_map_latitude");       } catch (JSONException e) {}
            try { this.cabang_map_longitude     = json_cabang.getString("login_cabang_map_longitude");      } catch (JSONException e) {}
            // This read has no try of its own. A missing map address key jumps to the outer catch,
            // and because it is the last step, every field read above is kept while the address
            // stays empty.
            this.cabang_map_address             = json_cabang.getString("login_cabang_map_address");
        }catch (JSONException e) {
        }
    }

    public void setCabangUxid(String cabang_uxid){
        this.cabang_uxid                = cabang_uxid;
    }
    public String getCabangUxid(){
        return this.cabang_uxid;
    }

    public void setCabangUsername(String cabang_username){
        this.cabang_username            = cabang_username;
    }
    public String getCabangUsername(){
        return this.cabang_username;
    }

    public void setCabangName(String cabang_name){
        this.cabang_name                = cabang_name;
    }
    public String getCabangName(){
        return this.cabang_name;
    }

    public void setCabangContactName(String cabang_contact_name){
        this.cabang_contact_name        = cabang_contact_name;
    }
    public String getCabangContactName(){
        return this.cabang_contact_name;
    }

    public void setCabangContactPhone(String cabang_contact_phone){
        this.cabang_contact_phone       = cabang_contact_phone;
    }
    public String getCabangContactPhone(){
        return this.cabang_contact_phone;
    }

    public void setCabangMaxUploadDay(String cabang_max_upload_day){
        this.cabang_max_upload_day      = cabang_max_upload_day;
    }
    public String getCabangMaxUploadDay(){
        return this.cabang_max_upload_day;
    }

    public void setCabangMsgid(String cabang_msgid){
        this.cabang_msgid               = cabang_msgid;
    }
    public String getCabangMsgid(){
        return this.cabang_msgid;
    }

    public void setCabangLatitude(String cabang_latitude){
        this.cabang_latitude            = cabang_latitude;
    }
    public String getCabangLatitude(){
        return this.cabang_latitude;
    }

    public void setCabangLongitude(String cabang_longitude){
        this.cabang_longitude           = cabang_longitude;
    }
    public String getCabangLongitude(){
        return this.cabang_longitude;
    }

    public void setCabangMapLatitude(String cabang_map_latitude){
        this.cabang_map_latitude        = cabang_map_latitude;
    }
    public String getCabangMapLatitude(){
        return this.cabang_map_latitude;
    }

    public void setCabangMapLongitude(String cabang_map_longitude){
        this.cabang_map_longitude       = cabang_map_longitude;
    }
    public String getCabangMapLongitude(){
        return this.cabang_map_longitude;
    }

    public void setCabangMapAddress(String cabang_map_address){
        this.cabang_map_address         = cabang_map_address;
    }
    public String getCabangMapAddress(){
        return this.cabang_map_address;
    }

    /**
     * A new JSONObject is built on every call, so later edits to the returned object never reach
     * this profile. Any JSONException from put is swallowed and the object built up to that point
     * is returned.
     */
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("login_cabang_uxid",                this.cabang_uxid);
            jsonObj.put("login_cabang_username",            this.cabang_username);
            jsonObj.put("login_cabang_name",                this.cabang_name);
            jsonObj.put("login_cabang_contact_name",        this.cabang_contact_name);
            jsonObj.put("login_cabang_contact_phone",       this.cabang_contact_phone);
            jsonObj.put("login_cabang_max_upload_day",      this.cabang_max_upload_day);
            jsonObj.put("login_cabang_msgid",               this.cabang_msgid);
            jsonObj.put("login_cabang_contact_name",        this.cabang_contact_name);
            jsonObj.put("login_cabang_latitude",            this.cabang_latitude);
            jsonObj.put("login_cabang_longitude",           this.cabang_longitude);
            jsonObj.put("login_cabang_map_latitude",        this.cabang_map_latitude);
            jsonObj.put("login_cabang_map_longitude",       this.cabang_map_longitude);
            jsonObj.put("login_cabang_map_address",         this.cabang_map_address);
        } catch (JSONException e) {
        }
        return jsonObj;
    }

    /**
     * Returns the compact text of toJSON, which is the form the string constructor reads back.
     */
    public String getString(){
        return this.toJSON().toString();
    }


}
