/*
 * Models one cart product line tied to an account and a user email, with a single unit price, a
 * quantity, a derived weight and value, and the time split into day, month and year text.
 * setAmount, setProductWeight and setProductPrice recompute weight and value through
 * StringFunc.diKali from the unit values and the amount, while setWeight and setValue overwrite
 * them directly. The state moves to and from JSON text with cart_ keys. Several of those keys
 * match Cart's, but this class has no base price, profit, date text or reseller, customer or
 * supplier fields.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class CartOnline {

    private String id = "", account_uxid = "", user_email = "", transaction_uxid = "", uxid = "";
    private String product_uxid = "", product_name = "", product_code = "", product_unit = "";
    /**
     * product_weight, product_price and amount are the inputs. weight and value are derived from
     * them by the setters below.
     */
    private double product_weight = 0, product_price = 0, amount = 0, weight = 0, value = 0;
    private String day = "", month = "", year = "";
    private int timestamp = 0;
    private String note = "";
    /**
     * A new or restored line without a status key reports "TEMP".
     */
    private String status = "TEMP";

    /**
     * Gets a TimeFunc id prefixed "CART" and the current timestamp, then derives the day, month
     * and year text from that same timestamp so the three agree.
     */
    public CartOnline(){
        this.uxid               = TimeFunc.generateId("CART");
        this.timestamp          = TimeFunc.getTimestamp();
        this.day                = TimeFunc.getDay(this.timestamp);
        this.month              = TimeFunc.getMonth(this.timestamp);
        this.year               = TimeFunc.getYear(this.timestamp);
    }


    /**
     * Restores a line from getString text, reading each key inside its own try so an absent key
     * keeps that field's default. Invalid text keeps every default, including an empty uxid.
     * Stored weight and value are used as saved, and day, month and year are not re-derived from
     * the timestamp.
     */
    public CartOnline(String string_cart_online){
        try {
            JSONObject cart_online      = new JSONObject(string_cart_online);
            try { this.id                       = cart_online.getString("cart_id");                        } catch (JSONException e) {}
            try { this.account_uxid             = cart_online.getString("cart_account_uxid");              } catch (JSONException e) {}
            try { this.user_email               = cart_online.getString("cart_user_email");                } catch (JSONException e) {}
            try { this.transaction_uxid         = cart_online.getString("cart_transaction_uxid");          } catch (JSONException e) {}
            try { this.uxid                     = cart_online.getString("cart_uxid");                      } catch (JSONException e) {}
            try { this.product_uxid             = cart_online.getString("cart_product_uxid");              } catch (JSONException e) {}
            try { this.product_name             = cart_online.getString("cart_product_name");              } catch (JSONException e) {}
            try { this.product_code             = cart_online.getString("cart_product_code");              } catch (JSONException e) {}
            try { this.product_unit             = cart_online.getString("cart_product_unit");              } catch (JSONException e) {}
            try { this.product_weight           = cart_online.getDouble("cart_product_weight");            } catch (JSONException e) {}
            try { this.product_price            = cart_online.getDouble("cart_product_price");        } catch (JSONException e) {}
            try { this.amount                   = cart_online.getDouble("cart_amount");                    } catch (JSONException e) {}
            try { this.weight                   = cart_online.getDouble("cart_weight");                    } catch (JSONException e) {}
            try { this.value                    = cart_online.getDouble("cart_value");                } catch (JSONException e) {}
            try { this.day                      = cart_online.getString("cart_day");                       } catch (JSONException e) {}
            try { this.month                    = cart_online.getString("cart_month");                     } catch (JSONException e) {}
            try { this.year                     = cart_online.getString("cart_year");                      } catch (JSONException e) {}
            try { this.timestamp                = cart_online.getInt("cart_timestamp");                    } catch (JSONException e) {}
            try { this.note                     = cart_online.getString("cart_note");                      } catch (JSONException e) {}
            // Read without an inner try. A missing status key reaches the outer catch, status
            // stays "TEMP", and every field read earlier is kept.
            this.status                 = cart_online.getString("cart_status");
        } catch (JSONException e) {
        }
    }

    public void setId(String id){
        this.id                     = id;
    }
    public String getId(){
        return this.id;
    }

    public void setAccountUxid(String account_uxid){
        this.account_uxid           = account_uxid;
    }
    public String getAccountUxid(){
        return this.account_uxid;
    }

    public void setUserEmail(String user_email){
        this.user_email             = user_email;
    }
    public String getUserEmail(){
        return this.user_email;
    }

    public void setTransactionUxid(String transaction_uxid){
        this.transaction_uxid       = transaction_uxid;
    }
    public String getTransactionUxid(){
        return this.transaction_uxid;
    }

    public void setUxid(String uxid){
        this.uxid                   = uxid;
    }
    public String getUxid(){
        return this.uxid;
    }

    /**
     * Stores the trimmed text, so " P01 " becomes "P01". A null argument throws
     * NullPointerException.
     */
    public void setProductUxid(String product){
        this.product_uxid           = product.trim();
    }
    /**
     * Trims on read as well, because the string constructor stores the JSON value untrimmed.
     */
    public String getProductUxid(){
        return this.product_uxid.trim();
    }

    public void setProductName(String product_name){
        this.product_name           = product_name;
    }
    public String getProductName(){
        return this.product_name;
    }

    public void setProductCode(String product_code){
        this.product_code           = product_code;
    }
    public String getProductCode(){
        return this.product_code;
    }

    public void setProductUnit(String product_unit){
        this.product_unit           = product_unit;
    }
    public String getProductUnit(){
        return this.product_unit;
    }

    /**
     * Refreshes weight from the new unit weight and the current amount. setAmount refreshes weight
     * too, so either call order ends with weight current.
     */
    public void setProductWeight(double product_weight){
        this.product_weight         = product_weight;
        this.weight                 = StringFunc.diKali(this.product_weight, this.amount);
    }
    public double getProductWeight(){
        return this.product_weight;
    }

    /**
     * Refreshes value from the new unit price and the current amount. setAmount also refreshes
     * value, so either call order leaves value current.
     */
    public void setProductPrice(double product_price){
        this.product_price          = product_price;
        this.value                  = StringFunc.diKali(this.product_price, this.amount);
    }
    public double getProductPrice(){
        return this.product_price;
    }

    /**
     * Recomputes both weight and value from the new amount and the stored unit weight and price,
     * each through StringFunc.diKali.
     */
    public void setAmount(double amount){
        this.amount                 = amount;
        this.weight                 = StringFunc.diKali(this.product_weight, this.amount);
        this.value                  = StringFunc.diKali(this.product_price, this.amount);
    }
    public double getAmount(){
        return this.amount;
    }

    /**
     * Overwrites the derived weight directly. The next setAmount or setProductWeight call replaces
     * it.
     */
    public void setWeight(double weight){
        this.weight                 = weight;
    }
    public double getWeight(){
        return this.weight;
    }

    /**
     * Overwrites the derived value directly. The next setAmount or setProductPrice call replaces
     * it.
     */
    public void setValue(double value){
        this.value                  = value;
    }
    public double getValue(){
        return this.value;
    }

    public void setDay(String day){
        this.day                    = day;
    }
    public String getDay(){
        return this.day;
    }

    public void setMonth(String month){
        this.month                  = month;
    }
    public String getMonth(){
        return this.month;
    }

    public void setYear(String year){
        this.year                   = year;
    }
    public String getYear(){
        return this.year;
    }

    /**
     * Re-derives the day, month and year text from the new timestamp through TimeFunc, which keeps
     * the three consistent with it. The single setters above do not do this.
     */
    public void setTimestamp(int timestamp){
        this.timestamp              = timestamp;
        this.day                    = TimeFunc.getDay(this.timestamp);
        this.month                  = TimeFunc.getMonth(this.timestamp);
        this.year                   = TimeFunc.getYear(this.timestamp);
    }
    public int getTimestamp(){
        return this.timestamp;
    }

    public void setNote(String note){
        this.note                   = note;
    }
    public String getNote(){
        return this.note;
    }

    public void setStatus(String status){
        this.status                 = status;
    }
    public String getStatus(){
        return this.status;
    }

    /**
     * Writes every field, including weight and value, under the keys the string constructor reads,
     * so the two must change together. Any JSONException from put is swallowed and the object
     * built so far is returned.
     */
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cart_id",                  this.id);
            jsonObj.put("cart_account_uxid",        this.account_uxid);
            jsonObj.put("cart_user_email",          this.user_email);
            jsonObj.put("cart_transaction_uxid",    this.transaction_uxid);
            jsonObj.put("cart_uxid",                this.uxid);
            jsonObj.put("cart_product_uxid",        this.product_uxid);
            jsonObj.put("cart_product_name",        this.product_name);
            jsonObj.put("cart_product_code",        this.product_code);
            jsonObj.put("cart_product_unit",        this.product_unit);
            jsonObj.put("cart_product_weight",      this.product_weight);
            jsonObj.put("cart_product_price",       this.product_price);
            jsonObj.put("cart_amount",              this.amount);
            jsonObj.put("cart_weight",              this.weight);
            jsonObj.put("cart_value",               this.value);
            jsonObj.put("cart_day",                 this.day);
            jsonObj.put("cart_month",               this.month);
            jsonObj.put("cart_year",                this.year);
            jsonObj.put("cart_timestamp",           this.timestamp);
            jsonObj.put("cart_note",                this.note);
            jsonObj.put("cart_status",              this.status);
        } catch (JSONException e) {
        }
        return jsonObj;
    }

    /**
     * Returns the text form of toJSON, which is the input CartOnline(String) expects.
     */
    public String getString(){
        return this.toJSON().toString();
    }


}
