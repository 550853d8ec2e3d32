/*
 * Serves debt (hutang) records and their payments over the app's embedded server, with each
 * handler returning a JSON string. open() loads the caller's login from settings, keyed by IP
 * address, checks its rights flags and routes the URI to one private handler. Saving a debt stores
 * a Hutang row and an IN cashflow on a cashbox. Saving a payment stores a HutangBayar row and an
 * OUT cashflow, then writes the new total of all that debt's payments back onto the debt. The
 * deletes remove the linked cashflow rows by reference uxid, and the save handlers read the
 * loginDetail field that open() sets, so they rely on open() having run first on the same
 * instance.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HutangController {

    public Context mContext;
    AppSettings appSettings;
    AppConfigs appConfigs;
    /**
     * Stays an empty StoreConfig unless the constructor finds a stored "store_config" value other
     * than the "false" marker.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Replaced by open() on each request whose IP has a stored login. The save handlers copy
     * operator fields from it, so it always holds the login open() loaded most recently.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Reads the store config once, at construction. The default "false" is what marks a missing
     * entry, so only a real stored string is parsed.
     */
    public HutangController(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
        String storeConfigString = appConfigs.getString("store_config", "false");
        if(!storeConfigString.equals("false")){
            storeConfig = new StoreConfig(storeConfigString);
        }
    }

    /**
     * Returns null when the IP has no stored login, when the rights flag for the URI is not "1",
     * or when no URI matches, so the caller must handle null. Deleting a debt needs only the
     * delete right. Every other route needs the hutang right. The URI checks are separate ifs, but
     * the URIs differ, so at most one sets the response.
     */
    public Response open(String uri, Properties parms){
        Response response = null;
        String ipAddress =  getParamValue(parms, "ipAddress");
        // The login is looked up under "login_detail_" plus the ipAddress parameter. A missing
        // parameter becomes "", which looks up the key "login_detail_".
        String loginDetailString = appSettings.getString("login_detail_"+ipAddress, "false");
        if(!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
            if (loginDetail.getRightsDelete().equals("1")) {
                if (uri.equals("/hutang/hutang_delete/")) {
                    String uxid = getParamValue(parms, "hutang_uxid");
                    response = new Response("200 OK", "application/json", hutangDelete(uxid));
                }
            }
            if(loginDetail.getRightsHutang().equals("1")){
                if (uri.equals("/hutang/hutang_save/")) {
                    response = new Response("200 OK", "application/json", hutangSave(parms));
                }
                if (uri.equals("/hutang/hutang_list/")) {
                    String last_count = getParamValue(parms, "last_count");
                    String supplier_uxid = getParamValue(parms, "supplier_uxid");
                    response = new Response("200 OK", "application/json", hutangList(supplier_uxid, last_count));
                }
                if (uri.equals("/hutang/hutang_search/")) {
                    String last_count = getParamValue(parms, "last_count");
                    String search = getParamValue(parms, "search");
                    String supplier_uxid = getParamValue(parms, "supplier_uxid");
                    response = new Response("200 OK", "application/json", hutangSearch(supplier_uxid, search, last_count));
                }
                if (uri.equals("/hutang/bayar_save/")) {
                    response = new Response("200 OK", "application/json", bayarSave(parms));
                }
                if (uri.equals("/hutang/bayar_list/")) {
                    String hutang_uxid = getParamValue(parms, "hutang_uxid");
                    response = new Response("200 OK", "application/json", bayarList(hutang_uxid));
                }
                if (uri.equals("/hutang/bayar_delete/")) {
                    String uxid = getParamValue(parms, "bayar_uxid");
                    response = new Response("200 OK", "application/json", bayarDelete(uxid));
                }
            }
        }
        return response;
    }

    /**
     * Always reports OK, whether or not the uxid matched anything. Payments are listed before they
     * are deleted, because their uxids are needed afterwards to find and remove their cashflow
     * rows.
     */
    private String hutangDelete(String hutang_uxid){
        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();

        hutangDataSource.deleteByUxid(hutang_uxid);

        hutangDataSource.close();

        HutangBayarDataSource bayarDataSource = new HutangBayarDataSource(mContext);
        bayarDataSource.open();

        // Must run before deleteByHutangUxid on the next line; once the payments are deleted there
        // would be no uxids left to clear cashflows for.
        LinkedList<HutangBayar> hutangBayars = bayarDataSource.listAll(hutang_uxid);
        bayarDataSource.deleteByHutangUxid(hutang_uxid);

        bayarDataSource.close();


        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // The debt's own IN cashflow is referenced by the debt uxid. The loop then removes each
        // payment's OUT cashflow, which is referenced by that payment's uxid.
        cashflowDataSource.deleteByReferenceUxid(hutang_uxid);
        for(int i=0;i<hutangBayars.size();i++){
            cashflowDataSource.deleteByReferenceUxid(hutangBayars.get(i).getUxid());
        }
        cashflowDataSource.close();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", "OK");
            jsonObject.put("message", "Berhasil menghapus hutang");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Both lookups run before any validation. The checks then go in order: supplier, then cashbox,
     * then value. The first one that fails decides the single error message returned, and nothing
     * is written unless all three pass.
     */
    private String hutangSave(Properties parms){
        String cashbox_uxid = getParamValue(parms, "hutang_cashbox_uxid");
        String date_start = getParamValue(parms, "hutang_date_start");
        String detail = getParamValue(parms, "hutang_detail");
        String nilai = getParamValue(parms, "hutang_nilai");
        String supplier_uxid = getParamValue(parms, "hutang_supplier_uxid");
        String tempo_day = getParamValue(parms, "hutang_tempo_day");
        getParamValue(parms, "hutang_token");

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();

        boolean cashbox_exists = cashboxDataSource.existsByUxid(cashbox_uxid);
        // infoByUxid is called even when existsByUxid returned false. Its result is only used
        // inside the branch where the cashbox exists.
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashbox_uxid);

        cashboxDataSource.close();

        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();

        boolean supplier_exists = supplierDataSource.existsByUxid(supplier_uxid);
        Supplier supplier = supplierDataSource.infoByUxid(supplier_uxid);

        supplierDataSource.close();

        // start is a timestamp in seconds taken from the submitted date string. It also becomes
        // the cashflow timestamp below, so the cash movement is dated to the debt's start date
        // rather than to the time of the request.
        int start = TimeFunc.getTimestampFromDate(date_start);
        int days = StringFunc.toInt(tempo_day);
        // The due time is the tempo in whole days of 86400 seconds. For example, a tempo of 30
        // gives start + 2,592,000.
        int expired = start + (days * 86400);

        // A value that parses to zero or less, including an empty field, is rejected below with
        // "Silahkan isi nilai hutang".
        double dbl_nilai = StringFunc.strUSDToDbl(nilai);

        if(supplier_exists){
            if(cashbox_exists){
                if(dbl_nilai > 0){
                    Hutang hutang = new Hutang();
                    hutang.setOperatorUxid(loginDetail.getOperatorUxid());
                    hutang.setOperatorUsername(loginDetail.getOperatorUsername());
                    hutang.setOperatorRealname(loginDetail.getOperatorRealname());
                    hutang.setSupplierUxid(supplier.getUxid());
                    hutang.setSupplierRealname(supplier.getRealname());
                    hutang.setDetail(detail);
                    hutang.setType("HUTANG");
                    hutang.setReferenceUxid("");
                    hutang.setNilai(dbl_nilai);
                    // A new debt starts with nothing paid, so its saldo equals its full nilai.
                    // bayarSave later checks each payment against this saldo.
                    hutang.setBayar(0);
                    hutang.setSaldo(dbl_nilai);
                    // Day, month and year are split out of the start timestamp and stored
                    // alongside the full date and time fields.
                    hutang.setDay(TimeFunc.getDay(start));
                    hutang.setMonth(TimeFunc.getMonth(start));
                    hutang.setYear(TimeFunc.getYear(start));
                    hutang.setDateStart(TimeFunc.getDateTime(start));
                    hutang.setTimeStart(start);
                    hutang.setDateExpired(TimeFunc.getDateTime(expired));
                    hutang.setTimeExpired(expired);

                    HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                    hutangDataSource.open();

                    // The record returned by save() is the one echoed back to the client in the
                    // JSON response.
                    Hutang ret_hutang = hutangDataSource.save(hutang);

                    hutangDataSource.close();

                    Cashflow cashflow = new Cashflow();
                    cashflow.setType("HUTANG");
                    // Taking on a debt is recorded as money coming into the chosen cashbox, so in
                    // and value both equal the debt amount and out is zero.
                    cashflow.setFlow("IN");
                    cashflow.setCashboxUxid(cashbox.getUxid());
                    cashflow.setCashboxName(cashbox.getName());
                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                    cashflow.setDetail(detail);
                    // This reference uxid is the key that hutangDelete passes to
                    // deleteByReferenceUxid when it removes the debt's cashflow.
                    cashflow.setReferenceUxid(hutang.getUxid());
                    cashflow.setIn(dbl_nilai);
                    cashflow.setOut(0);
                    cashflow.setValue(dbl_nilai);
                    cashflow.setTimestamp(hutang.getTimeStart());

                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();

                    cashflowDataSource.save(cashflow);

                    cashflowDataSource.close();


                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", "OK");
                        jsonObject.put("hutang", ret_hutang.toJSON());
                        jsonObject.put("message", "Berhasil menyimpan hutang");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jsonObject.toString();
                }else{
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", "ERROR");
                        jsonObject.put("message", "Silahkan isi nilai hutang");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jsonObject.toString();
                }
            }else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "ERROR");
                    jsonObject.put("message", "Cashbox tidak ditemukan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject.toString();
            }
        }else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "ERROR");
                jsonObject.put("message", "Supplier tidak terdaftar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * An empty supplier_uxid lists debts across all suppliers. Otherwise the list is limited to
     * that supplier. last_count is converted to an int and passed to the paging query. total_saldo
     * comes from a separate total query, so it does not depend on how many rows this page returns.
     */
    private String hutangList(String supplier_uxid, String last_count){
        int int_last_count = StringFunc.toInt(last_count);
        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();

        LinkedList<Hutang> hutangs = new LinkedList<>();
        double saldo=0;
        if(TextUtils.isEmpty(supplier_uxid)) {
            hutangs = hutangDataSource.listPart(int_last_count);
            saldo = hutangDataSource.totalHutang();
        }else{
            hutangs = hutangDataSource.listPartBySupplierUxid(supplier_uxid, int_last_count);
            saldo = hutangDataSource.totalHutangSupplierUxid(supplier_uxid);
        }

        hutangDataSource.close();

        JSONArray jsonArray = new JSONArray();
        for (int i=0;i<hutangs.size();i++){
            jsonArray.put(hutangs.get(i).toJSON());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hutangs", jsonArray);
            jsonObject.put("total_saldo", saldo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Works like hutangList with an added search term. The search term reaches only the row query;
     * total_saldo uses the same totals as hutangList, so a narrow search still reports the full
     * total for all debts, or for the supplier.
     */
    private String hutangSearch(String supplier_uxid, String search, String last_count){
        int int_last_count = StringFunc.toInt(last_count);
        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();

        LinkedList<Hutang> hutangs = new LinkedList<>();
        double saldo=0;

        if(TextUtils.isEmpty(supplier_uxid)) {
            hutangs = hutangDataSource.searchPart(search, int_last_count);
            saldo = hutangDataSource.totalHutang();
        }else{
            hutangs = hutangDataSource.searchPartBySupplierUxid(supplier_uxid, search, int_last_count);
            saldo = hutangDataSource.totalHutangSupplierUxid(supplier_uxid);
        }

        hutangDataSource.close();

        JSONArray jsonArray = new JSONArray();
        for (int i=0;i<hutangs.size();i++){
            jsonArray.put(hutangs.get(i).toJSON());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hutangs", jsonArray);
            jsonObject.put("total_saldo", saldo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * A missing parameter comes back as "" instead of null. This is why TextUtils.isEmpty can tell
     * "no supplier filter" apart in the list and search handlers.
     */
    private String getParamValue(Properties parms, String name){
        String value = parms.getProperty(name);
        if(value == null){
            value = "";
        }
        return value;
    }


    /**
     * The checks go in order: the debt exists, the cashbox exists, the value is above zero, and
     * the value is no more than the debt's saldo. The first one that fails picks the error
     * message. For example, with a saldo of 100000, a payment of 120000 is rejected and a payment
     * of 40000 is accepted.
     */
    private String bayarSave(Properties parms){
        String cashbox_uxid = getParamValue(parms, "bayar_cashbox_uxid");
        String date = getParamValue(parms, "bayar_date");
        String hutang_uxid = getParamValue(parms, "bayar_hutang_uxid");
        String nilai = getParamValue(parms, "bayar_nilai");
        getParamValue(parms, "bayar_token");

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();

        boolean cashbox_exists = cashboxDataSource.existsByUxid(cashbox_uxid);
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashbox_uxid);

        cashboxDataSource.close();


        HutangDataSource hutangDataSource = new HutangDataSource(mContext);

        hutangDataSource.open();
        boolean hutang_exists = hutangDataSource.existsByUxid(hutang_uxid);
        Hutang hutang = hutangDataSource.infoByUxid(hutang_uxid);
        // This source is closed here and reopened further down with a fresh instance before
        // setBayar, because every data source in this class is opened and closed around each use.
        hutangDataSource.close();

        int b_date = TimeFunc.getTimestampFromDate(date);
        double dbl_nilai = StringFunc.strUSDToDbl(nilai);

        if(hutang_exists){
            if(cashbox_exists){
                if(dbl_nilai > 0){
                    // The saldo compared here is the one read by infoByUxid above, so the limit is
                    // whatever remained on the debt at the time of that lookup.
                    if(dbl_nilai <= hutang.getSaldo()){
                        HutangBayar bayar = new HutangBayar();
                        bayar.setNilai(dbl_nilai);
                        bayar.setOperatorUxid(loginDetail.getOperatorUxid());
                        bayar.setOperatorUsername(loginDetail.getOperatorUsername());
                        bayar.setHutangUxid(hutang.getUxid());
                        bayar.setDay(TimeFunc.getDay(b_date));
                        bayar.setMonth(TimeFunc.getMonth(b_date));
                        bayar.setYear(TimeFunc.getYear(b_date));
                        bayar.setDate(TimeFunc.getDateTime(b_date));
                        bayar.setTimestamp(b_date);

                        HutangBayarDataSource bayarDataSource = new HutangBayarDataSource(mContext);
                        bayarDataSource.open();

                        bayarDataSource.save(bayar);
                        // The total is read after the save, so it includes the new payment. For
                        // example, an earlier payment of 30000 plus a new one of 40000 gives
                        // 70000.
                        double total = bayarDataSource.totalHutangBayar(hutang.getUxid());

                        bayarDataSource.close();

                        Cashflow cashflow = new Cashflow();
                        // Paying a debt is recorded as money leaving the cashbox, so out and value
                        // equal the payment and in is zero.
                        cashflow.setType("HUTANG_BAYAR");
                        cashflow.setFlow("OUT");
                        cashflow.setCashboxUxid(cashbox.getUxid());
                        cashflow.setCashboxName(cashbox.getName());
                        cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                        cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                        cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                        cashflow.setDetail("Pembayaran Hutang ke "+hutang.getSupplierRealname());
                        // Referencing the payment uxid lets bayarDelete, and the loop in
                        // hutangDelete, find and remove this exact cashflow row.
                        cashflow.setReferenceUxid(bayar.getUxid());
                        cashflow.setIn(0);
                        cashflow.setOut(dbl_nilai);
                        cashflow.setValue(dbl_nilai);
                        cashflow.setDay(TimeFunc.getDay(b_date));
                        cashflow.setMonth(TimeFunc.getMonth(b_date));
                        cashflow.setYear(TimeFunc.getYear(b_date));
                        cashflow.setDate(TimeFunc.getDateTime(b_date));
                        cashflow.setTimestamp(b_date);

                        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                        cashflowDataSource.open();

                        cashflowDataSource.save(cashflow);

                        cashflowDataSource.close();

                        hutangDataSource = new HutangDataSource(mContext);
                        hutangDataSource.open();

                        // setBayar receives the full sum of all payments, not just this one, so
                        // the debt's paid amount is recomputed from the stored payments. Its
                        // return value is the updated debt sent back to the client.
                        Hutang ret_hutang = hutangDataSource.setBayar(hutang.getUxid(), total);

                        hutangDataSource.close();


                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status", "OK");
                            jsonObject.put("hutang", ret_hutang.toJSON());
                            jsonObject.put("message", "Berhasil menyimpan pembayaran");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return jsonObject.toString();
                    }else{
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status", "ERROR");
                            jsonObject.put("message", "Nilai pembayaran tidak boleh lebih dari sisa hutang");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return jsonObject.toString();
                    }
                }else{
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", "ERROR");
                        jsonObject.put("message", "Silahkan isi nilai pembayaran");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jsonObject.toString();
                }
            }else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "ERROR");
                    jsonObject.put("message", "Cashbox tidak ditemukan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject.toString();
            }
        }else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "ERROR");
                jsonObject.put("message", "Hutang tidak terdaftar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Here total_saldo holds the sum of payments made on the debt, not the amount still owed. The
     * key name matches the list responses, but its meaning differs.
     */
    private String bayarList(String hutang_uxid){
        HutangBayarDataSource bayarDataSource = new HutangBayarDataSource(mContext);
        bayarDataSource.open();

        LinkedList<HutangBayar> bayars = bayarDataSource.listAll(hutang_uxid);
        double total = bayarDataSource.totalHutangBayar(hutang_uxid);

        bayarDataSource.close();

        JSONArray jsonArray = new JSONArray();
        for (int i=0;i<bayars.size();i++){
            jsonArray.put(bayars.get(i).toJSON());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bayars", jsonArray);
            jsonObject.put("total_saldo", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Always reports OK. The payment is read before it is deleted, because its hutang uxid is
     * needed afterwards.
     */
    private String bayarDelete(String uxid){
        HutangBayarDataSource bayarDataSource = new HutangBayarDataSource(mContext);

        bayarDataSource.open();
        HutangBayar bayar = bayarDataSource.infoByUxid(uxid);
        bayarDataSource.deleteByUxid(uxid);

        // The total is recomputed after the delete, so it leaves out the removed payment. For
        // example, payments of 30000 and 40000 with the 40000 one deleted give 30000, which
        // setBayar then writes onto the debt.
        double total = bayarDataSource.totalHutangBayar(bayar.getHutangUxid());

        bayarDataSource.close();

        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();
        hutangDataSource.setBayar(bayar.getHutangUxid(), total);
        hutangDataSource.close();

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();

        // Removes the OUT cashflow that bayarSave tied to this payment's uxid.
        cashflowDataSource.deleteByReferenceUxid(uxid);

        cashflowDataSource.close();


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", "OK");
            jsonObject.put("message", "Berhasil menghapus pembayaran");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
