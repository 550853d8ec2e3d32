/*
 * Holds one inbox entry and converts it to and from a JSON object keyed inbox_. It carries a room
 * uxid, a reference code and uxid, a to field, a title, text, a read string and a timestamp. The
 * no-argument constructor generates both its own uxid and a separate room uxid and stamps the
 * current time, so a new entry starts with a freshly generated room uxid unless setRoomUxid
 * replaces it.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInbox {

    private String id = "";
    private String uxid = "";
    private String room_uxid = "";
    private String ref_code = "";
    private String ref_uxid = "";
    private String to = "";
    private String title = "";
    private String text = "";
    /**
     * A string, not a boolean, and empty by default. This class never sets any other value itself.
     */
    private String read = "";
    private int timestamp = 0;

    public ChatInbox(){
        uxid = TimeFunc.generateId("IBX");
        timestamp = TimeFunc.getTimestamp();
        room_uxid = TimeFunc.generateId("ROOM");
    }

    /**
     * A missing or unreadable key leaves its field as initialized. inbox_timestamp is read last
     * without its own guard, so if it fails the earlier fields are kept and timestamp stays 0.
     * Built this way, room_uxid comes only from inbox_room_uxid and is empty if that key is
     * absent, because no room uxid is generated here.
     */
    public ChatInbox(String jsonString){
        try {
            JSONObject jObj = new JSONObject(jsonString);
            try { id = jObj.getString("inbox_id"); } catch(JSONException e){ }
            try { uxid = jObj.getString("inbox_uxid"); } catch(JSONException e){ }
            try { room_uxid = jObj.getString("inbox_room_uxid"); } catch(JSONException e){ }
            try { ref_code = jObj.getString("inbox_ref_code"); } catch(JSONException e){ }
            try { ref_uxid = jObj.getString("inbox_ref_uxid"); } catch(JSONException e){ }
            try { to = jObj.getString("inbox_to"); } catch(JSONException e){ }
            try { title = jObj.getString("inbox_title"); } catch(JSONException e){ }
            try { text = jObj.getString("inbox_text"); } catch(JSONException e){ }
            try { read = jObj.getString("inbox_read"); } catch(JSONException e){ }
            timestamp = jObj.getInt("inbox_timestamp");
        }
        catch (JSONException ee){}
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setRoomUxid(String room_uxid) { this.room_uxid = room_uxid; }
    public String getRoomUxid() { return this.room_uxid; }
    public void setRefCode(String ref_code) { this.ref_code = ref_code; }
    public String getRefCode() { return this.ref_code; }
    public void setRefUxid(String ref_uxid) { this.ref_uxid = ref_uxid; }
    public String getRefUxid() { return this.ref_uxid; }
    public void setTo(String to) { this.to = to; }
    public String getTo() { return this.to; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return this.title; }
    public void setText(String text) { this.text = text; }
    public String getText() { return this.text; }
    public void setRead(String read) { this.read = read; }
    public String getRead() { return this.read; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }


    /**
     * Writes ten distinct keys matching the constructor's reads, so new ChatInbox(i.getString())
     * restores all ten fields.
     */
    public JSONObject toJSON(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("inbox_id",id);
            jObj.put("inbox_uxid",uxid);
            jObj.put("inbox_title",title);
            jObj.put("inbox_room_uxid",room_uxid);
            jObj.put("inbox_ref_code",ref_code);
            jObj.put("inbox_ref_uxid",ref_uxid);
            jObj.put("inbox_to",to);
            jObj.put("inbox_title",title);
            jObj.put("inbox_text",text);
            jObj.put("inbox_read",read);
            jObj.put("inbox_timestamp",timestamp);
        }
        catch (JSONException e){}
        return jObj;
    }

    /**
     * Compact JSON text from toJSON. JSONObject does not fix the order of keys in it.
     */
    public String getString(){
        return toJSON().toString();
    }

}
