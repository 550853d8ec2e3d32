/*
 * Serves the HTTP endpoints for piutang records and their payments (bayar), returning JSON text
 * wrapped in Response objects. open looks up a per-client login in AppSettings, routes by exact
 * URI match, and keeps the parsed LoginDetail in a field that piutangSave and bayarSave later copy
 * operator data from. Each handler opens a data source, reads or writes, and closes it before
 * moving on to the next source. Saving a piutang records an OUT cashflow and saving a payment
 * records an IN cashflow and rewrites the piutang's paid total. The delete handlers remove the
 * matching cashflow rows by reference uxid.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PiutangController {

    AppSettings appSettings;
    AppConfigs appConfigs;
    /**
     * Shared with every data source built in this class; each handler passes it straight to the
     * data source constructors.
     */
    public Context mContext;

    /**
     * Keeps the default-constructed StoreConfig unless the constructor finds a stored
     * "store_config" value.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Replaced on each call to open that finds a stored login, and read by piutangSave and
     * bayarSave for operator fields. Those two methods are public, so a direct call without a
     * prior open uses whatever login this field last held.
     */
    LoginDetail loginDetail = new LoginDetail();

    public PiutangController(Context c){
        this.mContext = c;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
        // The string "false" is the default when nothing is stored under the key, so it acts as
        // the "not configured" marker checked next.
        String _storeConfig = appConfigs.getString("store_config", "false");
        if(!_storeConfig.equals("false")){
            storeConfig = new StoreConfig(_storeConfig);
        }
    }

    /**
     * Returns null when no login is stored for the client, when the rights flags are not "1", or
     * when the URI matches none of the routes. Callers must handle that null.
     */
    public Response open(String uri, Properties parms){
        String ip_address = getParamValue(parms, "ipAddress");
        // The login is keyed per client by appending the ipAddress parameter to "login_detail_". A
        // missing parameter gives the empty string, so the key becomes "login_detail_" alone.
        String _loginDetail = appSettings.getString("login_detail_"+ip_address, "false");
        Response res = null;
        if(!_loginDetail.equals("false")) {
            loginDetail = new LoginDetail(_loginDetail);
            // Only piutang deletion is gated by the delete right. Payment deletion further down
            // needs only the piutang right.
            if(loginDetail.getRightsDelete().equals("1")) {
                // Routes are separate if statements rather than else-if, but each URI string is
                // distinct, so at most one assigns res.
                if (uri.equals("/piutang/piutang_delete/")) {
                    String piutang_uxid = getParamValue(parms, "piutang_uxid");
                    res = new Response("200 OK", "application/json", piutangDelete(piutang_uxid));
                }
            }
            if(loginDetail.getRightsPiutang().equals("1")) {
                if (uri.equals("/piutang/piutang_save/")) {
                    res = new Response("200 OK", "application/json", piutangSave(parms));
                }
                if (uri.equals("/piutang/piutang_list/")) {
                    // last_count stays a string here and is converted to an int inside
                    // piutangList.
                    String last_count = getParamValue(parms, "last_count");
                    String customer_uxid = getParamValue(parms, "customer_uxid");
                    res = new Response("200 OK", "application/json", piutangList(customer_uxid, last_count));
                }
                if (uri.equals("/piutang/piutang_search/")) {
                    String last_count = getParamValue(parms, "last_count");
                    String search = getParamValue(parms, "search");
                    String customer_uxid = getParamValue(parms, "customer_uxid");
                    res = new Response("200 OK", "application/json", piutangSearch(customer_uxid, search, last_count));
                }
                // bayarSave reads its own parameters from parms rather than taking extracted
                // values.
                if (uri.equals("/piutang/bayar_save/")) {
                    res = new Response("200 OK", "application/json", bayarSave(parms));
                }
                if (uri.equals("/piutang/bayar_list/")) {
                    String piutang_uxid = getParamValue(parms, "piutang_uxid");
                    res = new Response("200 OK", "application/json", bayarList(piutang_uxid));
                }
                if (uri.equals("/piutang/bayar_delete/")) {
                    String bayar_uxid = getParamValue(parms, "bayar_uxid");
                    res = new Response("200 OK", "application/json", bayarDelete(bayar_uxid));
                }
            }
        }
        return res;
    }



    /** START PIUTANG METHOD */
    private String piutangDelete(String _uxid){
        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        piutangDataSource.deleteByUxid(_uxid);
        piutangDataSource.close();

        PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
        piutangBayarDataSource.open();
        // Payments are listed before they are deleted because their uxids are needed below to find
        // the IN cashflows each payment created.
        LinkedList<PiutangBayar> piutangBayars = piutangBayarDataSource.listAll(_uxid);
        piutangBayarDataSource.deleteByPiutangUxid(_uxid);
        piutangBayarDataSource.close();

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // Removes the OUT cashflow written when the piutang was saved, since that cashflow's
        // reference uxid is the piutang uxid.
        cashflowDataSource.deleteByReferenceUxid(_uxid);
        // Each payment's cashflow is referenced by the payment uxid rather than the piutang uxid,
        // so they must be deleted one by one.
        for(int i=0; i<piutangBayars.size(); i++){
            cashflowDataSource.deleteByReferenceUxid(piutangBayars.get(i).getUxid());
        }
        cashflowDataSource.close();

        JSONObject resp = new JSONObject();
        try {
            resp.put("status", "OK");
            resp.put("message", "Berhasil menghapus piutang");
        } catch (JSONException e){
            e.printStackTrace();
        }
        return resp.toString();
    }

    /**
     * Looks up the cashbox and customer, then validates in this order: customer exists, cashbox
     * exists, value above zero. Only when all three checks pass does it save the piutang and an
     * OUT cashflow of the same value.
     */
    public String piutangSave(Properties parms){
        String piutang_cashbox_uxid = getParamValue(parms, "piutang_cashbox_uxid");
        String piutang_date_start = getParamValue(parms, "piutang_date_start");
        String piutang_detail = getParamValue(parms, "piutang_detail");
        String piutang_nilai = getParamValue(parms, "piutang_nilai");
        String piutang_customer_uxid = getParamValue(parms, "piutang_customer_uxid");
        String piutang_tempo_day = getParamValue(parms, "piutang_tempo_day");
        // The token parameter is read, but its value is discarded.
        getParamValue(parms, "piutang_token");

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean cashbox_exists = cashboxDataSource.existsByUxid(piutang_cashbox_uxid);
        // Fetched even when the existence check fails. It is only dereferenced inside the
        // cashbox_exists branch.
        Cashbox cashbox = cashboxDataSource.infoByUxid(piutang_cashbox_uxid);
        cashboxDataSource.close();

        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        boolean customer_exists = customerDataSource.existsByUxid(piutang_customer_uxid);
        Customer customer = customerDataSource.infoByUxid(piutang_customer_uxid);
        customerDataSource.close();

        int date_start = TimeFunc.getTimestampFromDate(piutang_date_start);
        // Timestamps are in seconds, so the due time adds 86400 per tempo day. For example, a
        // start of 1000000 with tempo "30" gives 1000000 + 30 × 86400 = 3592000.
        int date_expired = date_start + (StringFunc.toInt(piutang_tempo_day)*86400);

        // The amount is parsed by StringFunc.strUSDToDbl, so the client sends it in the format
        // that function expects. The result is compared with zero below.
        double nilai = StringFunc.strUSDToDbl(piutang_nilai);

        if(customer_exists){
            if(cashbox_exists){
                // Rejects zero and negative values, including a nilai that parses to 0.
                if(nilai > 0){
                    Piutang piutang = new Piutang();
                    piutang.setOperatorUxid(loginDetail.getOperatorUxid());
                    piutang.setOperatorUsername(loginDetail.getOperatorUsername());
                    piutang.setOperatorRealname(loginDetail.getOperatorRealname());
                    piutang.setCustomerUxid(customer.getUxid());
                    piutang.setCustomerRealname(customer.getRealname());
                    piutang.setDetail(piutang_detail);
                    piutang.setType("PIUTANG");
                    // The reference uxid is blank because this record is entered directly, with
                    // type "PIUTANG".
                    piutang.setReferenceUxid("");
                    piutang.setNilai(nilai);
                    // A new piutang starts fully unpaid: bayar is 0 and saldo equals nilai.
                    piutang.setBayar(0);
                    piutang.setSaldo(nilai);
                    piutang.setDay(TimeFunc.getDay(date_start));
                    piutang.setMonth(TimeFunc.getMonth(date_start));
                    piutang.setYear(TimeFunc.getYear(date_start));
                    piutang.setDateStart(TimeFunc.getDateTime(date_start));
                    piutang.setTimeStart(date_start);
                    piutang.setDateExpired(TimeFunc.getDateTime(date_expired));
                    piutang.setTimeExpired(date_expired);

                    PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                    piutangDataSource.open();
                    Piutang piutangSaved = piutangDataSource.save(piutang);
                    piutangDataSource.close();

                    Cashflow cashflow = new Cashflow();
                    cashflow.setType("PIUTANG");
                    // Lending the amount is recorded as money leaving the chosen cashbox, with in
                    // 0 and out and value both equal to nilai.
                    cashflow.setFlow("OUT");
                    cashflow.setCashboxUxid((cashbox.getUxid()));
                    cashflow.setCashboxName(cashbox.getName());
                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                    cashflow.setDetail(piutang_detail);
                    // This reference uxid is what piutangDelete later matches to remove the
                    // cashflow. It is taken from the local piutang object, not from piutangSaved.
                    cashflow.setReferenceUxid(piutang.getUxid());
                    cashflow.setIn(0);
                    cashflow.setOut(nilai);
                    cashflow.setValue(nilai);
                    // Unlike the payment cashflow in bayarSave, only the timestamp is set here;
                    // day, month, year and date are not.
                    cashflow.setTimestamp(piutang.getTimeStart());

                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();
                    cashflowDataSource.save(cashflow);
                    cashflowDataSource.close();

                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("status", "OK");
                        // The response carries the record returned by the data source's save, not
                        // the local object built above.
                        resp.put("piutang", piutangSaved.toJSON());
                        resp.put("message", "Berhasil menyimpan piutang");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    return resp.toString();
                } else {
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("status", "ERROR");
                        resp.put("message", "Silahkan isi nilai piutang");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    return resp.toString();
                }
            } else {
                JSONObject resp = new JSONObject();
                try {
                    resp.put("status", "ERROR");
                    resp.put("message", "Cashbox tidak ditemukan");
                } catch (JSONException e){
                    e.printStackTrace();
                }
                return resp.toString();
            }
        } else {
            JSONObject resp = new JSONObject();
            try {
                resp.put("status", "ERROR");
                resp.put("message", "Customer tidak terdaftar");
            } catch (JSONException e){
                e.printStackTrace();
            }
            return resp.toString();
        }
    }
    /**
     * Converts last_count with StringFunc.toInt and passes it to the data source's part queries.
     * An empty customer_uxid selects across all customers.
     */
    private String piutangList(String customer_uxid, String last_count){
        int count = StringFunc.toInt(last_count);

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        LinkedList<Piutang> piutangs = new LinkedList<Piutang>();
        double total_saldo = 0;
        if(TextUtils.isEmpty(customer_uxid)){
            // The total is computed separately from the page, so total_saldo covers the whole set
            // while piutangs holds only the part returned for this count.
            piutangs = piutangDataSource.listPart(count);
            total_saldo = piutangDataSource.totalPiutang();
        } else {
            piutangs = piutangDataSource.listPartByCustomerUxid(customer_uxid, count);
            total_saldo = piutangDataSource.totalPiutangCustomerUxid(customer_uxid);
        }
        piutangDataSource.close();
        JSONArray json_array = new JSONArray();
        for(int i=0; i<piutangs.size(); i++){
            json_array.put(piutangs.get(i).toJSON());
        }

        JSONObject resp = new JSONObject();
        try {
            resp.put("piutangs", json_array);
            // The client receives the list and the total together in one object under the keys
            // "piutangs" and "total_saldo".
            resp.put("total_saldo", total_saldo);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return resp.toString();
    }
    /**
     * Same branching as piutangList, with the search text passed to the data source. The
     * total_saldo calls ignore the search text, so the total is not narrowed by it.
     */
    private String piutangSearch(String customer_uxid, String search, String last_count){
        int count = StringFunc.toInt(last_count);

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        LinkedList<Piutang> piutangs = new LinkedList<Piutang>();
        double total_saldo = 0;
        if(TextUtils.isEmpty(customer_uxid)){
            piutangs = piutangDataSource.searchPart(search, count);
            total_saldo = piutangDataSource.totalPiutang();
        } else {
            piutangs = piutangDataSource.searchPartByCustomerUxid(customer_uxid, search, count);
            total_saldo = piutangDataSource.totalPiutangCustomerUxid(customer_uxid);
        }
        piutangDataSource.close();
        JSONArray json_array = new JSONArray();
        for(int i=0; i<piutangs.size(); i++){
            json_array.put(piutangs.get(i).toJSON());
        }
        JSONObject resp = new JSONObject();
        try {
            resp.put("piutangs", json_array);
            resp.put("total_saldo", total_saldo);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return resp.toString();
    }

    /** START BAYAR METHOD */
    public String bayarSave(Properties parms){
        String bayar_cashbox_uxid = getParamValue(parms, "bayar_cashbox_uxid");
        String bayar_date = getParamValue(parms, "bayar_date");
        String bayar_piutang_uxid = getParamValue(parms, "bayar_piutang_uxid");
        String bayar_nilai = getParamValue(parms, "bayar_nilai");
        // The token parameter is read, but its value is discarded.
        getParamValue(parms, "bayar_token");

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean cashbox_exists = cashboxDataSource.existsByUxid(bayar_cashbox_uxid);
        Cashbox cashbox = cashboxDataSource.infoByUxid(bayar_cashbox_uxid);
        cashboxDataSource.close();

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        boolean piutang_exists = piutangDataSource.existsByUxid(bayar_piutang_uxid);
        Piutang piutang = piutangDataSource.infoByUxid(bayar_piutang_uxid);
        piutangDataSource.close();

        // The payment date becomes a timestamp that drives the day, month, year, date and
        // timestamp fields of both the payment and its cashflow.
        int bayar_timestamp = TimeFunc.getTimestampFromDate(bayar_date);

        double nilai = StringFunc.strUSDToDbl(bayar_nilai);

        if(piutang_exists){
            if(cashbox_exists){
                if(nilai > 0){
                    // The cap is the saldo read before this payment. For example, with saldo 60, a
                    // payment of 60 passes and one of 61 is rejected with the "tidak boleh lebih"
                    // message.
                    if(nilai <= piutang.getSaldo()){
                        PiutangBayar piutangBayar = new PiutangBayar();
                        piutangBayar.setNilai(nilai);
                        piutangBayar.setOperatorUxid(loginDetail.getOperatorUxid());
                        piutangBayar.setOperatorUsername(loginDetail.getOperatorUsername());
                        piutangBayar.setPiutangUxid(piutang.getUxid());
                        piutangBayar.setDay(TimeFunc.getDay(bayar_timestamp));
                        piutangBayar.setMonth(TimeFunc.getMonth(bayar_timestamp));
                        piutangBayar.setYear(TimeFunc.getYear(bayar_timestamp));
                        piutangBayar.setDate(TimeFunc.getDateTime(bayar_timestamp));
                        piutangBayar.setTimestamp(bayar_timestamp);

                        PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
                        piutangBayarDataSource.open();
                        // Saving before summing makes total_piutang_bayar include this new
                        // payment. For example, earlier payments of 40 plus this 30 give 70.
                        piutangBayarDataSource.save(piutangBayar);
                        double total_piutang_bayar = piutangBayarDataSource.totalPiutangBayar(piutang.getUxid());
                        piutangBayarDataSource.close();

                        Cashflow cashflow = new Cashflow();
                        cashflow.setType("PIUTANG_BAYAR");
                        cashflow.setFlow("IN");
                        cashflow.setCashboxUxid((cashbox.getUxid()));
                        cashflow.setCashboxName(cashbox.getName());
                        cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                        cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                        cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                        // The detail text is built from the customer name stored on the piutang,
                        // not from a fresh customer lookup.
                        cashflow.setDetail("Pembayaran Piutang dari "+piutang.getCustomerRealname());
                        // The cashflow references the payment uxid so bayarDelete and
                        // piutangDelete can find it by that uxid.
                        cashflow.setReferenceUxid(piutangBayar.getUxid());
                        cashflow.setIn(nilai);
                        cashflow.setOut(0);
                        cashflow.setValue(nilai);
                        cashflow.setDay(TimeFunc.getDay(bayar_timestamp));
                        cashflow.setMonth(TimeFunc.getMonth(bayar_timestamp));
                        cashflow.setYear(TimeFunc.getYear(bayar_timestamp));
                        cashflow.setDate(TimeFunc.getDateTime(bayar_timestamp));
                        cashflow.setTimestamp(bayar_timestamp);

                        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                        cashflowDataSource.open();
                        cashflowDataSource.save(cashflow);
                        cashflowDataSource.close();

                        // The variable is reassigned to a new data source because the first one
                        // was closed after the lookup.
                        piutangDataSource = new PiutangDataSource(mContext);
                        piutangDataSource.open();
                        // Passes the full recomputed sum of payments rather than adding nilai to
                        // the old value, so the stored paid total follows the payment rows. The
                        // returned record is what the response sends.
                        Piutang piutangSaved = piutangDataSource.setBayar(piutang.getUxid(), total_piutang_bayar);
                        piutangDataSource.close();

                        JSONObject resp = new JSONObject();
                        try {
                            resp.put("status", "OK");
                            resp.put("piutang", piutangSaved.toJSON());
                            resp.put("message", "Berhasil menyimpan pembayaran");
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        return resp.toString();
                    } else {
                        JSONObject resp = new JSONObject();
                        try {
                            resp.put("status", "ERROR");
                            resp.put("message", "Nilai pembayaran tidak boleh lebih dari sisa piutang");
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        return resp.toString();
                    }
                } else {
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("status", "ERROR");
                        resp.put("message", "Silahkan isi nilai pembayaran");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    return resp.toString();
                }
            } else {
                JSONObject resp = new JSONObject();
                try {
                    resp.put("status", "ERROR");
                    resp.put("message", "Cashbox tidak ditemukan");
                } catch (JSONException e){
                    e.printStackTrace();
                }
                return resp.toString();
            }
        } else {
            JSONObject resp = new JSONObject();
            try {
                resp.put("status", "ERROR");
                resp.put("message", "Piutang tidak terdaftar");
            } catch (JSONException e){
                e.printStackTrace();
            }
            return resp.toString();
        }
    }
    /**
     * Returns every payment of one piutang with their summed value. The sum is sent under the key
     * "total_saldo", which here holds the paid total, not the remaining balance.
     */
    private String bayarList(String piutang_uxid){
        PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
        piutangBayarDataSource.open();
        LinkedList<PiutangBayar> piutangBayars = piutangBayarDataSource.listAll(piutang_uxid);
        double total_piutang_bayar = piutangBayarDataSource.totalPiutangBayar(piutang_uxid);
        piutangBayarDataSource.close();
        JSONArray json_array = new JSONArray();
        for(int i=0; i< piutangBayars.size(); i++){
            json_array.put(piutangBayars.get(i).toJSON());
        }
        JSONObject resp = new JSONObject();
        try {
            resp.put("bayars", json_array);
            resp.put("total_saldo", total_piutang_bayar);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return resp.toString();
    }
    /**
     * Reverses one payment across the three stores. The paid total is recomputed from the
     * remaining rows and written back, and then the payment's IN cashflow is removed.
     */
    private String bayarDelete(String bayar_uxid){
        PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
        piutangBayarDataSource.open();
        // The payment must be read before deletion, because its piutang uxid is needed after the
        // row is gone.
        PiutangBayar piutangBayar = piutangBayarDataSource.infoByUxid(bayar_uxid);
        piutangBayarDataSource.deleteByUxid(bayar_uxid);
        // Summed after the delete, so the total excludes the removed payment. For example,
        // payments of 40 and 30 with the 30 deleted give 40.
        double total_piutang_bayar = piutangBayarDataSource.totalPiutangBayar(piutangBayar.getPiutangUxid());
        piutangBayarDataSource.close();

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        piutangDataSource.setBayar(piutangBayar.getPiutangUxid(), total_piutang_bayar);
        piutangDataSource.close();

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // Matches the reference uxid set by bayarSave on the payment's cashflow.
        cashflowDataSource.deleteByReferenceUxid(bayar_uxid);
        cashflowDataSource.close();

        JSONObject resp = new JSONObject();
        try {
            resp.put("status", "OK");
            resp.put("message", "Berhasil menghapus pembayaran");
        } catch (JSONException e){
            e.printStackTrace();
        }
        return resp.toString();
    }

    /**
     * Turns a missing property into the empty string, so every handler receives non-null strings
     * and empty-checks such as TextUtils.isEmpty treat absent and blank parameters alike.
     */
    private String getParamValue(Properties part, String param){
        String value = part.getProperty(param);
        if(value == null){
            value = "";
        }
        return value;
    }
}
