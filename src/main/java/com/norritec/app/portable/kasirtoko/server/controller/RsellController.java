/*
 * Serves the HTTP endpoints under /rsell/ for a sales-return transaction ("RSELL") that a remote
 * client edits, keeping one open transaction for each client IP address. open() first checks that
 * a login record is stored for the caller's IP, loads it into the shared loginDetail field, and
 * then dispatches on the URI to a handler. Nearly every handler reloads the open transaction from
 * the serialized string kept in appConfigs under "transaction_rsell_open_<ip>", changes it or its
 * cart rows, and finishes through updateView. updateView saves the transaction to the database,
 * writes it back under that key and returns it with its cart rows as JSON. Cash payment writes an
 * outgoing cashflow record and marks the transaction OK; closing then either starts a fresh
 * transaction or restores one parked under "transaction_rsell_temp_<ip>".
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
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
 * One instance holds the device-wide settings objects, and loginDetail is replaced on each open()
 * call that finds a login. Public handlers called directly rather than through open() therefore
 * stamp operator fields from whatever login was loaded last.
 */
public class RsellController {
    public Context mContext;
    AppConfigs appConfigs;
    AppSettings appSettings;
    /**
     * Stays an empty StoreConfig unless the constructor finds a stored "store_config" value.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Empty until open() finds a stored login for the requesting IP.
     */
    LoginDetail loginDetail = new LoginDetail();

    public RsellController(Context c) {
        mContext = c;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // The literal "false" default marks a missing setting, so a stored config string replaces
        // the empty StoreConfig only when one exists.
        String strStoreConfig = appConfigs.getString("store_config", "false");
        if (!strStoreConfig.equals("false")) {
            storeConfig = new StoreConfig(strStoreConfig);
        }
    }

    /**
     * Returns null when no login is stored for the caller's IP, or when the URI matches none of
     * the routes, and the caller must handle that null. Each route is tested with its own if
     * rather than else-if, but the URIs are distinct literals, so at most one branch runs. Any
     * parameter missing from the request reaches the handlers as an empty string through
     * getParamValue.
     */
    public Response open(String uri, Properties parms) {
        Response response = null;
        // The IP comes from the request parameters, so both the login lookup and every per-client
        // appConfigs key depend on the value the request layer puts there.
        String ipAddress = getParamValue(parms, "ipAddress");
        String strLoginDetail = appSettings.getString("login_detail_" + ipAddress, "false");
        if (!strLoginDetail.equals("false")) {
            // loginDetail is set before any handler runs, so operator fields written by the
            // handlers come from this caller's login.
            loginDetail = new LoginDetail(strLoginDetail);
            // transaction_load uses the one-argument openTransaction, which creates or renumbers
            // the open transaction when it needs to.
            if (uri.equals("/rsell/transaction_load/")) {
                response = new Response("200 OK", "application/json", openTransaction(ipAddress));
            }
            if (uri.equals("/rsell/transaction_open/")) {
                String transactionUxId = getParamValue(parms, "transaction_uxid");
                response = new Response("200 OK", "application/json", openTransaction(ipAddress, transactionUxId));
            }
            if (uri.equals("/rsell/transaction_close/")) {
                response = new Response("200 OK", "application/json", transactionClose(ipAddress));
            }
            if (uri.equals("/rsell/transaction_delete/")) {
                String transactionUxId = getParamValue(parms, "transaction_uxid");
                response = new Response("200 OK", "application/json", transactionDelete(transactionUxId));
            }
            if (uri.equals("/rsell/cart_add_product/")) {
                String productUxId = getParamValue(parms, "product_uxid");
                response = new Response("200 OK", "application/json", cartAddProduct(ipAddress, productUxId));
            }
            if (uri.equals("/rsell/cart_add_barcode/")) {
                String codeProduct = getParamValue(parms, "product_code");
                response = new Response("200 OK", "application/json", cartAddBarcode(ipAddress, codeProduct));
            }
            if (uri.equals("/rsell/cart_update/")) {
                String cartUxid = getParamValue(parms, "cart_uxid");
                String cartProductName = getParamValue(parms, "cart_product_name");
                String cartProductSalePrice = getParamValue(parms, "cart_product_sale_price");
                String cartAmount = getParamValue(parms, "cart_amount");
                String cartNote = getParamValue(parms, "cart_note");

                // Builds a detached Cart that holds only the edited fields. cartUpdate copies them
                // onto the stored row it looks up by cart_uxid. Price and amount are parsed with
                // strUSDToDbl.
                Cart cart = new Cart();
                cart.setUxid(cartUxid);
                cart.setProductName(cartProductName);
                cart.setProductSalePrice(StringFunc.strUSDToDbl(cartProductSalePrice));
                cart.setAmount(StringFunc.strUSDToDbl(cartAmount));
                cart.setNote(cartNote);

                response = new Response("200 OK", "application/json", cartUpdate(ipAddress, cart));
            }
            if (uri.equals("/rsell/cart_delete/")) {
                String cartUxid = getParamValue(parms, "cart_uxid");
                response = new Response("200 OK", "application/json", cartDelete(ipAddress, cartUxid));
            }
            if (uri.equals("/rsell/customer_set/")) {
                String customerUxId = getParamValue(parms, "customer_uxid");
                response = new Response("200 OK", "application/json", customerSet(ipAddress, customerUxId));
            }
            if (uri.equals("/rsell/customer_clear/")) {
                response = new Response("200 OK", "application/json", customerClear(ipAddress));
            }
            if (uri.equals("/rsell/shipping_update/")) {
                // The whole Properties object is passed on because the handler reads eleven
                // separate shipping parameters.
                response = new Response("200 OK", "application/json", transactionShippingUpdate(ipAddress, parms));
            }
            if (uri.equals("/rsell/shipping_delete/")) {
                response = new Response("200 OK", "application/json", transactionShippingDelete(ipAddress));
            }
            if (uri.equals("/rsell/tax_update/")) {
                String taxPercent = getParamValue(parms, "tax_percent");
                response = new Response("200 OK", "application/json", transactionTaxUpdate(ipAddress, taxPercent));
            }
            if (uri.equals("/rsell/tax_delete/")) {
                response = new Response("200 OK", "application/json", transactionTaxDelete(ipAddress));
            }
            if (uri.equals("/rsell/draft_save/")) {
                String draftName = getParamValue(parms, "draft_name");
                response = new Response("200 OK", "application/json", draftSave(ipAddress, draftName));
            }
            if (uri.equals("/rsell/pay_tunai_save/")) {
                // cash_cashbox_uxid selects the cashbox the refund is paid from, and
                // cash_date_start becomes the transaction's timestamp.
                String chasCashboxUxId = getParamValue(parms, "cash_cashbox_uxid");
                String strCashPay = getParamValue(parms, "cash_pay");
                String strDateStart = getParamValue(parms, "cash_date_start");
                response = new Response("200 OK", "application/json", payTunaiSave(ipAddress, chasCashboxUxId, strCashPay, strDateStart));
            }
            if (uri.equals("/rsell/date_update/")) {
                String transDate = getParamValue(parms, "transaction_date");
                response = new Response("200 OK", "application/json", dateUpdate(ipAddress, transDate));
            }
        }
        return response;
    }

    /**
     * Turns an absent parameter into an empty string, so handlers never receive null from
     * getProperty.
     */
    private String getParamValue(Properties parms, String paramName) {
        String paramValue = parms.getProperty(paramName);
        if (paramValue==null) paramValue = "";
        return paramValue;
    }

    /**
     * Opens the Google Drive backup screen when the transaction row count is an exact multiple of
     * "configs_backup_interval" (default 50). For example, 100 rows with an interval of 50
     * triggers it, 101 rows does not, and a count of 0 also matches. In the same case it empties
     * the excel and pdf folders under the KasirToko app directory. Only newTransaction calls this,
     * so the check runs when a transaction is closed after payment or saved as a draft.
     */
    private void checkAutoBackup() {
        int intervalBackup = appSettings.getInteger("configs_backup_interval", 50);
        boolean autoBackup = appSettings.getBoolean("configs_backup_auto", true);
        if(autoBackup) {
            TransactionDataSource src = new TransactionDataSource(mContext);
            src.open();
            int rows = src.rowCount();
            src.close();

            if ((rows % intervalBackup) == 0) {
                Intent backup = new Intent(mContext, GoogleDriveBackupActivity.class);
                // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                // context that is not an Activity; without it such a call throws.
                backup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(backup);

                AppDir dirPDF = new AppDir("KasirToko");
                dirPDF.emptyAllFileAtDir("excel");
                dirPDF.emptyAllFileAtDir("pdf");
            }
        }
    }

    /**
     * Adds the product with the given uxid to the open transaction's cart, using the product
     * record that infoByUxidMarkUp returns. If no transaction is stored for the IP, a blank
     * Transaction is used, and updateView then saves it and makes it the open one. For an unknown
     * uxid it returns an ERROR status with a message, and because updateView is not reached,
     * nothing is saved or written back.
     */
    public String cartAddProduct(String ipAddress, String productUxid) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        // The existence flag, not the returned Product, decides which branch runs.
        boolean productExists = productDataSource.existsByUxid(productUxid);
        Product product = productDataSource.infoByUxidMarkUp(productUxid);
        productDataSource.close();
        JSONObject jsonMessage = new JSONObject();

        if (productExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // The cart row is linked to the transaction as it was loaded from appConfigs, before
            // updateView saves that transaction again.
            cartDataSource.add(transaction, product);
            cartDataSource.close();
            return updateView(ipAddress, transaction);
        } else {
            try {
                jsonMessage.put("status", "ERROR");
                jsonMessage.put("message", "Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonMessage.toString();
        }
    }

    /**
     * Same flow as cartAddProduct, but the lookup is by product code, and the success reply goes
     * through the three-argument updateView, so it also carries status OK and a message.
     */
    public String cartAddBarcode(String ipAddress, String productCode) {
        // Upper-cases the code before lookup, so an entry typed as "ab12" is looked up as "AB12".
        productCode = productCode.toUpperCase();

        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByCode(productCode);
        Product product = productDataSource.infoByCodeMarkUp(productCode);
        productDataSource.close();
        JSONObject jsonMessage = new JSONObject();

        if (productExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.add(transaction, product);
            cartDataSource.close();
            return updateView(ipAddress, transaction, "Berhasil menambahkan produk ke daftar retur");
        } else {
            try {
                jsonMessage.put("status", "ERROR");
                jsonMessage.put("message", "Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonMessage.toString();
        }
    }

    /**
     * Loads or creates this IP's open transaction and makes sure it is typed RSELL and carries a
     * return number. A number is taken from getRsellNumber, using the prefix stored in
     * "RSELL_cfg_prefix" (default "RS"), when the stored transaction has no number or a number
     * that does not contain that prefix. Operator fields are stamped from loginDetail only when a
     * new number is assigned, so a transaction that keeps its number also keeps its original
     * operator.
     */
    private String openTransaction(String ipAddress) {
        Transaction transaction = new Transaction();

        String rsellCfgPrefixNumber =appConfigs.getString("RSELL_cfg_prefix", "RS");
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");

        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
            transaction.setType("RSELL");

            if (TextUtils.isEmpty(transaction.getNumber())) {
                transaction.setNumber(appConfigs.getRsellNumber(rsellCfgPrefixNumber));
                transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                transaction.setOperatorRealname(loginDetail.getOperatorRealname());
            } else {
                // The test is contains, not startsWith. With prefix "RS", a number that has "RS"
                // anywhere in it is kept as it is.
                boolean numberExists = transaction.getNumber().contains(rsellCfgPrefixNumber);
                if (!numberExists) {
                    transaction.setNumber(appConfigs.getRsellNumber(rsellCfgPrefixNumber));
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());
                }
            }
        } else {
            // No transaction is stored for this IP, so a fresh one is built with a new number and
            // the current operator.
            transaction = new Transaction();
            transaction.setType("RSELL");
            transaction.setNumber(appConfigs.getRsellNumber(rsellCfgPrefixNumber));
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        return updateView(ipAddress, transaction);
    }

    /**
     * Switches this IP's open transaction to one stored in the database, such as a saved draft. If
     * the uxid exists, the current open transaction is first parked under
     * "transaction_rsell_temp_<ip>" when its status is TEMP, so that newTransaction can restore it
     * later. The stored transaction then replaces it. An unknown uxid leaves the current
     * transaction in place, and updateView saves whichever transaction results and makes it the
     * open one.
     */
    public String openTransaction(String ipAddress, String transactionUxid) {
        Transaction transaction = new Transaction();

        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
            transaction.setType("RSELL");
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        if (transactionDataSource.existsByUxid(transactionUxid)) {
            // Only TEMP transactions are parked. A DRAFT is already saved to the database and can
            // be reopened by uxid, and an OK one is finished.
            if (transaction.getStatus().equals("TEMP")) {
                appConfigs.saveString("transaction_rsell_temp_" + ipAddress, transaction.getString());
            }
            transaction = transactionDataSource.infoByUxid(transactionUxid);
        }
        transactionDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Starts the next transaction for an IP. It restores the one parked under the temp key if
     * there is one, and otherwise creates a fresh RSELL transaction with a new number and the
     * current operator. The temp key is deleted in either case, so a parked transaction is
     * restored only once. The auto-backup check runs before updateView saves the new transaction.
     */
    public String newTransaction(String ipAddress) {
        Transaction transaction = new Transaction();

        String rsellCfgPrefixNumber =appConfigs.getString("RSELL_cfg_prefix", "RS");
        String strTempTransaction = appConfigs.getString("transaction_rsell_temp_" + ipAddress, "");
        if (!TextUtils.isEmpty(strTempTransaction)) {
            // A restored transaction keeps its own type, number and operator; nothing is
            // reassigned here.
            transaction = new Transaction(strTempTransaction);
        } else {
            transaction = new Transaction();
            transaction.setType("RSELL");
            transaction.setNumber(appConfigs.getRsellNumber(rsellCfgPrefixNumber));
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }
        appConfigs.delete("transaction_rsell_temp_" + ipAddress);

        checkAutoBackup();
        return updateView(ipAddress, transaction);
    }

    /**
     * Unless the open transaction is already paid (status OK), clears its customer and shipping
     * fields, sets shipping cost and tax to 0 and deletes every cart row that belongs to its uxid.
     * The transaction itself stays open with the same uxid and number, and updateView saves it
     * back. An OK transaction is returned unchanged.
     */
    public String cancelTransaction(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        if (!transaction.getStatus().equals("OK")) {
            transaction.setCustomerUxid("");
            transaction.setCustomerRealname("");
            transaction.setCustomerCode("");
            transaction.setCustomerPhone("");
            transaction.setCustomerCompany("");
            transaction.setCustomerEmail("");
            transaction.setCustomerAddress1("");
            transaction.setCustomerAddress2("");
            transaction.setCustomerAddress3("");
            transaction.setCustomerAddress4("");
            transaction.setCustomerAddress5("");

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
            cartDataSource.deleteByTransactionUxid(transaction.getUxid());
            cartDataSource.close();
        }
        return updateView(ipAddress, transaction);
    }

    /**
     * Copies the chosen customer's details onto the open transaction and then mirrors them into
     * the shipping fields, overwriting any shipping details entered earlier. Shipping code and
     * shipping cost are not changed by this copy.
     */
    public String customerSet(String ipAddress, String customerUxId) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        Customer customer = customerDataSource.infoByUxid(customerUxId);
        customerDataSource.close();

        transaction.setCustomerUxid(customer.getUxid());
        transaction.setCustomerRealname(customer.getRealname());
        transaction.setCustomerCode(customer.getCode());
        transaction.setCustomerPhone(customer.getPhone());
        transaction.setCustomerCompany(customer.getCompany());
        transaction.setCustomerEmail(customer.getEmail());
        transaction.setCustomerAddress1(customer.getAddress1());
        transaction.setCustomerAddress2(customer.getAddress2());
        transaction.setCustomerAddress3(customer.getAddress3());
        transaction.setCustomerAddress4(customer.getAddress4());
        transaction.setCustomerAddress5(customer.getAddress5());

        // The shipping values are read back from the transaction fields just set, so they equal
        // the customer's values.
        transaction.setShippingRealname(transaction.getCustomerRealname());
        transaction.setShippingPhone(transaction.getCustomerPhone());
        transaction.setShippingCompany(transaction.getCustomerCompany());
        transaction.setShippingEmail(transaction.getCustomerEmail());
        transaction.setShippingAddress1(transaction.getCustomerAddress1());
        transaction.setShippingAddress2(transaction.getCustomerAddress2());
        transaction.setShippingAddress3(transaction.getCustomerAddress3());
        transaction.setShippingAddress4(transaction.getCustomerAddress4());
        transaction.setShippingAddress5(transaction.getCustomerAddress5());

        return updateView(ipAddress, transaction);
    }

    /**
     * Blanks every customer field and then runs the same customer-to-shipping copy as customerSet.
     * Shipping code and shipping cost keep their current values.
     */
    public String customerClear(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        transaction.setCustomerUxid("");
        transaction.setCustomerRealname("");
        transaction.setCustomerCode("");
        transaction.setCustomerPhone("");
        transaction.setCustomerCompany("");
        transaction.setCustomerEmail("");
        transaction.setCustomerAddress1("");
        transaction.setCustomerAddress2("");
        transaction.setCustomerAddress3("");
        transaction.setCustomerAddress4("");
        transaction.setCustomerAddress5("");

        // The customer fields were emptied just above, so these copies empty the matching shipping
        // fields.
        transaction.setShippingRealname(transaction.getCustomerRealname());
        transaction.setShippingPhone(transaction.getCustomerPhone());
        transaction.setShippingCompany(transaction.getCustomerCompany());
        transaction.setShippingEmail(transaction.getCustomerEmail());
        transaction.setShippingAddress1(transaction.getCustomerAddress1());
        transaction.setShippingAddress2(transaction.getCustomerAddress2());
        transaction.setShippingAddress3(transaction.getCustomerAddress3());
        transaction.setShippingAddress4(transaction.getCustomerAddress4());
        transaction.setShippingAddress5(transaction.getCustomerAddress5());
        return updateView(ipAddress, transaction);
    }

    /**
     * Overwrites all ten shipping text fields and the shipping cost from the request. Any text
     * parameter left out of the request blanks its field, because getParamValue supplies an empty
     * string.
     */
    public String transactionShippingUpdate(String ipAddress, Properties parms) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        String shippingRealName = getParamValue(parms, "shipping_realname");
        String shippingCode = getParamValue(parms, "shipping_code");
        String shippingPhone = getParamValue(parms, "shipping_phone");
        String shippingCompany = getParamValue(parms, "shipping_company");
        String shippingEmail = getParamValue(parms, "shipping_email");
        String shippingAddress1 = getParamValue(parms, "shipping_address1");
        String shippingAddress2 = getParamValue(parms, "shipping_address2");
        String shippingAddress3 = getParamValue(parms, "shipping_address3");
        String shippingAddress4 = getParamValue(parms, "shipping_address4");
        String shippingAddress5 = getParamValue(parms, "shipping_address5");
        String shippingCost = getParamValue(parms, "shipping_cost");

        transaction.setShippingRealname(shippingRealName);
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

    /**
     * Resets only the shipping cost to 0; the shipping name and address fields are kept.
     */
    public String transactionShippingDelete(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        transaction.setShippingCost(0);
        return updateView(ipAddress, transaction);
    }

    /**
     * Parses the tax percent with strUSDToDbl, the same parser this class uses for money values.
     */
    public String transactionTaxUpdate(String ipAddress, String taxPercent) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        transaction.setTaxPercent(StringFunc.strUSDToDbl(taxPercent));
        return updateView(ipAddress, transaction);
    }

    /**
     * Sets the tax to 0 and saves through updateView.
     */
    public String transactionTaxDelete(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }
        transaction.setTaxPercent(0);
        return updateView(ipAddress, transaction);
    }

    /**
     * Marks the open transaction DRAFT under the given name, saves it, then hands over to
     * newTransaction so the IP gets either its parked transaction or a fresh one. The draft can be
     * reopened later through transaction_open. The reply describes the next transaction, not the
     * draft.
     */
    public String draftSave(String ipAddress, String draftName) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        transaction.setDraftName(draftName);
        transaction.setStatus("DRAFT");

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // The explicit save is needed because newTransaction never saves the outgoing transaction;
        // it only replaces the open key through updateView.
        transactionDataSource.save(transaction);
        transactionDataSource.close();

        return newTransaction(ipAddress);
    }

    /**
     * Settles the open return in cash from a cashbox. It first requires the cash amount to be at
     * least the transaction total, then requires the cashbox to exist, and returns an ERROR with a
     * message at the first check that fails. When both checks pass and the transaction is not yet
     * OK, it records the payment, marks the transaction OK, stamps the operator, writes one OUT
     * cashflow for the total and saves. An already-OK transaction skips this step and is only
     * passed to updateView.
     */
    public String payTunaiSave(String ipAddress, String cashboxUxid, String cashPay, String dateStart) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean cashboxExists = cashboxDataSource.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashboxUxid);
        cashboxDataSource.close();
        JSONObject jsonMessage = new JSONObject();

        // The timestamp from cash_date_start is set before the checks, so it is kept only on paths
        // that reach updateView, including the already-OK path; the error returns discard it.
        transaction.setTimestamp(TimeFunc.getTimestampFromDate(dateStart));

        double pay = StringFunc.strUSDToDbl(cashPay);

        // Example: with a total of 150000, a cash_pay of 200000 passes, while 100000 returns the
        // error.
        if (pay >= transaction.getTotal()) {
            if (cashboxExists) {
                if (!transaction.getStatus().equals("OK")) {
                    transaction.setCashPay(pay);
                    transaction.setStatus("OK");
                    // Sets the same date-fixed flag that dateUpdate sets when a date is chosen
                    // explicitly.
                    transaction.setDateFixed("1");
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                    Cashflow cashflow = new Cashflow();
                    cashflow.setType(transaction.getType());
                    // Recorded as money leaving the cashbox, with an in value of 0. out and value
                    // are the transaction total, not the cash handed over, so the 150000 total
                    // above with 200000 paid records 150000.
                    cashflow.setFlow("OUT");
                    cashflow.setCashboxUxid(cashbox.getUxid());
                    cashflow.setCashboxName(cashbox.getName());
                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                    cashflow.setDetail("Retur penjualan");
                    cashflow.setReferenceUxid(transaction.getUxid());
                    cashflow.setIn(0);
                    cashflow.setOut(transaction.getTotal());
                    cashflow.setValue(transaction.getTotal());
                    cashflow.setDay(transaction.getDay());
                    cashflow.setMonth(transaction.getMonth());
                    cashflow.setYear(transaction.getYear());
                    cashflow.setDate(transaction.getDate());
                    cashflow.setTimestamp(transaction.getTimestamp());

                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();
                    // The reference uxid check keeps at most one cashflow for each transaction,
                    // even if the payment request is repeated.
                    if (!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid())) {
                        cashflowDataSource.save(cashflow);
                    }
                    cashflowDataSource.close();

                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                    transactionDataSource.open();
                    // The object returned by save replaces the local one, so updateView serializes
                    // that object.
                    transaction = transactionDataSource.save(transaction);
                    transactionDataSource.close();
                }
                return updateView(ipAddress, transaction);
            } else {
                try {
                    jsonMessage.put("status", "ERROR");
                    jsonMessage.put("message", "Cashbox tidak ditemukan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonMessage.toString();
            }
        } else {
            try {
                jsonMessage.put("status", "ERROR");
                jsonMessage.put("message", "Nilai uang tunai harus lebih besar atau sama dengan total transaksi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonMessage.toString();
        }
    }

    /**
     * A paid (OK) transaction is finished, and newTransaction moves on to the next one. Any other
     * transaction is cancelled in place: its cart, customer, shipping and tax are cleared, but it
     * stays open.
     */
    public String transactionClose(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        if (transaction.getStatus().equals("OK")) {
            return newTransaction(ipAddress);
        } else {
            return cancelTransaction(ipAddress);
        }
    }

    /**
     * Deletes a stored transaction by uxid without reference to any IP or open key, and it always
     * reports status OK. The reply does not depend on whether a row matched. Open-transaction keys
     * in appConfigs are not touched here.
     */
    private String transactionDelete(String transactionUxid) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transactionDataSource.deleteByUxid(transactionUxid);
        transactionDataSource.close();

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("status", "OK");
            jsonMessage.put("message", "Berhasil menghapus transaction");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * Sets the open transaction's timestamp from transaction_date, sets the date-fixed flag and
     * saves through updateView.
     */
    public String dateUpdate(String ipAddress, String transDate) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }
        transaction.setTimestamp(TimeFunc.getTimestampFromDate(transDate));
        transaction.setDateFixed("1");
        return updateView(ipAddress, transaction);

    }

    /**
     * Copies the open transaction and its cart rows into the shared "transaction" and "carts"
     * config keys, then broadcasts a PRINT / TRANSACTION message for a receiver to act on. The
     * keys are written before the message is sent, so they already hold this transaction when the
     * message goes out. The keys are not tied to an IP, so each call overwrites what the previous
     * one wrote. No message is sent when the total is 0 or less, although the keys are still
     * written. open() has no route that calls this method.
     */
    public void transactionPrint(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        appConfigs.saveString("transaction", transaction.getString());
        JSONArray cartsArray = new JSONArray();
        for (int a = 0; a < carts.size(); a++) {
            cartsArray.put(carts.get(a).toJSON());
        }
        appConfigs.saveString("carts", cartsArray.toString());

        if (transaction.getTotal() > 0) {
            AppMessage eventMessage = new AppMessage();
            eventMessage.setType("PRINT");
            eventMessage.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(eventMessage);
        }
    }

    /**
     * Same steps as transactionPrint, but the broadcast type is EXCEL, so a receiver can export
     * the data instead of printing it.
     */
    public void transactionExcel(String ipAddress) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        appConfigs.saveString("transaction", transaction.getString());
        JSONArray cartsArray = new JSONArray();
        for (int a = 0; a < carts.size(); a++) {
            cartsArray.put(carts.get(a).toJSON());
        }
        appConfigs.saveString("carts", cartsArray.toString());

        if (transaction.getTotal() > 0) {
            AppMessage eventMessage = new AppMessage();
            eventMessage.setType("EXCEL");
            eventMessage.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(eventMessage);
        }
    }

    /**
     * Loads the stored cart row by uxid and overwrites its name, sale price, amount and note with
     * the values sent in the request. The open transaction is loaded only so that updateView can
     * re-save it and return it with the refreshed cart list.
     */
    private String cartUpdate(String ipAddress, Cart cart) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        Cart cartSave = cartDataSource.infoByUxid(cart.getUxid());

        // Less-than or greater-than together means the prices differ. For example, a stored 10000
        // with a new 12000 sets the change flag; an unchanged price leaves the flag as it was.
        if ((cart.getProductSalePrice() < cartSave.getProductSalePrice()) || (cart.getProductSalePrice() > cartSave.getProductSalePrice())) {
            // The flag is only ever set to "1" here, so once a price has changed the row stays
            // flagged after later edits.
            cartSave.setChange("1");
        }

        cartSave.setProductName(cart.getProductName());
        cartSave.setProductSalePrice(cart.getProductSalePrice());
        cartSave.setAmount(cart.getAmount());
        cartSave.setNote(cart.getNote());
        cartDataSource.save(cartSave);
        cartDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Deletes the cart row by its uxid alone. The open transaction is loaded only to build the
     * reply.
     */
    private String cartDelete(String ipAddress, String cartUxid) {
        Transaction transaction = new Transaction();
        String strOpenTransaction = appConfigs.getString("transaction_rsell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(strOpenTransaction)) {
            transaction = new Transaction(strOpenTransaction);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        cartDataSource.deleteByUxid(cartUxid);
        cartDataSource.close();

        return updateView(ipAddress, transaction);
    }

    /**
     * Shared last step for most handlers. It saves the transaction and uses the object that save
     * returns from then on, lists that transaction's cart rows by uxid, stores the transaction
     * string back under the IP's open key and returns an object with "transaction" and "carts".
     * Saving comes first so the cart lookup, the stored key and the reply all use the object that
     * save returned.
     */
    private String updateView(String ipAddress, Transaction transaction) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // This write is what makes the transaction the open one for this IP; every later handler
        // reads it back from this key.
        appConfigs.saveString("transaction_rsell_open_" + ipAddress, transaction.getString());

        JSONArray jsonCarts = new JSONArray();
        for (int a = 0; a < carts.size(); a++) {
            jsonCarts.put(carts.get(a).toJSON());
        }
        JSONObject message = new JSONObject();
        // A JSONException is only printed, so the reply can lack the fields that were not added
        // before the failure.
        try {
            message.put("transaction", transaction.toJSON());
            message.put("carts", jsonCarts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message.toString();
    }

    /**
     * Same steps as the two-argument updateView, but the reply also carries status OK and the
     * given message; cartAddBarcode is the only caller.
     */
    private String updateView(String ipAddress, Transaction transaction, String infoMessage) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        appConfigs.saveString("transaction_rsell_open_" + ipAddress, transaction.getString());

        JSONArray jsonCarts = new JSONArray();
        for (int a = 0; a < carts.size(); a++) {
            jsonCarts.put(carts.get(a).toJSON());
        }
        JSONObject message = new JSONObject();
        try {
            message.put("status", "OK");
            message.put("message", infoMessage);
            message.put("transaction", transaction.toJSON());
            message.put("carts", jsonCarts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message.toString();
    }
}
