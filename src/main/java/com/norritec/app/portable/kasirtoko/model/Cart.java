/*
 * Represents one product line of a cart. It records who handled the line, a reseller, customer and
 * supplier reference, the time split into day, month, year and date text, and quantity, weight and
 * money totals. The quantity setter and the unit price and unit weight setters keep the totals
 * current by recomputing them through StringFunc from the unit values and the amount, so the
 * derived fields depend on which setters run and in what order. The state moves to and from JSON
 * text under keys prefixed with cart_. The string constructor restores the stored totals as saved
 * instead of recomputing them.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
    private String id = "", transaction_uxid = "", type = "", uxid = "", operator_uxid = "", operator_username = "",
            operator_realname = "";
    private String reseller_uxid = "", reseller_realname = "", customer_uxid = "", customer_realname = "",
            supplier_uxid = "", supplier_realname = "";
    private String product_type = "", product_uxid = "", product_name = "", product_code = "", product_unit = "";
    /**
     * product_weight, product_base_price, product_sale_price and amount are the inputs. weight,
     * base_value, sale_value and profit are derived from them by the setters below, and they can
     * also be overwritten directly.
     */
    private double product_weight = 0, product_base_price = 0, product_sale_price = 0, amount = 0, weight = 0,
            base_value = 0, sale_value = 0, profit = 0;
    private String day = "", month = "", year = "", date = "";
    private int timestamp = 0;
    /**
     * status starts as "TEMP" and change is held as text starting at "0". Nothing in this class
     * parses or checks either value.
     */
    private String note = "", discount_info = "", change = "0", status = "TEMP";

    /**
     * Stamps a new line with a TimeFunc id prefixed "CART" and the current timestamp. Day, month,
     * year and date text are then derived from that one timestamp so all four agree. The money and
     * weight totals stay 0 until the amount and prices are set.
     */
    public Cart(){
        this.uxid               = TimeFunc.generateId("CART");
        this.timestamp          = TimeFunc.getTimestamp();
        this.day                = TimeFunc.getDay(this.timestamp);
        this.month              = TimeFunc.getMonth(this.timestamp);
        this.year               = TimeFunc.getYear(this.timestamp);
        this.date               = TimeFunc.getDateTime(this.timestamp);
    }


    /**
     * Restores a line saved by getString. Each key is read in its own try, so an absent key keeps
     * that field's initializer. Invalid text leaves every field at its default, including an empty
     * uxid and status "TEMP". Saved weight, values and profit are taken as stored, and the date
     * fields are not re-derived from the timestamp.
     */
    public Cart(String string_cart){
        try {
            JSONObject cart             = new JSONObject(string_cart);
            try { this.id                       = cart.getString("cart_id");                        } catch (JSONException e) {}
            try { this.transaction_uxid         = cart.getString("cart_transaction_uxid");          } catch (JSONException e) {}
            try { this.type                     = cart.getString("cart_type");                      } catch (JSONException e) {}
            try { this.uxid                     = cart.getString("cart_uxid");                      } catch (JSONException e) {}
            try { this.operator_uxid            = cart.getString("cart_operator_uxid");             } catch (JSONException e) {}
            try { this.operator_username        = cart.getString("cart_operator_username");         } catch (JSONException e) {}
            try { this.operator_realname        = cart.getString("cart_operator_realname");         } catch (JSONException e) {}
            try { this.reseller_uxid            = cart.getString("cart_reseller_uxid");             } catch (JSONException e) {}
            try { this.reseller_realname        = cart.getString("cart_reseller_realname");         } catch (JSONException e) {}
            try { this.customer_uxid            = cart.getString("cart_customer_uxid");             } catch (JSONException e) {}
            try { this.customer_realname        = cart.getString("cart_customer_realname");         } catch (JSONException e) {}
            try { this.supplier_uxid            = cart.getString("cart_supplier_uxid");             } catch (JSONException e) {}
            try { this.supplier_realname        = cart.getString("cart_supplier_realname");         } catch (JSONException e) {}
            try { this.product_type             = cart.getString("cart_product_type");              } catch (JSONException e) {}
            try { this.product_uxid             = cart.getString("cart_product_uxid");              } catch (JSONException e) {}
            try { this.product_name             = cart.getString("cart_product_name");              } catch (JSONException e) {}
            try { this.product_code             = cart.getString("cart_product_code");              } catch (JSONException e) {}
            try { this.product_unit             = cart.getString("cart_product_unit");              } catch (JSONException e) {}
            try { this.product_weight           = cart.getDouble("cart_product_weight");            } catch (JSONException e) {}
            try { this.product_base_price       = cart.getDouble("cart_product_base_price");        } catch (JSONException e) {}
            try { this.product_sale_price       = cart.getDouble("cart_product_sale_price");        } catch (JSONException e) {}
            try { this.amount                   = cart.getDouble("cart_amount");                    } catch (JSONException e) {}
            try { this.weight                   = cart.getDouble("cart_weight");                    } catch (JSONException e) {}
            try { this.base_value               = cart.getDouble("cart_base_value");                } catch (JSONException e) {}
            try { this.sale_value               = cart.getDouble("cart_sale_value");                } catch (JSONException e) {}
            try { this.profit                   = cart.getDouble("cart_profit");                    } catch (JSONException e) {}
            try { this.day                      = cart.getString("cart_day");                       } catch (JSONException e) {}
            try { this.month                    = cart.getString("cart_month");                     } catch (JSONException e) {}
            try { this.year                     = cart.getString("cart_year");                      } catch (JSONException e) {}
            try { this.date                     = cart.getString("cart_date");                      } catch (JSONException e) {}
            try { this.timestamp                = cart.getInt("cart_timestamp");                    } catch (JSONException e) {}
            try { this.note                     = cart.getString("cart_note");                      } catch (JSONException e) {}
            try { this.discount_info            = cart.getString("cart_discount_info");             } catch (JSONException e) {}
            try { this.change                   = cart.getString("cart_change");                    } catch (JSONException e) {}
            // This read sits outside an inner try. If the status key is absent, the outer catch
            // ends the constructor, status stays "TEMP", and every field read above is kept.
            this.status                 = cart.getString("cart_status");
        } catch (JSONException e) {
        }
    }

    public void setId(String id){
        this.id                     = id;
    }
    public String getId(){
        return this.id;
    }

    public void setTransactionUxid(String transaction_uxid){
        this.transaction_uxid       = transaction_uxid;
    }
    public String getTransactionUxid(){
        return this.transaction_uxid;
    }

    public void setType(String type){
        this.type                   = type;
    }
    public String getType(){
        return this.type;
    }

    public void setUxid(String uxid){
        this.uxid                   = uxid;
    }
    public String getUxid(){
        return this.uxid;
    }

    public void setOperatorUxid(String operator_uxid){
        this.operator_uxid          = operator_uxid;
    }
    public String getOperatorUxid(){
        return this.operator_uxid;
    }

    public void setOperatorUsername(String operator_username){
        this.operator_username      = operator_username;
    }
    public String getOperatorUsername(){
        return this.operator_username;
    }

    public void setOperatorRealname(String operator_realname){
        this.operator_realname      = operator_realname;
    }
    public String getOperatorRealname(){
        return this.operator_realname;
    }

    public void setResellerUxid(String reseller_uxid){
        this.reseller_uxid           = reseller_uxid;
    }
    public String getResellerUxid(){
        return this.reseller_uxid;
    }

    public void setResellerRealname(String reseller_realname){
        this.reseller_realname      = reseller_realname;
    }
    public String getResellerRealname(){
        return this.reseller_realname;
    }

    public void setCustomerUxid(String customer_uxid){
        this.customer_uxid          = customer_uxid;
    }
    public String getCustomerUxid(){
        return this.customer_uxid;
    }

    public void setCustomerRealname(String customer_realname){
        this.customer_realname      = customer_realname;
    }
    public String getCustomerRealname(){
        return this.customer_realname;
    }

    public void setSupplierUxid(String supplier_uxid){
        this.supplier_uxid          = supplier_uxid;
    }
    public String getSupplierUxid(){
        return this.supplier_uxid;
    }

    public void setSupplierRealname(String supplier_realname){
        this.supplier_realname      = supplier_realname;
    }
    public String getSupplierRealname(){
        return this.supplier_realname;
    }

    public void setProductType(String product_type){
        this.product_type           = product_type;
    }
    public String getProductType(){
        return this.product_type;
    }

    /**
     * Trims surrounding blanks, so " P01 " is stored as "P01". A null argument throws
     * NullPointerException.
     */
    public void setProductUxid(String product){
        this.product_uxid           = product.trim();
    }
    /**
     * Trims again on read because the string constructor stores the JSON value without trimming.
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
     * Refreshes weight from the new unit weight and the current amount. setAmount also refreshes
     * weight, so either call order ends with weight current.
     */
    public void setProductWeight(double product_weight){
        this.product_weight         = product_weight;
        this.weight                 = StringFunc.diKali(this.product_weight, this.amount);
    }
    public double getProductWeight(){
        return this.product_weight;
    }

    /**
     * Stores only the unit base price. base_value and profit are refreshed only by
     * setProductSalePrice or setAmount, so set the base price before one of those, or both totals
     * keep reflecting the old price.
     */
    public void setProductBasePrice(double product_base_price){
        this.product_base_price     = product_base_price;
    }
    public double getProductBasePrice(){
        return this.product_base_price;
    }

    /**
     * Recomputes all three money totals, taking base_value from the stored base price, so this
     * call also brings base_value and profit up to date after an earlier setProductBasePrice.
     * profit is computed last because it reads the sale_value and base_value just set.
     */
    public void setProductSalePrice(double product_sale_price){
        this.product_sale_price     = product_sale_price;
        this.base_value             = StringFunc.diKali(this.product_base_price, this.amount);
        this.sale_value             = StringFunc.diKali(this.product_sale_price, this.amount);
        this.profit                 = StringFunc.diKurangi(this.sale_value, this.base_value);
    }
    public double getProductSalePrice(){
        return this.product_sale_price;
    }

    /**
     * Recomputes every derived field from the new amount: weight, base_value and sale_value each
     * through StringFunc.diKali, then profit through StringFunc.diKurangi from the two values just
     * computed. Calling this after the unit weight and prices are set leaves all four totals
     * current.
     */
    public void setAmount(double amount){
        this.amount                 = amount;
        this.weight                 = StringFunc.diKali(this.product_weight, this.amount);
        this.base_value             = StringFunc.diKali(this.product_base_price, this.amount);
        this.sale_value             = StringFunc.diKali(this.product_sale_price, this.amount);
        this.profit                 = StringFunc.diKurangi(this.sale_value, this.base_value);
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
     * Overwrites base_value directly without touching profit. The next setAmount or
     * setProductSalePrice call replaces it.
     */
    public void setBaseValue(double base_value){
        this.base_value             = base_value;
    }
    public double getBaseValue(){
        return this.base_value;
    }

    /**
     * Overwrites sale_value directly without touching profit. The next setAmount or
     * setProductSalePrice call replaces it.
     */
    public void setSaleValue(double sale_value){
        this.sale_value             = sale_value;
    }
    public double getSaleValue(){
        return this.sale_value;
    }

    /**
     * Overwrites profit directly. The next setAmount or setProductSalePrice call recomputes profit
     * and discards this value.
     */
    public void setProfit(double profit){
        this.profit                 = profit;
    }
    public double getProfit(){
        return this.profit;
    }

    /**
     * Sets the day text alone, so it can differ from the timestamp. Only setTimestamp and the
     * no-argument constructor keep the day, month, year and date text in step with the timestamp.
     */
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

    public void setDate(String date){
        this.date                   = date;
    }
    public String getDate(){
        return this.date;
    }

    /**
     * Re-derives the day, month, year and date text from the new timestamp through TimeFunc, so
     * use this rather than the single date setters when the time changes.
     */
    public void setTimestamp(int timestamp){
        this.timestamp              = timestamp;
        this.day                    = TimeFunc.getDay(this.timestamp);
        this.month                  = TimeFunc.getMonth(this.timestamp);
        this.year                   = TimeFunc.getYear(this.timestamp);
        this.date                   = TimeFunc.getDateTime(this.timestamp);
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

    public void setDiscountInfo(String discount_info){
        this.discount_info          = discount_info;
    }
    public String getDiscountInfo(){
        return this.discount_info;
    }

    /**
     * change stays text, so callers pass an already formatted value.
     */
    public void setChange(String change){
        this.change                 = change;
    }
    public String getChange(){
        return this.change;
    }

    public void setStatus(String status){
        this.status                 = status;
    }
    public String getStatus(){
        return this.status;
    }

    /**
     * Writes every field, including the derived totals, under exactly the keys the string
     * constructor reads, so a new field must be added in both places. Any JSONException from put
     * is swallowed and the object built so far is returned.
     */
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cart_id",                  this.id);
            jsonObj.put("cart_transaction_uxid",    this.transaction_uxid);
            jsonObj.put("cart_type",                this.type);
            jsonObj.put("cart_uxid",                this.uxid);
            jsonObj.put("cart_operator_uxid",       this.operator_uxid);
            jsonObj.put("cart_operator_username",   this.operator_username);
            jsonObj.put("cart_operator_realname",   this.operator_realname);
            jsonObj.put("cart_reseller_uxid",        this.reseller_uxid);
            jsonObj.put("cart_reseller_realname",    this.reseller_realname);
            jsonObj.put("cart_customer_uxid",       this.customer_uxid);
            jsonObj.put("cart_customer_realname",   this.customer_realname);
            jsonObj.put("cart_supplier_uxid",       this.supplier_uxid);
            jsonObj.put("cart_supplier_realname",   this.supplier_realname);
            jsonObj.put("cart_product_type",        this.product_type);
            jsonObj.put("cart_product_uxid",        this.product_uxid);
            jsonObj.put("cart_product_name",        this.product_name);
            jsonObj.put("cart_product_code",        this.product_code);
            jsonObj.put("cart_product_unit",        this.product_unit);
            jsonObj.put("cart_product_weight",      this.product_weight);
            jsonObj.put("cart_product_base_price",  this.product_base_price);
            jsonObj.put("cart_product_sale_price",  this.product_sale_price);
            jsonObj.put("cart_amount",              this.amount);
            jsonObj.put("cart_weight",              this.weight);
            jsonObj.put("cart_base_value",          this.base_value);
            jsonObj.put("cart_sale_value",          this.sale_value);
            jsonObj.put("cart_profit",              this.profit);
            jsonObj.put("cart_day",                 this.day);
            jsonObj.put("cart_month",               this.month);
            jsonObj.put("cart_year",                this.year);
            jsonObj.put("cart_date",                this.date);
            jsonObj.put("cart_timestamp",           this.timestamp);
            jsonObj.put("cart_note",                this.note);
            jsonObj.put("cart_discount_info",       this.discount_info);
            jsonObj.put("cart_change",              this.change);
            jsonObj.put("cart_status",              this.status);
        } catch (JSONException e) {
        }
        return jsonObj;
    }

    /**
     * Returns the text form of toJSON, which is the input Cart(String) expects.
     */
    public String getString(){
        return this.toJSON().toString();
    }

}
