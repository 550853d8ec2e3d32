/*
 * Holds one material record (code, name, unit, price and stock figures) and converts it to and
 * from JSON under keys prefixed with "bahan_". A new record gets a generated uxid with prefix
 * "BHN" and the current timestamp. One built from JSON takes each readable key and keeps the
 * default for the rest. The stock and value numbers are stored exactly as given: nothing here
 * computes stock_amount from stock_in and stock_out, or value from price.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Bahan {

    private String id = "";
    private String uxid = "";
    private String code = "";
    private String name = "";
    private String detail = "";
    private String image = "";
    private String unit = "";
    /**
     * All quantities are doubles, so fractional stock such as 2.5 of a unit is kept.
     */
    private double price = 0;
    private double stock_in = 0;
    private double stock_out = 0;
    private double stock_amount = 0;
    private double value = 0;
    private int timestamp = 0;

    public Bahan(){
        uxid = TimeFunc.generateId("BHN");
        timestamp = TimeFunc.getTimestamp();
    }

    // Constructor from JSON
    public Bahan(String json){
        // Per-key catches leave a single field at its default. Invalid JSON sets nothing, not even
        // uxid or timestamp. The timestamp read comes last, so a missing timestamp key skips only
        // itself.
        try {
            JSONObject jo = new JSONObject(json);
            try{ id = jo.getString("bahan_id"); } catch (JSONException jex){}
            try{ uxid = jo.getString("bahan_uxid"); } catch (JSONException jex){}
            try{ code = jo.getString("bahan_code"); } catch (JSONException jex){}
            try{ name = jo.getString("bahan_name"); } catch (JSONException jex){}
            try{ detail = jo.getString("bahan_detail"); } catch (JSONException jex){}
            try{ image = jo.getString("bahan_image"); } catch (JSONException jex){}
            try{ unit = jo.getString("bahan_unit"); } catch (JSONException jex){}
            try{ price = jo.getDouble("bahan_price"); } catch (JSONException jex){}
            try{ stock_in = jo.getDouble("bahan_stock_in"); } catch (JSONException jex){}
            try{ stock_out = jo.getDouble("bahan_stock_out"); } catch (JSONException jex){}
            try{ stock_amount = jo.getDouble("bahan_stock_amount"); } catch (JSONException jex){}
            try{ value = jo.getDouble("bahan_value"); } catch (JSONException jex){}
            timestamp = jo.getInt("bahan_timestamp");
        } catch (JSONException e) {}
    }

    public void setId(String v){
        this.id = v;
    }
    public String getId(){
        return this.id;
    }

    public void setUxid(String v){
        this.uxid = v;
    }
    public String getUxid(){
        return this.uxid;
    }

    /**
     * Strips every single quote before storing; for example, "A'B'1" becomes "AB1". A null
     * argument throws NullPointerException from replace. Values loaded by the JSON constructor
     * bypass this and may keep their quotes.
     */
    public void setCode(String v){
        v = v.replace("'","");
        this.code = v;
    }
    public String getCode(){
        return this.code;
    }

    /**
     * Same quote stripping as setCode: "Gula 'Aren'" is stored as "Gula Aren".
     */
    public void setName(String v){
        v = v.replace("'","");
        this.name = v;
    }
    public String getName(){
        return this.name;
    }

    public void setDetail(String v){
        this.detail = v;
    }
    public String getDetail(){
        return this.detail;
    }

    public void setImage(String v){
        this.image = v;
    }
    public String getImage(){
        return this.image;
    }

    public void setUnit(String v){
        this.unit = v;
    }
    public String getUnit(){
        return this.unit;
    }

    public void setPrice(double v){
        this.price = v;
    }
    public double getPrice(){
        return this.price;
    }

    public void setStockIn(double v){
        this.stock_in = v;
    }
    public double getStockIn(){
        return this.stock_in;
    }

    public void setStockOut(double v){
        this.stock_out = v;
    }
    public double getStockOut(){
        return this.stock_out;
    }

    public void setStockAmount(double v){
        this.stock_amount = v;
    }
    public double getStockAmount(){
        return this.stock_amount;
    }

    public void setValue(double v){
        this.value = v;
    }
    public double getValue(){
        return this.value;
    }

    public void setTimestamp(int v){
        this.timestamp = v;
    }
    public int getTimestamp(){
        return this.timestamp;
    }

    /**
     * Writes every field under the key the JSON constructor reads. A NaN or infinite price or
     * stock figure makes put throw, and the object ends before that key.
     */
    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("bahan_id", this.id);
            jo.put("bahan_uxid", this.uxid);
            jo.put("bahan_code", this.code);
            jo.put("bahan_name", this.name);
            jo.put("bahan_detail", this.detail);
            jo.put("bahan_image", this.image);
            jo.put("bahan_unit", this.unit);
            jo.put("bahan_price", this.price);
            jo.put("bahan_stock_in", this.stock_in);
            jo.put("bahan_stock_out", this.stock_out);
            jo.put("bahan_stock_amount", this.stock_amount);
            jo.put("bahan_value", this.value);
            jo.put("bahan_timestamp", this.timestamp);
        } catch(JSONException je){
        }
        return jo;
    }

    /**
     * Compact JSON text, accepted back by the String constructor.
     */
    public String getString(){
        return this.toJSON().toString();
    }
}
