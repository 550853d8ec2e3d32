/*
 * Holds one chat entry's room uxid, from, nickname, image, text, link and timestamp, and converts
 * it to and from a JSON object keyed content_. The no-argument constructor generates a uxid and
 * stamps the current time through TimeFunc. The string constructor reads back the keys toJSON
 * writes. The is_me flag is neither written nor read, so it is false on every object built from
 * JSON and must be set by the caller.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatContent {

    private String id = "";
    private String uxid = "";
    private String room_uxid = "";
    private String from = "";
    private String nickname = "";
    private String image = "";
    private String text = "";
    private String link = "";
    private int timestamp = 0;
    /**
     * A local-only flag, so getString drops it.
     */
    private boolean is_me = false;

    public ChatContent(){
        uxid = TimeFunc.generateId("CNT");
        timestamp = TimeFunc.getTimestamp();
    }

    /**
     * A missing or unreadable key leaves its field as initialized. content_timestamp is read last
     * without its own guard, so if it fails the earlier fields are kept and timestamp stays 0.
     * Unparseable text leaves uxid empty.
     */
    public ChatContent(String jsonString){
        try {
            JSONObject jObj = new JSONObject(jsonString);
            try { id = jObj.getString("content_id"); } catch(JSONException e){ }
            try { uxid = jObj.getString("content_uxid"); } catch(JSONException e){ }
            try { room_uxid = jObj.getString("content_room_uxid"); } catch(JSONException e){ }
            try { from = jObj.getString("content_from"); } catch(JSONException e){ }
            try { nickname = jObj.getString("content_nickname"); } catch(JSONException e){ }
            try { image = jObj.getString("content_image"); } catch(JSONException e){ }
            try { text = jObj.getString("content_text"); } catch(JSONException e){ }
            try { link = jObj.getString("content_link"); } catch(JSONException e){ }
            timestamp = jObj.getInt("content_timestamp");
        }
        catch (JSONException ee){}
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setRoomUxid(String room_uxid) { this.room_uxid = room_uxid; }
    public String getRoomUxid() { return this.room_uxid; }
    public void setFrom(String from) { this.from = from; }
    public String getFrom() { return this.from; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getNickname() { return this.nickname; }
    public void setImage(String image) { this.image = image; }
    public String getImage() { return this.image; }
    public void setText(String text) { this.text = text; }
    public String getText() { return this.text; }
    public void setLink(String link) { this.link = link; }
    public String getLink() { return this.link; }
    /**
     * Stores the value only; nothing is derived from it.
     */
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }
    public void setIsMe(boolean is_me) { this.is_me = is_me; }
    public boolean getIsMe() { return this.is_me; }


    /**
     * Key names match those the string constructor reads, so new ChatContent(c.getString())
     * restores every field except is_me.
     */
    public JSONObject toJSON(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("content_id",id);
            jObj.put("content_uxid",uxid);
            jObj.put("content_room_uxid",room_uxid);
            jObj.put("content_from",from);
            jObj.put("content_nickname",nickname);
            jObj.put("content_image",image);
            jObj.put("content_text",text);
            jObj.put("content_link",link);
            jObj.put("content_timestamp",timestamp);
        }
        catch (JSONException e){}
        return jObj;
    }

    public String getString(){
        return toJSON().toString();
    }

}
