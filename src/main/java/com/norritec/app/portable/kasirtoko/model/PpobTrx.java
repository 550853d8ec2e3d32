/*
 * Holds one transaction against a Ppob entry and maps it to and from a flat JSON object with trx_
 * keys. Its fields are identifier strings (idpel, idtagihan, nmpel, periode), integer amounts,
 * date parts, account fields, strings named after Ppob's uxid, code and name held as plain values
 * with no link to a Ppob object, and string status values. The no-argument constructor stamps a
 * new uxid and the current timestamp and splits that timestamp into day, month and year through
 * TimeFunc. The String constructor instead reads every field, date parts included, straight from
 * JSON, and toJSON writes back the keys it reads, so getString output restores the values.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class PpobTrx {
    private String uxid = "";
    private String idpel = "";
    private String idtagihan = "";
    private String nmpel = "";
    private String periode = "";
    /**
     * The amounts are plain ints with no relation enforced between them: nothing here derives
     * tagihan_total from tagihan, admin, the fees, tagihan_saldo or biaya_tambahan, so each holds
     * whatever was set or read.
     */
    private int tagihan = 0;
    private int admin = 0;
    private int fee_srv = 0;
    private int fee_app = 0;
    private int fee_user = 0;
    private int tagihan_saldo = 0;
    private int biaya_tambahan = 0;
    private int tagihan_total = 0;
    private String bayar_status = "";
    /**
     * day, month and year are strings computed once from timestamp in the no-argument constructor;
     * setTimestamp and the JSON constructor do not recompute them, so they can differ from
     * timestamp when only one side is changed.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    /**
     * timestamp and check_timestamp are ints, read with getInt by the JSON constructor;
     * check_timestamp stays 0 until set or read.
     */
    private int timestamp = 0;
    private int check_timestamp = 0;
    private String account_type = "";
    private String account_uxid = "";
    private String account_email = "";
    private String ppob_uxid = "";
    private String ppob_code = "";
    private String ppob_name = "";
    private String note = "";
    /**
     * These status fields are strings defaulting to "0", while bayar_status defaults to ""; the
     * accessors for completed_status are named CompleteStatus but its JSON key is
     * trx_completed_status.
     */
    private String completed_status = "0";
    private String refund_status = "0";
    private String active = "0";
    /**
     * Field initializers run first, then the generated uxid and current time replace their
     * defaults; day, month and year are all derived from the one stored timestamp rather than from
     * separate clock reads.
     */
    public PpobTrx() {
        this.uxid = TimeFunc.generateId("PPOB_TRX");
        this.timestamp = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
    }
    /**
     * Unlike the no-argument constructor, this one generates no uxid and reads no clock: absent
     * keys leave uxid "", timestamp 0 and the date parts "". Malformed text becomes an empty
     * JSONObject, giving an object with every initializer default.
     */
    public PpobTrx(String trx) {
        JSONObject trxObj;
        try {
            trxObj = new JSONObject(trx);
        }
        catch (JSONException e) {
            trxObj = new JSONObject();
        }
        // Each field has its own try, so one missing or mistyped key, such as a trx_tagihan
        // holding non-numeric text, leaves only that field at its default while the rest are still
        // read.
        try { this.uxid = trxObj.getString("trx_uxid"); } catch (JSONException e) { }
        try { this.idpel = trxObj.getString("trx_idpel"); } catch (JSONException e) { }
        try { this.idtagihan = trxObj.getString("trx_idtagihan"); } catch (JSONException e) { }
        try { this.nmpel = trxObj.getString("trx_nmpel"); } catch (JSONException e) { }
        try { this.periode = trxObj.getString("trx_periode"); } catch (JSONException e) { }
        try { this.tagihan = trxObj.getInt("trx_tagihan"); } catch (JSONException e) { }
        try { this.admin = trxObj.getInt("trx_admin"); } catch (JSONException e) { }
        try { this.fee_srv = trxObj.getInt("trx_fee_srv"); } catch (JSONException e) { }
        try { this.fee_app = trxObj.getInt("trx_fee_app"); } catch (JSONException e) { }
        try { this.fee_user = trxObj.getInt("trx_fee_user"); } catch (JSONException e) { }
        try { this.tagihan_saldo = trxObj.getInt("trx_tagihan_saldo"); } catch (JSONException e) { }
        try { this.biaya_tambahan = trxObj.getInt("trx_biaya_tambahan"); } catch (JSONException e) { }
        try { this.tagihan_total = trxObj.getInt("trx_tagihan_total"); } catch (JSONException e) { }
        try { this.bayar_status = trxObj.getString("trx_bayar_status"); } catch (JSONException e) { }
        try { this.day = trxObj.getString("trx_day"); } catch (JSONException e) { }
        try { this.month = trxObj.getString("trx_month"); } catch (JSONException e) { }
        try { this.year = trxObj.getString("trx_year"); } catch (JSONException e) { }
        try { this.timestamp = trxObj.getInt("trx_timestamp"); } catch (JSONException e) { }
        try { this.check_timestamp = trxObj.getInt("trx_check_timestamp"); } catch (JSONException e) { }
        try { this.account_type = trxObj.getString("trx_account_type"); } catch (JSONException e) { }
        try { this.account_uxid = trxObj.getString("trx_account_uxid"); } catch (JSONException e) { }
        try { this.account_email = trxObj.getString("trx_account_email"); } catch (JSONException e) { }
        try { this.ppob_uxid = trxObj.getString("trx_ppob_uxid"); } catch (JSONException e) { }
        try { this.ppob_code = trxObj.getString("trx_ppob_code"); } catch (JSONException e) { }
        try { this.ppob_name = trxObj.getString("trx_ppob_name"); } catch (JSONException e) { }
        try { this.note = trxObj.getString("trx_note"); } catch (JSONException e) { }
        try { this.completed_status = trxObj.getString("trx_completed_status"); } catch (JSONException e) { }
        try { this.refund_status = trxObj.getString("trx_refund_status"); } catch (JSONException e) { }
        try { this.active = trxObj.getString("trx_active"); } catch (JSONException e) { }
    }
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }
    public void setIdpel(String idpel) { this.idpel = idpel; }
    public String getIdpel() { return this.idpel; }
    public void setIdtagihan(String idtagihan) { this.idtagihan = idtagihan; }
    public String getIdtagihan() { return this.idtagihan; }
    public void setNmpel(String nmpel) { this.nmpel = nmpel; }
    public String getNmpel() { return this.nmpel; }
    public void setPeriode(String periode) { this.periode = periode; }
    public String getPeriode() { return this.periode; }
    public void setTagihan(int tagihan) { this.tagihan = tagihan; }
    public int getTagihan() { return this.tagihan; }
    public void setAdmin(int admin) { this.admin = admin; }
    public int getAdmin() { return this.admin; }
    public void setFeeSrv(int fee_srv) { this.fee_srv = fee_srv; }
    public int getFeeSrv() { return this.fee_srv; }
    public void setFeeApp(int fee_app) { this.fee_app = fee_app; }
    public int getFeeApp() { return this.fee_app; }
    public void setFeeUser(int fee_user) { this.fee_user = fee_user; }
    public int getFeeUser() { return this.fee_user; }
    public void setTagihanSaldo(int tagihan_saldo) { this.tagihan_saldo = tagihan_saldo; }
    public int getTagihanSaldo() { return this.tagihan_saldo; }
    public void setBiayaTambahan(int biaya_tambahan) { this.biaya_tambahan = biaya_tambahan; }
    public int getBiayaTambahan() { return this.biaya_tambahan; }
    public void setTagihanTotal(int tagihan_total) { this.tagihan_total = tagihan_total; }
    public int getTagihanTotal() { return this.tagihan_total; }
    public void setBayarStatus(String bayar_status) { this.bayar_status = bayar_status; }
    public String getBayarStatus() { return this.bayar_status; }
    public void setDay(String day) { this.day = day; }
    public String getDay() { return this.day; }
    public void setMonth(String month) { this.month = month; }
    public String getMonth() { return this.month; }
    public void setYear(String year) { this.year = year; }
    public String getYear() { return this.year; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }
    public void setCheckTimestamp(int check_timestamp) { this.check_timestamp = check_timestamp; }
    public int getCheckTimestamp() { return this.check_timestamp; }
    public void setAccountType(String account_type) { this.account_type = account_type; }
    public String getAccountType() { return this.account_type; }
    public void setAccountUxid(String account_uxid) { this.account_uxid = account_uxid; }
    public String getAccountUxid() { return this.account_uxid; }
    public void setAccountEmail(String account_email) { this.account_email = account_email; }
    public String getAccountEmail() { return this.account_email; }
    public void setPpobUxid(String ppob_uxid) { this.ppob_uxid = ppob_uxid; }
    public String getPpobUxid() { return this.ppob_uxid; }
    public void setPpobCode(String ppob_code) { this.ppob_code = ppob_code; }
    public String getPpobCode() { return this.ppob_code; }
    public void setPpobName(String ppob_name) { this.ppob_name = ppob_name; }
    public String getPpobName() { return this.ppob_name; }
    public void setNote(String note) { this.note = note; }
    public String getNote() { return this.note; }
    public void setCompleteStatus(String completed_status) { this.completed_status = completed_status; }
    public String getCompleteStatus() { return this.completed_status; }
    public void setRefundStatus(String refund_status) { this.refund_status = refund_status; }
    public String getRefundStatus() { return this.refund_status; }
    public void setActive(String active) { this.active = active; }
    public String getActive() { return this.active; }
    /**
     * All puts share one try, so if one throws, the returned object holds only the keys added
     * before it; a null string field is dropped because org.json's put with a null value removes
     * the key. The keys written are the ones the String constructor reads.
     */
    public JSONObject toJSON() {
        JSONObject trxObj = new JSONObject();
        try {
            trxObj.put("trx_uxid", this.uxid);
            trxObj.put("trx_idpel", this.idpel);
            trxObj.put("trx_idtagihan", this.idtagihan);
            trxObj.put("trx_nmpel", this.nmpel);
            trxObj.put("trx_periode", this.periode);
            trxObj.put("trx_tagihan", this.tagihan);
            trxObj.put("trx_admin", this.admin);
            trxObj.put("trx_fee_srv", this.fee_srv);
            trxObj.put("trx_fee_app", this.fee_app);
            trxObj.put("trx_fee_user", this.fee_user);
            trxObj.put("trx_tagihan_saldo", this.tagihan_saldo);
            trxObj.put("trx_biaya_tambahan", this.biaya_tambahan);
            trxObj.put("trx_tagihan_total", this.tagihan_total);
            trxObj.put("trx_bayar_status", this.bayar_status);
            trxObj.put("trx_day", this.day);
            trxObj.put("trx_month", this.month);
            trxObj.put("trx_year", this.year);
            trxObj.put("trx_day", this.day);
            trxObj.put("trx_timestamp", this.timestamp);
            trxObj.put("trx_check_timestamp", this.check_timestamp);
            trxObj.put("trx_account_type", this.account_type);
            trxObj.put("trx_account_uxid", this.account_uxid);
            trxObj.put("trx_account_email", this.account_email);
            trxObj.put("trx_ppob_uxid", this.ppob_uxid);
            trxObj.put("trx_ppob_code", this.ppob_code);
            trxObj.put("trx_ppob_name", this.ppob_name);
            trxObj.put("trx_note", this.note);
            trxObj.put("trx_completed_status", this.completed_status);
            trxObj.put("trx_refund_status", this.refund_status);
            trxObj.put("trx_active", this.active);
        } catch (JSONException e) { }
        return trxObj;
    }

    /**
     * Text form for round trips: new PpobTrx(t.getString()) restores t's fields, including its
     * uxid and timestamp, instead of generating fresh ones.
     */
    public String getString() { return this.toJSON().toString(); }
}
