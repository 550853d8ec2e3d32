/*
 * Holds one hutang record naming an operator and a supplier, with three double amounts nilai,
 * bayar and saldo and a start time and an expiry time. It converts the record to and from a flat
 * JSON object with hutang_-prefixed keys. The start time drives day, month, year and date_start:
 * the no-argument constructor and setTimeStart both derive those four strings through TimeFunc,
 * whereas the JSON constructor and the plain setters store them as given. The expiry has no such
 * link, so date_expired and time_expired are set independently. The three amounts are only stored;
 * nothing here computes one from another.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Hutang {

    private String id          = "";
    private String uxid        = "";
    /**
     * Operator and supplier are kept as copied id and name strings, not as objects, so a later
     * change to the source record is not reflected here.
     */
    private String operator_uxid     = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String supplier_uxid     = "";
    private String supplier_realname = "";
    private String detail = "";
    /**
     * type and reference_uxid are free strings; nothing here checks their content.
     */
    private String type = "";
    private String reference_uxid = "";
    /**
     * nilai, bayar and saldo are independent fields, so setting one leaves the other two
     * unchanged.
     */
    private double nilai = 0.0;
    private double bayar = 0.0;
    private double saldo = 0.0;
    private String day   = "";
    private String month = "";
    private String year  = "";
    private String date_start   = "";
    private int time_start      = 0;
    private String date_expired = "";
    /**
     * Stays 0, and date_expired stays empty, until set through a setter or the JSON constructor,
     * because the no-argument constructor sets neither.
     */
    private int time_expired    = 0;

    /**
     * Takes the uxid from TimeFunc.generateId with the "HTG" argument. It reads the clock once
     * into time_start and derives day, month, year and date_start from that same value.
     */
    public Hutang() {
        this.uxid = TimeFunc.generateId("HTG");

        this.time_start = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.time_start);
        this.month = TimeFunc.getMonth(this.time_start);
        this.year = TimeFunc.getYear(this.time_start);
        this.date_start = TimeFunc.getDateTime(this.time_start);
    }

    /**
     * Each key is read in its own try block, so a missing or unreadable key leaves only that field
     * at its default. Text that fails to parse leaves everything at its default. The date strings
     * are taken as stored, not derived from hutang_time_start, and no uxid is generated.
     */
    public Hutang(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            try { id          = obj.getString("hutang_id"); } catch (JSONException e) { }
            try { uxid        = obj.getString("hutang_uxid"); } catch (JSONException e) { }
            try { operator_uxid     = obj.getString("hutang_operator_uxid"); } catch (JSONException e) { }
            try { operator_username = obj.getString("hutang_operator_username"); } catch (JSONException e) { }
            try { operator_realname = obj.getString("hutang_operator_realname"); } catch (JSONException e) { }
            try { supplier_uxid     = obj.getString("hutang_supplier_uxid"); } catch (JSONException e) { }
            try { supplier_realname = obj.getString("hutang_supplier_realname"); } catch (JSONException e) { }
            try { detail = obj.getString("hutang_detail"); } catch (JSONException e) { }
            try { type = obj.getString("hutang_type"); } catch (JSONException e) { }
            try { reference_uxid = obj.getString("hutang_reference_uxid"); } catch (JSONException e) { }
            try { nilai = obj.getDouble("hutang_nilai"); } catch (JSONException e) { }
            try { bayar = obj.getDouble("hutang_bayar"); } catch (JSONException e) { }
            try { saldo = obj.getDouble("hutang_saldo"); } catch (JSONException e) { }
            try { day  = obj.getString("hutang_day");  } catch (JSONException e) { }
            try { month = obj.getString("hutang_month"); } catch (JSONException e) { }
            try { year  = obj.getString("hutang_year"); } catch (JSONException e) { }
            try { date_start  = obj.getString("hutang_date_start"); } catch (JSONException e) { }
            try { time_start  = obj.getInt("hutang_time_start"); } catch (JSONException e) { }
            try { date_expired  = obj.getString("hutang_date_expired"); } catch (JSONException e) { }
            // As the last statement, a failure here skips only this assignment through the outer
            // catch, so time_expired stays 0.
            this.time_expired = obj.getInt("hutang_time_expired");

        } catch (JSONException ignored) { }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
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

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setReferenceUxid(String reference_uxid) {
        this.reference_uxid = reference_uxid;
    }

    public String getReferenceUxid() {
        return this.reference_uxid;
    }

    public void setNilai(double nilai) {
        this.nilai = nilai;
    }

    public double getNilai() {
        return this.nilai;
    }

    public void setBayar(double bayar) {
        this.bayar = bayar;
    }

    public double getBayar() {
        return this.bayar;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }

    public double getSaldo() {
        return this.saldo;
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
     * Stores the string only; a later setTimeStart call overwrites it with the value derived from
     * the new time.
     */
    public void setDateStart(String date_start) {
        this.date_start = date_start;
    }

    public String getDateStart() {
        return this.date_start;
    }

    /**
     * Calling setTimeStart replaces all five start fields, overwriting any day, month, year or
     * date_start set earlier through their own setters.
     */
    public void setTimeStart(int time_start) {
        this.time_start = time_start;
        this.day        = TimeFunc.getDay(this.time_start);
        this.month      = TimeFunc.getMonth(this.time_start);
        this.year       = TimeFunc.getYear(this.time_start);
        this.date_start = TimeFunc.getDateTime(this.time_start);
    }

    public int getTimeStart() {
        return this.time_start;
    }

    public void setDateExpired(String date_expired) {
        this.date_expired = date_expired;
    }

    public String getDateExpired() {
        return this.date_expired;
    }

    /**
     * Stores only the int; date_expired keeps whatever was set through setDateExpired or the JSON
     * constructor.
     */
    public void setTimeExpired(int time_expired) {
        this.time_expired = time_expired;
    }

    public int getTimeExpired() {
        return this.time_expired;
    }

    /**
     * Writes every field under the keys the String constructor reads, so getString output can be
     * passed to Hutang(String) to rebuild the record.
     */
    public JSONObject toJSON() {


        JSONObject obj = new JSONObject();
        try {

            obj.put("hutang_id",              this.id);
            obj.put("hutang_uxid",            this.uxid);
            obj.put("hutang_operator_uxid",   this.operator_uxid);
            obj.put("hutang_operator_username", this.operator_username);
            obj.put("hutang_operator_realname", this.operator_realname);
            obj.put("hutang_supplier_uxid",     this.supplier_uxid);
            obj.put("hutang_supplier_realname", this.supplier_realname);
            obj.put("hutang_detail",            this.detail);
            obj.put("hutang_type",              this.type);
            obj.put("hutang_reference_uxid",    this.reference_uxid);
            obj.put("hutang_nilai",             this.nilai);
            obj.put("hutang_bayar",             this.bayar);
            obj.put("hutang_saldo",             this.saldo);
            obj.put("hutang_day",               this.day);
            obj.put("hutang_month",             this.month);
            obj.put("hutang_year",              this.year);
            obj.put("hutang_date_start",        this.date_start);
            obj.put("hutang_time_start",        this.time_start);
            obj.put("hutang_date_expired",      this.date_expired);
            obj.put("hutang_time_expired",      this.time_expired);

        } catch (JSONException ignored) {  }

        return obj;
    }

    public String getString() {
        return toJSON().toString();
    }


}
