/*
 * Serves the /rbuy/ requests of a purchase-return screen. Each client has its own open
 * transaction, found by the ipAddress request parameter. open() requires a stored login record for
 * that address, then sends the URL to one handler. Most handlers reload the transaction kept under
 * "transaction_rbuy_open_<ip>", change it or its cart rows, and finish in updateView. updateView
 * saves the transaction to the database, stores it again under that key and returns it with its
 * carts as JSON. A second key, "transaction_rbuy_temp_<ip>", holds an unsaved TEMP transaction
 * while a stored one is viewed, so that newTransaction can resume it later.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps a single loginDetail field, and open() overwrites it on every call. Handlers
 * that stamp the operator therefore use the login of the request now being served, not the login
 * of the request that created the transaction.
 */
public class RbuyController {
    /**
     * Used to open every data source, to send app messages and to start the backup activity from
     * checkAutoBackup.
     */
    public Context mContext;
    /**
     * Holds the per-client open and temp transactions, the number prefix, the transaction numbers
     * and the "transaction"/"carts" payload written before print or export.
     */
    AppConfigs appConfigs;
    /**
     * Holds the per-IP login records read by open(), plus the auto-backup switch and interval read
     * by checkAutoBackup.
     */
    AppSettings appSettings;

    /**
     * Starts as a default StoreConfig and is replaced only when the constructor finds a stored
     * "store_config" value.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Starts as a default LoginDetail and is replaced in open() before any handler runs.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Loads the store configuration once, when the controller is built; later changes to
     * "store_config" are not picked up by this instance.
     */
    public RbuyController(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // The literal "false" is the default that marks a missing entry, so the StoreConfig is
        // built only from a real stored value.
        String json = appConfigs.getString("store_config", "false");
        if (!json.equals("false")) {
            storeConfig = new StoreConfig(json);
        }
    }

    /**
     * Returns null in two cases: when no login record exists for the client's IP, and when the URL
     * matches none of the routes below. The routes are separate if blocks with distinct literal
     * paths, so at most one of them sets the response. Every successful reply is "200 OK" with a
     * JSON body, even when that JSON carries status ERROR.
     */
    public Response open(String url, Properties params) {
        Response response = null;

        // The address comes from a request parameter and not from the connection. A missing
        // parameter becomes "" through getParamValue, so the lookup key is then "login_detail_".
        String ipAddress = getParamValue(params, "ipAddress");
        String json = appSettings.getString("login_detail_" + ipAddress, "false");

        // A login stored as JSON under "login_detail_<ip>" is the only gate; without it no handler
        // runs and loginDetail keeps its previous value.
        if (!json.equals("false")) {
            loginDetail = new LoginDetail(json);

            // Loads the client's current transaction, or creates a new one, and reassigns its
            // number and operator when needed.
            if (url.equals("/rbuy/transaction_load/")) {
                response = new Response("200 OK", "application/json", openTransaction(ipAddress));
            }

            // Switches the client to a stored transaction by uxid; an unknown uxid leaves the
            // current transaction in place.
            if (url.equals("/rbuy/transaction_open/")) {
                String uxid = getParamValue(params, "transaction_uxid");
                response = new Response("200 OK", "application/json", openTransaction(ipAddress, uxid));
            }

            // Closing either clears an unpaid transaction or, when it is already paid, moves on to
            // a new one.
            if (url.equals("/rbuy/transaction_close/")) {
                response = new Response("200 OK", "application/json", transactionClose(ipAddress));
            }

            if (url.equals("/rbuy/transaction_delete/")) {
                String uxid = getParamValue(params, "transaction_uxid");
                response = new Response("200 OK", "application/json", transactionDelete(uxid));
            }

            // Adds by product uxid and replies without a message; the barcode route below replies
            // with a success message.
            if (url.equals("/rbuy/cart_add_product/")) {
                String productUxid = getParamValue(params, "product_uxid");
                response = new Response("200 OK", "application/json", cartAddProduct(ipAddress, productUxid));
            }

            if (url.equals("/rbuy/cart_add_barcode/")) {
                String productCode = getParamValue(params, "product_code");
                response = new Response("200 OK", "application/json", cartAddBarcode(ipAddress, productCode));
            }

            // Only the five sent values are put into this Cart. cartUpdate copies them onto the
            // stored row, so fields that are not sent keep their stored values.
            if (url.equals("/rbuy/cart_update/")) {
                String cartUxid = getParamValue(params, "cart_uxid");
                String cartProductName = getParamValue(params, "cart_product_name");
                String cartProductBasePrice = getParamValue(params, "cart_product_base_price");
                String cartAmount = getParamValue(params, "cart_amount");
                String cartNote = getParamValue(params, "cart_note");

                Cart cart = new Cart();
                cart.setUxid(cartUxid);
                cart.setProductName(cartProductName);
                // Price and amount arrive as text and are parsed with strUSDToDbl, the same parser
                // used for the tax, shipping cost and cash amounts.
                cart.setProductBasePrice(StringFunc.strUSDToDbl(cartProductBasePrice));
                cart.setAmount(StringFunc.strUSDToDbl(cartAmount));
                cart.setNote(cartNote);

                response = new Response("200 OK", "application/json", cartUpdate(ipAddress, cart));
            }

            if (url.equals("/rbuy/cart_delete/")) {
                String uxid = getParamValue(params, "cart_uxid");

                response = new Response("200 OK", "application/json", cartDelete(ipAddress, uxid));
            }

            if (url.equals("/rbuy/supplier_set/")) {
                String supplierUxid = getParamValue(params, "supplier_uxid");

                response = new Response("200 OK", "application/json", supplierSet(ipAddress, supplierUxid));
            }

            if (url.equals("/rbuy/supplier_clear/")) {
                response = new Response("200 OK", "application/json", supplierClear(ipAddress));
            }

            // Passes the whole parameter set, because shipping has eleven fields that are read
            // inside the handler.
            if (url.equals("/rbuy/shipping_update/")) {
                response = new Response("200 OK", "application/json", transactionShippingUpdate(ipAddress, params));
            }

            if (url.equals("/rbuy/shipping_delete/")) {
                response = new Response("200 OK", "application/json", transactionShippingDelete(ipAddress));
            }

            if (url.equals("/rbuy/tax_update/")) {
                String taxPercent = getParamValue(params, "tax_percent");
                response = new Response("200 OK", "application/json", transactionTaxUpdate(ipAddress, taxPercent));
            }

            if (url.equals("/rbuy/tax_delete/")) {
                response = new Response("200 OK", "application/json", transactionTaxDelete(ipAddress));
            }

            // Saves the current transaction as a named draft. The reply is the next transaction,
            // not the draft.
            if (url.equals("/rbuy/draft_save/")) {
                String draftName = getParamValue(params, "draft_name");
                response = new Response("200 OK", "application/json", draftSave(ipAddress, draftName));
            }

            // The three values are the chosen cashbox, the amount paid in cash and the date to
            // stamp on the transaction.
            if (url.equals("/rbuy/pay_tunai_save/")) {
                String cashCashboxUxid = getParamValue(params, "cash_cashbox_uxid");
                String cashPay = getParamValue(params, "cash_pay");
                String cashDateStart = getParamValue(params, "cash_date_start");

                response = new Response("200 OK", "application/json", payTunaiSave(
                        ipAddress, cashCashboxUxid, cashPay, cashDateStart
                ));
            }

            if (url.equals("/rbuy/date_update/")) {
                String transactionDate = getParamValue(params, "transaction_date");
                response = new Response("200 OK", "application/json", dateUpdate(ipAddress, transactionDate));
            }
        }

        // Null means the request was not handled: either there was no login record or no route
        // matched.
        return response;
    }

    /**
     * Builds the standard reply. The transaction is saved first and the object returned by save()
     * is used from then on. Any values the data source sets while saving, such as the uxid used to
     * query carts, are therefore what get stored and returned. Every handler that ends here
     * persists its change to the database and to the open-transaction key in one step.
     */
    private String updateView(String ipAddress, Transaction transaction) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // Carts are read after the save, so rows added or changed just before this call are
        // included.
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        /**
         * Save transaction open
         */
        appConfigs.saveString("transaction_rbuy_open_" + ipAddress, transaction.getString());

        /**
         * Json
         */
        JSONArray cartArray = new JSONArray();
        // Each cart becomes one JSON object, in the order the data source lists them.
        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);
            cartArray.put(cart.toJSON());
        }

        // If a put fails, the exception is only printed, and the reply may lack the transaction or
        // the carts.
        JSONObject json = new JSONObject();
        try {
            json.put("transaction", transaction.toJSON());
            json.put("carts", cartArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Does the same as the two-argument overload, but adds status "OK" and a message. The client
     * can then tell success apart from the ERROR replies sent by the cart and payment handlers.
     */
    private String updateView(String ipAddress, Transaction transaction, String message) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        /**
         * Save transaction open
         */
        appConfigs.saveString("transaction_rbuy_open_" + ipAddress, transaction.getString());

        /**
         * Json
         */
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);
            cartArray.put(cart.toJSON());
        }

        JSONObject json = new JSONObject();
        try {
            json.put("status", "OK");
            json.put("message", message);
            json.put("transaction", transaction.toJSON());
            json.put("carts", cartArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Picks the transaction a client should see. When nothing is stored, it creates a new RBUY
     * transaction with a fresh number and the current operator. When the stored one has an empty
     * number, it numbers it and stamps the operator. Otherwise it renumbers only if the number
     * lacks the current prefix.
     */
    private String openTransaction(String ipAddress) {
        Transaction transaction = new Transaction();

        // The prefix is configurable and defaults to "RB". Changing it makes the next load
        // renumber an open transaction that still carries the old prefix.
        String prefix = appConfigs.getString("RBUY_cfg_prefix", "RB");

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");

        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
            // The type is forced to RBUY, whatever the stored JSON holds.
            transaction.setType("RBUY");

            if (TextUtils.isEmpty(transaction.getNumber())) {
                transaction.setNumber(appConfigs.getRbuyNumber(prefix));
                transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                transaction.setOperatorRealname(loginDetail.getOperatorRealname());

            } else {
                // Example: with prefix "RB", the number "RB0007" contains "RB" and is kept, along
                // with its operator. After the prefix is changed to "RX", the same transaction
                // gets a new RX number and the current operator.
                if (!transaction.getNumber().contains(prefix)) {
                    transaction.setNumber(appConfigs.getRbuyNumber(prefix));
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());
                }
            }
        } else {
            // No stored transaction for this client, so a fresh one starts with a new number.
            transaction = new Transaction();
            transaction.setType("RBUY");
            transaction.setNumber(appConfigs.getRbuyNumber(prefix));
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        return updateView(ipAddress, transaction);
    }

    /**
     * Switches to a stored transaction by uxid. If the current open transaction has status TEMP,
     * it is first parked under the temp key, so that newTransaction can bring it back. If the uxid
     * is not in the database, the current transaction is saved and returned unchanged.
     */
    public String openTransaction(String ipAddress, String uxid) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");

        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
            transaction.setType("RBUY");
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        if (transactionDataSource.existsByUxid(uxid)) {
            // Only TEMP transactions are parked. Drafts and paid transactions already exist in the
            // database and are not copied to the temp key.
            if (transaction.getStatus().equals("TEMP")) {
                appConfigs.saveString("transaction_rbuy_temp_" + ipAddress, transaction.getString());
            }

            // The database record replaces the in-memory one. updateView then stores it as this
            // client's open transaction.
            transaction = transactionDataSource.infoByUxid(uxid);
        }
        transactionDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Starts the client's next transaction. It resumes a parked TEMP transaction if one exists;
     * otherwise it creates a numbered RBUY transaction for the current operator.
     */
    public String newTransaction(String ipAddress) {
        Transaction transaction = new Transaction();

        String prefix = appConfigs.getString("RBUY_cfg_prefix", "RB");

        String temp = appConfigs.getString("transaction_rbuy_temp_" + ipAddress, "");
        if (!TextUtils.isEmpty(temp)) {
            transaction = new Transaction(temp);
        } else {
            transaction = new Transaction();
            transaction.setType("RBUY");
            transaction.setNumber(appConfigs.getRbuyNumber(prefix));
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        // The temp key is removed in both branches, so a parked transaction is resumed at most
        // once.
        appConfigs.delete("transaction_rbuy_temp_" + ipAddress);

        // Runs before the new transaction is saved in updateView, so the row count seen by the
        // backup check does not include that save.
        checkAutoBackup();

        return updateView(ipAddress, transaction);
    }

    /**
     * Resets an unpaid transaction without replacing it. The uxid and number stay, while supplier,
     * shipping, shipping cost, tax and all its cart rows are cleared. A transaction with status OK
     * is saved and returned as it is.
     */
    public String cancelTransaction(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        // Paid transactions are left intact, so their supplier data and carts stay unchanged.
        if (!transaction.getStatus().equals("OK")) {
            transaction.setSupplierUxid("");
            transaction.setSupplierRealname("");
            transaction.setSupplierCode("");
            transaction.setSupplierPhone("");
            transaction.setSupplierCompany("");
            transaction.setSupplierEmail("");
            transaction.setSupplierAddress1("");
            transaction.setSupplierAddress2("");
            transaction.setSupplierAddress3("");
            transaction.setSupplierAddress4("");
            transaction.setSupplierAddress5("");
            transaction.setShippingRealname("");
            transaction.setShippingCode("");
            transaction.setShippingPhone("");
            transaction.setShippingCompany("");
            transaction.setShippingEmail("");
            transaction.setShippingAddress1("");
            transaction.setShippingAddress2("");
            transaction.setShippingAddress3("");
            transaction.setShippingAddress4("");
            transaction.setShippingAddress5("");
            transaction.setShippingCost(0);
            transaction.setTaxPercent(0);

            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // Cart rows are deleted through the transaction uxid, so they are gone before
            // updateView lists the carts, and the reply shows an empty cart.
            cartDataSource.deleteByTransactionUxid(transaction.getUxid());
            cartDataSource.close();
        }

        return updateView(ipAddress, transaction);
    }

    /**
     * Replaces the tax percent of the open transaction with the parsed value and saves it through
     * updateView.
     */
    public String transactionTaxUpdate(String ipAddress, String taxPercent) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        transaction.setTaxPercent(StringFunc.strUSDToDbl(taxPercent));

        return updateView(ipAddress, transaction);
    }

    public String transactionTaxDelete(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        // Only the percent is reset; the transaction's other fields are left as they were.
        transaction.setTaxPercent(0);

        return updateView(ipAddress, transaction);
    }

    /**
     * Overwrites all eleven shipping fields from the request. A parameter that is not sent arrives
     * as "" through getParamValue and clears that field, so the client has to send the full set
     * every time.
     */
    public String transactionShippingUpdate(String ipAddress, Properties params) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        String shippingRealname = getParamValue(params, "shipping_realname");
        String shippingCode = getParamValue(params, "shipping_code");
        String shippingPhone = getParamValue(params, "shipping_phone");
        String shippingCompany = getParamValue(params, "shipping_company");
        String shippingEmail = getParamValue(params, "shipping_email");
        String shippingAddress1 = getParamValue(params, "shipping_address1");
        String shippingAddress2 = getParamValue(params, "shipping_address2");
        String shippingAddress3 = getParamValue(params, "shipping_address3");
        String shippingAddress4 = getParamValue(params, "shipping_address4");
        String shippingAddress5 = getParamValue(params, "shipping_address5");
        String shippingCost = getParamValue(params, "shipping_cost");

        transaction.setShippingRealname(shippingRealname);
        transaction.setShippingCode(shippingCode);
        transaction.setShippingPhone(shippingPhone);
        transaction.setShippingCompany(shippingCompany);
        transaction.setShippingEmail(shippingEmail);
        transaction.setShippingAddress1(shippingAddress1);
        transaction.setShippingAddress2(shippingAddress2);
        transaction.setShippingAddress3(shippingAddress3);
        transaction.setShippingAddress4(shippingAddress4);
        transaction.setShippingAddress5(shippingAddress5);
        transaction.setShippingCost(StringFunc.strUSDToDbl(shippingCost));

        return updateView(ipAddress, transaction);
    }

    public String transactionShippingDelete(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        // Only the cost is zeroed; the shipping name, contact and address fields are kept.
        transaction.setShippingCost(0);

        return updateView(ipAddress, transaction);
    }

    /**
     * Settles an open transaction in cash. It needs the paid amount to be at least the transaction
     * total and the cashbox to exist. The first time, it marks the transaction OK, stamps the
     * operator and records one incoming cashflow entry. Either error case returns before
     * updateView, so the timestamp set below is not saved.
     */
    public String payTunaiSave(String ipAddress, String cashboxUxid, String cashPay, String cashDateStart) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        /**
         * Get cashbox
         */
        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean cashboxAvailable = cashboxDataSource.existsByUxid(cashboxUxid);
        // infoByUxid is called even when the cashbox does not exist, but its result is used only
        // inside the cashboxAvailable branch.
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashboxUxid);
        cashboxDataSource.close();

        // The chosen date is applied before the checks. On the success path it is saved even when
        // the transaction was already paid.
        transaction.setTimestamp(TimeFunc.getTimestampFromDate(cashDateStart));

        double pay = StringFunc.strUSDToDbl(cashPay);

        // Example: with a total of 50000, a cash amount of 40000 gives the error reply. Amounts of
        // 50000 or 60000 both proceed.
        if (pay >= transaction.getTotal()) {
            if (cashboxAvailable) {
                // A transaction that is already OK skips this block, so paying again does not
                // change the operator or the cash amount and does not add a second cashflow entry.
                // It still goes through updateView with the new timestamp.
                if (!transaction.getStatus().equals("OK")) {
                    transaction.setCashPay(pay);
                    transaction.setStatus("OK");
                    // Marks the date as fixed, as dateUpdate does.
                    transaction.setDateFixed("1");
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                    /**
                     * Update cashflow
                     */
                    Cashflow cashflow = new Cashflow();
                    cashflow.setType(transaction.getType());
                    cashflow.setFlow("IN");
                    cashflow.setCashboxUxid(cashbox.getUxid());
                    cashflow.setCashboxName(cashbox.getName());
                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                    // The detail text stays as shown; the cashflow type copies the transaction
                    // type, which is RBUY.
                    cashflow.setDetail("Retur pembelian");
                    cashflow.setReferenceUxid(transaction.getUxid());
                    // The cashflow records the transaction total, not the cash paid. Example:
                    // paying 60000 for a total of 50000 records 50000 in and 0 out.
                    cashflow.setIn(transaction.getTotal());
                    cashflow.setOut(0);
                    cashflow.setValue(transaction.getTotal());
                    // The cashflow copies the date fields from the transaction, so it is filed
                    // under the date the transaction holds at this point.
                    cashflow.setDay(transaction.getDay());
                    cashflow.setMonth(transaction.getMonth());
                    cashflow.setYear(transaction.getYear());
                    cashflow.setDate(transaction.getDate());
                    cashflow.setTimestamp(transaction.getTimestamp());

                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();
                    // The reference check keeps at most one cashflow entry per transaction uxid,
                    // even if this code runs again for it.
                    if (!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid())) {
                        cashflowDataSource.save(cashflow);
                    }
                    cashflowDataSource.close();

                    /**
                     * Update current transaction
                     */
                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                    transactionDataSource.open();
                    transaction = transactionDataSource.save(transaction);
                    transactionDataSource.close();
                }

            } else {
                // The cashbox was not found: an ERROR reply is returned and nothing is saved.
                JSONObject json2 = new JSONObject();
                try {
                    json2.put("status", "ERROR");
                    json2.put("message", "Cashbox tidak ditemukan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return json2.toString();
            }
        } else {
            // The cash amount is below the total: an ERROR reply is returned and nothing is saved.
            JSONObject json2 = new JSONObject();
            try {
                json2.put("status", "ERROR");
                json2.put("message", "Nilai uang tunai harus lebih besar atau sama dengan total transaksi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json2.toString();
        }

        return updateView(ipAddress, transaction);
    }

    /**
     * Saves the open transaction as a named DRAFT in the database, then hands off to
     * newTransaction. The client's open slot is then overwritten by the resumed TEMP transaction
     * or by a new one, and that transaction is what the reply contains.
     */
    public String draftSave(String ipAddress, String draftName) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        transaction.setDraftName(draftName);
        // The status is DRAFT, not TEMP. openTransaction(ip, uxid) will not park this transaction
        // when the client moves away from it later.
        transaction.setStatus("DRAFT");

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        // This path also runs checkAutoBackup, through newTransaction.
        return newTransaction(ipAddress);
    }

    /**
     * Sets the transaction timestamp from the given date and marks the date as fixed, the same
     * pair of fields that the payment handler sets.
     */
    public String dateUpdate(String ipAddress, String transactionDate) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        transaction.setTimestamp(TimeFunc.getTimestampFromDate(transactionDate));
        transaction.setDateFixed("1");

        return updateView(ipAddress, transaction);
    }

    /**
     * Copies the chosen supplier into the supplier fields, then into the shipping fields, so the
     * shipping details default to the supplier. Shipping code and shipping cost are not copied,
     * and they keep their previous values.
     */
    public String supplierSet(String ipAddress, String supplierUxid) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        Supplier supplier = supplierDataSource.infoByUxid(supplierUxid);
        supplierDataSource.close();

        // The supplier fields are set first because the shipping copies below read them back from
        // the transaction.
        transaction.setSupplierUxid(supplier.getUxid());
        transaction.setSupplierRealname(supplier.getRealname());
        transaction.setSupplierCode(supplier.getCode());
        transaction.setSupplierPhone(supplier.getPhone());
        transaction.setSupplierCompany(supplier.getCompany());
        transaction.setSupplierEmail(supplier.getEmail());
        transaction.setSupplierAddress1(supplier.getAddress1());
        transaction.setSupplierAddress2(supplier.getAddress2());
        transaction.setSupplierAddress3(supplier.getAddress3());
        transaction.setSupplierAddress4(supplier.getAddress4());
        transaction.setSupplierAddress5(supplier.getAddress5());

        transaction.setShippingRealname(transaction.getSupplierRealname());
        transaction.setShippingPhone(transaction.getSupplierPhone());
        transaction.setShippingCompany(transaction.getSupplierCompany());
        transaction.setShippingEmail(transaction.getSupplierEmail());
        transaction.setShippingAddress1(transaction.getSupplierAddress1());
        transaction.setShippingAddress2(transaction.getSupplierAddress2());
        transaction.setShippingAddress3(transaction.getSupplierAddress3());
        transaction.setShippingAddress4(transaction.getSupplierAddress4());
        transaction.setShippingAddress5(transaction.getSupplierAddress5());

        return updateView(ipAddress, transaction);
    }

    /**
     * Empties the supplier fields, then copies those empty values into the matching shipping
     * fields. Name, phone, company, email and the five address lines end up blank in both groups;
     * shipping code and cost are untouched.
     */
    public String supplierClear(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        transaction.setSupplierUxid("");
        transaction.setSupplierRealname("");
        transaction.setSupplierCode("");
        transaction.setSupplierPhone("");
        transaction.setSupplierCompany("");
        transaction.setSupplierEmail("");
        transaction.setSupplierAddress1("");
        transaction.setSupplierAddress2("");
        transaction.setSupplierAddress3("");
        transaction.setSupplierAddress4("");
        transaction.setSupplierAddress5("");

        transaction.setShippingRealname(transaction.getSupplierRealname());
        transaction.setShippingPhone(transaction.getSupplierPhone());
        transaction.setShippingCompany(transaction.getSupplierCompany());
        transaction.setShippingEmail(transaction.getSupplierEmail());
        transaction.setShippingAddress1(transaction.getSupplierAddress1());
        transaction.setShippingAddress2(transaction.getSupplierAddress2());
        transaction.setShippingAddress3(transaction.getSupplierAddress3());
        transaction.setShippingAddress4(transaction.getSupplierAddress4());
        transaction.setShippingAddress5(transaction.getSupplierAddress5());

        return updateView(ipAddress, transaction);
    }

    /**
     * Chooses by payment state. An unpaid transaction is cleared in place by cancelTransaction and
     * stays open; a paid one (status OK) is left alone, and newTransaction moves the client on.
     */
    public String transactionClose(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        if (!transaction.getStatus().equals("OK")) {
            return cancelTransaction(ipAddress);
        } else {
            return newTransaction(ipAddress);
        }
    }

    /**
     * Writes the open transaction and its carts under the shared "transaction" and "carts" keys,
     * then sends a PRINT message that carries only a type and a name. The message is sent only
     * when the total is above zero, but the two keys are written in every case.
     */
    public void transactionPrint(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        /**
         * transaction
         */
        appConfigs.saveString("transaction", transaction.getString());

        /**
         * carts
         */
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);
            cartArray.put(cart.toJSON());
        }
        appConfigs.saveString("carts", cartArray.toString());

        // A zero or negative total writes the payload but sends no message.
        if (transaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("PRINT");
            appMessage.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
    }

    /**
     * Works like transactionPrint but sends an EXCEL message. It uses the same "transaction" and
     * "carts" keys, so whichever of the two runs last decides what is stored there.
     */
    public void transactionExcel(String ipAddress) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        /**
         * transaction
         */
        appConfigs.saveString("transaction", transaction.getString());

        /**
         * Carts
         */
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);
            cartArray.put(cart.toJSON());
        }
        appConfigs.saveString("carts", cartArray.toString());

        // The same total check as in printing: no message is sent unless the total is above zero.
        if (transaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EXCEL");
            appMessage.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
    }

    /**
     * Removes a transaction row by uxid. The uxid is not checked against the client's IP, and only
     * the transaction row is deleted here. The reply holds only a status and a message, with no
     * transaction or carts.
     */
    private String transactionDelete(String uxid) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transactionDataSource.deleteByUxid(uxid);
        transactionDataSource.close();

        JSONObject json = new JSONObject();
        try {
            json.put("status", "OK");
            json.put("message", "Berhasil menghapus transaction");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Adds a product found by uxid to the cart of the open transaction, then replies through
     * updateView without a message. If the product does not exist, it returns an ERROR reply and
     * saves nothing.
     */
    public String cartAddProduct(String ipAddress, String productUxid) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productAvailable = productDataSource.existsByUxid(productUxid);
        // The product comes from infoByUxidMarkUp, not from a plain lookup. The cart row is built
        // from whatever that method returns.
        Product product = productDataSource.infoByUxidMarkUp(productUxid);
        productDataSource.close();

        if (productAvailable) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.add(transaction, product);
            cartDataSource.close();

        } else {
            JSONObject json2 = new JSONObject();
            try {
                json2.put("status", "ERROR");
                json2.put("message", "Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json2.toString();
        }

        return updateView(ipAddress, transaction);
    }

    public String cartAddBarcode(String ipAddress, String productCode) {
        // The code is upper-cased before the lookup: a scan of "abc123" is searched as "ABC123".
        // getParamValue never returns null, so this call cannot receive a null.
        String code = productCode.toUpperCase();
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        // The existence check and the lookup both use the upper-cased code.
        boolean productAvailable = productDataSource.existsByCode(code);
        Product product = productDataSource.infoByCodeMarkUp(code);
        productDataSource.close();

        if (productAvailable) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.add(transaction, product);
            cartDataSource.close();

        } else {
            JSONObject json2 = new JSONObject();
            try {
                json2.put("status", "ERROR");
                json2.put("message", "Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json2.toString();
        }

        // Unlike cartAddProduct, this reply includes status "OK" and a message, so a scanning
        // client gets explicit confirmation.
        return updateView(ipAddress, transaction, "Berhasil menambahkan produk ke daftar retur");
    }

    /**
     * Copies the edited name, base price, amount and note onto the stored cart row. It flags the
     * row with change "1" when the base price differs either way. Example: a stored price of 10000
     * edited to 12000 or to 8000 sets the flag. Sending 10000 again leaves the flag as it was,
     * because nothing here resets it.
     */
    private String cartUpdate(String ipAddress, Cart cart) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        Cart c = cartDataSource.infoByUxid(cart.getUxid());
        // Checking less-than or greater-than treats any difference in price as a change.
        if (cart.getProductBasePrice() < c.getProductBasePrice() || cart.getProductBasePrice()
                > c.getProductBasePrice()) {
            c.setChange("1");
        }
        c.setProductName(cart.getProductName());
        c.setProductBasePrice(cart.getProductBasePrice());
        c.setAmount(cart.getAmount());
        c.setNote(cart.getNote());
        // The stored row is saved, not the request's Cart object, so fields that were not edited
        // keep their values.
        cartDataSource.save(c);
        cartDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Deletes one cart row by uxid and returns the refreshed transaction and carts. The uxid is
     * not checked against this client's transaction.
     */
    private String cartDelete(String ipAddress, String uxid) {
        Transaction transaction = new Transaction();

        String json = appConfigs.getString("transaction_rbuy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(json)) {
            transaction = new Transaction(json);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        cartDataSource.deleteByUxid(uxid);
        cartDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Turns a missing parameter into "", so handlers never receive null. Callers cannot tell an
     * absent parameter from an empty one.
     */
    private String getParamValue(Properties params, String key) {
        String item = "";
        item = params.getProperty(key);
        if (item == null) {
            item = "";
        }

        return item;
    }

    /**
     * Runs after each new transaction. When auto backup is on (the default), it counts transaction
     * rows and starts the backup activity whenever the count is a multiple of the interval
     * (default 50). Example: 100 rows with an interval of 50 starts it; 101 rows does not; 0 rows
     * also passes the modulo test. An interval of 0 would throw ArithmeticException from the
     * modulo.
     */
    private void checkAutoBackup() {
        int interval = appSettings.getInteger("configs_backup_interval", 50);

        if (appSettings.getBoolean("configs_backup_auto", true)) {
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            int totalRow = transactionDataSource.rowCount();
            transactionDataSource.close();

            if (totalRow % interval == 0) {
                Intent intent = new Intent(mContext, GoogleDriveBackupActivity.class);
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                // The "excel" and "pdf" folders under "KasirToko" are emptied only when a backup
                // is triggered, right after the activity is started.
                AppDir appDir = new AppDir("KasirToko");
                appDir.emptyAllFileAtDir("excel");
                appDir.emptyAllFileAtDir("pdf");
            }
        }
    }
}
