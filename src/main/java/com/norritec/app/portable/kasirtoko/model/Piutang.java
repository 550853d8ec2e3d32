/*
 * Holds one record with three double amounts (nilai, bayar, saldo), operator and customer details,
 * and start and expiry times, and converts it to and from a flat JSON object whose keys carry the
 * prefix "piutang_". A new Piutang gets a generated uxid with prefix "PIU" and time_start from the
 * clock, and day, month, year and date_start are derived from that one reading. The expiry pair
 * stays at 0 and empty until it is set. The JSON constructor reads the same keys toJSON writes and
 * falls back to each field's declared default for any key it cannot read.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Piutang {
    private String id = "";
    private String uxid = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String customer_uxid = "";
    private String customer_realname = "";
    private String detail = "";
    private String type = "";
    private String reference_uxid = "";
    /**
     * nilai, bayar and saldo are each stored exactly as given. No method here computes saldo from
     * the other two.
     */
    private double nilai = 0;
    private double bayar = 0;
    private double saldo = 0;
    /**
     * day, month, year and date_start follow time_start only through the default constructor and
     * setTimeStart. Their own setters and the JSON constructor set them independently.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date_start = "";
    private int time_start = 0;
    /**
     * date_expired and time_expired are independent of each other. setTimeExpired does not rebuild
     * date_expired the way setTimeStart rebuilds date_start.
     */
    private String date_expired = "";
    private int time_expired = 0;

    /**
     * The clock is read once so that day, month, year and date_start all describe the same instant
     * as time_start.
     */
    public Piutang() {
        uxid = TimeFunc.generateId("PIU");
        time_start = TimeFunc.getTimestamp();

        day = TimeFunc.getDay(time_start);
        month = TimeFunc.getMonth(time_start);
        year = TimeFunc.getYear(time_start);
        date_start = TimeFunc.getDateTime(time_start);
    }

    /**
     * Each key is read inside its own try, so a missing or mistyped key only leaves that field at
     * its default. Text that is not a JSON object leaves every field at its declared default,
     * including an empty uxid. No exception escapes.
     */
    public Piutang(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            try {this.id = jo.getString("piutang_id"); } catch (JSONException ignored) {}
            try {this.uxid = jo.getString("piutang_uxid"); } catch (JSONException ignored) {}
            try {this.operator_uxid = jo.getString("piutang_operator_uxid"); } catch (JSONException ignored) {}
            try {this.operator_username = jo.getString("piutang_operator_username"); } catch (JSONException ignored) {}
            try {this.operator_realname = jo.getString("piutang_operator_realname"); } catch (JSONException ignored) {}
            try {this.customer_uxid = jo.getString("piutang_customer_uxid"); } catch (JSONException ignored) {}
            try {this.customer_realname = jo.getString("piutang_customer_realname"); } catch (JSONException ignored) {}
            try {this.detail = jo.getString("piutang_detail"); } catch (JSONException ignored) {}
            try {this.type = jo.getString("piutang_type"); } catch (JSONException ignored) {}
            try {this.reference_uxid = jo.getString("piutang_reference_uxid"); } catch (JSONException ignored) {}
            try {this.nilai = jo.getDouble("piutang_nilai"); } catch (JSONException ignored) {}
            try {this.bayar = jo.getDouble("piutang_bayar"); } catch (JSONException ignored) {}
            try {this.saldo = jo.getDouble("piutang_saldo"); } catch (JSONException ignored) {}
            try {this.day = jo.getString("piutang_day"); } catch (JSONException ignored) {}
            try {this.month = jo.getString("piutang_month"); } catch (JSONException ignored) {}
            try {this.year = jo.getString("piutang_year"); } catch (JSONException ignored) {}
            try {this.date_start = jo.getString("piutang_date_start"); } catch (JSONException ignored) {}
            // The day, month, year and date_start read above are not recomputed from this value.
            try {this.time_start = jo.getInt("piutang_time_start"); } catch(JSONException ignored) {}
            try {this.date_expired = jo.getString("piutang_date_expired"); } catch (JSONException ignored) {}
            // This last read has no inner try. A missing piutang_time_expired therefore goes to
            // the outer catch after every other field has been assigned, and time_expired stays 0.
            this.time_expired = jo.getInt("piutang_time_expired");
        } catch (JSONException ignored) {}
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }
    public String getUxid() {
        return uxid;
    }

    public void setOperatorUxid(String operator_uxid) {
        this.operator_uxid = operator_uxid;
    }
    public String getOperatorUxid() {
        return operator_uxid;
    }

    public void setOperatorUsername(String operator_username) {
        this.operator_username = operator_username;
    }
    public String getOperatorUsername() {
        return operator_username;
    }

    public void setOperatorRealname(String operator_realname) {
        this.operator_realname = operator_realname;
    }
    public String getOperatorRealname() {
        return operator_realname;
    }

    public void setCustomerUxid(String customer_uxid) {
        this.customer_uxid = customer_uxid;
    }
    public String getCustomerUxid() {
        return customer_uxid;
    }

    public void setCustomerRealname(String customer_realname) {
        this.customer_realname = customer_realname;
    }
    public String getCustomerRealname() {
        return customer_realname;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
    public String getDetail() {
        return detail;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }

    public void setReferenceUxid(String reference_uxid) {
        this.reference_uxid = reference_uxid;
    }
    public String getReferenceUxid() {
        return reference_uxid;
    }

    public void setNilai(double nilai) {
        this.nilai = nilai;
    }
    public double getNilai() {
        return nilai;
    }

    public void setBayar(double bayar) {
        this.bayar = bayar;
    }
    public double getBayar() {
        return bayar;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }
    public double getSaldo() {
        return saldo;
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

    public void setDateStart(String date_start) {
        this.date_start = date_start;
    }
    public String getDateStart() {
        return date_start;
    }

    /**
     * Rebuilds day, month, year and date_start from the new value, overwriting anything set
     * through their own setters.
     */
    public void setTimeStart(int time_start) {
        this.time_start = time_start;
        this.day = TimeFunc.getDay(this.time_start);
        this.month = TimeFunc.getMonth(this.time_start);
        this.year = TimeFunc.getYear(this.time_start);
        this.date_start = TimeFunc.getDateTime(this.time_start);

    }
    public int getTimeStart() {
        return time_start;
    }

    public void setDateExpired(String date_expired) {
        this.date_expired = date_expired;
    }
    public String getDateExpired() {
        return date_expired;
    }

    /**
     * Stores only the number; date_expired keeps its old text. Call setDateExpired as well when
     * both must agree.
     */
    public void setTimeExpired(int time_expired) {
        this.time_expired = time_expired;
    }
    public int getTimeExpired() {
        return time_expired;
    }

    /**
     * Keys mirror the JSON constructor's reads. If nilai, bayar or saldo is NaN or infinite, put
     * throws, the block ends there, and that key and every later one are left out. A later reader
     * then keeps the defaults for those fields.
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("piutang_id", id);
            jo.put("piutang_uxid", uxid);
            jo.put("piutang_operator_uxid", operator_uxid);
            jo.put("piutang_operator_username", operator_username);
            jo.put("piutang_operator_realname", operator_realname);
            jo.put("piutang_customer_uxid", customer_uxid);
            jo.put("piutang_customer_realname", customer_realname);
            jo.put("piutang_detail", detail);
            jo.put("piutang_type", type);
            jo.put("piutang_reference_uxid", reference_uxid);
            jo.put("piutang_nilai", nilai);
            jo.put("piutang_bayar", bayar);
            jo.put("piutang_saldo", saldo);
            jo.put("piutang_day", day);
            jo.put("piutang_month", month);
            jo.put("piutang_year", year);
            jo.put("piutang_date_start", date_start);
            jo.put("piutang_time_start", time_start);
            jo.put("piutang_date_expired", date_expired);
            jo.put("piutang_time_expired", time_expired);
        } catch (JSONException ignored) {}
        return jo;
    }

    /**
     * Serializes the current field values through toJSON on each call.
     */
    public String getString() {
        return this.toJSON().toString();
    }
}
