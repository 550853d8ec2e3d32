/*
 * Serves the transaction endpoints of the app's embedded request server: open takes a request path
 * and its parameters, checks that a login is stored for the caller's ipAddress, and sends the path
 * to one of many private helpers. Each helper creates its own TransactionDataSource, opens it,
 * makes one delete, list or search call for a transaction type ("SELL", "RSELL", "BUY" or "RBUY"),
 * closes it, and returns a JSON string. open wraps that string in a "200 OK" application/json
 * Response. Every list and search helper builds the same shape, an object whose only key
 * "transactions" holds an array of each record's toJSON output. getParamValue turns absent request
 * parameters into empty strings, so the helpers get strings rather than null for missing fields.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with a Context and then used through open; the loginDetail field is replaced on every call
 * that passes the login check, so between calls it holds the details of the most recent such
 * caller.
 */
public class TransactionController {
    /**
     * Handed to AppSettings, AppConfigs and to every TransactionDataSource the helpers create, so
     * all of them work against the same Android context.
     */
    public Context mContext;
    /**
     * Holds the per-IP login records that open reads before it serves any path.
     */
    AppSettings appSettings;
    /**
     * Read only in the constructor, to fetch the stored store configuration.
     */
    AppConfigs appConfigs;
    /**
     * Starts as a default StoreConfig and is replaced by a parsed one only when a stored
     * configuration string exists.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Default placeholder until open finds a stored login for the calling IP and rebuilds this
     * from the stored string.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Reads the store configuration once, at construction; storeConfig is not reloaded later, so a
     * value stored after this point is not picked up by this instance.
     */
    public TransactionController(Context mContext) {
        this.mContext       = mContext;
        appSettings         = new AppSettings(this.mContext);
        appConfigs          = new AppConfigs(mContext);

        // Prepare Store configuration
        String str_store_config = appConfigs.getString("store_config", "false");
        // "false" is the default passed to getString just above, so it marks an absent setting;
        // any other string is handed to the StoreConfig string constructor to be parsed.
        if (!str_store_config.equals("false")) {
            storeConfig = new StoreConfig(str_store_config);
        }

    }

    /**
     * Returns null, not an error response, when no login is stored for the caller or when uri
     * matches none of the known paths, so the calling server code has to handle null. Paths are
     * matched by exact string equality including the trailing slash:
     * "/transaction/transaction_sell_ok_list" without the final slash matches nothing and yields
     * null.
     */
    public Response open(String uri, Properties parms) {
        // Stays null unless one of the branches below assigns it.
        Response response               = null;
        // Every path constant differs from the others, so at most one of the independent if blocks
        // below can match even though they are not chained with else.
        final String TRANSACTION_DELETE = "/transaction/transaction_delete/";
        final String SELL_OK_LIST       = "/transaction/transaction_sell_ok_list/";
        final String SELL_DRAFT_LIST    = "/transaction/transaction_sell_draft_list/";
        final String SELL_OK_SEARCH     = "/transaction/transaction_sell_ok_search/";
        final String SELL_DRAFT_SEARCH  = "/transaction/transaction_sell_draft_search/";
        final String SELL_OK_BY_CUSTOMER_LIST       = "/transaction/transaction_sell_ok_customer_list/";
        final String SELL_OK_BY_CUSTOMER_SEARCH     = "/transaction/transaction_sell_ok_customer_search/";

        // RSELL paths use the same datasource calls as the SELL ok paths, only with the type
        // string "RSELL"; no draft list or draft search is offered for this type.
        final String RSELL_OK_LIST      = "/transaction/transaction_rsell_ok_list/";
        final String RSELL_OK_SEARCH    = "/transaction/transaction_rsell_ok_search/";
        final String RSELL_OK_BY_CUSTOMER_LIST      = "/transaction/transaction_rsell_ok_customer_list/";
        final String RSELL_OK_BY_CUSTOMER_SEARCH    = "/transaction/transaction_rsell_ok_customer_search/";

        // BUY paths filter by supplier_uxid instead of customer_uxid, and like SELL they include
        // draft list and draft search.
        final String BUY_OK_LIST        = "/transaction/transaction_buy_ok_list/";
        final String BUY_DRAFT_LIST     = "/transaction/transaction_buy_draft_list/";
        final String BUY_OK_SEARCH      = "/transaction/transaction_buy_ok_search/";
        final String BUY_DRAFT_SEARCH   = "/transaction/transaction_buy_draft_search/";
        final String BUY_OK_BY_SUPPLIER_LIST       = "/transaction/transaction_buy_ok_supplier_list/";
        final String BUY_OK_BY_SUPPLIER_SEARCH     = "/transaction/transaction_buy_ok_supplier_search/";

        // RBUY paths mirror the BUY ok paths with the type string "RBUY" and, like RSELL, have no
        // draft variants.
        final String RBUY_OK_LIST       = "/transaction/transaction_rbuy_ok_list/";
        final String RBUY_OK_SEARCH     = "/transaction/transaction_rbuy_ok_search/";
        final String RBUY_OK_BY_SUPPLIER_LIST       = "/transaction/transaction_rbuy_ok_supplier_list/";
        final String RBUY_OK_BY_SUPPLIER_SEARCH     = "/transaction/transaction_rbuy_ok_supplier_search/";
        // The client IP is read from the request parameters and keys the login lookup below.
        String ip   = getParamValue(parms, "ipAddress");

        // Example: an ipAddress of X gives the settings key "login_detail_X", so each client IP
        // has its own stored login.
        String logindetail_pairName = "login_detail_" + ip;
        // The "false" default is also the not-logged-in marker tested on the next line.
        String str_login_detail = appSettings.getString(logindetail_pairName, "false");
        // Every path, delete included, sits behind this check; with no stored login no datasource
        // is opened and the method returns null.
        if (!str_login_detail.equals("false")) { //You must login first
            // Rebuilt from the stored string on each call, overwriting whatever the shared field
            // held from the previous caller.
            loginDetail     = new LoginDetail(str_login_detail);

            // Deletes by transaction_uxid; see transactionDelete for why the reply is always OK.
            if (uri.equals(TRANSACTION_DELETE)) {
                String transaction_uxid   = getParamValue(parms, "transaction_uxid");
                String jsonObj = transactionDelete(transaction_uxid);
                // Status and content type are fixed for every path; failures are not reflected in
                // the status line.
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // last_count is passed on as received and converted to an int inside the helper before
            // it reaches the datasource.
            if (uri.equals(SELL_DRAFT_LIST)) {
                String last_count   = getParamValue(parms, "last_count");
                String jsonObj = transactionSellDraftList(last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // The search text comes from the "search" parameter; if it is absent, the datasource
            // receives an empty string.
            if (uri.equals(SELL_DRAFT_SEARCH)) {
                String last_count   = getParamValue(parms, "last_count");
                String query        = getParamValue(parms, "search");
                String jsonObj = transactionSellDraftSearch(query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // Same parameter handling as the draft list, but it asks for finished SELL records
            // instead of drafts.
            if (uri.equals(SELL_OK_LIST)) {
                String last_count   = getParamValue(parms, "last_count");
                String jsonObj = transactionSellOkList(last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(SELL_OK_SEARCH)) {
                String last_count   = getParamValue(parms, "last_count");
                String query        = getParamValue(parms, "search");
                String jsonObj = transactionSellOkSearch(query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // customer_uxid limits the SELL results to one customer; an absent parameter is passed
            // on as an empty string, and what that matches is decided by the datasource.
            if (uri.equals(SELL_OK_BY_CUSTOMER_LIST)) {
                String customer_uxid    = getParamValue(parms, "customer_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String jsonObj = transactionSellOkByCustomerList(customer_uxid, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // Combines the customer filter with the search text; three parameters are read, each
            // defaulting to an empty string.
            if (uri.equals(SELL_OK_BY_CUSTOMER_SEARCH)) {
                String customer_uxid    = getParamValue(parms, "customer_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String query            = getParamValue(parms, "search");
                String jsonObj = transactionSellOkByCustomerSearch(customer_uxid, query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // First of the RSELL branches, which share the SELL branches' parameter names.
            if (uri.equals(RSELL_OK_LIST)) {
                String last_count   = getParamValue(parms, "last_count");
                String jsonObj = transactionRsellOkList(last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(RSELL_OK_SEARCH)) {
                String last_count   = getParamValue(parms, "last_count");
                String query        = getParamValue(parms, "search");
                String jsonObj = transactionRsellOkSearch(query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // RSELL keeps the customer filter, reading the same customer_uxid parameter as the
            // SELL branch.
            if (uri.equals(RSELL_OK_BY_CUSTOMER_LIST)) {
                String customer_uxid    = getParamValue(parms, "customer_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String jsonObj = transactionRsellOkByCustomerList(customer_uxid, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(RSELL_OK_BY_CUSTOMER_SEARCH)) {
                String customer_uxid    = getParamValue(parms, "customer_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String query            = getParamValue(parms, "search");
                String jsonObj = transactionRsellOkByCustomerSearch(customer_uxid, query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // BUY draft branches read the same last_count and search parameters as their SELL
            // counterparts.
            if (uri.equals(BUY_DRAFT_LIST)) {
                String last_count   = getParamValue(parms, "last_count");
                String jsonObj = transactionBuyDraftList(last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(BUY_DRAFT_SEARCH)) {
                String last_count   = getParamValue(parms, "last_count");
                String query        = getParamValue(parms, "search");
                String jsonObj = transactionBuyDraftSearch(query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(BUY_OK_LIST)) {
                String last_count   = getParamValue(parms, "last_count");
                String jsonObj = transactionBuyOkList(last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(BUY_OK_SEARCH)) {
                String last_count   = getParamValue(parms, "last_count");
                String query        = getParamValue(parms, "search");
                String jsonObj = transactionBuyOkSearch(query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // Supplier filter for BUY; the parameter name is supplier_uxid, not customer_uxid.
            if (uri.equals(BUY_OK_BY_SUPPLIER_LIST)) {
                String supplier_uxid    = getParamValue(parms, "supplier_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String jsonObj = transactionBuyOkBySupplierList(supplier_uxid, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(BUY_OK_BY_SUPPLIER_SEARCH)) {
                String supplier_uxid    = getParamValue(parms, "supplier_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String query            = getParamValue(parms, "search");
                String jsonObj = transactionBuyOkBySupplierSearch(supplier_uxid, query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // RBUY branches reuse the BUY parameter names and supplier filter.
            if (uri.equals(RBUY_OK_LIST)) {
                String last_count   = getParamValue(parms, "last_count");
                String jsonObj = transactionRbuyOkList(last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(RBUY_OK_SEARCH)) {
                String last_count   = getParamValue(parms, "last_count");
                String query        = getParamValue(parms, "search");
                String jsonObj = transactionRbuyOkSearch(query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            if (uri.equals(RBUY_OK_BY_SUPPLIER_LIST)) {
                String supplier_uxid    = getParamValue(parms, "supplier_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String jsonObj = transactionRbuyOkBySupplierList(supplier_uxid, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

            // Last branch; a path that reaches here unmatched leaves response null.
            if (uri.equals(RBUY_OK_BY_SUPPLIER_SEARCH)) {
                String supplier_uxid    = getParamValue(parms, "supplier_uxid");
                String last_count       = getParamValue(parms, "last_count");
                String query            = getParamValue(parms, "search");
                String jsonObj = transactionRbuyOkBySupplierSearch(supplier_uxid, query, last_count);
                response    = new Response("200 OK", "application/json", jsonObj);
            }

        }
        // A null here means either no stored login or an unknown path, and the caller cannot tell
        // which.
        return response;
    }

    /**
     * Wraps a single deleteByUxid call in open and close; the reply does not depend on the
     * delete's outcome, which is not read, so a uxid that matches nothing still yields an OK
     * reply.
     */
    private String transactionDelete(String transaction_uxid) {
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        // open must come before any query and close after it; each helper creates its own source
        // rather than sharing one between requests.
        datasource.open();
        datasource.deleteByUxid(transaction_uxid);
        datasource.close();
        // The reply carries a fixed status "OK" and a fixed message string, with no transaction
        // data.
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("status", "OK");
            jobj.put("message", "Berhasil menghapus transaction");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }



    /**
     * Converts last_count with StringFunc.toInt and asks okListPart for "SELL" records. Every list
     * and search helper below then builds the reply the same way: each Transaction's toJSON result
     * is appended in list order and the array is wrapped as {"transactions": [...]}. Example: two
     * rows with toJSON results t1 and t2 give {"transactions":[t1,t2]}, and no rows give
     * {"transactions":[]}.
     */
    private String transactionSellOkList(String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        // The datasource is closed straight after the query and before any JSON work, so the
        // serialisation below only touches the returned in-memory list.
        LinkedList<Transaction> linkedtransaction_list  = datasource.okListPart("SELL", last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        // Keeps the datasource's order; nothing here sorts or removes duplicates.
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            // The array is the only key in the reply, and clients read records from
            // "transactions".
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the put above failed, this returns an object without the "transactions" key.
        return jobj.toString();
    }

    /**
     * Same as the SELL ok list, but okSearchPart also receives the query text; the type is still
     * "SELL".
     */
    private String transactionSellOkSearch(String query, String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        // Argument order is type, query, count; all three are passed without further checks.
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPart("SELL", query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Adds a customer filter through okListPartByCustomerUxid; the arguments go in the order type,
     * customer uxid, count.
     */
    private String transactionSellOkByCustomerList(String customer_uxid, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list = datasource.okListPartByCustomerUxid("SELL", customer_uxid, last_count_int);
        datasource.close();
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * The customer search takes type, customer uxid, query and count in that order; the uxid and
     * the query are both strings, so swapping them would still compile but would filter on the
     * wrong values.
     */
    private String transactionSellOkByCustomerSearch(String customer_uxid, String query, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPartByCustomerUxid("SELL", customer_uxid, query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }



    /**
     * Draft version of the SELL list through draftListPart; in this controller, draft lookups
     * exist only for "SELL" and "BUY".
     */
    private String transactionSellDraftList(String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.draftListPart("SELL", last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Draft search uses draftSearchPart with the same type, query, count order as okSearchPart.
     */
    private String transactionSellDraftSearch(String query, String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.draftSearchPart("SELL", query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }



    /**
     * Matches transactionSellOkList except for the "RSELL" type string given to okListPart.
     */
    private String transactionRsellOkList(String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okListPart("RSELL", last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * SELL ok search with the type string changed to "RSELL".
     */
    private String transactionRsellOkSearch(String query, String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPart("RSELL", query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Customer-filtered list for "RSELL"; it uses the same customer method as SELL, not a supplier
     * one.
     */
    private String transactionRsellOkByCustomerList(String customer_uxid, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list = datasource.okListPartByCustomerUxid("RSELL", customer_uxid, last_count_int);
        datasource.close();
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Customer search for "RSELL"; argument order as in transactionSellOkByCustomerSearch.
     */
    private String transactionRsellOkByCustomerSearch(String customer_uxid, String query, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPartByCustomerUxid("RSELL", customer_uxid, query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }



    /**
     * Finished "BUY" records through okListPart; the reply has the same shape as the SELL list.
     */
    private String transactionBuyOkList(String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okListPart("BUY", last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * BUY ok search; only the type string sets it apart from the SELL and RSELL searches.
     */
    private String transactionBuyOkSearch(String query, String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPart("BUY", query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Supplier-filtered BUY list through okListPartBySupplierUxid; "BUY" and "RBUY" use the
     * supplier methods, while "SELL" and "RSELL" use the customer ones.
     */
    private String transactionBuyOkBySupplierList(String supplier_uxid, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list = datasource.okListPartBySupplierUxid("BUY", supplier_uxid, last_count_int);
        datasource.close();
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Supplier search takes type, supplier uxid, query and count in that order, matching the
     * customer search's layout.
     */
    private String transactionBuyOkBySupplierSearch(String supplier_uxid, String query, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPartBySupplierUxid("BUY", supplier_uxid, query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }



    /**
     * BUY drafts through draftListPart, the counterpart of transactionSellDraftList.
     */
    private String transactionBuyDraftList(String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.draftListPart("BUY", last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * BUY draft search; draftSearchPart receives the query and the converted count.
     */
    private String transactionBuyDraftSearch(String query, String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.draftSearchPart("BUY", query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }



    /**
     * Finished "RBUY" records through okListPart.
     */
    private String transactionRbuyOkList(String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okListPart("RBUY", last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * RBUY ok search with the same reply shape as the other searches.
     */
    private String transactionRbuyOkSearch(String query, String last_count) {
        int last_count_int                  = StringFunc.toInt(last_count);
        TransactionDataSource datasource    = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPart("RBUY", query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj     = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Supplier-filtered "RBUY" list; it shares okListPartBySupplierUxid with the BUY list.
     */
    private String transactionRbuyOkBySupplierList(String supplier_uxid, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list = datasource.okListPartBySupplierUxid("RBUY", supplier_uxid, last_count_int);
        datasource.close();
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Supplier search for "RBUY"; the last helper open dispatches to.
     */
    private String transactionRbuyOkBySupplierSearch(String supplier_uxid, String query, String last_count) {
        int last_count_int     = StringFunc.toInt(last_count);
        TransactionDataSource datasource = new TransactionDataSource(mContext);
        datasource.open();
        LinkedList<Transaction> linkedtransaction_list  = datasource.okSearchPartBySupplierUxid("RBUY", supplier_uxid, query, last_count_int);
        datasource.close();
        JSONArray jArr  = new JSONArray();
        for (int i = 0; i < linkedtransaction_list.size(); i++) {
            jArr.put(linkedtransaction_list.get(i).toJSON());
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("transactions", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Properties.getProperty returns null for a missing key; this maps that to an empty string, so
     * a missing parameter and one sent with an empty value look the same to every helper.
     */
    private String getParamValue(Properties parms, String field_name) {
        String ret;
        ret     = parms.getProperty(field_name);

        if (ret == null) {
            ret = "";
        }
        return ret;
    }
}
