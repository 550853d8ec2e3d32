/*
 * Serves the operator-management requests of the local HTTP server. open() looks up the caller's
 * saved login by client IP and checks that its operator right is "1". It then matches the URI
 * exactly and dispatches to save, update, password change, delete, list or search. Each action
 * opens its own OperatorDataSource, does its work, closes it and returns a JSON string, which open
 * wraps in a 200 OK application/json Response. When there is no saved login, the right is not "1"
 * or no URI matches, open returns null. All request values pass through getParamValue, so an
 * absent parameter arrives as an empty string, never null.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorController {
    /**
     * Context used to build the AppSettings and AppConfigs helpers here and a fresh
     * OperatorDataSource in every action method.
     */
    public Context mContext;

    /**
     * Starts as a default StoreConfig; the constructor replaces it only when a "store_config"
     * entry has been saved.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Reloaded on each open call that finds a saved login. Because it is a field, it keeps the
     * last loaded value between calls when no login is found.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;
    AppConfigs appConfigs;

    /**
     * Reads the saved store configuration once, at construction, rather than on each request.
     */
    public OperatorController(Context context){
        this.mContext = context;

        this.appSettings = new AppSettings(mContext);
        this.appConfigs = new AppConfigs(mContext);

        // "false" is the sentinel for "no saved config"; any other string is handed to StoreConfig
        // to parse.
        String s_config = this.appConfigs.getString("store_config", "false");
        if(!s_config.equals("false")){
            this.storeConfig = new StoreConfig(s_config);
        }
    }

    /**
     * Dispatches one request by exact URI comparison, so a path without the trailing slash, or
     * with any other spelling, matches nothing and yields null. Handlers run only after the rights
     * check passes, and each returned JSON body, success or error, is sent as 200 OK.
     */
    public Response open(String uri, Properties parms) {
        // A missing ipAddress becomes "", so the lookup below uses the bare key "login_detail_".
        String ip_address = getParamValue(parms, "ipAddress");

        // Login details are stored per client IP under "login_detail_" followed by that IP. The
        // "false" default marks a client that has no saved login.
        String s_login_detail = this.appSettings.getString("login_detail_" + ip_address, "false");
        if (!s_login_detail.equals("false")) {
            this.loginDetail = new LoginDetail(s_login_detail);

            //Rights Handler
            boolean rights = false;
            // Only the exact string "1" grants access. "0", an empty string or any other value
            // leaves rights false and leads to the null return.
            if (this.loginDetail.getRightsOperator().equals("1")) {
                rights = true;
            }

            if(rights){
                //operator_save
                if (uri.equals("/operator/operator_save/")) {
                    // operatorSave reports validation and duplicate-name problems inside the JSON
                    // body, not through the HTTP status.
                    String jsonResult = operatorSave(parms);
                    return new Response("200 OK", "application/json",jsonResult);
                }

                //operator_update
                if (uri.equals("/operator/operator_update/")) {
                    String jsonResult = operatorUpdate(parms);
                    return new Response("200 OK", "application/json",jsonResult);
                }

                //operator_update_password
                if (uri.equals("/operator/operator_update_password/")) {
                    String jsonResult = operatorUpdatePassword(parms);
                    return new Response("200 OK", "application/json",jsonResult);
                }

                //operator_delete
                if (uri.equals("/operator/operator_delete/")) {
                    // Read here and not in operatorDelete, because that method takes only the id.
                    // A missing id is passed on as "".
                    String operator_uxid = getParamValue(parms, "operator_uxid");

                    String jsonResult = operatorDelete(operator_uxid);
                    return new Response("200 OK", "application/json",jsonResult);
                }

                //operator_list
                if (uri.equals("/operator/operator_list/")) {
                    // Passed on as text; operatorList converts it to an int with StringFunc.toInt.
                    String last_count = getParamValue(parms, "last_count");

                    String jsonResult = operatorList(last_count);
                    return new Response("200 OK", "application/json",jsonResult);
                }

                //operator_search
                if (uri.equals("/operator/operator_search/")) {
                    String last_count = getParamValue(parms, "last_count");
                    // The query parameter is named "search", not "search_keyword".
                    String search_keyword = getParamValue(parms, "search");

                    String jsonResult = operatorSearch(search_keyword, last_count);
                    return new Response("200 OK", "application/json",jsonResult);
                }
            }
        }
        // null tells the caller that this controller produced no response, whether the login was
        // missing, the right was denied or the URI was unknown.
        return null;
    }

    /**
     * Creates a new operator from the request fields. It returns {"status":"OK"} on success, or
     * {"status":"ERROR"} with a message for a taken username or missing required fields.
     */
    private String operatorSave(Properties parms) {
        String operator_username = getParamValue(parms, "operator_username");
        String operator_password = getParamValue(parms, "operator_password");
        String operator_realname = getParamValue(parms, "operator_realname");
        String operator_rights_sell = getParamValue(parms, "operator_rights_sell");
        String operator_rights_rsell = getParamValue(parms, "operator_rights_rsell");
        String operator_rights_buy = getParamValue(parms, "operator_rights_buy");
        String operator_rights_rbuy = getParamValue(parms, "operator_rights_rbuy");
        String operator_rights_cashin = getParamValue(parms, "operator_rights_cashin");
        String operator_rights_cashout = getParamValue(parms, "operator_rights_cashout");
        String operator_rights_product = getParamValue(parms, "operator_rights_product");
        String operator_rights_stock = getParamValue(parms, "operator_rights_stock");
        String operator_rights_customer = getParamValue(parms, "operator_rights_customer");
        String operator_rights_supplier = getParamValue(parms, "operator_rights_supplier");
        String operator_rights_edit = getParamValue(parms, "operator_rights_edit");
        String operator_rights_delete = getParamValue(parms, "operator_rights_delete");
        String operator_rights_hutang = getParamValue(parms, "operator_rights_hutang");
        String operator_rights_piutang = getParamValue(parms, "operator_rights_piutang");
        String operator_rights_cashflow = getParamValue(parms, "operator_rights_cashflow");
        String operator_rights_report = getParamValue(parms, "operator_rights_report");
        String operator_rights_sell_price_edit = getParamValue(parms, "operator_rights_sell_price_edit");
        String operator_rights_date_edit = getParamValue(parms, "operator_rights_date_edit");
        String operator_rights_discount = getParamValue(parms, "operator_rights_discount");
        String operator_rights_price_level = getParamValue(parms, "operator_rights_price_level");

        OperatorDataSource operatorDS = new OperatorDataSource(mContext);
        operatorDS.open();

        String error = "";
        // The duplicate check runs before the required-field check. A request that reuses a taken
        // username is therefore reported as error_exists even when the form is incomplete.
        if(!operatorDS.existsByUsername(operator_username)){

            // Only username, password and real name are required. Rights fields are not validated,
            // so any right missing from the request is stored as "".
            if(!TextUtils.isEmpty(operator_username) && !TextUtils.isEmpty(operator_password) && !TextUtils.isEmpty(operator_realname)){
                Operator operator = new Operator();
                // The username is lowercased before storing, so "Kasir1" is saved as "kasir1".
                operator.setUsername(operator_username.toLowerCase());
                operator.setPassword(operator_password);
                operator.setRealname(operator_realname);
                operator.setRightsSell(operator_rights_sell);
                operator.setRightsRsell(operator_rights_rsell);
                operator.setRightsBuy(operator_rights_buy);
                operator.setRightsRbuy(operator_rights_rbuy);
                operator.setRightsCashin(operator_rights_cashin);
                operator.setRightsCashout(operator_rights_cashout);
                operator.setRightsProduct(operator_rights_product);
                operator.setRightsStock(operator_rights_stock);
                operator.setRightsCustomer(operator_rights_customer);
                operator.setRightsSupplier(operator_rights_supplier);
                operator.setRightsEdit(operator_rights_edit);
                operator.setRightsDelete(operator_rights_delete);
                operator.setRightsHutang(operator_rights_hutang);
                operator.setRightsPiutang(operator_rights_piutang);
                operator.setRightsCashflow(operator_rights_cashflow);
                operator.setRightsReport(operator_rights_report);
                operator.setRightsSellPriceEdit(operator_rights_sell_price_edit);
                operator.setRightsDateEdit(operator_rights_date_edit);
                operator.setRightsDiscount(operator_rights_discount);
                operator.setRightsPriceLevel(operator_rights_price_level);

                operatorDS.save(operator);
            }else{
                error = "error_form";
            }
        }else{
            error = "error_exists";
        }

        // Closed before the response is built, on both the error path and the success path.
        operatorDS.close();

        // An empty error string means the save succeeded. Each error code maps to a fixed
        // user-facing message.
        if(error.equals("error_form")){
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","ERROR");
                mObjEnc.put("message","Silahkan isi form dengan lengkap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }else if(error.equals("error_exists")){
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","ERROR");
                mObjEnc.put("message","Username sudah digunakan, silahkan coba yang lain");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }else{
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","OK");
                mObjEnc.put("message","Berhasil menyimpan operator");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }
    }

    /**
     * Updates the real name and every rights field of an existing operator found by uxid. Username
     * and password are left as loaded from the database.
     */
    private String operatorUpdate(Properties parms) {
        String operator_uxid = getParamValue(parms, "operator_uxid");
        String operator_realname = getParamValue(parms, "operator_realname");
        String operator_rights_sell = getParamValue(parms, "operator_rights_sell");
        String operator_rights_rsell = getParamValue(parms, "operator_rights_rsell");
        String operator_rights_buy = getParamValue(parms, "operator_rights_buy");
        String operator_rights_rbuy = getParamValue(parms, "operator_rights_rbuy");
        String operator_rights_cashin = getParamValue(parms, "operator_rights_cashin");
        String operator_rights_cashout = getParamValue(parms, "operator_rights_cashout");
        String operator_rights_product = getParamValue(parms, "operator_rights_product");
        String operator_rights_stock = getParamValue(parms, "operator_rights_stock");
        String operator_rights_customer = getParamValue(parms, "operator_rights_customer");
        String operator_rights_supplier = getParamValue(parms, "operator_rights_supplier");
        String operator_rights_edit = getParamValue(parms, "operator_rights_edit");
        String operator_rights_delete = getParamValue(parms, "operator_rights_delete");
        String operator_rights_hutang = getParamValue(parms, "operator_rights_hutang");
        String operator_rights_piutang = getParamValue(parms, "operator_rights_piutang");
        String operator_rights_cashflow = getParamValue(parms, "operator_rights_cashflow");
        String operator_rights_report = getParamValue(parms, "operator_rights_report");
        String operator_rights_sell_price_edit = getParamValue(parms, "operator_rights_sell_price_edit");
        String operator_rights_date_edit = getParamValue(parms, "operator_rights_date_edit");
        String operator_rights_discount = getParamValue(parms, "operator_rights_discount");
        String operator_rights_price_level = getParamValue(parms, "operator_rights_price_level");

        OperatorDataSource operatorDS = new OperatorDataSource(mContext);
        operatorDS.open();

        String error = "";
        // The operator must exist before the real name is checked, so an unknown uxid reports
        // error_not_exists even when the real name is blank.
        if(operatorDS.existsByUxid(operator_uxid)){
            if(!TextUtils.isEmpty(operator_realname)){
                // The stored record is loaded and modified in place, so fields this method does
                // not set keep their saved values when passed back to save.
                Operator operator = operatorDS.infoByUxid(operator_uxid);
                operator.setRealname(operator_realname);
                // Every rights field is overwritten, so a client must send the full set. Any right
                // left out of the request is saved as "".
                operator.setRightsSell(operator_rights_sell);
                operator.setRightsRsell(operator_rights_rsell);
                operator.setRightsBuy(operator_rights_buy);
                operator.setRightsRbuy(operator_rights_rbuy);
                operator.setRightsCashin(operator_rights_cashin);
                operator.setRightsCashout(operator_rights_cashout);
                operator.setRightsProduct(operator_rights_product);
                operator.setRightsStock(operator_rights_stock);
                operator.setRightsCustomer(operator_rights_customer);
                operator.setRightsSupplier(operator_rights_supplier);
                operator.setRightsEdit(operator_rights_edit);
                operator.setRightsDelete(operator_rights_delete);
                operator.setRightsHutang(operator_rights_hutang);
                operator.setRightsPiutang(operator_rights_piutang);
                operator.setRightsCashflow(operator_rights_cashflow);
                operator.setRightsReport(operator_rights_report);
                operator.setRightsSellPriceEdit(operator_rights_sell_price_edit);
                operator.setRightsDateEdit(operator_rights_date_edit);
                operator.setRightsDiscount(operator_rights_discount);
                operator.setRightsPriceLevel(operator_rights_price_level);

                // The loaded record goes back through the same save call used for new operators.
                operatorDS.save(operator);
            }else{
                error = "error_realname";
            }
        }else{
            error = "error_not_exists";
        }

        operatorDS.close();

        // These messages mirror operatorSave's messages, and the success text is identical to it.
        if(error.equals("error_realname")){
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","ERROR");
                mObjEnc.put("message","Silahkan isi nama operator");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }else if(error.equals("error_not_exists")){
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","ERROR");
                mObjEnc.put("message","Operator tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }else{
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","OK");
                mObjEnc.put("message","Berhasil menyimpan operator");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }
    }

    /**
     * Replaces only the password of the operator found by uxid; all other fields keep their loaded
     * values.
     */
    private String operatorUpdatePassword(Properties parms) {
        String operator_uxid = getParamValue(parms, "operator_uxid");
        String operator_password = getParamValue(parms, "operator_password");

        OperatorDataSource operatorDS = new OperatorDataSource(mContext);
        operatorDS.open();

        String error = "";
        if(operatorDS.existsByUxid(operator_uxid)){
            // An empty password is rejected, so a request that omits operator_password leaves the
            // stored one unchanged.
            if(!TextUtils.isEmpty(operator_password)){
                Operator operator = operatorDS.infoByUxid(operator_uxid);
                // The password is set exactly as received. No transformation happens in this
                // class.
                operator.setPassword(operator_password);

                operatorDS.save(operator);
            }else{
                error = "error_password";
            }
        }else{
            error = "error_not_exists";
        }

        operatorDS.close();

        // Order of checks: an unknown uxid gives error_not_exists, an empty password gives
        // error_password, and otherwise the reply is OK.
        if(error.equals("error_password")){
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","ERROR");
                mObjEnc.put("message","Silahkan isi password");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }else if(error.equals("error_not_exists")){
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","ERROR");
                mObjEnc.put("message","Operator tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }else{
            JSONObject mObjEnc = new JSONObject();
            try {
                mObjEnc.put("status","OK");
                mObjEnc.put("message","Berhasil menyimpan operator");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mObjEnc.toString();
        }
    }

    /**
     * Does not check that the uxid exists first. The reply is OK whenever deleteByUxid returns
     * without throwing.
     */
    private String operatorDelete(String operator_uxid){
        OperatorDataSource operatorDS = new OperatorDataSource(this.mContext);
        operatorDS.open();

        operatorDS.deleteByUxid(operator_uxid);
        operatorDS.close();

        JSONObject mObjEnc = new JSONObject();
        try {
            mObjEnc.put("status","OK");
            mObjEnc.put("message","Berhasil menghapus operator");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mObjEnc.toString();
    }

    /**
     * Returns {"operators":[...]} built from listPart. The parsed last_count is passed on as-is,
     * and listPart decides which operators that selects.
     */
    private String operatorList(String last_count){
        int iLastCount = StringFunc.toInt(last_count);

        OperatorDataSource operatorDS = new OperatorDataSource(this.mContext);
        operatorDS.open();

        // The data source is closed right after fetching, before serialization, since the Operator
        // objects are already in memory.
        LinkedList<Operator> operatorArrayList = operatorDS.listPart(iLastCount);
        operatorDS.close();

        // Each operator is serialized by its own toJSON. An empty result still gives
        // {"operators":[]}, never an error status.
        JSONArray operators = new JSONArray();
        for (int i=0;i<operatorArrayList.size();i++) {

            Operator operator = operatorArrayList.get(i);
            operators.put(operator.toJSON());
        }
        JSONObject mObj = new JSONObject();
        try {
            mObj.put("operators", operators);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mObj.toString();
    }

    /**
     * Same shape as operatorList, but the rows come from searchPart with the keyword and the
     * parsed last_count.
     */
    private String operatorSearch(String search, String last_count){
        int iLastCount = StringFunc.toInt(last_count);

        OperatorDataSource operatorDS = new OperatorDataSource(this.mContext);
        operatorDS.open();

        // An empty keyword (a missing "search" parameter) is passed straight to searchPart
        // unchanged.
        LinkedList<Operator> operatorArrayList = operatorDS.searchPart(search, iLastCount);
        operatorDS.close();

        JSONArray operators = new JSONArray();
        for (int i=0;i<operatorArrayList.size();i++) {

            Operator operator = operatorArrayList.get(i);
            operators.put(operator.toJSON());
        }
        JSONObject mObj = new JSONObject();
        try {
            mObj.put("operators", operators);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mObj.toString();
    }

    /**
     * Turns a missing parameter into "", so callers never get null. For example, a request without
     * operator_realname yields "", which TextUtils.isEmpty then rejects.
     */
    private String getParamValue(Properties parms, String paramName) {
        String value = parms.getProperty(paramName);
        if (value == null) {
            value = "";
        }
        return value;
    }
}
