/*
 * Handles the print requests of the app's server. open matches the request path, reads the
 * transaction_uxid parameter and hands it to one print method, which loads the transaction from
 * TransactionDataSource and returns a JSON status string wrapped in a 200 OK Response. The
 * printing itself is not done here. Each method writes what is to be printed into AppSettings,
 * either the transaction and its carts or a prebuilt text block under PRINT_DATA, and then sends
 * an AppMessage of type PRINT whose name picks the document kind. The store details loaded once in
 * the constructor are used only by the address label.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintController {

    public Context mContext;
    AppSettings appSettings;
    AppConfigs appConfigs;
    /**
     * Replaced in the constructor only when a store_config entry exists; otherwise printAlamat
     * reads the sender details from this default instance.
     */
    StoreConfig storeConfig = new StoreConfig();

    public PrintController(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // The default "false" marks a missing entry; any other string goes to the StoreConfig JSON
        // constructor. This runs once per instance, so a later change to store_config is not seen
        // by an existing controller.
        String json_store_config = appConfigs.getString("store_config", "false");
        if (!json_store_config.equals("false")) {
            storeConfig = new StoreConfig(json_store_config);
        }
    }

    /**
     * Routes by exact path match, trailing slash included. The paths are distinct, so at most one
     * branch sets resp. An unknown path, or one without the trailing slash such as "/print/struk",
     * leaves resp null, and null is returned. Every matched path answers 200 OK even when the JSON
     * body reports status ERROR, so callers must read the body's status field.
     */
    public Response open(String uri, Properties parms) {
        Response resp = null;
        String ipAddress = getParamValue(parms, "ipAddress");
        if (uri.equals("/print/transaction/")) {
            // A missing transaction_uxid becomes an empty string through getParamValue, and that
            // empty string is what the lookup receives.
            String transaction_uxid = getParamValue(parms, "transaction_uxid");
            resp = new Response ("200 OK",
                    "application/json",
                    printTransaction(transaction_uxid));
        }

        if (uri.equals("/print/struk/")) {
            String transaction_uxid = getParamValue(parms, "transaction_uxid");
            resp = new Response ("200 OK",
                    "application/json",
                    printStruk(transaction_uxid));
        }

        if (uri.equals("/print/invoice/")) {
            String transaction_uxid = getParamValue(parms, "transaction_uxid");
            resp = new Response ("200 OK",
                    "application/json",
                    printInvoice(transaction_uxid));
        }

        if (uri.equals("/print/surat_jalan/")) {
            String transaction_uxid = getParamValue(parms, "transaction_uxid");
            resp = new Response ("200 OK",
                    "application/json",
                    printSuratJalan(transaction_uxid));
        }

        if (uri.equals("/print/alamat/")) {
            String transaction_uxid = getParamValue(parms, "transaction_uxid");
            resp = new Response ("200 OK",
                    "application/json",
                    printAlamat(transaction_uxid));
        }

        return resp;
    }

    /**
     * Decides whether to queue a transaction print. With the sw_print_receipt_temp_enable setting
     * on, which is also its value when unset, the transaction is queued whatever its status. With
     * it off, only a transaction whose status is exactly "OK" is queued; any other status returns
     * status ERROR asking the user to save the transaction first. printStruk and printInvoice
     * follow the same steps and differ only in the message name sent.
     */
    private String printTransaction(String transaction_uxid) {
        AppSettings appSettings = new AppSettings(mContext);
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        // Opened and closed around the single lookup, so no database handle stays open while
        // settings are written and the message is sent.
        transactionDataSource.open();
        Transaction transaction = transactionDataSource.infoByUxid(transaction_uxid);
        transactionDataSource.close();

        // The default true means a device that never set the switch takes this first branch and
        // skips the status check.
        Boolean withPrintPreview = appSettings.getBoolean("sw_print_receipt_temp_enable", true);
        if (withPrintPreview) {
            // The transaction is stored under the "transaction" key before the message goes out.
            // The AppMessage below carries only a type and a name, so these settings entries are
            // the data that accompany it.
            appSettings.saveString("transaction", transaction.getString());

            //Get CART(s)
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // Every cart of this transaction is converted with Cart.toJSON in list order and
            // stored as one JSON array string under "carts"; a transaction with no carts stores
            // "[]".
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
            cartDataSource.close();

            JSONArray jsonCarts = new JSONArray();
            for (int i = 0; i < carts.size(); i++) {
                Cart cart = carts.get(i);
                jsonCarts.put(cart.toJSON());
            }
            appSettings.saveString("carts", jsonCarts.toString());
            // The PRINT message is sent only for a positive total. With a total of 0 the
            // transaction and carts are still written to settings and the method still returns
            // status OK, but no message is sent.
            if (transaction.getTotal() > 0) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType("PRINT");
                appMessage.setName("TRANSACTION");
                AppMessageSender appMessageSender = new AppMessageSender(mContext);
                appMessageSender.send(appMessage);
            }

            // The catch only prints the stack trace, so a failed put would leave that key out of
            // the body rather than make the method fail.
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "OK");
                returnObj.put("message", "Perintah print telah dikirim");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        // Reached only when the preview switch is off. getStatus is compared exactly, so "ok" or
        // "OK " fall through to the error response.
        if (transaction.getStatus().equals("OK")) {
            appSettings.saveString("transaction", transaction.getString());

            //Get CART(s)
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
            cartDataSource.close();

            JSONArray jsonCarts = new JSONArray();
            for (int i = 0; i < carts.size(); i++) {
                Cart cart = carts.get(i);
                jsonCarts.put(cart.toJSON());
            }
            appSettings.saveString("carts", jsonCarts.toString());
            if (transaction.getTotal() > 0) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType("PRINT");
                appMessage.setName("TRANSACTION");
                AppMessageSender appMessageSender = new AppMessageSender(mContext);
                appMessageSender.send(appMessage);
            }

            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "OK");
                returnObj.put("message", "Perintah print telah dikirim");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        // Returned when preview is off and the status is not "OK"; on this path nothing is written
        // to settings and no message is sent.
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "ERROR");
            returnObj.put("message", "Silahkan simpan dulu transaksinya");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Same decision rules and settings writes as printTransaction; the only difference is the
     * message name STRUK at both send points.
     */
    private String printStruk(String transaction_uxid) {

        AppSettings appSettings = new AppSettings(mContext);
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transaction = transactionDataSource.infoByUxid(transaction_uxid);
        transactionDataSource.close();

        Boolean withPrintPreview = appSettings.getBoolean("sw_print_receipt_temp_enable", true);
        if (withPrintPreview) {
            appSettings.saveString("transaction", transaction.getString());

            //Get CART(s)
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
            cartDataSource.close();

            JSONArray jsonCarts = new JSONArray();
            for (int i = 0; i < carts.size(); i++) {
                Cart cart = carts.get(i);
                jsonCarts.put(cart.toJSON());
            }
            appSettings.saveString("carts", jsonCarts.toString());
            if (transaction.getTotal() > 0) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType("PRINT");
                appMessage.setName("STRUK");
                AppMessageSender appMessageSender = new AppMessageSender(mContext);
                appMessageSender.send(appMessage);
            }

            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "OK");
                returnObj.put("message", "Perintah print telah dikirim");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        if (transaction.getStatus().equals("OK")) {
            appSettings.saveString("transaction", transaction.getString());

            //Get CART(s)
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
            cartDataSource.close();

            JSONArray jsonCarts = new JSONArray();
            for (int i = 0; i < carts.size(); i++) {
                Cart cart = carts.get(i);
                jsonCarts.put(cart.toJSON());
            }
            appSettings.saveString("carts", jsonCarts.toString());
            if (transaction.getTotal() > 0) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType("PRINT");
                appMessage.setName("STRUK");
                AppMessageSender appMessageSender = new AppMessageSender(mContext);
                appMessageSender.send(appMessage);
            }

            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "OK");
                returnObj.put("message", "Perintah print telah dikirim");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "ERROR");
            returnObj.put("message", "Silahkan simpan dulu transaksinya");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Same decision rules and settings writes as printTransaction; the message name sent is
     * INVOICE.
     */
    private String printInvoice(String transaction_uxid) {
        AppSettings appSettings = new AppSettings(mContext);
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transaction = transactionDataSource.infoByUxid(transaction_uxid);
        transactionDataSource.close();

        Boolean withPrintPreview = appSettings.getBoolean("sw_print_receipt_temp_enable", true);
        if (withPrintPreview) {
            appSettings.saveString("transaction", transaction.getString());

            //Get CART(s)
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
            cartDataSource.close();

            JSONArray jsonCarts = new JSONArray();
            for (int i = 0; i < carts.size(); i++) {
                Cart cart = carts.get(i);
                jsonCarts.put(cart.toJSON());
            }
            appSettings.saveString("carts", jsonCarts.toString());
            if (transaction.getTotal() > 0) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType("PRINT");
                appMessage.setName("INVOICE");
                AppMessageSender appMessageSender = new AppMessageSender(mContext);
                appMessageSender.send(appMessage);
            }

            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "OK");
                returnObj.put("message", "Perintah print telah dikirim");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        if (transaction.getStatus().equals("OK")) {
            appSettings.saveString("transaction", transaction.getString());

            //Get CART(s)
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
            cartDataSource.close();

            JSONArray jsonCarts = new JSONArray();
            for (int i = 0; i < carts.size(); i++) {
                Cart cart = carts.get(i);
                jsonCarts.put(cart.toJSON());
            }
            appSettings.saveString("carts", jsonCarts.toString());
            if (transaction.getTotal() > 0) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType("PRINT");
                appMessage.setName("INVOICE");
                AppMessageSender appMessageSender = new AppMessageSender(mContext);
                appMessageSender.send(appMessage);
            }

            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("status", "OK");
                returnObj.put("message", "Perintah print telah dikirim");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnObj.toString();
        }

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "ERROR");
            returnObj.put("message", "Silahkan simpan dulu transaksinya");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Unlike the three methods above, this one checks neither the preview switch nor the
     * transaction status. The transaction and carts are always written to settings, and a
     * SURAT_JALAN message follows when the total is positive. The response is always status OK,
     * including for a zero total where nothing is sent.
     */
    private String printSuratJalan(String transaction_uxid) {
        AppSettings appSettings = new AppSettings(mContext);
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transaction = transactionDataSource.infoByUxid(transaction_uxid);
        transactionDataSource.close();

        appSettings.saveString("transaction", transaction.getString());

        //Get CART(s)
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction_uxid);
        cartDataSource.close();

        JSONArray jsonCarts = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);
            jsonCarts.put(cart.toJSON());
        }
        appSettings.saveString("carts", jsonCarts.toString());
        if (transaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("PRINT");
            appMessage.setName("SURAT_JALAN");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "OK");
            returnObj.put("message", "Perintah print telah dikirim");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Builds the full address label text here: a recipient block from the transaction's shipping
     * fields, a sender block from storeConfig, an optional footer credit and trailing blank lines,
     * each ended with a newline. The text is stored under PRINT_DATA and announced with a PRINT
     * message named DATA. That message is sent regardless of total or status.
     */
    private String printAlamat(String transaction_uxid) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transaction = transactionDataSource.infoByUxid(transaction_uxid);
        transactionDataSource.close();

        // Line width in characters for the separators and centering, read through the field
        // appSettings; 32 is used when printDigit was never set.
        int printDigit = appSettings.getInteger("printDigit", 32);
        StringBuilder printData = new StringBuilder();
        printData.append(PrintUtils.doubleLine(printDigit) + "\n");
        printData.append("KEPADA : " + "\n");
        // Name and company are always joined with a space, so an empty company leaves a trailing
        // space, and two empty fields print a line holding a single space.
        String personName = transaction.getShippingRealname() + " " + transaction.getShippingCompany();
        printData.append(personName + "\n");
        // Each shipping address line, phone and email is added only when TextUtils.isEmpty is
        // false, which treats null and "" alike, so blank fields leave no empty lines.
        if (!TextUtils.isEmpty(transaction.getShippingAddress1())) {
            printData.append(transaction.getShippingAddress1() + "\n");
        }
        if (!TextUtils.isEmpty(transaction.getShippingAddress2())) {
            printData.append(transaction.getShippingAddress2() + "\n");
        }
        if (!TextUtils.isEmpty(transaction.getShippingAddress3())) {
            printData.append(transaction.getShippingAddress3() + "\n");
        }
        if (!TextUtils.isEmpty(transaction.getShippingAddress4())) {
            printData.append(transaction.getShippingAddress4() + "\n");
        }
        if (!TextUtils.isEmpty(transaction.getShippingAddress5())) {
            printData.append(transaction.getShippingAddress5() + "\n");
        }
        if (!TextUtils.isEmpty(transaction.getShippingPhone())) {
            String phone = "Telp. " + transaction.getShippingPhone();
            printData.append(phone + "\n");
        }
        if (!TextUtils.isEmpty(transaction.getShippingEmail())) {
            String email = "Email " + transaction.getShippingEmail();
            printData.append(email + "\n");
        }

        // Two separator lines in a row close the recipient block before the sender block starts.
        printData.append(PrintUtils.doubleLine(printDigit) + "\n");
        printData.append(PrintUtils.doubleLine(printDigit) + "\n");

        printData.append("PENGIRIM : " + "\n");
        printData.append(storeConfig.getStoreName() + "\n");
        if (!TextUtils.isEmpty(storeConfig.getStoreAddress1())) {
            printData.append(storeConfig.getStoreAddress1() + "\n");
            if (!TextUtils.isEmpty(storeConfig.getStoreAddress2())) {
                printData.append(storeConfig.getStoreAddress2() + "\n");
            }
            if (!TextUtils.isEmpty(storeConfig.getStoreAddress3())) {
                printData.append(storeConfig.getStoreAddress3() + "\n");
            }
            if (!TextUtils.isEmpty(storeConfig.getStoreAddress4())) {
                printData.append(storeConfig.getStoreAddress4() + "\n");
            }
            if (!TextUtils.isEmpty(storeConfig.getStoreAddress5())) {
                printData.append(storeConfig.getStoreAddress5() + "\n");
            }
        } else {
            printData.append(storeConfig.getStoreAddress() + "\n");
        }
        // Store name and phone are appended without an emptiness check, unlike the address lines.
        printData.append(storeConfig.getStorePhone() + "\n");

        printData.append(PrintUtils.doubleLine(printDigit) + "\n");

        Boolean isIAPRemoveWatermark;
        // The footer credit line is added unless iapremovewatermark is true; it defaults to false,
        // so the line appears when the setting was never saved.
        isIAPRemoveWatermark = appSettings.getBoolean("iapremovewatermark", false);
        if (!isIAPRemoveWatermark) {
            printData.append("Powered By Kasir Toko Portable" + "\n");
        }
        // Three centered single-space lines end the label.
        printData.append(PrintUtils.center(" ", printDigit) + "\n");
        printData.append(PrintUtils.center(" ", printDigit) + "\n");
        printData.append(PrintUtils.center(" ", printDigit) + "\n");

        // PRINT_DATA must be saved before the DATA message is sent, since the message itself
        // carries only its type and name.
        AppSettings mAppSettings = new AppSettings(mContext);
        mAppSettings.saveString("PRINT_DATA", printData.toString());
        AppMessage appMessage = new AppMessage();
        appMessage.setType("PRINT");
        appMessage.setName("DATA");
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(appMessage);


        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", "OK");
            returnObj.put("message", "Perintah print telah dikirim");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj.toString();
    }

    /**
     * Turns a missing parameter into an empty string so callers never get null; a parameter sent
     * with an empty value gives the same result, so the two cases cannot be told apart.
     */
    private String getParamValue(Properties parms, String paramName) {
        String ret;
        ret = parms.getProperty(paramName);
        if (ret == null)
            ret = "";

        return ret;
    }
}
