/*
 * Holds one order record in plain fields and converts it to and from a flat JSON object whose keys
 * are the field names prefixed with "order_". A new Order gets a generated uxid with prefix "TRS"
 * and the current timestamp, and day, month, year and date are derived from that timestamp through
 * TimeFunc. An Order built from a JSON string instead keeps each field's declared default for any
 * key it cannot read. toJSON writes every field under the same key the JSON constructor reads, so
 * passing getString() back to that constructor reads back each value toJSON managed to write. Only
 * setTimestamp keeps the date strings in step with timestamp; every other setter stores its value
 * alone.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field starts non-null: an empty string, zero, or "TEMP" for status. The JSON constructor
 * relies on these starting values as the fallback for absent or unreadable keys.
 */
public class Order{
    /**
     * Stays empty until setId is called or order_id is read; unlike uxid, neither constructor
     * generates it.
     */
    private String id = "";
    private String account_uxid = "";
    private String user_email = "";
    private String user_store_name = "";
    private String user_store_phone = "";
    /**
     * The default constructor replaces this with a TimeFunc id that has the prefix "TRS". The JSON
     * constructor does not generate one, so it stays empty when order_uxid is missing.
     */
    private String uxid = "";
    private String number = "";
    private String transaction_uxid = "";
    private String customer_email = "";
    private String customer_realname = "";
    private String customer_phone = "";
    private String customer_company = "";
    private String customer_address1 = "";
    private String customer_address2 = "";
    private String customer_address3 = "";
    private String customer_address4 = "";
    private String customer_address5 = "";
    private String shipping_realname = "";
    private String shipping_code = "";
    private String shipping_phone = "";
    private String shipping_company = "";
    private String shipping_email = "";
    private String shipping_address1 = "";
    private String shipping_address2 = "";
    private String shipping_address3 = "";
    private String shipping_address4 = "";
    private String shipping_address5 = "";
    /**
     * shipping_cost, weight, value and total are stored exactly as set or read. No method in this
     * class derives total from the other amounts.
     */
    private double shipping_cost = 0;
    private double weight = 0;
    private double value = 0;
    private double total = 0;
    /**
     * The default constructor and setTimestamp derive day, month, year and date from timestamp.
     * Their own setters and the JSON constructor can set them to values that disagree with
     * timestamp.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    /**
     * Holds the int returned by TimeFunc.getTimestamp. It stays 0 when the JSON constructor finds
     * no readable order_timestamp, and the date strings then keep whatever was read for them
     * separately.
     */
    private int timestamp = 0;
    private String note = "";
    /**
     * Starts as "TEMP". The default constructor leaves it that way, and so does the JSON
     * constructor when order_status is missing.
     */
    private String status = "TEMP";

    /**
     * The clock is read once and all four date strings come from that single value, so they match
     * timestamp even if the clock moves on between the calls.
     */
    public Order() {
        uxid = TimeFunc.generateId("TRS");
        timestamp = TimeFunc.getTimestamp();

        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
        date = TimeFunc.getDateTime(timestamp);
    }

    /**
     * Each key is read inside its own try, so a missing or wrongly typed key leaves only that
     * field at its default and parsing goes on with the next key. If the string is not a JSON
     * object, the outer catch leaves every field at its declared default: uxid stays empty and
     * status stays "TEMP". No JSONException reaches the caller.
     */
    public Order(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            try {this.id = jo.getString("order_id"); } catch (JSONException ignored) {}
            try {this.account_uxid = jo.getString("order_account_uxid"); } catch (JSONException ignored) {}
            try {this.user_email = jo.getString("order_user_email"); } catch (JSONException ignored) {}
            try {this.user_store_name = jo.getString("order_user_store_name"); } catch (JSONException ignored) {}
            try {this.user_store_phone = jo.getString("order_user_store_phone"); } catch (JSONException ignored) {}
            try {this.uxid = jo.getString("order_uxid"); } catch (JSONException ignored) {}
            try {this.number = jo.getString("order_number"); } catch (JSONException ignored) {}
            try {this.transaction_uxid = jo.getString("order_transaction_uxid"); } catch (JSONException ignored) {}
            try {this.customer_email = jo.getString("order_customer_email"); } catch (JSONException ignored) {}
            try {this.customer_realname = jo.getString("order_customer_realname"); } catch (JSONException ignored) {}
            try {this.customer_phone = jo.getString("order_customer_phone"); } catch (JSONException ignored) {}
            try {this.customer_company = jo.getString("order_customer_company"); } catch (JSONException ignored) {}
            try {this.customer_address1 = jo.getString("order_customer_address1"); } catch (JSONException ignored) {}
            try {this.customer_address2 = jo.getString("order_customer_address2"); } catch (JSONException ignored) {}
            try {this.customer_address3 = jo.getString("order_customer_address3"); } catch (JSONException ignored) {}
            try {this.customer_address4 = jo.getString("order_customer_address4"); } catch (JSONException ignored) {}
            try {this.customer_address5 = jo.getString("order_customer_address5"); } catch (JSONException ignored) {}
            try {this.shipping_realname = jo.getString("order_shipping_realname"); } catch (JSONException ignored) {}
            try {this.shipping_code = jo.getString("order_shipping_code"); } catch (JSONException ignored) {}
            try {this.shipping_phone = jo.getString("order_shipping_phone"); } catch (JSONException ignored) {}
            try {this.shipping_company = jo.getString("order_shipping_company"); } catch (JSONException ignored) {}
            try {this.shipping_email = jo.getString("order_shipping_email"); } catch (JSONException ignored) {}
            try {this.shipping_address1 = jo.getString("order_shipping_address1"); } catch (JSONException ignored) {}
            try {this.shipping_address2 = jo.getString("order_shipping_address2"); } catch (JSONException ignored) {}
            try {this.shipping_address3 = jo.getString("order_shipping_address3"); } catch (JSONException ignored) {}
            try {this.shipping_address4 = jo.getString("order_shipping_address4"); } catch (JSONException ignored) {}
            try {this.shipping_address5 = jo.getString("order_shipping_address5"); } catch (JSONException ignored) {}
            try {this.shipping_cost = jo.getDouble("order_shipping_cost"); } catch (JSONException ignored) {}
            try {this.weight = jo.getDouble("order_weight"); } catch (JSONException ignored) {}
            try {this.value = jo.getDouble("order_value"); } catch (JSONException ignored) {}
            try {this.total = jo.getDouble("order_total"); } catch (JSONException ignored) {}
            try {this.day = jo.getString("order_day"); } catch (JSONException ignored) {}
            try {this.month = jo.getString("order_month"); } catch (JSONException ignored) {}
            try {this.year = jo.getString("order_year"); } catch (JSONException ignored) {}
            try {this.date = jo.getString("order_date"); } catch (JSONException ignored) {}
            // The date strings above are taken as stored and are not recomputed from this value.
            // For example, input that has order_timestamp but no order_day leaves day empty.
            try {this.timestamp = jo.getInt("order_timestamp"); } catch (JSONException ignored) {}
            try {this.note = jo.getString("order_note"); } catch (JSONException ignored) {}
            // Unlike the earlier reads, this one has no inner try. Because it comes last, a
            // missing order_status still falls to the outer catch with every earlier field already
            // assigned, and status stays "TEMP". A read placed after this line would be skipped in
            // that case.
            this.status = jo.getString("order_status");
        } catch (JSONException ignored) {}
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }

    public void setAccountUxid(String account_uxid) {
        this.account_uxid = account_uxid;
    }
    public String getAccountUxid() {
        return account_uxid;
    }

    public void setUserEmail(String user_email) {
        this.user_email = user_email;
    }
    public String getUserEmail() {
        return user_email;
    }

    public void setUserStoreName(String user_store_name) {
        this.user_store_name = user_store_name;
    }
    public String getUserStoreName() {
        return user_store_name;
    }

    public void setUserStorePhone(String user_store_phone) {
        this.user_store_phone = user_store_phone;
    }
    public String getUserStorePhone() {
        return user_store_phone;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }
    public String getUxid() {
        return uxid;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    public String getNumber() {
        return number;
    }

    public void setTransactionUxid(String transaction_uxid) {
        this.transaction_uxid = transaction_uxid;
    }
    public String getTransactionUxid() {
        return transaction_uxid;
    }

    public void setCustomerEmail(String customer_email) {
        this.customer_email = customer_email;
    }
    public String getCustomerEmail() {
        return customer_email;
    }

    public void setCustomerRealname(String customer_realname) {
        this.customer_realname = customer_realname;
    }
    public String getCustomerRealname() {
        return customer_realname;
    }

    public void setCustomerPhone(String customer_phone) {
        this.customer_phone = customer_phone;
    }
    public String getCustomerPhone() {
        return customer_phone;
    }

    public void setCustomerCompany(String customer_company) {
        this.customer_company = customer_company;
    }
    public String getCustomerCompany() {
        return customer_company;
    }

    public void setCustomerAddress1(String customer_address1) {
        this.customer_address1 = customer_address1;
    }
    public String getCustomerAddress1() {
        return customer_address1;
    }

    public void setCustomerAddress2(String customer_address2) {
        this.customer_address2 = customer_address2;
    }
    public String getCustomerAddress2() {
        return customer_address2;
    }

    public void setCustomerAddress3(String customer_address3) {
        this.customer_address3 = customer_address3;
    }
    public String getCustomerAddress3() {
        return customer_address3;
    }

    public void setCustomerAddress4(String customer_address4) {
        this.customer_address4 = customer_address4;
    }
    public String getCustomerAddress4() {
        return customer_address4;
    }

    public void setCustomerAddress5(String customer_address5) {
        this.customer_address5 = customer_address5;
    }
    public String getCustomerAddress5() {
        return customer_address5;
    }

    public void setShippingRealname(String shipping_realname) {
        this.shipping_realname = shipping_realname;
    }
    public String getShippingRealname() {
        return shipping_realname;
    }

    public void setShippingCode(String shipping_code) {
        this.shipping_code = shipping_code;
    }
    public String getShippingCode() {
        return shipping_code;
    }

    public void setShippingPhone(String shipping_phone) {
        this.shipping_phone = shipping_phone;
    }
    public String getShippingPhone() {
        return shipping_phone;
    }

    public void setShippingCompany(String shipping_company) {
        this.shipping_company = shipping_company;
    }
    public String getShippingCompany() {
        return shipping_company;
    }

    public void setShippingEmail(String shipping_email) {
        this.shipping_email = shipping_email;
    }
    public String getShippingEmail() {
        return shipping_email;
    }

    public void setShippingAddress1(String shipping_address1) {
        this.shipping_address1 = shipping_address1;
    }
    public String getShippingAddress1() {
        return shipping_address1;
    }

    public void setShippingAddress2(String shipping_address2) {
        this.shipping_address2 = shipping_address2;
    }
    public String getShippingAddress2() {
        return shipping_address2;
    }

    public void setShippingAddress3(String shipping_address3) {
        this.shipping_address3 = shipping_address3;
    }
    public String getShippingAddress3() {
        return shipping_address3;
    }

    public void setShippingAddress4(String shipping_address4) {
        this.shipping_address4 = shipping_address4;
    }
    public String getShippingAddress4() {
        return shipping_address4;
    }

    public void setShippingAddress5(String shipping_address5) {
        this.shipping_address5 = shipping_address5;
    }
    public String getShippingAddress5() {
        return shipping_address5;
    }

    public void setShippingCost(double shipping_cost) {
        this.shipping_cost = shipping_cost;
    }
    public double getShippingCost() {
        return shipping_cost;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
    public double getWeight() {
        return weight;
    }

    public void setValue(double value) {
        this.value = value;
    }
    public double getValue() {
        return value;
    }

    public void setTotal(double total) {
        this.total = total;
    }
    public double getTotal() {
        return total;
    }

    public void setDay(String day) {
        this.day = day;
    }
    public String getDay() {
        return day;
    }

    public void setMonth(String month) {
        this.month = month;
    }
    public String getMonth() {
        return month;
    }

    public void setYear(String year) {
        this.year = year;
    }
    public String getYear() {
        return year;
    }

    public void setDate(String date) {
        this.date = date;
    }
    public String getDate() {
        return date;
    }

    /**
     * Overwrites day, month, year and date from the new value, so strings set earlier through
     * setDay, setMonth, setYear or setDate are lost. Call those setters after this one if they
     * must differ.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }
    public int getTimestamp() {
        return timestamp;
    }

    public void setNote(String note) {
        this.note = note;
    }
    public String getNote() {
        return note;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }

    /**
     * Keys match the JSON constructor's reads one for one. org.json throws JSONException from put
     * for a NaN or infinite double, and that ends the block early. For example, with shipping_cost
     * set to NaN, the result holds keys only up to order_shipping_address5. Reading that result
     * back would leave status at "TEMP".
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("order_id", id);
            jo.put("order_account_uxid", account_uxid);
            jo.put("order_user_email", user_email);
            jo.put("order_user_store_name", user_store_name);
            jo.put("order_user_store_phone", user_store_phone);
            jo.put("order_uxid", uxid);
            jo.put("order_number", number);
            jo.put("order_transaction_uxid", transaction_uxid);
            jo.put("order_customer_email", customer_email);
            jo.put("order_customer_realname", customer_realname);
            jo.put("order_customer_phone", customer_phone);
            jo.put("order_customer_company", customer_company);
            jo.put("order_customer_address1", customer_address1);
            jo.put("order_customer_address2", customer_address2);
            jo.put("order_customer_address3", customer_address3);
            jo.put("order_customer_address4", customer_address4);
            jo.put("order_customer_address5", customer_address5);
            jo.put("order_shipping_realname", shipping_realname);
            jo.put("order_shipping_code", shipping_code);
            jo.put("order_shipping_phone", shipping_phone);
            jo.put("order_shipping_company", shipping_company);
            jo.put("order_shipping_email", shipping_email);
            jo.put("order_shipping_address1", shipping_address1);
            jo.put("order_shipping_address2", shipping_address2);
            jo.put("order_shipping_address3", shipping_address3);
            jo.put("order_shipping_address4", shipping_address4);
            jo.put("order_shipping_address5", shipping_address5);
            jo.put("order_shipping_cost", shipping_cost);
            jo.put("order_weight", weight);
            jo.put("order_value", value);
            jo.put("order_total", total);
            jo.put("order_day", day);
            jo.put("order_month", month);
            jo.put("order_year", year);
            jo.put("order_date", date);
            jo.put("order_timestamp", timestamp);
            jo.put("order_note", note);
            jo.put("order_status", status);
        } catch (JSONException ignored) {}
        return jo;
    }

    /**
     * Builds a fresh JSONObject through toJSON on every call, so the text always reflects the
     * current field values. JSONObject does not promise any key order in that text.
     */
    public String getString() {
        return this.toJSON().toString();
    }
}
