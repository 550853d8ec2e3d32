/*
 * Holds one record with string ids, bank and account details, status strings, an int amount and
 * broken-out date parts, and converts it to and from a flat JSON object with dps_-prefixed keys.
 * The no-argument constructor generates a uxid and stamps the current timestamp, deriving date,
 * hour, day, month and year from it once. The String constructor restores a saved record, and
 * toJSON and getString write it back. After construction the date parts are plain fields:
 * setTimestamp changes only the timestamp and does not re-derive them.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Dps {

    private String uxid             = "";
    private String number           = "";
    private String bank_name        = "";
    private String account_type     = "";
    private String account_uxid     = "";
    /**
     * Whole-number amount, read with getInt by the JSON constructor, unlike the double amounts in
     * the other models here.
     */
    private int amount              = 0;
    /**
     * confirm_timestamp and confirm_retry start at 0 and change only through their setters or the
     * JSON constructor; nothing in this class increments the retry count.
     */
    private int confirm_timestamp   = 0;
    private int confirm_retry       = 0;
    private String blc_uxid         = "";
    private String expired_status   = "";
    private String payment_status   = "";
    /**
     * date through year are strings filled from TimeFunc by the no-argument constructor and
     * otherwise stored as given; nothing here checks them against timestamp.
     */
    private String date             = "";
    private String hour             = "";
    private String day              = "";
    private String month            = "";
    private String year             = "";
    private int timestamp           = 0;

    /**
     * Reads TimeFunc.getTimestamp once and passes that same value to every date helper, so all
     * five parts describe one instant even if the clock moves between calls.
     */
    public Dps() {
        this.uxid = TimeFunc.generateId("DPS");
        this.timestamp = TimeFunc.getTimestamp();

        this.date  = TimeFunc.getDate(this.timestamp);
        this.hour  = TimeFunc.getHour(this.timestamp);
        this.day   = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year  = TimeFunc.getYear(this.timestamp);
    }

    /**
     * Each key is read in its own try block, so a missing or unreadable key leaves only that field
     * at its default. Text that fails to parse leaves every field at its default. No uxid is
     * generated, and the date parts are taken as stored strings rather than derived from
     * dps_timestamp.
     */
    public Dps(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            try { uxid              = obj.getString("dps_uxid"); } catch (JSONException e) { }
            try { number            = obj.getString("dps_number"); } catch (JSONException e) { }
            try { bank_name         = obj.getString("dps_bank_name"); } catch (JSONException e) { }
            try { account_type      = obj.getString("dps_account_type"); } catch (JSONException e) { }
            try { account_uxid      = obj.getString("dps_account_uxid"); } catch (JSONException e) { }
            try { amount            = obj.getInt("dps_amount"); } catch (JSONException e) { }
            try { confirm_timestamp = obj.getInt("dps_confirm_timestamp"); } catch (JSONException e) { }
            try { confirm_retry     = obj.getInt("dps_confirm_retry"); } catch (JSONException e) { }
            try { blc_uxid          = obj.getString("dps_blc_uxid"); } catch (JSONException e) { }
            try { expired_status    = obj.getString("dps_expired_status"); } catch (JSONException e) { }
            try { payment_status    = obj.getString("dps_payment_status"); } catch (JSONException e) { }
            try { date              = obj.getString("dps_date"); } catch (JSONException e) { }
            try { hour              = obj.getString("dps_hour"); } catch (JSONException e) { }
            try { day               = obj.getString("dps_day"); }  catch (JSONException e) { }
            try { month             = obj.getString("dps_month"); } catch (JSONException e) { }
            try { year              = obj.getString("dps_year"); } catch (JSONException e) { }
            // As the last statement, a failure here skips only this assignment through the outer
            // catch, so timestamp stays 0.
            this.timestamp = obj.getInt("dps_timestamp");

        } catch (JSONException ignored) { }
    }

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

    public void setBankName(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getBankName() {
        return this.bank_name;
    }

    public void setAccountType(String account_type) {
        this.account_type = account_type;
    }

    public String getAccountType() {
        return this.account_type;
    }

    public void setAccountUxid(String account_uxid) {
        this.account_uxid = account_uxid;
    }

    public String getAccountUxid() {
        return this.account_uxid;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setConfirmTimestamp(int confirm_timestamp) {
        this.confirm_timestamp = confirm_timestamp;
    }

    public int getConfirmTimestamp() {
        return this.confirm_timestamp;
    }

    public void setConfirmRetry(int confirm_retry) {
        this.confirm_retry = confirm_retry;
    }

    public int getConfirmRetry() {
        return this.confirm_retry;
    }

    public void setBlcUxid(String blc_uxid) {
        this.blc_uxid = blc_uxid;
    }

    public String getBlcUxid() {
        return this.blc_uxid;
    }

    public void setExpiredStatus(String expired_status) {
        this.expired_status = expired_status;
    }

    public String getExpiredStatus() {
        return this.expired_status;
    }

    public void setPaymentStatus(String payment_status) {
        this.payment_status = payment_status;
    }

    public String getPaymentStatus() {
        return this.payment_status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getHour() {
        return this.hour;
    }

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
     * Stores the timestamp only; date, hour, day, month and year keep their earlier values unless
     * they are set separately.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    /**
     * Writes every field under the keys the String constructor reads, so getString output can be
     * passed to Dps(String) to rebuild the record.
     */
    public JSONObject toJSON() {

        JSONObject obj = new JSONObject();
        try {

            obj.put("dps_uxid",              this.uxid);
            obj.put("dps_number",            this.number);
            obj.put("dps_bank_name",         this.bank_name);
            obj.put("dps_account_type",      this.account_type);
            obj.put("dps_account_uxid",      this.account_uxid);
            obj.put("dps_amount",            this.amount);
            obj.put("dps_confirm_timestamp", this.confirm_timestamp);
            obj.put("dps_confirm_retry",     this.confirm_retry);
            obj.put("dps_blc_uxid",          this.blc_uxid);
            obj.put("dps_expired_status",    this.expired_status);
            obj.put("dps_payment_status",    this.payment_status);
            obj.put("dps_date",              this.date);
            obj.put("dps_hour",              this.hour);
            obj.put("dps_day",               this.day);
            obj.put("dps_month",             this.month);
            obj.put("dps_year",              this.year);
            obj.put("dps_day",               this.day);
            obj.put("dps_timestamp",         this.timestamp);

        } catch (JSONException ignored) {  }

        return obj;
    }

    public String getString() {
        return toJSON().toString();
    }


}
