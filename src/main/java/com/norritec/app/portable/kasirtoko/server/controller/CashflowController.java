/*
 * Serves the cash-flow part of a local HTTP API. open() matches a request path against fixed
 * "/cashflow/..." routes, calls one private handler, and wraps the JSON string that handler
 * returns in a 200 application/json Response. The handlers either manage cashboxes through
 * CashboxDataSource or record, list, search and delete cash-flow entries through
 * CashflowDataSource, opening and closing a fresh data source around each use. Before any handler
 * runs, open() loads the caller's LoginDetail into the loginDetail field; AppSettings holds it
 * under a key built from the ipAddress parameter. The save handlers copy operator fields from that
 * field into every entry they write, and every handler reports its outcome in a body "status" of
 * OK or ERROR rather than in the HTTP status.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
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

public class CashflowController {

    /**
     * Context handed to every settings reader and data source this controller creates.
     */
    public Context mContext;
    AppSettings appSettings;
    AppConfigs appConfigs;
    /**
     * Stays a default StoreConfig unless the constructor finds a stored "store_config" value.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Replaced by open() with the login stored for the requesting address; the save handlers read
     * operator uxid, username and real name from it, and open() reads the cashflow and delete
     * rights from it.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Builds the settings readers once per controller. "false" is the fallback returned when
     * "store_config" is absent and also the marker that skips parsing, so a stored value that is
     * literally "false" is treated as absent too.
     */
    public CashflowController(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        String storeConfigStr = appConfigs.getString("store_config","false");
        if (!storeConfigStr.equals("false")){
            this.storeConfig = new StoreConfig(storeConfigStr);
        }
    }

    /**
     * Routes by exact string match on uri, so the trailing slash is required. Any other path, or a
     * request with no stored login for its ipAddress, returns null. The checks are independent ifs
     * rather than else-ifs, but each compares against a different literal, so at most one can
     * match.
     */
    public Response open(String uri, Properties params)
    {
        Response response = null;

        // An absent ipAddress becomes "", giving the key "login_detail_", which is then looked up
        // like any other key.
        String ipAddress = getParamValue(params,"ipAddress");
        String loginDetailStr  = appSettings.getString("login_detail_"+ipAddress,"false");
        // The "false" fallback means no login was stored for this address; the whole routing block
        // is skipped and null is returned.
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);

            // Only these four cashbox-changing routes sit under this rights check, so a login
            // whose rights value is anything but "1" gets null for them.
            if (loginDetail.getRightsCashflow().equals("1")) {
                if (uri.equals("/cashflow/cashbox_save/")) {
                    String cashboxName = getParamValue(params,"cashbox_name");
                    response = new Response("200 OK", "application/json", cashboxSave(cashboxName));
                }

                if (uri.equals("/cashflow/cashbox_update/")) {
                    String cashboxUxid = getParamValue(params,"cashbox_uxid");
                    String cashboxName = getParamValue(params,"cashbox_name");
                    response = new Response("200 OK", "application/json", cashboxUpdate(cashboxUxid,cashboxName));
                }

                if (uri.equals("/cashflow/cashbox_delete/")) {
                    String cashboxUxid = getParamValue(params,"cashbox_uxid");
                    response = new Response("200 OK", "application/json", cashboxDelete(cashboxUxid));
                }

                if (uri.equals("/cashflow/cashbox_clear/")) {
                    String cashboxUxid = getParamValue(params,"cashbox_uxid");
                    response = new Response("200 OK", "application/json", cashboxClear(cashboxUxid));
                }
            }

            // This route is outside the rights block, so any stored login may list cashboxes; the
            // same holds for the list, search and save routes below.
            if (uri.equals("/cashflow/cashbox_list/")) {
                response = new Response("200 OK", "application/json", cashboxList());
            }

            if (uri.equals("/cashflow/cashflow_list/")) {
                // last_count is passed through as text and parsed inside the handler.
                String lastCount = getParamValue(params,"last_count");
                String cashboxUxid = getParamValue(params,"cashbox_uxid");
                response = new Response("200 OK", "application/json", cashflowList(cashboxUxid,lastCount));
            }

            if (uri.equals("/cashflow/cashflow_search/")) {
                String lastCount = getParamValue(params,"last_count");
                String cashboxUxid = getParamValue(params,"cashbox_uxid");
                String search = getParamValue(params,"search");
                response = new Response("200 OK", "application/json", cashflowSearch(cashboxUxid,search,lastCount));
            }


            // Save routes hand the whole Properties to the handler, which reads its own cashflow_*
            // keys.
            if (uri.equals("/cashflow/cashin_save/")) {
                response = new Response("200 OK", "application/json", cashinSave(params));
            }

            if (uri.equals("/cashflow/cashout_save/")) {
                response = new Response("200 OK", "application/json", cashoutSave(params));
            }

            if (uri.equals("/cashflow/cashshipping_save/")) {
                response = new Response("200 OK", "application/json", shippingSave(params));
            }

            if (uri.equals("/cashflow/cashflow_add_save/")) {
                response = new Response("200 OK", "application/json", cashAddSave(params));
            }

            if (uri.equals("/cashflow/cashflow_reduce_save/")) {
                response = new Response("200 OK", "application/json", cashReduceSave(params));
            }

            if (uri.equals("/cashflow/cashflow_transfer_save/")) {
                response = new Response("200 OK", "application/json", cashTransferSave(params));
            }

            // Deleting a single entry repeats the cashflow-rights test and also requires the
            // delete right; failing either one leaves response null.
            if (uri.equals("/cashflow/cashflow_delete/") && loginDetail.getRightsCashflow().equals("1")
                    && loginDetail.getRightsDelete().equals("1")) {
                String cashflowUxid  = getParamValue(params,"cashflow_uxid");
                response = new Response("200 OK", "application/json", cashflowDelete(cashflowUxid));
            }
        }

        // null here means no route matched, no login was stored, or a rights test failed; the
        // caller decides how to answer that.
        return response;
    }

    /**
     * Creates a cashbox named by the upper-cased input, so "kas utama" becomes "KAS UTAMA". The
     * name is never null because getParamValue maps a missing parameter to "", and no check
     * rejects an empty name before save.
     */
    private String cashboxSave(String cashboxName)
    {
        Cashbox cashbox = new Cashbox();
        cashbox.setName(cashboxName.toUpperCase());

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        // Reassigned so that the reply serializes the object returned by save, not the one built
        // above.
        cashbox = cashboxDS.save(cashbox);
        cashboxDS.close();

        // A JSONException from put is only printed; the method still returns the object as built
        // up to that point. Every handler below follows the same pattern.
        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("status", "OK");
            mainObj.put("message", "Berhasil menyimpan cashbox");
            mainObj.put("cashbox", cashbox.toJSON());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Differs from cashboxSave only by setting the given uxid before calling the same save method,
     * so CashboxDataSource.save decides between updating and inserting. The name is upper-cased
     * the same way.
     */
    private String cashboxUpdate(String cashboxUxid,String cashboxName)
    {
        Cashbox cashbox = new Cashbox();
        cashbox.setUxid(cashboxUxid);
        cashbox.setName(cashboxName.toUpperCase());

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        cashbox  = cashboxDS.save(cashbox);
        cashboxDS.close();

        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("status", "OK");
            mainObj.put("message", "Berhasil menyimpan cashbox");
            mainObj.put("cashbox", cashbox.toJSON());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Removes the cashbox row by uxid and always replies OK, whether or not a row matched. No
     * CashflowDataSource call is made here, so entries recorded against that cashbox are left as
     * they are; cashboxClear is the handler that asks for their removal.
     */
    private String cashboxDelete(String cashboxUxid)
    {
        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        cashboxDS.deleteUxid(cashboxUxid);
        cashboxDS.close();

        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("status", "OK");
            mainObj.put("message", "Berhasil menghapus cashbox");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Asks CashflowDataSource to delete the entries recorded under the given cashbox uxid and
     * leaves the cashbox row itself in place. The reply is OK no matter what the delete did.
     */
    private String cashboxClear(String cashboxUxid)
    {
        CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
        cashflowDS.open();
        cashflowDS.deleteByCashboxUxid(cashboxUxid);
        cashflowDS.close();

        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("status", "OK");
            mainObj.put("message", "Berhasil mengkosongkan cashbox");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Returns {"cashboxs": [...]} with one element per Cashbox from listAll, in list order. An
     * empty table yields an empty array, not an error.
     */
    private String cashboxList()
    {
        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        LinkedList<Cashbox> cashboxList = cashboxDS.listAll();
        cashboxDS.close();

        JSONArray arrayObj = new JSONArray();
        for (int i=0;i<cashboxList.size();i++)
        {
            arrayObj.put(cashboxList.get(i).toJSON());
        }

        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("cashboxs", arrayObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Records money coming into one cashbox. Validation runs in a fixed order: the cashbox must
     * exist first, and then the parsed amount must be above zero. Either failure answers with
     * status ERROR in a 200 response and writes nothing.
     */
    private String cashinSave(Properties params)
    {
        String cashboxUxid  = getParamValue(params,"cashflow_cashbox_uxid");
        String cashflowDate = getParamValue(params,"cashflow_date");
        String detail       = getParamValue(params,"cashflow_detail");
        String valueStr     = getParamValue(params,"cashflow_value");
        getParamValue(params,"cashflow_token");

        // Existence and details are read within one open/close span. infoByUxid is called even
        // when the cashbox does not exist, but its result is used only inside the cashboxExist
        // branch.
        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        boolean cashboxExist = cashboxDS.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDS.infoByUxid(cashboxUxid);
        cashboxDS.close();

        // The timestamp is derived once from cashflow_date and reused for the day, month, year,
        // date and timestamp fields below, so those fields are all computed from the same value.
        int cashflowTimestamp = TimeFunc.getTimestampFromDate(cashflowDate);
        // The amount text is parsed by strUSDToDbl, and the test below admits only results above
        // zero.
        double value = StringFunc.strUSDToDbl(valueStr);

        if (cashboxExist)
        {
            // A parsed value of exactly 0 fails this test, as does any negative result.
            if (value > 0)
            {
                // The amount is stored as a positive figure in every entry, and the direction
                // lives in flow and in the in/out pair. For a parsed value of 50000 this entry
                // gets in 50000, out 0, value 50000; the OUT handlers mirror it as in 0, out
                // 50000, value 50000.
                Cashflow cashflow = new Cashflow();
                cashflow.setType("CASHIN");
                cashflow.setFlow("IN");
                // Cashbox name and operator details are copied into the entry as values, taken
                // from the cashbox looked up above and from the login loaded by open().
                cashflow.setCashboxUxid(cashbox.getUxid());
                cashflow.setCashboxName(cashbox.getName());
                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow.setDetail(detail);
                // Entries written by this controller carry an empty reference uxid.
                cashflow.setReferenceUxid("");
                cashflow.setIn(value);
                cashflow.setOut(0);
                cashflow.setValue(value);
                cashflow.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow.setTimestamp(cashflowTimestamp);

                // The cash-flow data source is opened only after both checks pass, so a failed
                // request never calls into CashflowDataSource.
                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                cashflowDS.open();
                cashflowDS.save(cashflow);
                cashflowDS.close();

                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "OK");
                    mainObj.put("message", "Berhasil menyimpan pemasukan");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();

            }else{
                // Zero or negative amount: no entry is written, and the reply carries status ERROR
                // while the HTTP status stays 200.
                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "ERROR");
                    mainObj.put("message", "Silahkan isi nilai pemasukan");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();
            }

        }else{

            // An unknown cashbox is reported before the amount is considered, so a request failing
            // both checks gets the not-found message.
            JSONObject mainObj = new JSONObject();
            try
            {
                mainObj.put("status", "ERROR");
                mainObj.put("message", "Cashbox tidak ditemukan");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return mainObj.toString();
        }
    }

    /**
     * Follows the same steps as cashinSave but writes a SHIPPING entry with flow OUT, so the
     * amount goes in the out column with in 0.
     */
    private String shippingSave(Properties params)
    {
        String cashboxUxid  = getParamValue(params,"cashflow_cashbox_uxid");
        String cashflowDate = getParamValue(params,"cashflow_date");
        String detail       = getParamValue(params,"cashflow_detail");
        String valueStr     = getParamValue(params,"cashflow_value");
        getParamValue(params,"cashflow_token");

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        boolean cashboxExist = cashboxDS.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDS.infoByUxid(cashboxUxid);
        cashboxDS.close();

        int cashflowTimestamp = TimeFunc.getTimestampFromDate(cashflowDate);
        double value = StringFunc.strUSDToDbl(valueStr);

        if (cashboxExist)
        {
            if (value > 0)
            {
                Cashflow cashflow = new Cashflow();
                // Type SHIPPING separates these costs from CASHOUT entries, although both carry
                // flow OUT.
                cashflow.setType("SHIPPING");
                cashflow.setFlow("OUT");
                cashflow.setCashboxUxid(cashbox.getUxid());
                cashflow.setCashboxName(cashbox.getName());
                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow.setDetail(detail);
                cashflow.setReferenceUxid("");
                cashflow.setIn(0);
                cashflow.setOut(value);
                cashflow.setValue(value);
                cashflow.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow.setTimestamp(cashflowTimestamp);

                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                cashflowDS.open();
                cashflowDS.save(cashflow);
                cashflowDS.close();

                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "OK");
                    mainObj.put("message", "Berhasil menyimpan pengeluaran biaya pengiriman");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();

            }else{
                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "ERROR");
                    mainObj.put("message", "Silahkan isi nilai pengeluaran pengiriman");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();
            }

        }else{

            JSONObject mainObj = new JSONObject();
            try
            {
                mainObj.put("status", "ERROR");
                mainObj.put("message", "Cashbox tidak ditemukan");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return mainObj.toString();
        }
    }

    /**
     * Matches shippingSave step for step except for the entry type CASHOUT and the reply messages;
     * both write in 0 and out equal to the amount.
     */
    private String cashoutSave(Properties params)
    {
        String cashboxUxid  = getParamValue(params,"cashflow_cashbox_uxid");
        String cashflowDate = getParamValue(params,"cashflow_date");
        String detail       = getParamValue(params,"cashflow_detail");
        String valueStr     = getParamValue(params,"cashflow_value");
        getParamValue(params,"cashflow_token");

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        boolean cashboxExist = cashboxDS.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDS.infoByUxid(cashboxUxid);
        cashboxDS.close();

        int cashflowTimestamp = TimeFunc.getTimestampFromDate(cashflowDate);
        double value = StringFunc.strUSDToDbl(valueStr);

        if (cashboxExist)
        {
            if (value > 0)
            {
                Cashflow cashflow = new Cashflow();
                cashflow.setType("CASHOUT");
                cashflow.setFlow("OUT");
                cashflow.setCashboxUxid(cashbox.getUxid());
                cashflow.setCashboxName(cashbox.getName());
                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow.setDetail(detail);
                cashflow.setReferenceUxid("");
                cashflow.setIn(0);
                cashflow.setOut(value);
                cashflow.setValue(value);
                cashflow.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow.setTimestamp(cashflowTimestamp);

                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                cashflowDS.open();
                cashflowDS.save(cashflow);
                cashflowDS.close();

                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "OK");
                    mainObj.put("message", "Berhasil menyimpan pengeluaran");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();

            }else{
                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "ERROR");
                    mainObj.put("message", "Silahkan isi nilai pengeluaran");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();
            }

        }else{

            JSONObject mainObj = new JSONObject();
            try
            {
                mainObj.put("status", "ERROR");
                mainObj.put("message", "Cashbox tidak ditemukan");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return mainObj.toString();
        }
    }

    /**
     * Deletes one entry by uxid and replies OK unconditionally. A transfer writes two separate
     * entries with empty reference uxids, and this handler deletes only the entry named, so the
     * other side of a transfer stays until it is deleted on its own.
     */
    private String cashflowDelete(String cashflowUxid)
    {
        CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
        cashflowDS.open();
        cashflowDS.deleteByUxid(cashflowUxid);
        cashflowDS.close();

        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("status", "OK");
            mainObj.put("message", "Berhasil menghapus arus uang");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Returns one page of entries plus totals. A non-empty cashbox_uxid restricts both the page
     * and the totals to that cashbox, while an empty or missing one uses the listPart and
     * cashflowTotalByAll variants across all cashboxes. The totals calls receive no lastCount, so
     * the page size does not limit them.
     */
    private String cashflowList(String cashboxUxid,String lastCount)
    {
        // last_count is parsed by StringFunc.toInt and passed unchanged as the paging argument;
        // what a missing or non-numeric value turns into depends on toInt.
        int lastCountInt = StringFunc.toInt(lastCount);

        CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
        cashflowDS.open();

        // Both defaults are replaced in either branch below; they only give the variables a value
        // before the branch runs.
        LinkedList<Cashflow> cashflowList = new LinkedList<>();
        Cashflow cashflowInfo = new Cashflow();

        if (!TextUtils.isEmpty(cashboxUxid)){
            cashflowList = cashflowDS.listPartByCashboxUxid(cashboxUxid,lastCountInt);
            cashflowInfo = cashflowDS.cashflowTotalByCashbox(cashboxUxid);
        }else{
            cashflowList = cashflowDS.listPart(lastCountInt);
            cashflowInfo = cashflowDS.cashflowTotalByAll();
        }

        // The data source is closed before the JSON is built, because the list and totals are
        // already held as objects.
        cashflowDS.close();

        JSONArray arrayObj = new JSONArray();
        for (int i=0;i<cashflowList.size();i++)
        {
            arrayObj.put(cashflowList.get(i).toJSON());
        }

        JSONObject mainObj = new JSONObject();
        try
        {
            // The totals reuse a Cashflow object: its in, out and value fields carry the summed
            // in, summed out and balance, reported under the cashflow_in, cashflow_out and
            // cashflow_balance keys.
            mainObj.put("cashflow_in", cashflowInfo.getIn());
            mainObj.put("cashflow_out", cashflowInfo.getOut());
            mainObj.put("cashflow_balance", cashflowInfo.getValue());
            mainObj.put("cashflows", arrayObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Has the same shape and paging as cashflowList, but the page comes from searchPart or
     * searchPartByCashboxUxid, which also receive the search text. The totals still come from
     * cashflowTotalByCashbox or cashflowTotalByAll, which get no search text, so the in, out and
     * balance figures describe the cashbox or the whole set rather than the search hits.
     */
    private String cashflowSearch(String cashboxUxid,String search,String lastCount)
    {
        int lastCountInt = StringFunc.toInt(lastCount);

        CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
        cashflowDS.open();

        LinkedList<Cashflow> cashflowList = new LinkedList<>();
        Cashflow cashflowInfo = new Cashflow();

        if (!TextUtils.isEmpty(cashboxUxid)){
            cashflowList = cashflowDS.searchPartByCashboxUxid(cashboxUxid,search,lastCountInt);
            cashflowInfo = cashflowDS.cashflowTotalByCashbox(cashboxUxid);
        }else{
            cashflowList = cashflowDS.searchPart(search,lastCountInt);
            cashflowInfo = cashflowDS.cashflowTotalByAll();
        }

        cashflowDS.close();

        JSONArray arrayObj = new JSONArray();
        for (int i=0;i<cashflowList.size();i++)
        {
            arrayObj.put(cashflowList.get(i).toJSON());
        }

        JSONObject mainObj = new JSONObject();
        try
        {
            mainObj.put("cashflow_in", cashflowInfo.getIn());
            mainObj.put("cashflow_out", cashflowInfo.getOut());
            mainObj.put("cashflow_balance", cashflowInfo.getValue());
            mainObj.put("cashflows", arrayObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainObj.toString();
    }

    /**
     * Normalizes lookups so callers never see null: a missing key and an empty value both come
     * back as "". The handlers rely on this, because cashboxSave and cashboxUpdate call
     * toUpperCase on the result and the list handlers use TextUtils.isEmpty to choose between
     * per-cashbox and all-cashbox queries.
     */
    private String getParamValue(Properties params, String key)
    {
        String value = "";
        value = params.getProperty(key);
        if (value == null)
        {
            value = "";
        }

        return value;
    }

    /**
     * Records a balance increase with the same validation and fields as cashinSave, but with type
     * BALANCE and flow IN. cashReduceSave uses the same BALANCE type with flow OUT, so the flow
     * field, not the type, tells an increase from a decrease.
     */
    private String cashAddSave(Properties params)
    {
        String cashboxUxid  = getParamValue(params,"cashflow_cashbox_uxid");
        String cashflowDate = getParamValue(params,"cashflow_date");
        String detail       = getParamValue(params,"cashflow_detail");
        String valueStr     = getParamValue(params,"cashflow_value");
        getParamValue(params,"cashflow_token");

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        boolean cashboxExist = cashboxDS.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDS.infoByUxid(cashboxUxid);
        cashboxDS.close();

        int cashflowTimestamp = TimeFunc.getTimestampFromDate(cashflowDate);
        double value = StringFunc.strUSDToDbl(valueStr);

        if (cashboxExist)
        {
            if (value > 0)
            {
                Cashflow cashflow = new Cashflow();
                cashflow.setType("BALANCE");
                cashflow.setFlow("IN");
                cashflow.setCashboxUxid(cashbox.getUxid());
                cashflow.setCashboxName(cashbox.getName());
                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow.setDetail(detail);
                cashflow.setReferenceUxid("");
                cashflow.setIn(value);
                cashflow.setOut(0);
                cashflow.setValue(value);
                cashflow.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow.setTimestamp(cashflowTimestamp);

                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                cashflowDS.open();
                cashflowDS.save(cashflow);
                cashflowDS.close();

                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "OK");
                    mainObj.put("message", "Berhasil menyimpan penambahan saldo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();

            }else{
                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "ERROR");
                    mainObj.put("message", "Silahkan isi nilai penambahan saldo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();
            }

        }else{

            JSONObject mainObj = new JSONObject();
            try
            {
                mainObj.put("status", "ERROR");
                mainObj.put("message", "Cashbox tidak ditemukan");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return mainObj.toString();
        }
    }

    /**
     * Balance-decrease counterpart of cashAddSave: type BALANCE, flow OUT, with the amount in the
     * out column and in set to 0.
     */
    private String cashReduceSave(Properties params)
    {
        String cashboxUxid  = getParamValue(params,"cashflow_cashbox_uxid");
        String cashflowDate = getParamValue(params,"cashflow_date");
        String detail       = getParamValue(params,"cashflow_detail");
        String valueStr     = getParamValue(params,"cashflow_value");
        getParamValue(params,"cashflow_token");

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        boolean cashboxExist = cashboxDS.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDS.infoByUxid(cashboxUxid);
        cashboxDS.close();

        int cashflowTimestamp = TimeFunc.getTimestampFromDate(cashflowDate);
        double value = StringFunc.strUSDToDbl(valueStr);

        if (cashboxExist)
        {
            if (value > 0)
            {
                Cashflow cashflow = new Cashflow();
                cashflow.setType("BALANCE");
                cashflow.setFlow("OUT");
                cashflow.setCashboxUxid(cashbox.getUxid());
                cashflow.setCashboxName(cashbox.getName());
                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow.setDetail(detail);
                cashflow.setReferenceUxid("");
                cashflow.setIn(0);
                cashflow.setOut(value);
                cashflow.setValue(value);
                cashflow.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow.setTimestamp(cashflowTimestamp);

                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                cashflowDS.open();
                cashflowDS.save(cashflow);
                cashflowDS.close();

                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "OK");
                    mainObj.put("message", "Berhasil menyimpan pengurangan saldo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();

            }else{
                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "ERROR");
                    mainObj.put("message", "Silahkan isi nilai pengurangan saldo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();
            }

        }else{

            JSONObject mainObj = new JSONObject();
            try
            {
                mainObj.put("status", "ERROR");
                mainObj.put("message", "Cashbox tidak ditemukan");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return mainObj.toString();
        }
    }

    /**
     * Moves an amount between two cashboxes by writing two TRANSFER entries that share amount,
     * detail, date and operator. The OUT entry goes on the source named by cashflow_cashbox1_uxid,
     * and the IN entry goes on the destination named by cashflow_cashbox2_uxid. Both cashboxes
     * must exist, or one not-found error covers either case, and then the amount must be above
     * zero.
     */
    private String cashTransferSave(Properties params)
    {
        String cashboxUxid1  = getParamValue(params,"cashflow_cashbox1_uxid");
        String cashboxUxid2  = getParamValue(params,"cashflow_cashbox2_uxid");
        String cashflowDate = getParamValue(params,"cashflow_date");
        String detail       = getParamValue(params,"cashflow_detail");
        String valueStr     = getParamValue(params,"cashflow_value");
        getParamValue(params,"cashflow_token");

        CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
        cashboxDS.open();
        // All four lookups share one open data source; details for a missing cashbox are fetched
        // but not used.
        boolean cashboxExist1 = cashboxDS.existsByUxid(cashboxUxid1);
        Cashbox cashbox1 = cashboxDS.infoByUxid(cashboxUxid1);
        boolean cashboxExist2 = cashboxDS.existsByUxid(cashboxUxid2);
        Cashbox cashbox2 = cashboxDS.infoByUxid(cashboxUxid2);
        cashboxDS.close();

        int cashflowTimestamp = TimeFunc.getTimestampFromDate(cashflowDate);
        double value = StringFunc.strUSDToDbl(valueStr);

        // Equal source and destination uxids pass this test, and both entries are then written to
        // that one cashbox.
        if (cashboxExist1 && cashboxExist2)
        {
            if (value > 0)
            {
                // Source side gets in 0 and out equal to the amount. For 20000 moved, this entry
                // holds out 20000 and the destination entry holds in 20000.
                Cashflow cashflow1 = new Cashflow();
                cashflow1.setType("TRANSFER");
                cashflow1.setFlow("OUT");
                cashflow1.setCashboxUxid(cashbox1.getUxid());
                cashflow1.setCashboxName(cashbox1.getName());
                cashflow1.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow1.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow1.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow1.setDetail(detail);
                // Neither entry references the other; only the shared type, timestamp, amount and
                // detail tie the pair together.
                cashflow1.setReferenceUxid("");
                cashflow1.setIn(0);
                cashflow1.setOut(value);
                cashflow1.setValue(value);
                cashflow1.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow1.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow1.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow1.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow1.setTimestamp(cashflowTimestamp);

                Cashflow cashflow2 = new Cashflow();
                cashflow2.setType("TRANSFER");
                cashflow2.setFlow("IN");
                cashflow2.setCashboxUxid(cashbox2.getUxid());
                cashflow2.setCashboxName(cashbox2.getName());
                cashflow2.setOperatorUxid(loginDetail.getOperatorUxid());
                cashflow2.setOperatorUsername(loginDetail.getOperatorUsername());
                cashflow2.setOperatorRealname(loginDetail.getOperatorRealname());
                cashflow2.setDetail(detail);
                cashflow2.setReferenceUxid("");
                cashflow2.setIn(value);
                cashflow2.setOut(0);
                cashflow2.setValue(value);
                cashflow2.setDay(TimeFunc.getDay(cashflowTimestamp));
                cashflow2.setMonth(TimeFunc.getMonth(cashflowTimestamp));
                cashflow2.setYear(TimeFunc.getYear(cashflowTimestamp));
                cashflow2.setDate(TimeFunc.getDateTime(cashflowTimestamp));
                cashflow2.setTimestamp(cashflowTimestamp);

                // Both entries are saved through one open data source, the source side first and
                // then the destination.
                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                cashflowDS.open();
                cashflowDS.save(cashflow1);
                cashflowDS.save(cashflow2);
                cashflowDS.close();

                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "OK");
                    mainObj.put("message", "Berhasil menyimpan pemindahan saldo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();

            }else{
                JSONObject mainObj = new JSONObject();
                try
                {
                    mainObj.put("status", "ERROR");
                    mainObj.put("message", "Silahkan isi nilai pemindahan saldo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return mainObj.toString();
            }

        }else{

            JSONObject mainObj = new JSONObject();
            try
            {
                mainObj.put("status", "ERROR");
                mainObj.put("message", "Cashbox tidak ditemukan");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return mainObj.toString();
        }
    }
}
