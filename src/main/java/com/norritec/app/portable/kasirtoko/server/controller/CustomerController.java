/*
 * Routes customer requests from the local server to the customer database and answers with JSON
 * text. open() first looks up a stored login record keyed by the caller's ipAddress parameter; if
 * none exists, no route runs and null is returned. Each matched URI reads its parameters through
 * getParamValue and passes them to a private helper. The helper opens a CustomerDataSource,
 * performs one operation, closes it and builds the JSON body, which open() wraps in a 200 OK
 * Response. The delete route is reachable only when the loaded login grants the delete right "1".
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerController {
    public Context mContext;
    AppConfigs appConfigs;
    AppSettings appSettings;

    /**
     * Default config, replaced in the constructor only when a "store_config" entry has been saved.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Overwritten on every open() call that finds a login record, so the rights checked belong to
     * the current request's IP.
     */
    LoginDetail loginDetail = new LoginDetail();

    public CustomerController(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // load store config
        String json = appConfigs.getString("store_config", "false");
        if(!json.equals("false")){
            storeConfig = new StoreConfig(json);
        }
    }

    public Response open(String uri, Properties parameters){
        Response response = null;

        // A missing ipAddress becomes "", so the lookup key is then just "login_detail_".
        String ip = getParamValue(parameters, "ipAddress");
        String loginDetailStr = appSettings.getString("login_detail_"+ip, "false");

        // Without a stored login for this IP, every route is skipped and the caller receives null
        // instead of a Response.
        if(!loginDetailStr.equals("false")){
            // load login detail
            loginDetail = new LoginDetail(loginDetailStr);


            // The URI checks are separate ifs, but each compares against a distinct literal, so at
            // most one route sets response; an unknown URI leaves it null.
            if(uri.equals("/customer/customer_save/")){
                // customer_save/
                String realname = getParamValue(parameters, "customer_realname");
                String code = getParamValue(parameters, "customer_code");
                String email = getParamValue(parameters, "customer_email");
                String company = getParamValue(parameters, "customer_company");
                String phone = getParamValue(parameters, "customer_phone");
                String address1 = getParamValue(parameters, "customer_address1");
                String address2 = getParamValue(parameters, "customer_address2");
                String address3 = getParamValue(parameters, "customer_address3");
                String address4 = getParamValue(parameters, "customer_address4");
                String address5 = getParamValue(parameters, "customer_address5");
                // Codes are stored upper-cased, so "ab12" is saved and duplicate-checked as
                // "AB12".
                code = code.toUpperCase();

                Customer customer = new Customer();
                customer.setRealname(realname);
                customer.setCode(code);
                customer.setEmail(email);
                customer.setCompany(company);
                customer.setPhone(phone);
                customer.setAddress1(address1);
                customer.setAddress2(address2);
                customer.setAddress3(address3);
                customer.setAddress4(address4);
                customer.setAddress5(address5);

                // The HTTP status is 200 even for validation failures; clients must read the
                // "status" field ("OK" or "ERROR") in the body.
                response = new Response("200 OK", "application/json", customerSave(customer));
            }

            if(uri.equals("/customer/customer_update/")){
                // customer_update/
                String uxid = getParamValue(parameters, "customer_uxid");
                String realname = getParamValue(parameters, "customer_realname");
                String code = getParamValue(parameters, "customer_code");
                String email = getParamValue(parameters, "customer_email");
                String company = getParamValue(parameters, "customer_company");
                String phone = getParamValue(parameters, "customer_phone");
                String address1 = getParamValue(parameters, "customer_address1");
                String address2 = getParamValue(parameters, "customer_address2");
                String address3 = getParamValue(parameters, "customer_address3");
                String address4 = getParamValue(parameters, "customer_address4");
                String address5 = getParamValue(parameters, "customer_address5");
                code = code.toUpperCase();

                Customer customer = new Customer();
                customer.setUxid(uxid);
                customer.setRealname(realname);
                customer.setCode(code);
                customer.setEmail(email);
                customer.setCompany(company);
                customer.setPhone(phone);
                customer.setAddress1(address1);
                customer.setAddress2(address2);
                customer.setAddress3(address3);
                customer.setAddress4(address4);
                customer.setAddress5(address5);

                response = new Response("200 OK", "application/json", customerUpdate(customer));
            }

            // Without the delete right, a delete URI matches no route and open() returns null.
            if(loginDetail.getRightsDelete().equals("1")){
                if(uri.equals("/customer/customer_delete/")){
                    // customer_delete/
                    String uxid = getParamValue(parameters, "customer_uxid");
                    response = new Response("200 OK", "application/json", customerDelete(uxid));
                }
            }

            if(uri.equals("/customer/customer_list/")){
                // customer_list/
                String last_count = getParamValue(parameters, "last_count");
                response = new Response("200 OK", "application/json", customerList(last_count));
            }

            if(uri.equals("/customer/customer_search/")){
                // customer_search/
                String last_count = getParamValue(parameters, "last_count");
                String keyword = getParamValue(parameters, "search");
                response = new Response("200 OK", "application/json", customerSearch(keyword, last_count));
            }

        }

        return response;
    }

    private String customerSave(Customer customer){
        String notification = "";

        // Required fields are checked before any database access; an empty name or code never
        // reaches existsByCode.
        if(TextUtils.isEmpty(customer.getRealname()) || TextUtils.isEmpty(customer.getCode())){
            notification = "error_form";
        }else{
            CustomerDataSource dataSource = new CustomerDataSource(mContext);
            dataSource.open();
            // Any existing customer with the same upper-cased code blocks the insert.
            if(dataSource.existsByCode(customer.getCode()))
                notification = "error_code";
            dataSource.close();
        }

        // error_code and error_form cannot both be set, because the duplicate check only runs when
        // the form is complete.
        if(notification.equals("error_code")){
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ERROR");
                json.put("message", "Kode customer sudah digunakan, silahkan gunakan kode yang lain");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        if(notification.equals("error_form")){
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ERROR");
                json.put("message", "Silahkan lengkapi isi form");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        // A fresh data source is opened for the write, since the one used for validation was
        // already closed.
        CustomerDataSource dataSource = new CustomerDataSource(mContext);
        dataSource.open();
        Customer cust = dataSource.save(customer);
        dataSource.close();

        JSONObject json = new JSONObject();
        try {
            json.put("status", "OK");
            json.put("message", "Berhasil menyimpan customer");
            // The customer returned by save() is sent back, so the client receives the record as
            // stored rather than as submitted.
            json.put("customer", cust.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Mirrors customerSave, but the duplicate-code check ignores the customer's own current code.
     */
    private String customerUpdate(Customer customer){
        String notification = "";

        if(TextUtils.isEmpty(customer.getRealname()) || TextUtils.isEmpty(customer.getCode())){
            notification = "error_form";
        }else{
            // check whether the customer code is already used
            CustomerDataSource dataSource = new CustomerDataSource(mContext);
            dataSource.open();
            // The stored record is needed to tell whether the code actually changed. For example,
            // keeping "A01" on record A01 skips the check, while changing it to "B02" fails if
            // another customer already holds "B02".
            Customer oldInfo = dataSource.infoByUxid(customer.getUxid());
            if(!oldInfo.getCode().equals(customer.getCode())){
                // if has changed
                if(dataSource.existsByCode(customer.getCode())){
                    notification = "error_code";
                }
            }
            dataSource.close();
        }

        if(notification.equals("error_code")){
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ERROR");
                json.put("message", "Kode customer sudah digunakan, silahkan gunakan kode yang lain");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        if(notification.equals("error_form")){
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ERROR");
                json.put("message", "Silahkan lengkapi isi form");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        // Writes through the same save() as creation, with the uxid set on the customer passed in.
        CustomerDataSource dataSource = new CustomerDataSource(mContext);
        dataSource.open();
        Customer cust = dataSource.save(customer);
        dataSource.close();

        JSONObject json = new JSONObject();
        try {
            json.put("status", "OK");
            json.put("message", "Berhasil menyimpan customer");
            json.put("customer", cust.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Deletes by uxid with no existence check, so the body always reports success when no
     * exception occurs.
     */
    private String customerDelete(String uxid){
        CustomerDataSource dataSource = new CustomerDataSource(mContext);
        dataSource.open();
        dataSource.deleteByUxid(uxid);
        dataSource.close();

        JSONObject json = new JSONObject();
        try {
            json.put("status", "OK");
            json.put("message", "Berhasil menghapus customer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private String customerList(String lastCount){
        // last_count is the paging position handed to listPart, letting the client request the
        // next batch of customers.
        int last_count = StringFunc.toInt(lastCount);
        CustomerDataSource dataSource = new CustomerDataSource(mContext);
        dataSource.open();
        LinkedList<Customer> customers = dataSource.listPart(last_count);
        dataSource.close();

        JSONArray customersArray = new JSONArray();
        // Each customer is serialized with its own toJSON; an empty result produces
        // {"customers":[]}.
        for(int i = 0; i<customers.size(); i++){
            customersArray.put(customers.get(i).toJSON());
        }

        JSONObject json = new JSONObject();
        try {
            json.put("customers", customersArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same paging scheme as customerList, filtered by keyword; a missing search parameter arrives
     * as an empty string.
     */
    private String customerSearch(String keyword, String lastCount){
        int last_count = StringFunc.toInt(lastCount);
        CustomerDataSource dataSource = new CustomerDataSource(mContext);
        dataSource.open();
        LinkedList<Customer> customers = dataSource.searchPart(keyword, last_count);
        dataSource.close();

        JSONArray customersArray = new JSONArray();
        // Results keep the order returned by searchPart.
        for(int i = 0; i<customers.size(); i++){
            customersArray.put(customers.get(i).toJSON());
        }

        JSONObject json = new JSONObject();
        try {
            json.put("customers", customersArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Turns absent keys into empty strings, so callers can use equals, toUpperCase and
     * TextUtils.isEmpty without null checks.
     */
    private String getParamValue(Properties parms, String key){
        String value = parms.getProperty(key);
        if(value==null)
            value = "";
        return value;
    }
}
