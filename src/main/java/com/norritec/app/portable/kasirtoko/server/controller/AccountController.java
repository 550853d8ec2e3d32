/*
 * Handles the account paths of a small request server running on an Android device: store-account
 * login, operator login, session check, session details, store settings update, admin password
 * change and logout. Clients are told apart only by the "ipAddress" request parameter. Each
 * client's session is a serialized LoginDetail saved in AppSettings under "login_detail_" plus
 * that address, and the string "false" means no session. Store settings are loaded from AppConfigs
 * once, in the constructor, into the shared storeConfig field and copied into every LoginDetail
 * that is built; the settings update changes that field and writes it back. open picks a branch by
 * exact URI match and returns null for any other path, so callers must handle null.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own storeConfig, read only at construction, so settings saved by another
 * instance after this one was built are not seen here until a new controller is created.
 */
public class AccountController {

    public Context mContext;
    /**
     * Per-device store used here for the per-client sessions, the admin password under
     * "admin_password" and the "sw_product_weight" switch.
     */
    AppSettings appSettings;
    /**
     * Separate store used here only for the serialized store configuration under "store_config".
     */
    AppConfigs appConfigs;
    /**
     * A default-constructed StoreConfig stays in use when nothing has been saved, so every
     * LoginDetail then carries that object's default store values.
     */
    StoreConfig storeConfig = new StoreConfig();

    public AccountController(Context c){
        // Context
        this.mContext = c;
        // Local Storage
        this.appSettings = new AppSettings(this.mContext);
        appConfigs = new AppConfigs(this.mContext);
        // Config Store
        String store_config = appConfigs.getString("store_config", "false");
        // "false" is the default passed to getString and acts as the "not saved" marker, so a
        // configuration whose saved text is exactly "false" would also be ignored.
        if(!store_config.equals("false")){
            storeConfig = new StoreConfig(store_config);
        }
    }

    /**
     * Routes one request by its URI, which must match exactly, including the trailing slash:
     * "/account/logout" without the slash falls through every branch and yields null. A missing
     * ipAddress gives "", so all such requests share the session key "login_detail_". Every reply
     * built here has status "200 OK" and a JSON body. Failures are reported inside the body,
     * through "status":"ERROR" with a message or "login_detail":false, never through the HTTP
     * status.
     */
    public Response open(String uri, Properties parms){
        Response rv = null;
        JSONObject data;
        String ip_address = getParamValue(parms, "ipAddress");

        // Rebuilds the store fields from the current storeConfig on every call instead of relying
        // on the copy saved at login, so a settings update shows up here at once.
        if(uri.equals("/account/account_detail/")){
            LoginDetail loginDetail = new LoginDetail();
            String login_detail_data = appSettings.getString("login_detail_"+ip_address, "false");

            if(!login_detail_data.equals("false")){
                loginDetail = new LoginDetail(login_detail_data);

                // The type is set at login: account_login stores "account" and operator_login
                // stores "operator". Any value other than "account" takes the operator branch
                // below.
                if(loginDetail.getType().equals("account")){
                    loginDetail.setStoreEmail(storeConfig.getStoreEmail());
                    loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                    loginDetail.setStoreType(storeConfig.getStoreType());
                    loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                    loginDetail.setStoreName(storeConfig.getStoreName());
                    loginDetail.setStorePhone(storeConfig.getStorePhone());
                    loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                    loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                    loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                    loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                    loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                    loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                    loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                    loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                    loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                    loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                    // The weight switch is read live on every call and passed as the text "1" or
                    // "0", not as a boolean.
                    if(appSettings.getBoolean("sw_product_weight", false)){
                        loginDetail.setSwProductWeight("1");
                    }else{
                        loginDetail.setSwProductWeight("0");
                    }
                    // An account session always reports the fixed uxid and username "admin", the
                    // store owner as the real name, and the single all-rights flag "1" instead of
                    // the per-right flags used for operators.
                    loginDetail.setOperatorUxid("admin");
                    loginDetail.setOperatorUsername("admin");
                    loginDetail.setOperatorRealname(storeConfig.getStoreOwner());
                    loginDetail.setRightsAll("1");

                    data = new JSONObject();
                    try {
                        data.put("login_detail", loginDetail.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    rv = new Response("200 OK", "application/json", data.toString());
                }else{
                    // The data source must be opened before it is queried. It is closed at the end
                    // of this branch after either outcome.
                    OperatorDataSource operatorDataSource = new OperatorDataSource(mContext);
                    operatorDataSource.open();

                    // The operator is looked up again by the uxid saved in the session, so the
                    // returned rights reflect the operator record as it is now, not as it was at
                    // login. If the record has been deleted, the reply is login_detail false, but
                    // the saved session for this address is left in place.
                    if(operatorDataSource.existsByUxid(loginDetail.getOperatorUxid())){
                        Operator operator = operatorDataSource.infoByUxid(loginDetail.getOperatorUxid());

                        loginDetail.setStoreEmail(storeConfig.getStoreEmail());
                        loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                        loginDetail.setStoreType(storeConfig.getStoreType());
                        loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                        loginDetail.setStoreName(storeConfig.getStoreName());
                        loginDetail.setStorePhone(storeConfig.getStorePhone());
                        loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                        loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                        loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                        loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                        loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                        loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                        loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                        loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                        loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                        loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                        loginDetail.setOperatorUxid(operator.getUxid());
                        loginDetail.setOperatorUsername(operator.getUsername());
                        loginDetail.setOperatorRealname(operator.getRealname());
                        loginDetail.setRightsSell(operator.getRightsSell());
                        loginDetail.setRightsRsell(operator.getRightsRsell());
                        loginDetail.setRightsBuy(operator.getRightsBuy());
                        loginDetail.setRightsRbuy(operator.getRightsRbuy());
                        loginDetail.setRightsCashin(operator.getRightsCashin());
                        loginDetail.setRightsCashout(operator.getRightsCashout());
                        loginDetail.setRightsProduct(operator.getRightsProduct());
                        loginDetail.setRightsStock(operator.getRightsStock());
                        loginDetail.setRightsCustomer(operator.getRightsCustomer());
                        loginDetail.setRightsSupplier(operator.getRightsSupplier());
                        // Operators always get "0" for operator management, whatever their record
                        // holds, while every other right is copied from the record.
                        loginDetail.setRightsOperator("0");
                        loginDetail.setRightsEdit(operator.getRightsEdit());
                        loginDetail.setRightsDelete(operator.getRightsDelete());
                        loginDetail.setRightsHutang(operator.getRightsHutang());
                        loginDetail.setRightsPiutang(operator.getRightsPiutang());
                        loginDetail.setRightsCashflow(operator.getRightsCashflow());
                        loginDetail.setRightsReport(operator.getRightsReport());
                        loginDetail.setRightsSellPriceEdit(operator.getRightsSellPriceEdit());
                        loginDetail.setRightsDateEdit(operator.getRightsDateEdit());
                        loginDetail.setRightsDiscount(operator.getRightsDiscount());
                        loginDetail.setRightsPriceLevel(operator.getRightsPriceLevel());
                        if(appSettings.getBoolean("sw_product_weight", false)){
                            loginDetail.setSwProductWeight("1");
                        }else{
                            loginDetail.setSwProductWeight("0");
                        }

                        data = new JSONObject();
                        try {
                            data.put("login_detail", loginDetail.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        rv = new Response("200 OK", "application/json", data.toString());
                    }else{
                        data = new JSONObject();
                        try {
                            // Here login_detail is the boolean false rather than an object, so
                            // clients must check its type before reading fields from it.
                            data.put("login_detail", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        rv = new Response("200 OK", "application/json", data.toString());
                    }

                    operatorDataSource.close();
                }
            }else{
                // No saved session for this address gives the same login_detail false reply as an
                // operator that no longer exists.
                data = new JSONObject();
                try {
                    data.put("login_detail", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                rv = new Response("200 OK", "application/json", data.toString());
            }
        }

        // Only tests whether a session is saved for this address. It does not check that the
        // operator behind it still exists, so it can report "ON" while account_detail returns
        // login_detail false.
        if(uri.equals("/account/login_check/")){
            String login_detail_data = appSettings.getString("login_detail_"+ip_address, "false");
            if(!login_detail_data.equals("false")){
                data = new JSONObject();
                try {
                    data.put("status", "ON");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rv = new Response("200 OK", "application/json", data.toString());
            }else{
                data = new JSONObject();
                try {
                    data.put("status", "OFF");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rv = new Response("200 OK", "application/json", data.toString());
            }
        }

        // Saves new store settings. Only a session of type "account" may do this; the client must
        // already be logged in as the store account.
        if(uri.equals("/account/account_update/")){
            String account_store_owner = getParamValue(parms, "account_store_owner");
            String account_store_name = getParamValue(parms, "account_store_name");
            String account_store_category = getParamValue(parms, "account_store_category");
            String account_store_company = getParamValue(parms, "account_store_company");
            String account_store_phone = getParamValue(parms, "account_store_phone");
            String account_store_address = getParamValue(parms, "account_store_address");
            String account_store_address1 = getParamValue(parms, "account_store_address1");
            String account_store_address2 = getParamValue(parms, "account_store_address2");
            String account_store_address3 = getParamValue(parms, "account_store_address3");
            String account_store_address4 = getParamValue(parms, "account_store_address4");
            String account_store_address5 = getParamValue(parms, "account_store_address5");
            String account_store_markup = getParamValue(parms, "account_store_markup");
            String account_store_stock_alert = getParamValue(parms, "account_store_stock_alert");
            // Result is discarded; the store info value is never applied to storeConfig.
            getParamValue(parms, "account_store_info");
            String account_store_footnote = getParamValue(parms, "account_store_footnote");

            LoginDetail loginDetail = new LoginDetail();
            String login_detail_data = appSettings.getString("login_detail_"+ip_address, "false");
            // A missing session yields ERROR together with login_detail false, while an operator
            // session yields ERROR without login_detail, so clients can tell the two cases apart.
            if(!login_detail_data.equals("false")){
                loginDetail = new LoginDetail(login_detail_data);
                if(loginDetail.getType().equals("account")){
                    // Store Config
                    storeConfig.setStoreOwner(account_store_owner);
                    storeConfig.setStoreName(account_store_name);
                    storeConfig.setStoreCategory(account_store_category);
                    storeConfig.setStoreCompany(account_store_company);
                    storeConfig.setStorePhone(account_store_phone);
                    storeConfig.setStoreAddress(account_store_address);
                    storeConfig.setStoreAddress1(account_store_address1);
                    storeConfig.setStoreAddress2(account_store_address2);
                    storeConfig.setStoreAddress3(account_store_address3);
                    storeConfig.setStoreAddress4(account_store_address4);
                    storeConfig.setStoreAddress5(account_store_address5);
                    storeConfig.setStoreFootnote(account_store_footnote);
                    // Markup and stock alert arrive as text and are converted by StringFunc. The
                    // result for empty or non-numeric text depends on those helpers.
                    storeConfig.setStoreMarkup(StringFunc.toDbl(account_store_markup));
                    storeConfig.setStoreStockAlert(StringFunc.toInt(account_store_stock_alert));
                    // End Store Config
                    appConfigs.saveString("store_config", storeConfig.getString());
                    // Login Detail
                    loginDetail.setStoreEmail(storeConfig.getStoreEmail());
                    loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                    loginDetail.setStoreType(storeConfig.getStoreType());
                    loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                    loginDetail.setStoreName(storeConfig.getStoreName());
                    loginDetail.setStorePhone(storeConfig.getStorePhone());
                    loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                    loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                    loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                    loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                    loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                    loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                    loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                    loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                    loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                    loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                    if(appSettings.getBoolean("sw_product_weight", false)){
                        loginDetail.setSwProductWeight("1");
                    }else{
                        loginDetail.setSwProductWeight("0");
                    }
                    loginDetail.setOperatorUxid("admin");
                    loginDetail.setOperatorUsername("admin");
                    loginDetail.setOperatorRealname(storeConfig.getStoreOwner());
                    loginDetail.setRightsAll("1");
                    // Only this address's saved session is rewritten with the new store values.
                    // Sessions saved for other addresses keep their old copies, although
                    // account_detail replaces the store fields from storeConfig whenever it builds
                    // a reply.
                    appSettings.saveString("login_detail_"+ip_address, loginDetail.getString());
                    // End Login Detail

                    data = new JSONObject();
                    // If a put throws, the exception is only printed and the reply still goes out
                    // with whatever keys were added before the failure.
                    try {
                        data.put("status", "OK");
                        data.put("message", "Berhasil menyimpan pengaturan");
                        data.put("login_detail", loginDetail.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    rv = new Response("200 OK", "application/json", data.toString());
                }else{
                    // An operator session reaches this branch: the settings are left unchanged and
                    // the reply carries no login_detail.
                    data = new JSONObject();
                    try {
                        data.put("status", "ERROR");
                        data.put("message", "Tidak dapat menyimpan pengaturan");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    rv = new Response("200 OK", "application/json", data.toString());
                }
            }else{
                data = new JSONObject();
                try {
                    data.put("status", "ERROR");
                    data.put("message", "Tidak dapat menyimpan pengaturan");
                    data.put("login_detail", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rv = new Response("200 OK", "application/json", data.toString());
            }
        }

        // Changes the store-account password. Only a session of type "account" may do this, and
        // the old password must match the stored one.
        if(uri.equals("/account/account_update_password/")){
            String old_password = getParamValue(parms, "password_old");
            String new_password = getParamValue(parms, "password_new");

            LoginDetail loginDetail = new LoginDetail();
            String login_detail_data = appSettings.getString("login_detail_"+ip_address, "false");
            if(!login_detail_data.equals("false")){
                loginDetail = new LoginDetail(login_detail_data);
                if(loginDetail.getType().equals("account")){
                    // The old password is compared with the stored one using plain String.equals.
                    // When no password has been saved yet, the expected old password is "admin".
                    // For example, on a fresh install password_old "admin" with password_new "k9"
                    // saves "k9", and account_login then only accepts "k9".
                    if(old_password.equals(appSettings.getString("admin_password", "admin"))){
                        // Overwrites the saved admin password directly. Existing sessions are not
                        // touched, so clients that are already logged in stay logged in.
                        appSettings.saveString("admin_password", new_password);

                        data = new JSONObject();
                        try {
                            data.put("status", "OK");
                            data.put("message", "Berhasil mengganti password");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        rv = new Response("200 OK", "application/json", data.toString());
                    }else{
                        // A wrong old password leaves the stored password unchanged.
                        data = new JSONObject();
                        try {
                            data.put("status", "ERROR");
                            data.put("message", "Password lama tidak sesuai");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        rv = new Response("200 OK", "application/json", data.toString());
                    }
                }else{
                    // Operator sessions and missing sessions get the same ERROR message, with no
                    // login_detail in the body.
                    data = new JSONObject();
                    try {
                        data.put("status", "ERROR");
                        data.put("message", "Tidak dapat mengganti password");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    rv = new Response("200 OK", "application/json", data.toString());
                }
            }else{
                data = new JSONObject();
                try {
                    data.put("status", "ERROR");
                    data.put("message", "Tidak dapat mengganti password");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rv = new Response("200 OK", "application/json", data.toString());
            }
        }

        // Store-account login checks only a password, never a username. It uses the same "admin"
        // default as the password change when nothing has been saved.
        if(uri.equals("/account/account_login/")){
            String password = getParamValue(parms, "password");

            if(password.equals(appSettings.getString("admin_password", "admin"))){
                LoginDetail loginDetail = new LoginDetail();
                loginDetail.setStoreEmail(storeConfig.getStoreEmail());
                loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                loginDetail.setStoreType(storeConfig.getStoreType());
                loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                loginDetail.setStoreName(storeConfig.getStoreName());
                loginDetail.setStorePhone(storeConfig.getStorePhone());
                loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                loginDetail.setOperatorUxid("admin");
                loginDetail.setOperatorUsername("admin");
                loginDetail.setOperatorRealname(storeConfig.getStoreOwner());
                loginDetail.setRightsAll("1");
                // This type marks the session as the store account, which account_detail,
                // account_update and account_update_password check later.
                loginDetail.setType("account");
                if(appSettings.getBoolean("sw_product_weight", false)){
                    loginDetail.setSwProductWeight("1");
                }else{
                    loginDetail.setSwProductWeight("0");
                }
                // Replaces any earlier session saved for this address, including an operator
                // session, so a device holds at most one login at a time.
                appSettings.saveString("login_detail_"+ip_address, loginDetail.getString());

                data = new JSONObject();
                try {
                    data.put("status", "OK");
                    data.put("login_detail", loginDetail.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                rv = new Response("200 OK", "application/json", data.toString());
            }else{
                data = new JSONObject();
                try {
                    data.put("status", "ERROR");
                    data.put("message", "Password tidak sesuai");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rv = new Response("200 OK", "application/json", data.toString());
            }
        }

        // Operator login checks the username and password against the operator table through
        // OperatorDataSource.
        if(uri.equals("/account/operator_login/")){
            String username = getParamValue(parms, "username");
            String password = getParamValue(parms, "password");

            OperatorDataSource operatorDataSource = new OperatorDataSource(mContext);
            operatorDataSource.open();
            // The existence check and the fetch use the same credentials, so the fetch runs only
            // after a matching record is known to exist.
            if(operatorDataSource.existsByUsernameAndPassword(username, password)){
                Operator operator = operatorDataSource.infoByUsernameAndPassword(username, password);

                LoginDetail loginDetail = new LoginDetail();
                loginDetail.setStoreEmail(storeConfig.getStoreEmail());
                loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                loginDetail.setStoreType(storeConfig.getStoreType());
                loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                loginDetail.setStoreName(storeConfig.getStoreName());
                loginDetail.setStorePhone(storeConfig.getStorePhone());
                loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                // Operator identity and rights are copied from the record at login time, but
                // account_detail re-reads the record, so later rights changes still reach the
                // client through that path.
                loginDetail.setOperatorUxid(operator.getUxid());
                loginDetail.setOperatorUsername(operator.getUsername());
                loginDetail.setOperatorRealname(operator.getRealname());
                loginDetail.setRightsSell(operator.getRightsSell());
                loginDetail.setRightsRsell(operator.getRightsRsell());
                loginDetail.setRightsBuy(operator.getRightsBuy());
                loginDetail.setRightsRbuy(operator.getRightsRbuy());
                loginDetail.setRightsCashin(operator.getRightsCashin());
                loginDetail.setRightsCashout(operator.getRightsCashout());
                loginDetail.setRightsProduct(operator.getRightsProduct());
                loginDetail.setRightsStock(operator.getRightsStock());
                loginDetail.setRightsCustomer(operator.getRightsCustomer());
                loginDetail.setRightsSupplier(operator.getRightsSupplier());
                loginDetail.setRightsOperator("0");
                loginDetail.setRightsEdit(operator.getRightsEdit());
                loginDetail.setRightsDelete(operator.getRightsDelete());
                loginDetail.setRightsHutang(operator.getRightsHutang());
                loginDetail.setRightsPiutang(operator.getRightsPiutang());
                loginDetail.setRightsCashflow(operator.getRightsCashflow());
                loginDetail.setRightsReport(operator.getRightsReport());
                loginDetail.setRightsSellPriceEdit(operator.getRightsSellPriceEdit());
                loginDetail.setRightsDateEdit(operator.getRightsDateEdit());
                loginDetail.setRightsDiscount(operator.getRightsDiscount());
                loginDetail.setRightsPriceLevel(operator.getRightsPriceLevel());
                // Setting the type to "operator" is what sends this session down the operator
                // branch of account_detail and makes account_update and account_update_password
                // refuse it.
                loginDetail.setType("operator");
                if(appSettings.getBoolean("sw_product_weight", false)){
                    loginDetail.setSwProductWeight("1");
                }else{
                    loginDetail.setSwProductWeight("0");
                }
                // Like account_login, this replaces whatever session was saved for this address.
                appSettings.saveString("login_detail_"+ip_address, loginDetail.getString());

                data = new JSONObject();
                try {
                    data.put("status", "OK");
                    data.put("login_detail", loginDetail.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                rv = new Response("200 OK", "application/json", data.toString());
            }else{
                // Wrong credentials leave any existing session for this address in place.
                data = new JSONObject();
                try {
                    data.put("status", "ERROR");
                    data.put("message", "Username atau password tidak sesuai");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rv = new Response("200 OK", "application/json", data.toString());
            }

            // Closed after both the success and the failure branch, pairing with the open above.
            operatorDataSource.close();
        }

        if(uri.equals("/account/logout/")){
            // Stores the "false" marker instead of removing the key, matching the default that
            // every read path treats as "no session". The reply is OK even if no session existed.
            appSettings.saveString("login_detail_"+ip_address, "false");
            data = new JSONObject();
            try {
                data.put("status", "OK");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            rv = new Response("200 OK", "application/json", data.toString());
        }

        // Stays null when the URI matched none of the branches above.
        return rv;
    }

    /**
     * Returns "" instead of null for an absent parameter, so callers can call equals on the result
     * without a null check. For example, a request without "password" is compared as "".
     */
    private String getParamValue(Properties parms, String form){
        String tmp = "";
        if(parms.getProperty(form) != null){
            tmp = parms.getProperty(form);
        }
        return tmp;
    }
}
