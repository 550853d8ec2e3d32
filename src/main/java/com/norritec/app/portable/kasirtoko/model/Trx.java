package com.norritec.app.portable.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One voucher (pulsa / PLN) transaction as the server reports it, read from JSON under
 * "trx_"-prefixed keys. status_code is one of DP, PD, GG or OK; complete_status is "1" once the
 * server has a final result.
 */
public class Trx {
    private String uxid = "";
    private String type = "";
    private String status_code = "";
    private String status_info = "";
    private String complete_status = "0";
    private String idcust = "";
    private String phone = "";
    private String name = "";
    private String detail = "";
    private String callback_sn = "";
    private String vcr_code = "";
    private double price = 0;
    private double sale_price = 0;
    private int timestamp = 0;

    public Trx() {
    }

    /**
     * Text that does not parse as a JSON object is replaced by an empty object. Each key is read
     * on its own, so a missing or mistyped key leaves only that field at its default.
     */
    public Trx(String trx) {
        JSONObject trxObj;
        try {
            trxObj = new JSONObject(trx);
        }
        catch (JSONException e) {
            trxObj = new JSONObject();
        }
        try { this.uxid = trxObj.getString("trx_uxid"); } catch (JSONException e) { }
        try { this.type = trxObj.getString("trx_type"); } catch (JSONException e) { }
        try { this.status_code = trxObj.getString("trx_status_code"); } catch (JSONException e) { }
        try { this.status_info = trxObj.getString("trx_status_info"); } catch (JSONException e) { }
        try { this.complete_status = trxObj.getString("trx_complete_status"); } catch (JSONException e) { }
        try { this.idcust = trxObj.getString("trx_idcust"); } catch (JSONException e) { }
        try { this.phone = trxObj.getString("trx_phone"); } catch (JSONException e) { }
        try { this.name = trxObj.getString("trx_name"); } catch (JSONException e) { }
        try { this.detail = trxObj.getString("trx_detail"); } catch (JSONException e) { }
        try { this.callback_sn = trxObj.getString("trx_callback_sn"); } catch (JSONException e) { }
        try { this.vcr_code = trxObj.getString("trx_vcr_code"); } catch (JSONException e) { }
        try { this.price = trxObj.getDouble("trx_price"); } catch (JSONException e) { }
        try { this.sale_price = trxObj.getDouble("trx_sale_price"); } catch (JSONException e) { }
        try { this.timestamp = trxObj.getInt("trx_timestamp"); } catch (JSONException e) { }
    }

    public String getUxid() { return this.uxid; }
    public String getType() { return this.type; }
    public String getStatusCode() { return this.status_code; }
    public String getStatusInfo() { return this.status_info; }
    public String getCompleteStatus() { return this.complete_status; }
    public String getIdcust() { return this.idcust; }
    public String getPhone() { return this.phone; }
    public String getName() { return this.name; }
    public String getDetail() { return this.detail; }
    public String getCallbackSn() { return this.callback_sn; }
    public String getVcrCode() { return this.vcr_code; }
    public double getPrice() { return this.price; }
    public double getSalePrice() { return this.sale_price; }
    public int getTimestamp() { return this.timestamp; }
}
