/*
 * Serves a remote client's purchase screen over HTTP-style requests. open() checks the caller's
 * stored login and buy right, then maps each /buy/ URI to a handler that returns a JSON string.
 * Most handlers follow one cycle: read the client's open transaction from AppConfigs under
 * "transaction_buy_open_" plus the client IP, change it, then pass it to updateView. updateView
 * saves it to the database, writes it back under that key and replies with the transaction and its
 * cart rows. A second key, "transaction_buy_temp_" plus the IP, holds a transaction set aside
 * while a draft is opened, and newTransaction brings it back. The payment handlers close a
 * transaction as "OK" and add Cashflow and Hutang records, skipping any record type that already
 * references the transaction uxid.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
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
 * Keeps state between calls. loginDetail is replaced on each successful open(), so a public
 * handler called directly rather than through open() uses the operator from the last login read,
 * or a default LoginDetail if none was read yet.
 */
public class BuyController {

    /**
     * Context used for every data source, both settings stores, the backup activity launch and the
     * message sender.
     */
    public Context mContext;

    /**
     * Device store for the open and set-aside transactions per client IP, the buy number prefix,
     * the print and export payloads, and the store config string.
     */
    AppConfigs appConfigs;
    /**
     * Separate store holding each client's login detail under "login_detail_" plus the IP, and the
     * auto-backup settings read in checkAutoBackup.
     */
    AppSettings appSettings;
    /**
     * Starts as a default StoreConfig and is replaced in the constructor when a stored config
     * string exists.
     */
    StoreConfig storeConfig;
    /**
     * Replaced in open() from the caller's stored login. Its operator uxid, username and realname
     * are stamped on new transactions, cashflows and Hutang records.
     */
    LoginDetail loginDetail;

    /**
     * Builds the stores from the given context and loads the store config. No data source is
     * opened here; each method opens and closes the ones it needs.
     */
    public BuyController(Context context) {
        storeConfig = new StoreConfig();
        loginDetail = new LoginDetail();

        mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // The literal "false" is the default that marks an absent value, so a config is parsed
        // only when some other string is stored under "store_config".
        String storeConfigStr = appConfigs.getString("store_config", "false");
        if (!storeConfigStr.equals("false")) {
            storeConfig = new StoreConfig(storeConfigStr);
        }
    }

    /**
     * Returns null when the IP has no stored login, when its buy right is not "1", or when the URI
     * matches no route. Otherwise the body is the handler's JSON with status "200 OK", even for
     * replies whose JSON status is "ERROR". The URI checks are separate ifs, but the strings are
     * distinct, so at most one handler runs per call.
     */
    public Response open(String uri, Properties params) {
        // The client IP arrives as a request parameter and keys every per-client entry. A missing
        // value becomes the empty string, so all such callers share the same login and transaction
        // keys.
        String ipAddress = getParamValue(params, "ipAddress");


        Response response = null;

        // Same "false" marker as in the constructor: without a stored login nothing is routed.
        String loginDetailStr = appSettings.getString("login_detail_" + ipAddress, "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);

            // Only the exact string "1" grants access; any other value, empty included, falls
            // through to a null response.
            if (loginDetail.getRightsBuy().equals("1")) {

                // transaction
                if (uri.equals("/buy/transaction_load/")) {
                    // Loads the client's open transaction, or creates one with a fresh number if
                    // none is stored.
                    response = new Response("200 OK", "application/json", openTransaction(ipAddress));
                }
                if (uri.equals("/buy/transaction_open/")) {
                    // Switches the client to a stored transaction; an unknown uxid leaves the
                    // current one in place.
                    String transactionUxid = getParamValue(params, "transaction_uxid");
                    response = new Response("200 OK", "application/json", openTransaction(ipAddress, transactionUxid));
                }
                if (uri.equals("/buy/transaction_close/")) {
                    // Closing either starts a new transaction after payment or empties the current
                    // unpaid one; see transactionClose.
                    response = new Response("200 OK", "application/json", transactionClose(ipAddress));
                }

                if (uri.equals("/buy/transaction_delete/")) {
                    // Deletes by uxid only; the client's open transaction key is not touched on
                    // this route.
                    String transactionUxid = getParamValue(params, "transaction_uxid");
                    response = new Response("200 OK", "application/json", transactionDelete(transactionUxid));
                }

                // cart
                if (uri.equals("/buy/cart_add_product/")) {
                    String productUxid = getParamValue(params, "product_uxid");
                    response = new Response("200 OK", "application/json", cartAddProduct(ipAddress, productUxid));
                }
                if (uri.equals("/buy/cart_add_barcode/")) {
                    String productCode = getParamValue(params, "product_code");
                    response = new Response("200 OK", "application/json", cartAddBarcode(ipAddress, productCode));
                }
                // Only these five fields are taken from the request. cartUpdate copies them onto
                // the stored cart row, so the row's other fields are kept.
                if (uri.equals("/buy/cart_update/")) {
                    String cartUxid = getParamValue(params, "cart_uxid");
                    String cartProductName = getParamValue(params, "cart_product_name");
                    String cartProductBasePrice = getParamValue(params, "cart_product_base_price");
                    String cartAmount = getParamValue(params, "cart_amount");
                    String cartNote = getParamValue(params, "cart_note");

                    Cart cart = new Cart();
                    cart.setUxid(cartUxid);
                    cart.setProductName(cartProductName);
                    // Price and amount arrive as text and go through StringFunc.strUSDToDbl before
                    // reaching the cart.
                    cart.setProductBasePrice(StringFunc.strUSDToDbl(cartProductBasePrice));
                    cart.setAmount(StringFunc.strUSDToDbl(cartAmount));
                    cart.setNote(cartNote);

                    response = new Response("200 OK", "application/json", cartUpdate(ipAddress, cart));
                }

                if (uri.equals("/buy/cart_delete/")) {
                    String cartUxid = getParamValue(params, "cart_uxid");
                    response = new Response("200 OK", "application/json", cartDelete(ipAddress, cartUxid));
                }

                // supplier
                if (uri.equals("/buy/supplier_set/")) {
                    String supplierUxid = getParamValue(params, "supplier_uxid");
                    response = new Response("200 OK", "application/json", supplierSet(ipAddress, supplierUxid));
                }
                if (uri.equals("/buy/supplier_clear/")) {
                    response = new Response("200 OK", "application/json", supplierClear(ipAddress));
                }

                // shipping
                if (uri.equals("/buy/shipping_update/")) {
                    // The whole parameter set is passed on because the shipping handler reads its
                    // eleven fields itself.
                    response = new Response("200 OK", "application/json", transactionShippingUpdate(ipAddress, params));
                }
                if (uri.equals("/buy/shipping_delete/")) {
                    response = new Response("200 OK", "application/json", transactionShippingDelete(ipAddress));
                }

                // discount
                if (uri.equals("/buy/discount_update/")) {
                    String discountValue = getParamValue(params, "discount_value");
                    // The discount text is parsed later by transactionDiscountUpdate, not here.
                    response = new Response("200 OK", "application/json", transactionDiscountUpdate(ipAddress, discountValue));
                }
                if (uri.equals("/buy/discount_delete/")) {
                    response = new Response("200 OK", "application/json", transactionDiscountDelete(ipAddress));
                }

                // tax percent
                if (uri.equals("/buy/tax_update/")) {
                    String taxPercent = getParamValue(params, "tax_percent");
                    // Tax arrives as a percentage string and is parsed in transactionTaxUpdate.
                    response = new Response("200 OK", "application/json", transactionTaxUpdate(ipAddress, taxPercent));
                }
                if (uri.equals("/buy/tax_delete/")) {
                    response = new Response("200 OK", "application/json", transactionTaxDelete(ipAddress));
                }

                // save as draft
                if (uri.equals("/buy/draft_save/")) {
                    // Saving a draft also moves the client to a new or set-aside transaction, so
                    // the reply shows that one, not the draft.
                    String draftName = getParamValue(params, "draft_name");
                    response = new Response("200 OK", "application/json", draftSave(ipAddress, draftName));
                }

                // payment
                if (uri.equals("/buy/pay_tunai_save/")) {
                    String cashCashboxUxid = getParamValue(params, "cash_cashbox_uxid");
                    String cashPay = getParamValue(params, "cash_pay");
                    // cash_date_start carries the date used as the transaction timestamp on both
                    // payment routes.
                    String cashTimestamp = getParamValue(params, "cash_date_start");
                    response = new Response("200 OK", "application/json", payTunaiSave(ipAddress, cashCashboxUxid, cashPay, cashTimestamp));
                }
                if (uri.equals("/buy/pay_kredit_save/")) {
                    String cashCashboxUxid = getParamValue(params, "cash_cashbox_uxid");
                    String cashPay = getParamValue(params, "cash_pay");
                    String cashTimestamp = getParamValue(params, "cash_date_start");
                    // The term in days pushes the credit due time past the start date; see
                    // payKreditSave.
                    String cashTempoDay = getParamValue(params, "cash_tempo_day");
                    response = new Response("200 OK", "application/json", payKreditSave(ipAddress, cashCashboxUxid, cashPay, cashTimestamp, cashTempoDay));
                }

                if (uri.equals("/buy/date_update/")) {
                    String transactionDate = getParamValue(params, "transaction_date");
                    response = new Response("200 OK", "application/json", dateUpdate(ipAddress, transactionDate));
                }

                if (uri.equals("/buy/product_price_history/")) {
                    // Reads product and supplier straight from the parameters and does not touch
                    // the open transaction.
                    response = new Response("200 OK", "application/json", productPriceHistorySupplier(params));
                }


            }
        }

        // Null tells the caller that no route applied or that access was refused.
        return response;
    }

    /**
     * Persists the transaction and builds the standard reply with "transaction" and "carts". Every
     * editing handler ends here, which keeps the database, the per-IP config copy and the client
     * view in step. The save runs first, so the carts are looked up by the uxid of the saved
     * object and the config copy is written from that object too.
     */
    private String updateView(String ipAddress, Transaction transaction) {
        // save transaction
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // The object returned by save replaces the argument, so any values save fills in reach
        // both the config copy and the reply.
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        // load carts by transaction uxid
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // Carts are found by transaction uxid alone; a transaction with no rows gives an empty
        // "carts" array.
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // save to device config
        appConfigs.saveString("transaction_buy_open_" + ipAddress, transaction.getString());

        // cart array
        JSONArray cartsArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {

            Cart cart = carts.get(i);

            // add supplier to cart
            if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                // Supplier fields are copied from the transaction onto each cart for the reply
                // only; the cart rows are not saved back. A transaction without a supplier sets
                // empty strings, so supplier values stored on a row are not shown.
                cart.setSupplierUxid(transaction.getSupplierUxid());
                cart.setSupplierRealname(transaction.getSupplierRealname());
            } else {
                cart.setSupplierUxid("");
                cart.setSupplierRealname("");
            }

            cartsArray.put(cart.toJSON());
        }

        JSONObject object = new JSONObject();
        // A JSONException is only printed; the reply then holds whatever keys were put before it,
        // possibly none.
        try {
            object.put("transaction", transaction.toJSON());
            object.put("carts", cartsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Same save, reload and config write as the two-argument form, but the reply also carries
     * "status": "OK" and the given message. cartAddBarcode uses it so the client gets a
     * confirmation text.
     */
    private String updateView(String ipAddress, Transaction transaction, String message) {
        // save transaction
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        // load carts by transaction uxid
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // save to device config
        appConfigs.saveString("transaction_buy_open_" + ipAddress, transaction.getString());

        // cart array
        JSONArray cartsArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {

            Cart cart = carts.get(i);

            // add supplier to cart
            if (!TextUtils.isEmpty(transaction.getSupplierUxid())) {
                cart.setSupplierUxid(transaction.getSupplierUxid());
                cart.setSupplierRealname(transaction.getSupplierRealname());
            } else {
                cart.setSupplierUxid("");
                cart.setSupplierRealname("");
            }

            cartsArray.put(cart.toJSON());
        }

        JSONObject object = new JSONObject();
        try {
            object.put("status", "OK");
            object.put("message", message);
            object.put("transaction", transaction.toJSON());
            object.put("carts", cartsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Restores the client's open transaction or starts one, and decides whether it needs a new
     * number. A stored transaction keeps its number unless the number is empty or no longer
     * contains the configured prefix; then it gets a fresh number from getBuyNumber and the
     * current operator. Example: with prefix "PO", a stored number "PO0005" is kept; after the
     * prefix is changed to "BL", the same transaction gets a new number on its next load.
     */
    private String openTransaction(String ipAddress) {
        Transaction transaction = new Transaction();
        // The prefix defaults to "PO" when none is configured.
        String transactionPrefix = appConfigs.getString("BUY_cfg_prefix", "PO");

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
            // The type is set to "BUY" on every load, so a restored transaction is handled as a
            // purchase whatever its stored JSON says.
            transaction.setType("BUY");


            if (TextUtils.isEmpty(transaction.getNumber())) {
                transaction.setNumber(appConfigs.getBuyNumber(transactionPrefix));

                // add operator
                transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                transaction.setOperatorRealname(loginDetail.getOperatorRealname());
            } else {
                // This is contains, not startsWith: a number with the prefix anywhere in it is
                // kept.
                if (!transaction.getNumber().contains(transactionPrefix)) {
                    transaction.setNumber(appConfigs.getBuyNumber(transactionPrefix));

                    // add operator
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());
                }
            }

        } else {
            // add default and save
            transaction = new Transaction();
            // A brand-new transaction gets its type, number and operator here; updateView then
            // saves it to the database.
            transaction.setType("BUY");
            transaction.setNumber(appConfigs.getBuyNumber(transactionPrefix));

            // add operator
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        return updateView(ipAddress, transaction);
    }

    /**
     * Swaps the client's open transaction for a stored one. If the current one is still "TEMP", it
     * is first saved as "DRAFT", named by its uxid when it has no draft name. Its JSON is also
     * kept under "transaction_buy_temp_" plus the IP, so newTransaction can bring it back. A
     * loaded draft is shown as "TEMP", and updateView saves that status. When the uxid is not in
     * the database, nothing is parked and the current transaction is shown again.
     */
    public String openTransaction(String ipAddress, String transactionUxid) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
            transaction.setType("BUY");
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // This existence check guards both the parking of the current transaction and the
        // infoByUxid load.
        if (transactionDataSource.existsByUxid(transactionUxid)) {

            // set status to draft
            if (transaction.getStatus().equals("TEMP")) {
                // Without a draft name the uxid is used, so a parked draft never has an empty
                // name.
                if (TextUtils.isEmpty(transaction.getDraftName())) {
                    transaction.setDraftName(transaction.getUxid());
                }
                transaction.setStatus("DRAFT");

                // save draft / temp
                transactionDataSource.save(transaction);

                // save to device config as temp
                appConfigs.saveString("transaction_buy_temp_" + ipAddress, transaction.getString());
            }

            // fetch from transaction data
            transaction = transactionDataSource.infoByUxid(transactionUxid);
            // Only "DRAFT" is flipped. A loaded "OK" transaction keeps its status, so the payment
            // handlers will not book it a second time.
            if (transaction.getStatus().equals("DRAFT")) {
                transaction.setStatus("TEMP");
            }
        }
        // The data source stays open across the park, the load and the draft save, and is closed
        // once here.
        transactionDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Makes a set-aside transaction current again if there is one, turning "DRAFT" back into
     * "TEMP"; otherwise starts a fresh one with a new number and the current operator. The
     * set-aside key is then removed, so a parked transaction is restored only once. The
     * auto-backup check runs next, and updateView saves the result and overwrites the client's
     * open key.
     */
    public String newTransaction(String ipAddress) {
        Transaction transaction = new Transaction();
        String transactionPrefix = appConfigs.getString("BUY_cfg_prefix", "PO");

        // Reads the key written by openTransaction(ip, uxid); it is empty when nothing was parked.
        String transactionJSONstr = appConfigs.getString("transaction_buy_temp_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
            if (transaction.getStatus().equals("DRAFT")) {
                transaction.setStatus("TEMP");
            }
        } else {
            // add default and save
            transaction = new Transaction();
            // The type is set only on this fresh path; a restored transaction keeps the type from
            // its JSON.
            transaction.setType("BUY");
            transaction.setNumber(appConfigs.getBuyNumber(transactionPrefix));

            // add operator
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        // delete temp reference
        appConfigs.delete("transaction_buy_temp_" + ipAddress);

        // check to auto backup
        checkAutoBackup();

        // Writing the open key here is what detaches the previous transaction from the client;
        // that one stays in the database with whatever status it had.
        return updateView(ipAddress, transaction);
    }

    /**
     * Empties an unpaid open transaction in place. Supplier, shipping and tax are cleared and its
     * cart rows deleted, but its uxid, number, operator, date and discount value stay. A
     * transaction already "OK" is shown unchanged, so a paid purchase keeps its rows.
     */
    public String cancelTransaction(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // set temp transaction to empty
        if (!transaction.getStatus().equals("OK")) {
            // Supplier and shipping fields are reset to empty strings, the same values
            // supplierClear writes.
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

            // clear carts as transaction
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // Rows are removed by transaction uxid before updateView reloads them, so the reply
            // shows an empty cart list.
            cartDataSource.deleteByTransactionUxid(transaction.getUxid());
            cartDataSource.close();
        }

        return updateView(ipAddress, transaction);
    }

    /**
     * The discount is stored as parsed by StringFunc.strUSDToDbl, with no range check here, then
     * saved and shown through updateView.
     */
    public String transactionDiscountUpdate(String ipAddress, String discountValue) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        transaction.setDiscountValue(StringFunc.strUSDToDbl(discountValue));
        return updateView(ipAddress, transaction);
    }

    public String transactionDiscountDelete(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // Only the discount is reset to zero; the rest of the transaction is saved unchanged.
        transaction.setDiscountValue(0);
        return updateView(ipAddress, transaction);
    }

    public String transactionTaxUpdate(String ipAddress, String taxPercent) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // Tax is kept as a percentage and parsed the same way as money values.
        transaction.setTaxPercent(StringFunc.strUSDToDbl(taxPercent));
        return updateView(ipAddress, transaction);
    }

    public String transactionTaxDelete(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // Zero tax, the same value cancelTransaction writes.
        transaction.setTaxPercent(0);
        return updateView(ipAddress, transaction);
    }

    /**
     * Overwrites every shipping field from the request. A parameter left out becomes an empty
     * string, and the cost is then parsed from empty text.
     */
    public String transactionShippingUpdate(String ipAddress, Properties params) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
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

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // Only the shipping cost is reset; the name and addresses entered before stay on the
        // transaction.
        transaction.setShippingCost(0);
        return updateView(ipAddress, transaction);
    }

    /**
     * Pays the open transaction in full from a cashbox. Pay must be at least the total and the
     * cashbox must exist; otherwise it returns an ERROR JSON and saves nothing. On success an
     * unpaid transaction becomes "OK" with a fixed date and the current operator. One OUT cashflow
     * for the full total is added unless one already references the transaction uxid. A
     * transaction already "OK" is only shown again. Example: total 150000 and pay 200000 book a
     * cashflow of 150000 and store 200000 as the cash paid; pay 100000 is refused.
     */
    public String payTunaiSave(final String ipAddress, String cashCashboxUxid, String cashPay, String cashTimestamp) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // get flag cashbox uxid
        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean isCashboxExists = cashboxDataSource.existsByUxid(cashCashboxUxid);
        // infoByUxid runs even for a missing cashbox, but its result is used only after
        // isCashboxExists is true.
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashCashboxUxid);
        cashboxDataSource.close();

        // set timestamp and update date
        transaction.setTimestamp(TimeFunc.getTimestampFromDate(cashTimestamp));

        // The timestamp is set before the checks, but the error paths return without saving, so it
        // is dropped there.
        double pay = StringFunc.strUSDToDbl(cashPay);
        // Pay is compared with the transaction's current total, and equal values pass: 150000
        // against 150000 is accepted.
        if (pay >= transaction.getTotal()) {
            if (isCashboxExists) {

                // Stops a second payment on a transaction that is already closed; the reply is
                // then the unchanged view.
                if (!transaction.getStatus().equals("OK")) {

                    // set pay
                    transaction.setCashPay(pay);

                    // "OK" is the status transactionClose and cancelTransaction test to tell a
                    // paid purchase from an unpaid one. The fixed-date flag is also set by
                    // dateUpdate.
                    transaction.setStatus("OK");
                    transaction.setDateFixed("1");

                    // add operator
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                    // add cashflow
                    final Cashflow cashflow = new Cashflow();
                    // The cashflow copies the type and the day, month, year, date and timestamp
                    // from the transaction after its timestamp was set above.
                    cashflow.setType(transaction.getType());
                    cashflow.setFlow("OUT");
                    cashflow.setCashboxUxid(cashbox.getUxid());
                    cashflow.setCashboxName(cashbox.getName());
                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                    cashflow.setDetail("Pembelian");
                    cashflow.setReferenceUxid(transaction.getUxid()); // set reference uxid from transaction uxid

                    // in, out and value
                    cashflow.setIn(0);
                    // Out and value are the total, not the amount handed over, so any surplus over
                    // the total is not booked.
                    cashflow.setOut(transaction.getTotal());
                    cashflow.setValue(transaction.getTotal());

                    // set date
                    cashflow.setDay(transaction.getDay());
                    cashflow.setMonth(transaction.getMonth());
                    cashflow.setYear(transaction.getYear());
                    cashflow.setDate(transaction.getDate());
                    cashflow.setTimestamp(transaction.getTimestamp());

                    // save cashflow
                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();
                    // This check stops a repeated request from adding a second cashflow for the
                    // same transaction uxid.
                    boolean isCashflowExistsByROxid = cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid());
                    if (!isCashflowExistsByROxid) {
                        cashflowDataSource.save(cashflow);
                    }
                    cashflowDataSource.close();

                    // save transaction
                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                    transactionDataSource.open();
                    // Saved here, and updateView saves again; the returned object carries the
                    // stored state into the reply.
                    transaction = transactionDataSource.save(transaction);
                    transactionDataSource.close();
                }

                return updateView(ipAddress, transaction);

            } else {
                // Error replies carry only status and message, with no transaction or carts.
                JSONObject object = new JSONObject();
                try {
                    object.put("status", "ERROR");
                    object.put("message", "Cashbox tidak ditemukan");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object.toString();
            }
        } else {
            // Reached when pay is below the total; partial payment goes through payKreditSave.
            JSONObject object = new JSONObject();
            try {
                object.put("status", "ERROR");
                object.put("message", "Nilai uang tunai harus lebih besar atau sama dengan total transaksi");


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }
    }

    /**
     * Closes the open transaction on credit; pay must be below the total and the cashbox must
     * exist. An unpaid transaction becomes "OK", and a cashflow is booked for the down payment
     * when it is above zero. A Hutang record holds the rest, due tempo days after the start date.
     * Each record is skipped if one already references the transaction uxid. Example: total 150000
     * and pay 50000 book a cashflow of 50000; pay 0 books no cashflow but still a Hutang.
     */
    public String payKreditSave(final String ipAddress, String cashCashboxUxid, String cashPay, String cashTimestampStart, String cashTempoDay) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // get flag cashbox uxid
        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean isCashboxExists = cashboxDataSource.existsByUxid(cashCashboxUxid);
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashCashboxUxid);
        cashboxDataSource.close();

        // set timestamp
        int tStart = TimeFunc.getTimestampFromDate(cashTimestampStart);
        // A tempo that StringFunc.toInt turns into 0 makes the due time equal the start time.
        int tempoday = StringFunc.toInt(cashTempoDay);
        // Days become seconds: 30 days gives 30 * 86400 = 2592000 seconds after tStart. This is
        // int arithmetic, so day counts above 24855 overflow.
        int tEnd = tStart + (86400 * tempoday);

        // set timestamp and update date
        transaction.setTimestamp(tStart);

        final double pay = StringFunc.strUSDToDbl(cashPay);
        // Unlike payTunaiSave, pay must be strictly below the total, so pay 150000 against a total
        // of 150000 is refused here.
        if (pay < transaction.getTotal()) {
            if (isCashboxExists) {
                // Same guard as for cash payment: an "OK" transaction is shown without booking
                // anything.
                if (!transaction.getStatus().equals("OK")) {

                    // set pay
                    transaction.setCashPay(pay);

                    transaction.setStatus("OK");
                    transaction.setDateFixed("1");

                    // add operator
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                    // A zero or negative down payment books no cashflow; the Hutang below is still
                    // written.
                    if (pay > 0) {
                        // add cashflow
                        final Cashflow cashflow = new Cashflow();
                        cashflow.setType(transaction.getType());
                        cashflow.setFlow("OUT");
                        cashflow.setCashboxUxid(cashbox.getUxid());
                        cashflow.setCashboxName(cashbox.getName());
                        cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                        cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                        cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                        cashflow.setDetail("Pembelian kredit");
                        cashflow.setReferenceUxid(transaction.getUxid()); // set reference uxid from transaction uxid

                        // in, out and value
                        cashflow.setIn(0);
                        // Out and value are the down payment, not the total.
                        cashflow.setOut(pay);
                        cashflow.setValue(pay);

                        // set date
                        cashflow.setDay(transaction.getDay());
                        cashflow.setMonth(transaction.getMonth());
                        cashflow.setYear(transaction.getYear());
                        cashflow.setDate(transaction.getDate());
                        cashflow.setTimestamp(transaction.getTimestamp());

                        // save cashflow
                        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                        cashflowDataSource.open();
                        // Checked per transaction uxid, as in payTunaiSave.
                        boolean isCashflowExistsByROxid = cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid());
                        if (!isCashflowExistsByROxid) {
                            cashflowDataSource.save(cashflow);
                        }
                        cashflowDataSource.close();
                    }

                    // add hutang

                    double hutangValue = StringFunc.diKurangi(transaction.getTotal(), transaction.getCashPay());

                    // The Hutang value comes from StringFunc.diKurangi applied to the total and
                    // the cash paid just stored. The paid part starts at 0 and the balance equals
                    // that value.
                    final Hutang hutang = new Hutang();
                    hutang.setOperatorUxid(loginDetail.getOperatorUxid());
                    hutang.setOperatorUsername(loginDetail.getOperatorUsername());
                    hutang.setOperatorRealname(loginDetail.getOperatorRealname());
                    // Supplier fields and the detail text come from the transaction, so a purchase
                    // without a supplier gets an empty supplier on its Hutang.
                    hutang.setSupplierUxid(transaction.getSupplierUxid());
                    hutang.setSupplierRealname(transaction.getSupplierRealname());
                    hutang.setDetail("Hutang ke " + transaction.getSupplierRealname());
                    hutang.setType(transaction.getType());
                    hutang.setReferenceUxid(transaction.getUxid());
                    hutang.setNilai(hutangValue);
                    hutang.setBayar(0);
                    hutang.setSaldo(hutangValue);

                    hutang.setDay(transaction.getDay());
                    hutang.setMonth(transaction.getMonth());
                    hutang.setYear(transaction.getYear());
                    // Start and expiry are kept both as date text from TimeFunc.getDateTime and as
                    // raw seconds.
                    hutang.setDateStart(TimeFunc.getDateTime(tStart));
                    hutang.setTimeStart(tStart);
                    hutang.setDateExpired(TimeFunc.getDateTime(tEnd));
                    hutang.setTimeExpired(tEnd);

                    HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                    hutangDataSource.open();
                    // The insert is skipped when a Hutang already references the transaction, so
                    // retries do not add a second one.
                    boolean isHutangExistsByROxid = hutangDataSource.existsByReferenceUxid(hutang.getReferenceUxid());
                    if (!isHutangExistsByROxid) {
                        hutangDataSource.save(hutang);

                    }
                    hutangDataSource.close();

                    // The terms text is the day count followed by " hari", e.g. "30 hari".
                    transaction.setTerms(tempoday + " hari");

                    // save transaction
                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                    transactionDataSource.open();
                    transaction = transactionDataSource.save(transaction);
                    transactionDataSource.close();
                }

                // Both success and the already-"OK" case end in the normal view, without status or
                // message keys.
                return updateView(ipAddress, transaction);

            } else {
                JSONObject object = new JSONObject();
                try {
                    object.put("status", "ERROR");
                    object.put("message", "Cashbox tidak ditemukan");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object.toString();
            }

        } else {
            // Reached when pay is equal to or above the total; full payment goes through
            // payTunaiSave.
            JSONObject object = new JSONObject();
            try {
                object.put("status", "ERROR");
                object.put("message", "Nilai uang muka harus lebih kecil dari total transaksi");


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }
    }


    /**
     * Marks the open transaction as "DRAFT" under the given name and saves it, then hands over to
     * newTransaction. That call either restores a parked transaction or starts a fresh one.
     * Afterwards the draft lives only in the database, and openTransaction(ip, uxid) can bring it
     * back as "TEMP".
     */
    public String draftSave(String ipAddress, String draftName) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // An empty name is stored as given; only openTransaction(ip, uxid) fills in the uxid as a
        // name when it parks a transaction.
        transaction.setDraftName(draftName);
        transaction.setStatus("DRAFT");

        // save transaction to device
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // The return value of this save is not used, because newTransaction replaces the client's
        // open key right after.
        transactionDataSource.save(transaction);
        transactionDataSource.close();

        return newTransaction(ipAddress);
    }

    /**
     * Sets the timestamp from the given date text and marks the date as fixed, the same two steps
     * the payment handlers run before booking.
     */
    public String dateUpdate(String ipAddress, String transactionDate) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // set timestamp and update date
        transaction.setTimestamp(TimeFunc.getTimestampFromDate(transactionDate));
        // The flag is set to "1" for any date given, and no method here sets it back.
        transaction.setDateFixed("1");

        return updateView(ipAddress, transaction);
    }

    /**
     * Copies the chosen supplier onto the transaction and reuses its details as the shipping
     * details. The shipping code and cost are left as they were.
     */
    public String supplierSet(String ipAddress, String supplierUxid) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // get supplier uxid & save
        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        Supplier supplier = supplierDataSource.infoByUxid(supplierUxid);
        supplierDataSource.close();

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

        // Shipping fields are filled from the supplier fields just set, so they mirror the
        // supplier at this moment and do not follow later supplier changes.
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
     * Empties every supplier field and, by copying them the same way supplierSet does, also
     * empties the shipping name, phone, company, email and addresses. The shipping code and cost
     * stay.
     */
    public String supplierClear(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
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

        // These copies read the fields cleared above, so each shipping field becomes an empty
        // string.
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
     * Ends the client's current work. A paid ("OK") transaction stays in the database and is
     * replaced by a new or restored one. Any other status is emptied in place by cancelTransaction
     * and stays the open transaction.
     */
    public String transactionClose(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // The status is read from the config copy, which updateView and the payment handlers keep
        // in step with the database.
        if (transaction.getStatus().equals("OK")) {
            return newTransaction(ipAddress);
        }

        return cancelTransaction(ipAddress);
    }

    /**
     * Stages the open transaction and its carts under the fixed config keys "transaction" and
     * "carts", then sends an AppMessage of type PRINT named TRANSACTION. Unlike updateView, it
     * neither saves the transaction nor adds supplier fields to the carts.
     */
    public void transactionPrint(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }


        // load carts by transaction uxid
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // save to device config for print
        appConfigs.saveString("transaction", transaction.getString());

        // Carts are stored as one JSON array string, so whoever reads "carts" must parse it back.
        JSONArray cartsArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            cartsArray.put(carts.get(i).toJSON());
        }
        appConfigs.saveString("carts", cartsArray.toString());

        // do print
        if (transaction.getTotal() > 0) {
            // A total of zero or less sends nothing, even though the staged keys have already been
            // overwritten.
            AppMessage AppMessage = new AppMessage();
            AppMessage.setType("PRINT");
            AppMessage.setName("TRANSACTION");
            AppMessageSender AppMessageSender = new AppMessageSender(mContext);
            AppMessageSender.send(AppMessage);
        }
    }

    /**
     * Same staging as transactionPrint, into the same "transaction" and "carts" keys, but the
     * message type is EXCEL. A print and an export started one after the other both read whatever
     * was staged last.
     */
    public void transactionExcel(String ipAddress) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }


        // load carts by transaction uxid
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // save to device config for excel
        appConfigs.saveString("transaction", transaction.getString());

        JSONArray cartsArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            cartsArray.put(carts.get(i).toJSON());
        }
        appConfigs.saveString("carts", cartsArray.toString());

        // do excel
        if (transaction.getTotal() > 0) {
            // Sent only when the total is above zero, as for printing.
            AppMessage AppMessage = new AppMessage();
            AppMessage.setType("EXCEL");
            AppMessage.setName("TRANSACTION");
            AppMessageSender AppMessageSender = new AppMessageSender(mContext);
            AppMessageSender.send(AppMessage);
        }
    }

    /**
     * Removes a transaction row by uxid and answers with a fixed OK message. It does not read or
     * change any client's open key.
     */
    private String transactionDelete(String transactionUxid) {
        // delete transaction
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // Other rows tied to the transaction, such as carts, cashflows or Hutang records, are not
        // touched in this method.
        transactionDataSource.deleteByUxid(transactionUxid);
        transactionDataSource.close();

        JSONObject object = new JSONObject();
        try {
            object.put("status", "OK");
            object.put("message", "Berhasil menghapus transaction");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public String cartAddProduct(String ipAddress, String productUxid) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // check product uxid
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isProductExists = productDataSource.existsByUxid(productUxid);
        // The product is fetched even when it does not exist, but it is passed on only after
        // isProductExists is true.
        Product product = productDataSource.infoByUxid(productUxid);
        productDataSource.close();

        if (isProductExists) {

            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // The transaction passed here is the config copy; updateView saves it to the database
            // right after the cart row is added.
            cartDataSource.add(transaction, product);
            cartDataSource.close();
            // Success uses the plain view, with no status or message keys; an unknown uxid gets
            // the ERROR JSON below and changes nothing.
            return updateView(ipAddress, transaction);

        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("status", "ERROR");
                object.put("message", "Produk tidak ditemukan");


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }
    }

    /**
     * Same flow as cartAddProduct, but looks the product up by code and answers through the
     * message form of updateView, so a success reply carries status and message.
     */
    public String cartAddBarcode(String ipAddress, String productCode) {
        // Codes are matched in upper case, so "ab12" is looked up as "AB12". Through open() a
        // missing parameter arrives as an empty string, not null.
        productCode = productCode.toUpperCase();
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        // check product code
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isProductExists = productDataSource.existsByCode(productCode);
        Product product = productDataSource.infoByCode(productCode);
        productDataSource.close();

        if (isProductExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.add(transaction, product);
            cartDataSource.close();
            return updateView(ipAddress, transaction, "Berhasil menambahkan produk ke daftar belanja");

        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("status", "ERROR");
                object.put("message", "Produk tidak ditemukan");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }
    }

    /**
     * Loads the stored cart row, copies over only name, base price, amount and note from the
     * request object, and saves it; other row fields stay. When the base price differs from the
     * stored one, the row's change flag is set to "1"; nothing here clears it.
     */
    private String cartUpdate(String ipAddress, Cart cart) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        Cart updateCart = cartDataSource.infoByUxid(cart.getUxid());

        // flag if product base price changed
        if (cart.getProductBasePrice() < updateCart.getProductBasePrice()
                || cart.getProductBasePrice() > updateCart.getProductBasePrice()) {
            // The two comparisons together mean "not equal": 12000 against a stored 10000 sets the
            // flag, 10000 against 10000 does not. If either value is NaN both tests are false and
            // the flag keeps its value.
            updateCart.setChange("1");
        }

        updateCart.setProductName(cart.getProductName());
        updateCart.setProductBasePrice(cart.getProductBasePrice());
        updateCart.setAmount(cart.getAmount());
        updateCart.setNote(cart.getNote());
        // One open data source serves both the read and the save and is closed right after.
        cartDataSource.save(updateCart);
        cartDataSource.close();

        // The transaction itself is not edited, but updateView still saves it and reloads its
        // carts.
        return updateView(ipAddress, transaction);
    }

    /**
     * Deletes one cart row by its uxid, whichever transaction owns it, and shows the open
     * transaction again.
     */
    private String cartDelete(String ipAddress, String cartUxid) {
        Transaction transaction = new Transaction();

        String transactionJSONstr = appConfigs.getString("transaction_buy_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJSONstr)) {
            transaction = new Transaction(transactionJSONstr);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        cartDataSource.deleteByUxid(cartUxid);
        cartDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Turns a missing parameter into an empty string, so handlers never get null from request
     * data.
     */
    private String getParamValue(Properties params, String paramName) {
        String name = params.getProperty(paramName);
        return (name == null) ? "" : name;
    }

    /**
     * Starts GoogleDriveBackupActivity when auto backup is on and the transaction row count is a
     * multiple of the interval, then empties the app's excel and pdf folders. With the default
     * interval of 50, counts 50, 100 and 150 trigger it and 51 does not; a count of 0 also passes
     * the test. The stored interval must not be 0, since a remainder by zero throws
     * ArithmeticException.
     */
    private void checkAutoBackup() {
        // get counter
        int backupInterval = appSettings.getInteger("configs_backup_interval", 50);

        // get backup auto configs
        boolean isAutoBackup = appSettings.getBoolean("configs_backup_auto", true);

        if (isAutoBackup) {
            // get row count
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            // The count is read with the data source open and closed immediately; the remainder
            // test below uses this single snapshot.
            int rowCount = transactionDataSource.rowCount();
            transactionDataSource.close();

            // check remainder
            if (rowCount % backupInterval == 0) {

                // do auto backup
                Intent i = new Intent(mContext, GoogleDriveBackupActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run when mContext is not an Activity,
                // as Android requires.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);

                // empty files
                AppDir appDir = new AppDir("KasirToko");
                // The folders are emptied right after the activity is started, without waiting for
                // the backup to finish.
                appDir.emptyAllFileAtDir("excel");
                appDir.emptyAllFileAtDir("pdf");
            }
        }
    }

    /**
     * Returns past purchase cart rows for a product under "cart_array". With a supplier uxid it
     * asks for that supplier's history first and falls back to the product's general purchase
     * history when that list is empty. Without a supplier it uses the general history directly.
     */
    private String productPriceHistorySupplier(Properties params) {
        String productUxid = getParamValue(params, "product_uxid");
        String supplierUxid = getParamValue(params, "supplier_uxid");

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        LinkedList<Cart> carts = new LinkedList<>();

        if(!TextUtils.isEmpty(supplierUxid)) {
            carts = cartDataSource.priceHistoryListByProductUxidAndSupplierUxid(productUxid, supplierUxid);

            // An empty supplier-specific list counts as no history for that supplier, so the
            // caller still gets prices from the wider purchase history.
            if(carts.size() == 0) {
                carts = cartDataSource.priceHistoryListByProductUxidAndBuy(productUxid);
            }

        } else {
            carts = cartDataSource.priceHistoryListByProductUxidAndBuy(productUxid);
        }
        cartDataSource.close();

        // cart array
        JSONArray cartsArray = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            cartsArray.put(carts.get(i).toJSON());
        }

        JSONObject object = new JSONObject();
        try {
            // Unlike updateView, the carts are sent as returned by the data source, without
            // copying supplier fields from a transaction.
            object.put("cart_array", cartsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

}
