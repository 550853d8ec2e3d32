/*
 * Handles the supplier requests of the app's server for clients with a stored login. open looks up
 * the login detail saved under "login_detail_" plus the ipAddress parameter, then matches the path
 * and passes the request parameters to one handler. Each handler works through SupplierDataSource
 * and returns a JSON string in a 200 OK Response. Save and update check that the name and code are
 * filled and reject a code already in use. Delete is routed only when the login allows deletes,
 * and list and search return suppliers from listPart or searchPart as a JSON array.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplierController {

    public Context mContext;
    AppSettings appSettings;
    AppConfigs appConfigs;

    StoreConfig storeConfig = new StoreConfig();
    /**
     * Replaced at the start of each open call that finds a stored login, and read only inside that
     * call's routing branch.
     */
    LoginDetail loginDetail = new LoginDetail();

    public SupplierController(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // As in PrintController, "false" means no entry, and the config is read once per instance.
        String json_store_config = appConfigs.getString("store_config", "false");
        if (!json_store_config.equals("false")) {
            storeConfig = new StoreConfig(json_store_config);
        }
    }

    /**
     * Nothing is routed unless settings hold a login detail for the request's ipAddress; without
     * one, or for an unknown path, the method returns null. The key is built from the raw
     * parameter, so a missing ipAddress gives the key "login_detail_".
     */
    public Response open(String uri, Properties parms) {
        Response resp = null;
        String ipAddress = getParamValue(parms, "ipAddress");
        String json_result_logindetail = appSettings.getString("login_detail_"+ipAddress, "false");
        if (!json_result_logindetail.equals("false")) {
            loginDetail = new LoginDetail(json_result_logindetail);

            if (uri.equals("/supplier/supplier_save/")) {
                String supplier_realname = getParamValue(parms, "supplier_realname");
                String supplier_code = getParamValue(parms, "supplier_code");
                String supplier_email = getParamValue(parms, "supplier_email");
                String supplier_company = getParamValue(parms, "supplier_company");
                String supplier_phone = getParamValue(parms, "supplier_phone");
                String supplier_address1 = getParamValue(parms, "supplier_address1");
                String supplier_address2 = getParamValue(parms, "supplier_address2");
                String supplier_address3 = getParamValue(parms, "supplier_address3");
                String supplier_address4 = getParamValue(parms, "supplier_address4");
                String supplier_address5 = getParamValue(parms, "supplier_address5");

                // The code is upper-cased before validation and storage, so a request with "sup01"
                // is checked and saved as "SUP01".
                supplier_code = supplier_code.toUpperCase();

                Supplier supplier = new Supplier();
                supplier.setRealname(supplier_realname);
                supplier.setCode(supplier_code);
                supplier.setEmail(supplier_email);
                supplier.setCompany(supplier_company);
                supplier.setPhone(supplier_phone);
                supplier.setAddress1(supplier_address1);
                supplier.setAddress2(supplier_address2);
                supplier.setAddress3(supplier_address3);
                supplier.setAddress4(supplier_address4);
                supplier.setAddress5(supplier_address5);

                resp = new Response ("200 OK",
                        "application/json",
                        supplierSave(supplier));
            }

            // Takes the same fields as save plus supplier_uxid, which identifies the record to
            // change; the same upper-casing applies.
            if (uri.equals("/supplier/supplier_update/")) {
                String supplier_uxid = getParamValue(parms, "supplier_uxid");
                String supplier_realname = getParamValue(parms, "supplier_realname");
                String supplier_code = getParamValue(parms, "supplier_code");
                String supplier_email = getParamValue(parms, "supplier_email");
                String supplier_company = getParamValue(parms, "supplier_company");
                String supplier_phone = getParamValue(parms, "supplier_phone");
                String supplier_address1 = getParamValue(parms, "supplier_address1");
                String supplier_address2 = getParamValue(parms, "supplier_address2");
                String supplier_address3 = getParamValue(parms, "supplier_address3");
                String supplier_address4 = getParamValue(parms, "supplier_address4");
                String supplier_address5 = getParamValue(parms, "supplier_address5");

                supplier_code = supplier_code.toUpperCase();

                Supplier supplier = new Supplier();
                supplier.setUxid(supplier_uxid);
                supplier.setRealname(supplier_realname);
                supplier.setCode(supplier_code);
                supplier.setEmail(supplier_email);
                supplier.setCompany(supplier_company);
                supplier.setPhone(supplier_phone);
                supplier.setAddress1(supplier_address1);
                supplier.setAddress2(supplier_address2);
                supplier.setAddress3(supplier_address3);
                supplier.setAddress4(supplier_address4);
                supplier.setAddress5(supplier_address5);

                resp = new Response ("200 OK",
                        "application/json",
                        supplierUpdate(supplier));
            }

            // Delete is routed only when the login's delete right is exactly "1". Otherwise this
            // path matches no branch, and open returns null rather than an error body.
            if (loginDetail.getRightsDelete().equals("1") && uri.equals("/supplier/supplier_delete/")) {
                String supplier_uxid = getParamValue(parms, "supplier_uxid");
                resp = new Response ("200 OK",
                        "application/json",
                        supplierDelete(supplier_uxid));
            }

            // last_count is passed on as a string and converted in supplierList.
            if (uri.equals("/supplier/supplier_list/")) {
                String last_count = getParamValue(parms, "last_count");
                resp = new Response ("200 OK",
                        "application/json",
                        supplierList(last_count));
            }

            if (uri.equals("/supplier/supplier_search/")) {
                String last_count = getParamValue(parms, "last_count");
                String search = getParamValue(parms, "search");
                resp = new Response ("200 OK",
                        "application/json",
                        supplierSearch(search, last_count));
            }

        }

        return resp;
    }

    /**
     * Validation runs before any write. Realname and code must both be non-empty, else error_form;
     * if both are set and the code already exists, error_code. The two errors cannot both be set,
     * because the code lookup runs only after the form check passes. On success the body includes
     * the supplier returned by save, converted with toJSON.
     */
    private String supplierSave(Supplier supplier) {
        String errorName = "";

        // Form Validation
        if (!TextUtils.isEmpty(supplier.getRealname()) && !TextUtils.isEmpty(supplier.getCode())) {
            SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
            // Opened just for the existence check and closed before the response is built; the
            // save below opens a new data source.
            supplierDataSource.open();

            if (supplierDataSource.existsByCode(supplier.getCode())) {
                errorName = "error_code";
            }

            supplierDataSource.close();
        } else {
            errorName = "error_form";
        }

        if (errorName.equals("error_code")) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "ERROR");
                returnObj.put("message", "Kode supplier sudah digunakan, silahkan gunakan kode yang lain");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        if (errorName.equals("error_form")) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "ERROR");
                returnObj.put("message", "Silahkan lengkapi isi form");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        Supplier supplierResult = supplierDataSource.save(supplier);
        supplierDataSource.close();

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "OK");
            returnObj.put("message", "Berhasil menyimpan supplier");
            returnObj.put("supplier", supplierResult.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Like supplierSave, but the duplicate check is skipped when the code matches the stored
     * record, so resaving a supplier with its own code passes. For example, a supplier stored as
     * SUP01 and updated with SUP01 skips existsByCode. Changing it to SUP02 while another supplier
     * holds SUP02 returns error_code. The write goes through the same save call, with the uxid set
     * on the supplier.
     */
    private String supplierUpdate(Supplier supplier) {
        String errorName = "";

        // Form Validation
        if (!TextUtils.isEmpty(supplier.getRealname()) && !TextUtils.isEmpty(supplier.getCode())) {
            SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
            supplierDataSource.open();

            // The stored record is looked up by the request's uxid to get its current code for the
            // comparison.
            Supplier oriSupplier = supplierDataSource.infoByUxid(supplier.getUxid());
            if (!oriSupplier.getCode().equals(supplier.getCode())) {
                if (supplierDataSource.existsByCode(supplier.getCode())) {
                    errorName = "error_code";
                }
            }

            supplierDataSource.close();
        } else {
            errorName = "error_form";
        }

        if (errorName.equals("error_code")) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "ERROR");
                returnObj.put("message", "Kode supplier sudah digunakan, silahkan gunakan kode yang lain");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        if (errorName.equals("error_form")) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "ERROR");
                returnObj.put("message", "Silahkan lengkapi isi form");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        Supplier supplierResult = supplierDataSource.save(supplier);
        supplierDataSource.close();

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "OK");
            returnObj.put("message", "Berhasil menyimpan supplier");
            returnObj.put("supplier", supplierResult.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Deletes by uxid and reports status OK without checking whether a supplier with that uxid
     * existed.
     */
    private String supplierDelete(String supplier_uxid) {
        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        supplierDataSource.deleteByUxid(supplier_uxid);
        supplierDataSource.close();

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "OK");
            returnObj.put("message", "Berhasil menghapus supplier");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * last_count is converted with StringFunc.toInt and handed to listPart, and each result is
     * converted with toJSON in list order. The body holds only a suppliers array with no status
     * field; an empty result gives "suppliers":[].
     */
    private String supplierList(String last_count_str) {
        int last_count = StringFunc.toInt(last_count_str);

        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        LinkedList<Supplier> suppliers = supplierDataSource.listPart(last_count);
        supplierDataSource.close();

        JSONArray jsonSuppliers = new JSONArray();
        for (int i = 0; i < suppliers.size(); i++) {
            Supplier supplier = suppliers.get(i);
            jsonSuppliers.put(supplier.toJSON());
        }

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("suppliers", jsonSuppliers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Same as supplierList, but the search text is passed unchanged to searchPart along with the
     * converted count.
     */
    private String supplierSearch(String search_str, String last_count_str) {
        int last_count = StringFunc.toInt(last_count_str);

        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        LinkedList<Supplier> suppliers = supplierDataSource.searchPart(search_str, last_count);
        supplierDataSource.close();

        JSONArray jsonSuppliers = new JSONArray();
        for (int i = 0; i < suppliers.size(); i++) {
            Supplier supplier = suppliers.get(i);
            jsonSuppliers.put(supplier.toJSON());
        }

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("suppliers", jsonSuppliers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Same missing-to-empty conversion as in PrintController, so every handler receives non-null
     * strings.
     */
    private String getParamValue(Properties parms, String paramName) {
        String ret;
        ret = parms.getProperty(paramName);
        if (ret == null)
            ret = "";

        return ret;
    }
}
