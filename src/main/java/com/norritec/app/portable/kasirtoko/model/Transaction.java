/*
 * Holds one transaction record as a flat set of string and number fields and converts it to and
 * from JSON. The no-argument constructor creates a fresh id and reads the current time. The String
 * constructor instead fills fields from JSON text that uses the same "transaction_..." keys that
 * toJSON and getString write, so a record survives a round trip. Each field has its own getter and
 * setter, and only setTimestamp and setDraftName do more than assign. The day, month, year and
 * date strings are stored copies derived from the timestamp rather than computed on read. They
 * stay in step only when the time is set through the no-argument constructor or setTimestamp.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable record with no validation: apart from the two setters noted below, every setter stores
 * its argument exactly as given, so negative amounts, empty ids or any status text are kept
 * without complaint.
 */
public class Transaction {

    /**
     * Every string field starts as an empty string rather than null, so getters return "" for
     * anything never set or not found in the JSON; only a setter called with null leaves null in a
     * field.
     */
    private String id = "";
    private String type = "";
    /**
     * Filled by TimeFunc.generateId in the no-argument constructor; the String constructor leaves
     * it "" when the JSON has no readable transaction_uxid key.
     */
    private String uxid = "";
    private String number = "";
    private String draft_name = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String reseller_uxid = "";
    private String reseller_realname = "";
    private String customer_uxid = "";
    private String customer_realname = "";
    private String customer_code = "";
    private String customer_phone = "";
    private String customer_company = "";
    private String customer_email = "";
    private String customer_address1 = "";
    private String customer_address2 = "";
    private String customer_address3 = "";
    private String customer_address4 = "";
    private String customer_address5 = "";
    private String supplier_uxid = "";
    private String supplier_realname = "";
    private String supplier_code = "";
    private String supplier_phone = "";
    private String supplier_company = "";
    private String supplier_email = "";
    private String supplier_address1 = "";
    private String supplier_address2 = "";
    private String supplier_address3 = "";
    private String supplier_address4 = "";
    private String supplier_address5 = "";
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
     * Amounts are plain doubles that default to 0. Nothing in this class keeps total, tax_value,
     * profit or cash_back consistent with the other amounts, so callers set each one separately.
     */
    private double shipping_cost = 0;
    private double weight = 0;
    private double value = 0;
    private double tax_percent = 0;
    private double tax_value = 0;
    private double total = 0;
    private double profit = 0;
    private double cash_pay = 0;
    private double cash_back = 0;
    /**
     * Calendar strings cached from timestamp. The no-argument constructor and setTimestamp fill
     * all four from one value, while their own setters and the String constructor assign them
     * directly without touching timestamp.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    /**
     * Kept as an int, the same type written to and read back from the transaction_timestamp key.
     */
    private int timestamp = 0;
    private String terms = "";
    private String note = "";
    /**
     * Starts as the text "0" rather than an empty string, and status below starts as "TEMP"; a
     * record parsed from JSON keeps these defaults when the keys are missing.
     */
    private String date_fixed = "0";
    private String status = "TEMP";
    private double discount_value = 0;
    /**
     * discount_value and discount_price are independent doubles; neither is derived from the
     * other, and neither is applied to total anywhere in this class.
     */
    private double discount_price = 0;

    /**
     * Reads the clock once and passes that single value to each TimeFunc conversion, so day,
     * month, year and date all describe the same instant even if time moves on between the calls.
     */
    public Transaction() {
        this.uxid = TimeFunc.generateId("TRS");
        this.timestamp = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }

    /**
     * Copies each known key from JSON text into its field and ignores unknown keys. Unlike the
     * no-argument constructor it generates no uxid and reads no clock, so missing keys leave uxid
     * "" and timestamp 0. The calendar strings come only from the JSON, not from the timestamp.
     */
    public Transaction(String str) {
        // If the text is not a valid JSON object, the JSONObject constructor throws and the outer
        // catch swallows it. Every field then keeps its declared default, and the caller gets no
        // sign that parsing failed.
        try {
            JSONObject obj = new JSONObject(str);
            // Each key sits in its own try so that a missing key, or a value that can't be read as
            // the requested type, skips only that one field. For example, JSON lacking
            // transaction_type but holding transaction_uxid still sets uxid.
            try {
                this.id = obj.getString("transaction_id");
            } catch (JSONException e) {
            }
            try {
                this.type = obj.getString("transaction_type");
            } catch (JSONException e) {
            }
            try {
                this.uxid = obj.getString("transaction_uxid");
            } catch (JSONException e) {
            }
            try {
                this.number = obj.getString("transaction_number");
            } catch (JSONException e) {
            }
            try {
                // Read as is, without the single-quote stripping that setDraftName applies, so a
                // draft name loaded here may still contain quotes.
                this.draft_name = obj.getString("transaction_draft_name");
            } catch (JSONException e) {
            }
            try {
                this.operator_uxid = obj.getString("transaction_operator_uxid");
            } catch (JSONException e) {
            }
            try {
                this.operator_username = obj.getString("transaction_operator_username");
            } catch (JSONException e) {
            }
            try {
                this.operator_realname = obj.getString("transaction_operator_realname");
            } catch (JSONException e) {
            }
            try {
                this.reseller_uxid = obj.getString("transaction_reseller_uxid");
            } catch (JSONException e) {
            }
            try {
                this.reseller_realname = obj.getString("transaction_reseller_realname");
            } catch (JSONException e) {
            }
            try {
                this.customer_uxid = obj.getString("transaction_customer_uxid");
            } catch (JSONException e) {
            }
            try {
                this.customer_realname = obj.getString("transaction_customer_realname");
            } catch (JSONException e) {
            }
            try {
                this.customer_code = obj.getString("transaction_customer_code");
            } catch (JSONException e) {
            }
            try {
                this.customer_phone = obj.getString("transaction_customer_phone");
            } catch (JSONException e) {
            }
            try {
                this.customer_company = obj.getString("transaction_customer_company");
            } catch (JSONException e) {
            }
            try {
                this.customer_email = obj.getString("transaction_customer_email");
            } catch (JSONException e) {
            }
            try {
                this.customer_address1 = obj.getString("transaction_customer_address1");
            } catch (JSONException e) {
            }
            try {
                this.customer_address2 = obj.getString("transaction_customer_address2");
            } catch (JSONException e) {
            }
            try {
                this.customer_address3 = obj.getString("transaction_customer_address3");
            } catch (JSONException e) {
            }
            try {
                this.customer_address4 = obj.getString("transaction_customer_address4");
            } catch (JSONException e) {
            }
            try {
                this.customer_address5 = obj.getString("transaction_customer_address5");
            } catch (JSONException e) {
            }
            try {
                this.supplier_uxid = obj.getString("transaction_supplier_uxid");
            } catch (JSONException e) {
            }
            try {
                this.supplier_realname = obj.getString("transaction_supplier_realname");
            } catch (JSONException e) {
            }
            try {
                this.supplier_code = obj.getString("transaction_supplier_code");
            } catch (JSONException e) {
            }
            try {
                this.supplier_phone = obj.getString("transaction_supplier_phone");
            } catch (JSONException e) {
            }
            try {
                this.supplier_company = obj.getString("transaction_supplier_company");
            } catch (JSONException e) {
            }
            try {
                this.supplier_email = obj.getString("transaction_supplier_email");
            } catch (JSONException e) {
            }
            try {
                this.supplier_address1 = obj.getString("transaction_supplier_address1");
            } catch (JSONException e) {
            }
            try {
                this.supplier_address2 = obj.getString("transaction_supplier_address2");
            } catch (JSONException e) {
            }
            try {
                this.supplier_address3 = obj.getString("transaction_supplier_address3");
            } catch (JSONException e) {
            }
            try {
                this.supplier_address4 = obj.getString("transaction_supplier_address4");
            } catch (JSONException e) {
            }
            try {
                this.supplier_address5 = obj.getString("transaction_supplier_address5");
            } catch (JSONException e) {
            }
            try {
                this.shipping_realname = obj.getString("transaction_shipping_realname");
            } catch (JSONException e) {
            }
            try {
                this.shipping_code = obj.getString("transaction_shipping_code");
            } catch (JSONException e) {
            }
            try {
                this.shipping_phone = obj.getString("transaction_shipping_phone");
            } catch (JSONException e) {
            }
            try {
                this.shipping_company = obj.getString("transaction_shipping_company");
            } catch (JSONException e) {
            }
            try {
                this.shipping_email = obj.getString("transaction_shipping_email");
            } catch (JSONException e) {
            }
            try {
                this.shipping_address1 = obj.getString("transaction_shipping_address1");
            } catch (JSONException e) {
            }
            try {
                this.shipping_address2 = obj.getString("transaction_shipping_address2");
            } catch (JSONException e) {
            }
            try {
                this.shipping_address3 = obj.getString("transaction_shipping_address3");
            } catch (JSONException e) {
            }
            try {
                this.shipping_address4 = obj.getString("transaction_shipping_address4");
            } catch (JSONException e) {
            }
            try {
                this.shipping_address5 = obj.getString("transaction_shipping_address5");
            } catch (JSONException e) {
            }
            // Number fields use getDouble, so a stored 12500 comes back as 12500.0; a key that
            // fails to read leaves the field at 0.
            try {
                this.shipping_cost = obj.getDouble("transaction_shipping_cost");
            } catch (JSONException e) {
            }
            try {
                this.weight = obj.getDouble("transaction_weight");
            } catch (JSONException e) {
            }
            try {
                this.value = obj.getDouble("transaction_value");
            } catch (JSONException e) {
            }
            try {
                this.tax_percent = obj.getDouble("transaction_tax_percent");
            } catch (JSONException e) {
            }
            try {
                this.tax_value = obj.getDouble("transaction_tax_value");
            } catch (JSONException e) {
            }
            try {
                this.total = obj.getDouble("transaction_total");
            } catch (JSONException e) {
            }
            try {
                this.profit = obj.getDouble("transaction_profit");
            } catch (JSONException e) {
            }
            try {
                this.cash_pay = obj.getDouble("transaction_cash_pay");
            } catch (JSONException e) {
            }
            try {
                this.cash_back = obj.getDouble("transaction_cash_back");
            } catch (JSONException e) {
            }
            // Read as plain strings and not rebuilt from transaction_timestamp, so JSON whose date
            // text disagrees with its timestamp keeps that disagreement.
            try {
                this.day = obj.getString("transaction_day");
            } catch (JSONException e) {
            }
            try {
                this.month = obj.getString("transaction_month");
            } catch (JSONException e) {
            }
            try {
                this.year = obj.getString("transaction_year");
            } catch (JSONException e) {
            }
            try {
                this.date = obj.getString("transaction_date");
            } catch (JSONException e) {
            }
            // Assigned directly rather than through setTimestamp, so the four calendar strings
            // read just above are kept as they appear in the JSON instead of being regenerated.
            try {
                this.timestamp = obj.getInt("transaction_timestamp");
            } catch (JSONException e) {
            }
            try {
                this.terms = obj.getString("transaction_terms");
            } catch (JSONException e) {
            }
            try {
                this.note = obj.getString("transaction_note");
            } catch (JSONException e) {
            }
            // Falls back to the field default "0" when the key is absent or unreadable.
            try {
                this.date_fixed = obj.getString("transaction_date_fixed");
            } catch (JSONException e) {
            }
            // Falls back to "TEMP" when the key is absent, matching a newly built record.
            try {
                this.status = obj.getString("transaction_status");
            } catch (JSONException e) {
            }
            try {
                this.discount_value = obj.getDouble("transaction_discount_value");
            } catch (JSONException e) {
            }
            try {
                this.discount_price = obj.getDouble("transaction_discount_price");
            } catch (JSONException e) {
            }
        } catch (JSONException e) {
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stays "" for a record from the no-argument constructor, which fills uxid instead; only setId
     * or a transaction_id key in the JSON gives it a value.
     */
    public String getId() {
        return this.id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Replaces the id created by the no-argument constructor; nothing here checks for uniqueness
     * or an empty value.
     */
    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Removes every single-quote character before storing, so "it's done" becomes "its done".
     * Unlike the other setters it needs a non-null argument, because replace is called on that
     * argument.
     */
    public void setDraftName(String draft_name) {
        this.draft_name = draft_name.replace("'", "");
    }

    /**
     * Quote-free only when the value came through setDraftName; a value loaded by the String
     * constructor is returned exactly as it was read.
     */
    public String getDraftName() {
        return this.draft_name;
    }

    public void setOperatorUxid(String operator_uxid) {
        this.operator_uxid = operator_uxid;
    }

    public String getOperatorUxid() {
        return this.operator_uxid;
    }

    public void setOperatorUsername(String operator_username) {
        this.operator_username = operator_username;
    }

    public String getOperatorUsername() {
        return this.operator_username;
    }

    public void setOperatorRealname(String operator_realname) {
        this.operator_realname = operator_realname;
    }

    public String getOperatorRealname() {
        return this.operator_realname;
    }

    public void setResellerUxid(String reseller_uxid) {
        this.reseller_uxid = reseller_uxid;
    }

    public String getResellerUxid() {
        return this.reseller_uxid;
    }

    public void setResellerRealname(String reseller_realname) {
        this.reseller_realname = reseller_realname;
    }

    public String getResellerRealname() {
        return this.reseller_realname;
    }

    public void setCustomerUxid(String customer_uxid) {
        this.customer_uxid = customer_uxid;
    }

    public String getCustomerUxid() {
        return this.customer_uxid;
    }

    public void setCustomerRealname(String customer_realname) {
        this.customer_realname = customer_realname;
    }

    public String getCustomerRealname() {
        return this.customer_realname;
    }

    public void setCustomerCode(String customer_code) {
        this.customer_code = customer_code;
    }

    public String getCustomerCode() {
        return this.customer_code;
    }

    public void setCustomerPhone(String customer_phone) {
        this.customer_phone = customer_phone;
    }

    public String getCustomerPhone() {
        return this.customer_phone;
    }

    public void setCustomerCompany(String customer_company) {
        this.customer_company = customer_company;
    }

    public String getCustomerCompany() {
        return this.customer_company;
    }

    public void setCustomerEmail(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getCustomerEmail() {
        return this.customer_email;
    }

    public void setCustomerAddress1(String customer_address1) {
        this.customer_address1 = customer_address1;
    }

    public String getCustomerAddress1() {
        return this.customer_address1;
    }

    public void setCustomerAddress2(String customer_address2) {
        this.customer_address2 = customer_address2;
    }

    public String getCustomerAddress2() {
        return this.customer_address2;
    }

    public void setCustomerAddress3(String customer_address3) {
        this.customer_address3 = customer_address3;
    }

    public String getCustomerAddress3() {
        return this.customer_address3;
    }

    public void setCustomerAddress4(String customer_address4) {
        this.customer_address4 = customer_address4;
    }

    public String getCustomerAddress4() {
        return this.customer_address4;
    }

    public void setCustomerAddress5(String customer_address5) {
        this.customer_address5 = customer_address5;
    }

    public String getCustomerAddress5() {
        return this.customer_address5;
    }

    public void setSupplierUxid(String supplier_uxid) {
        this.supplier_uxid = supplier_uxid;
    }

    public String getSupplierUxid() {
        return this.supplier_uxid;
    }

    public void setSupplierRealname(String supplier_realname) {
        this.supplier_realname = supplier_realname;
    }

    public String getSupplierRealname() {
        return this.supplier_realname;
    }

    public void setSupplierCode(String supplier_code) {
        this.supplier_code = supplier_code;
    }

    public String getSupplierCode() {
        return this.supplier_code;
    }

    public void setSupplierPhone(String supplier_phone) {
        this.supplier_phone = supplier_phone;
    }

    public String getSupplierPhone() {
        return this.supplier_phone;
    }

    public void setSupplierCompany(String supplier_company) {
        this.supplier_company = supplier_company;
    }

    public String getSupplierCompany() {
        return this.supplier_company;
    }

    public void setSupplierEmail(String supplier_email) {
        this.supplier_email = supplier_email;
    }

    public String getSupplierEmail() {
        return this.supplier_email;
    }

    public void setSupplierAddress1(String supplier_address1) {
        this.supplier_address1 = supplier_address1;
    }

    public String getSupplierAddress1() {
        return this.supplier_address1;
    }

    public void setSupplierAddress2(String supplier_address2) {
        this.supplier_address2 = supplier_address2;
    }

    public String getSupplierAddress2() {
        return this.supplier_address2;
    }

    public void setSupplierAddress3(String supplier_address3) {
        this.supplier_address3 = supplier_address3;
    }

    public String getSupplierAddress3() {
        return this.supplier_address3;
    }

    public void setSupplierAddress4(String supplier_address4) {
        this.supplier_address4 = supplier_address4;
    }

    public String getSupplierAddress4() {
        return this.supplier_address4;
    }

    public void setSupplierAddress5(String supplier_address5) {
        this.supplier_address5 = supplier_address5;
    }

    public String getSupplierAddress5() {
        return this.supplier_address5;
    }

    public void setShippingRealname(String shipping_realname) {
        this.shipping_realname = shipping_realname;
    }

    public String getShippingRealname() {
        return this.shipping_realname;
    }

    public void setShippingCode(String shipping_code) {
        this.shipping_code = shipping_code;
    }

    public String getShippingCode() {
        return this.shipping_code;
    }

    public void setShippingPhone(String shipping_phone) {
        this.shipping_phone = shipping_phone;
    }

    public String getShippingPhone() {
        return this.shipping_phone;
    }

    public void setShippingCompany(String shipping_company) {
        this.shipping_company = shipping_company;
    }

    public String getShippingCompany() {
        return this.shipping_company;
    }

    public void setShippingEmail(String shipping_email) {
        this.shipping_email = shipping_email;
    }

    public String getShippingEmail() {
        return this.shipping_email;
    }

    public void setShippingAddress1(String shipping_address1) {
        this.shipping_address1 = shipping_address1;
    }

    public String getShippingAddress1() {
        return this.shipping_address1;
    }

    public void setShippingAddress2(String shipping_address2) {
        this.shipping_address2 = shipping_address2;
    }

    public String getShippingAddress2() {
        return this.shipping_address2;
    }

    public void setShippingAddress3(String shipping_address3) {
        this.shipping_address3 = shipping_address3;
    }

    public String getShippingAddress3() {
        return this.shipping_address3;
    }

    public void setShippingAddress4(String shipping_address4) {
        this.shipping_address4 = shipping_address4;
    }

    public String getShippingAddress4() {
        return this.shipping_address4;
    }

    public void setShippingAddress5(String shipping_address5) {
        this.shipping_address5 = shipping_address5;
    }

    public String getShippingAddress5() {
        return this.shipping_address5;
    }

    public void setShippingCost(double shipping_cost) {
        this.shipping_cost = shipping_cost;
    }

    public double getShippingCost() {
        return this.shipping_cost;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    public void setTaxPercent(double tax_percent) {
        this.tax_percent = tax_percent;
    }

    public double getTaxPercent() {
        return this.tax_percent;
    }

    public void setTaxValue(double tax_value) {
        this.tax_value = tax_value;
    }

    public double getTaxValue() {
        return this.tax_value;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return this.total;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getProfit() {
        return this.profit;
    }

    public void setCashPay(double cash_pay) {
        this.cash_pay = cash_pay;
    }

    public double getCashPay() {
        return this.cash_pay;
    }

    /**
     * Stored as given; it is not computed from cash_pay and total.
     */
    public void setCashBack(double cash_back) {
        this.cash_back = cash_back;
    }

    public double getCashBack() {
        return this.cash_back;
    }

    /**
     * Sets only this string. timestamp and the other calendar fields are left alone, and a later
     * setTimestamp overwrites this value, so call it after setTimestamp if the custom text must
     * remain.
     */
    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return this.day;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return this.month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return this.year;
    }

    /**
     * Like setDay, it stores only the text; a later setTimestamp replaces it with the value
     * TimeFunc.getDateTime derives.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Stores the time and rebuilds day, month, year and date from it with the same four TimeFunc
     * conversions the no-argument constructor runs. This keeps the cached strings matched to the
     * new value and discards any text set earlier through their own setters.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        this.day = TimeFunc.getDay(timestamp);
        this.month = TimeFunc.getMonth(timestamp);
        this.year = TimeFunc.getYear(timestamp);
        this.date = TimeFunc.getDateTime(timestamp);
    }

    /**
     * Returns 0 for a record parsed from JSON that has no readable transaction_timestamp key.
     */
    public int getTimestamp() {
        return this.timestamp;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getTerms() {
        return this.terms;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    public void setDateFixed(String date_fixed) {
        this.date_fixed = date_fixed;
    }

    public String getDateFixed() {
        return this.date_fixed;
    }

    /**
     * No check against any fixed set of values; whatever string is given is stored and later
     * written under transaction_status.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public void setDiscountValue(double discount_value) {
        this.discount_value = discount_value;
    }

    public double getDiscountValue() {
        return this.discount_value;
    }

    public void setDiscountPrice(double discount_price) {
        this.discount_price = discount_price;
    }

    public double getDiscountPrice() {
        return this.discount_price;
    }

    /**
     * Builds a new JSONObject on each call with the same keys the String constructor reads, so new
     * Transaction(t.getString()) gives back the same field values. Changing the returned object
     * does not change this record.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        // All the puts share one try. put rejects a NaN or infinite double with JSONException, and
        // the catch then skips every key after the failing one. For example, a NaN total leaves
        // out profit, the cash amounts, the dates, terms, note, status and both discounts.
        try {
            // A field holding null produces no entry, because put with a null value removes the
            // key; reading that JSON back then gives the field its default.
            obj.put("transaction_id", this.id);
            obj.put("transaction_type", this.type);
            obj.put("transaction_uxid", this.uxid);
            obj.put("transaction_number", this.number);
            obj.put("transaction_draft_name", this.draft_name);
            obj.put("transaction_operator_uxid", this.operator_uxid);
            obj.put("transaction_operator_username", this.operator_username);
            obj.put("transaction_operator_realname", this.operator_realname);
            obj.put("transaction_reseller_uxid", this.reseller_uxid);
            obj.put("transaction_reseller_realname", this.reseller_realname);
            obj.put("transaction_customer_uxid", this.customer_uxid);
            obj.put("transaction_customer_realname", this.customer_realname);
            obj.put("transaction_customer_code", this.customer_code);
            obj.put("transaction_customer_phone", this.customer_phone);
            obj.put("transaction_customer_company", this.customer_company);
            obj.put("transaction_customer_email", this.customer_email);
            obj.put("transaction_customer_address1", this.customer_address1);
            obj.put("transaction_customer_address2", this.customer_address2);
            obj.put("transaction_customer_address3", this.customer_address3);
            obj.put("transaction_customer_address4", this.customer_address4);
            obj.put("transaction_customer_address5", this.customer_address5);
            obj.put("transaction_supplier_uxid", this.supplier_uxid);
            obj.put("transaction_supplier_realname", this.supplier_realname);
            obj.put("transaction_supplier_code", this.supplier_code);
            obj.put("transaction_supplier_phone", this.supplier_phone);
            obj.put("transaction_supplier_company", this.supplier_company);
            obj.put("transaction_supplier_email", this.supplier_email);
            obj.put("transaction_supplier_address1", this.supplier_address1);
            obj.put("transaction_supplier_address2", this.supplier_address2);
            obj.put("transaction_supplier_address3", this.supplier_address3);
            obj.put("transaction_supplier_address4", this.supplier_address4);
            obj.put("transaction_supplier_address5", this.supplier_address5);
            obj.put("transaction_shipping_realname", this.shipping_realname);
            obj.put("transaction_shipping_code", this.shipping_code);
            obj.put("transaction_shipping_phone", this.shipping_phone);
            obj.put("transaction_shipping_company", this.shipping_company);
            obj.put("transaction_shipping_email", this.shipping_email);
            obj.put("transaction_shipping_address1", this.shipping_address1);
            obj.put("transaction_shipping_address2", this.shipping_address2);
            obj.put("transaction_shipping_address3", this.shipping_address3);
            obj.put("transaction_shipping_address4", this.shipping_address4);
            obj.put("transaction_shipping_address5", this.shipping_address5);
            // Doubles go in as JSON numbers, matching the getDouble reads in the String
            // constructor.
            obj.put("transaction_shipping_cost", this.shipping_cost);
            obj.put("transaction_weight", this.weight);
            obj.put("transaction_value", this.value);
            obj.put("transaction_tax_percent", this.tax_percent);
            obj.put("transaction_tax_value", this.tax_value);
            obj.put("transaction_total", this.total);
            obj.put("transaction_profit", this.profit);
            obj.put("transaction_cash_pay", this.cash_pay);
            obj.put("transaction_cash_back", this.cash_back);
            obj.put("transaction_day", this.day);
            obj.put("transaction_month", this.month);
            obj.put("transaction_year", this.year);
            obj.put("transaction_date", this.date);
            // Written as an int so that getInt reads it back unchanged.
            obj.put("transaction_timestamp", this.timestamp);
            obj.put("transaction_terms", this.terms);
            obj.put("transaction_note", this.note);
            // Kept as a string, not a number, matching the getString read on the way back in.
            obj.put("transaction_date_fixed", this.date_fixed);
            obj.put("transaction_status", this.status);
            obj.put("transaction_discount_value", this.discount_value);
            obj.put("transaction_discount_price", this.discount_price);
        } catch (JSONException e) {
        }
        // Returned in every case; when a put fails partway, the keys written before it are still
        // present.
        return obj;
    }

    /**
     * Compact JSON text from toJSON with no indentation; this is the string form the String
     * constructor accepts.
     */
    public String getString() {
        return toJSON().toString();
    }
}
