/*
 * Holds one composition line that links a product (product_uxid) to a material entry (bahan uxid,
 * name, code, unit) with a price, an amount and a value, plus date fields and note, change and
 * status strings. It converts the line to and from a flat JSON object whose keys all carry the
 * "komposisi_" prefix. The no-argument constructor stamps a fresh uxid and the current timestamp.
 * The String constructor reads the same keys that toJSON writes, so getString output fed back into
 * new Komposisi(String) restores the values. setAmount and setTimestamp also refresh derived
 * fields, so setPrice must be called before setAmount.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Komposisi {

    /**
     * Stays empty until a setter or the JSON constructor fills it; neither constructor generates
     * it.
     */
    private String id         = "";
    private String uxid         = "";
    private String product_uxid       = "";
    private String bahan_uxid        = "";
    private String bahan_name        = "";
    private String bahan_code        = "";
    private String bahan_unit        = "";
    /**
     * value is brought in line with price and amount only by setAmount; setPrice and setValue
     * change their own field alone, so setPrice after setAmount leaves value computed from the old
     * price.
     */
    private double price            = 0;
    private double amount        = 0;
    private double value        = 0;
    /**
     * day, month, year and date are derived from timestamp by TimeFunc only in the no-argument
     * constructor and in setTimestamp; setting them directly or loading them from JSON can leave
     * them out of step with timestamp.
     */
    private String day          = "";
    private String month        = "";
    private String year         = "";
    private String date         = "";
    private int timestamp       = 0;
    private String note         = "";
    /**
     * change and status keep these defaults ("0" and "TEMP") when they are never set or when the
     * JSON lacks their keys.
     */
    private String change       = "0";
    private String status       = "TEMP";

    /**
     * Every date field is derived from the single timestamp read here, so all four describe the
     * same moment.
     */
    public Komposisi(){
        uxid = TimeFunc.generateId("KMP");
        timestamp = TimeFunc.getTimestamp();
        day   = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year  = TimeFunc.getYear(timestamp);
        date  = TimeFunc.getDateTime(timestamp);
    }

    /**
     * Each optional key is read in its own try, so a missing or wrongly typed key leaves only that
     * field at its default and parsing goes on. If the string is not valid JSON, the outer catch
     * leaves every field at its default. Unlike the no-argument constructor, this one never calls
     * TimeFunc, so uxid stays empty and timestamp stays 0 unless the JSON supplies them.
     */
    public Komposisi(String produk_komposisi){
        try {
            JSONObject object = new JSONObject(produk_komposisi);
            try { id = object.getString("komposisi_id"); }
            catch (JSONException ex){}

            try { uxid = object.getString("komposisi_uxid");  }
            catch (JSONException ex){}

            try { product_uxid = object.getString("komposisi_product_uxid");  }
            catch (JSONException ex){}

            try { bahan_uxid = object.getString("komposisi_bahan_uxid");  }
            catch (JSONException ex){}

            try { bahan_name = object.getString("komposisi_bahan_name");  }
            catch (JSONException ex){}

            try { bahan_code = object.getString("komposisi_bahan_code");  }
            catch (JSONException ex){}

            try { bahan_unit = object.getString("komposisi_bahan_unit");  }
            catch (JSONException ex){}

            try { price = object.getDouble("komposisi_price");  }
            catch (JSONException ex){}

            try { amount = object.getDouble("komposisi_amount");  }
            catch (JSONException ex){}

            try { value = object.getDouble("komposisi_value");  }
            catch (JSONException ex){}

            try { day = object.getString("komposisi_day");  }
            catch (JSONException ex){}

            try { month = object.getString("komposisi_month");  }
            catch (JSONException ex){}

            try { year = object.getString("komposisi_year");  }
            catch (JSONException ex){}

            try { date = object.getString("komposisi_date");  }
            catch (JSONException ex){}

            try { timestamp = object.getInt("komposisi_timestamp");  }
            catch (JSONException ex){}

            try { note = object.getString("komposisi_note");  }
            catch (JSONException ex){}

            try { change = object.getString("komposisi_change");  }
            catch (JSONException ex){}

            // This read has no try of its own, so a missing key jumps to the outer catch and
            // status keeps "TEMP". Because this is the last read, every other field is already
            // loaded by then; a key read placed after it would be skipped whenever status is
            // missing.
            status = object.getString("komposisi_status");

        }catch (JSONException e){
        }
    }

    public void setId(String id){ this.id = id;}
    public String getId(){ return this.id; }

    public void setUxid(String uxid){ this.uxid = uxid;}
    public String getUxid(){ return this.uxid; }

    public void setProductUxid(String product_uxid){ this.product_uxid = product_uxid;}
    public String getProductUxid(){ return this.product_uxid; }

    /**
     * The setter trims its argument, so a null argument throws a NullPointerException. The getter
     * trims as well, so a value loaded from JSON with surrounding spaces is returned trimmed,
     * while the field and toJSON keep the raw text.
     */
    public void setBahanUxid(String bahan_uxid){ this.bahan_uxid = bahan_uxid.trim();}
    public String getBahanUxid(){ return this.bahan_uxid.trim(); }

    public void setBahanName(String bahan_name){ this.bahan_name = bahan_name;}
    public String getBahanName(){ return this.bahan_name; }

    public void setBahanCode(String bahan_code){ this.bahan_code = bahan_code;}
    public String getBahanCode(){ return this.bahan_code; }

    public void setBahanUnit(String bahan_unit){ this.bahan_unit = bahan_unit;}
    public String getBahanUnit(){ return this.bahan_unit; }

    public void setPrice(double price){ this.price = price; }
    public double getPrice(){ return this.price; }

    /**
     * Recomputes value with StringFunc.diKali from the price held at this moment, so the price
     * must already be set.
     */
    public void setAmount(double amount){ this.amount = amount;
        this.value = StringFunc.diKali(this.price, this.amount);
    }
    public double getAmount(){ return this.amount; }

    public void setValue(double value){ this.value = value; }
    public double getValue(){ return this.value; }

    public void setDay(String day){ this.day = day;}
    public String getDay(){ return this.day; }

    public void setMonth(String month){ this.month = month;}
    public String getMonth(){ return this.month; }

    public void setYear(String year){ this.year = year;}
    public String getYear(){ return this.year; }

    public void setDate(String date){ this.date = date;}
    public String getDate(){ return this.date; }

    /**
     * Rebuilds all four date strings from the new timestamp, which keeps them consistent with it.
     */
    public void setTimestamp(int timestamp){ this.timestamp = timestamp;
        this.day   = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year  = TimeFunc.getYear(this.timestamp);
        this.date  = TimeFunc.getDateTime(this.timestamp);
    }
    public int getTimestamp(){ return this.timestamp; }

    public void setNote(String note){ this.note = note;}
    public String getNote(){ return this.note; }

    public void setChange(String change){ this.change = change;}
    public String getChange(){ return this.change; }

    public void setStatus(String status){ this.status = status;}
    public String getStatus(){ return this.status; }

    /**
     * Writes every field under the key the String constructor reads. A JSONException is swallowed
     * and the partly filled object is still returned.
     */
    public JSONObject toJSON(){
        JSONObject object = new JSONObject();
        try {
            object.put("komposisi_id", id);
            object.put("komposisi_uxid", uxid);
            object.put("komposisi_product_uxid", product_uxid);
            object.put("komposisi_bahan_uxid", bahan_uxid);
            object.put("komposisi_bahan_name", bahan_name);
            object.put("komposisi_bahan_code", bahan_code);
            object.put("komposisi_bahan_unit", bahan_unit);
            object.put("komposisi_price", price);
            object.put("komposisi_amount", amount);
            object.put("komposisi_value", value);
            object.put("komposisi_day", day);
            object.put("komposisi_month", month);
            object.put("komposisi_year", year);
            object.put("komposisi_date", date);
            object.put("komposisi_timestamp", timestamp);
            object.put("komposisi_note", note);
            object.put("komposisi_change", change);
            object.put("komposisi_status", status);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * Serialises the output of toJSON; this is the form the String constructor accepts.
     */
    public String getString(){
        JSONObject object = toJSON();
        return object.toString();
    }
}
