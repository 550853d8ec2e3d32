/*
 * Runs the sell screen for remote clients of the embedded server. open() checks the caller's saved
 * login for the sell right, then sends each /sell/ path to a handler that edits that client's
 * current sale. Each client's working transaction is a JSON string in AppConfigs under
 * "transaction_sell_open_" plus its IP address, and a parked sale sits under
 * "transaction_sell_temp_" plus the IP. Most handlers read that string, change the Transaction or
 * its cart rows through the data sources, and finish in updateView. updateView saves the
 * transaction, writes it back to the open slot and returns the JSON the client redraws from. The
 * payment handlers also write cashflow and receivable rows, stamped with the operator from the
 * loginDetail that open() loaded.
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
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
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
 * One instance keeps the settings readers and the login of the latest open() call as instance
 * state. Public handlers called directly, without going through open(), use whichever login open()
 * last loaded, or the blank LoginDetail built at field initialisation if open() never ran.
 */
public class SellController {
    /**
     * Used for every data source and for starting the backup activity, so it must stay valid for
     * the whole life of the controller.
     */
    public Context mContext;
    /**
     * AppSettings holds per-IP logins, the loss switch, the backup settings and the iap_status
     * value; AppConfigs holds the per-IP transaction slots and the sell number prefix.
     */
    AppSettings appSettings;
    AppConfigs appConfigs;

    /**
     * Starts as an empty StoreConfig and is replaced only when a saved store configuration exists.
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Overwritten by open() on each request. Its operator uxid, username and real name are copied
     * onto new transactions, cashflows, receivables and receivable payments.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Copied into every updateView response as "iap_status". It stays "0" unless the constructor
     * finds a stored value.
     */
    String iap_status = "0";

    /**
     * Reads the settings once. iap_status is taken only here, so a value saved after construction
     * reaches the JSON only through a new controller instance.
     */
    public SellController(Context context){
        mContext = context;

        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // The string "false" marks "no saved store configuration"; the field keeps its default
        // StoreConfig in that case.
        String configs = appConfigs.getString("store_config","false");
        if(!configs.equals("false")){
            storeConfig = new StoreConfig(configs);
        }

        iap_status = appSettings.getString("iap_status","0");
    }

    /**
     * Returns null when the IP has no saved login, when the login's sell right is not "1", or when
     * no route matches, so callers must handle a null Response. Paths are compared as exact
     * strings, trailing slash included: "/sell/cart_delete" without the slash matches nothing and
     * yields null. Every route has a distinct string, so at most one branch runs even though they
     * are plain ifs.
     */
    public Response open(String setting, Properties parms){
        Response response = null;
        // An absent ipAddress parameter becomes "" through getParamValue, and the login and
        // transaction keys are then built with an empty suffix.
        String ipAddress = getParamValue(parms,"ipAddress");

        // Logins are stored per client IP; the string "false" means none is stored, and the
        // request then falls through to the null return.
        String loginString = appSettings.getString("login_detail_"+ipAddress,"false");
        if(!loginString.equals("false")){
            // Replaces the shared loginDetail before any handler runs, so the handler stamps this
            // caller's operator on what it saves.
            loginDetail = new LoginDetail(loginString);
            if(loginDetail.getRightsSell().equals("1")){
                if(setting.equals("/sell/transaction_load/")){
                    response = new Response("200 OK","application/json",openTransaction(ipAddress));
                }
                if(setting.equals("/sell/transaction_open/")){
                    String transactionUxid = getParamValue(parms,"transaction_uxid");
                    response = new Response("200 OK","application/json",openTransaction(ipAddress,transactionUxid));
                }
                if(setting.equals("/sell/transaction_close/")){
                    response = new Response("200 OK","application/json",transactionClose(ipAddress));
                }
                if(setting.equals("/sell/transaction_delete/")){
                    String transactionUxid = getParamValue(parms,"transaction_uxid");
                    response = new Response("200 OK","application/json",transactionDelete(transactionUxid));
                }
                if(setting.equals("/sell/cart_add_piutang/")){
                    response = new Response("200 OK","application/json",cartAddPiutang(ipAddress));
                }
                if(setting.equals("/sell/cart_add_product/")){
                    String productUxid = getParamValue(parms,"product_uxid");
                    response = new Response("200 OK","application/json",cartAddProduct(ipAddress,productUxid));
                }
                if(setting.equals("/sell/cart_add_product_from_etalase/")){
                    String productUxid = getParamValue(parms,"product_uxid");
                    response = new Response("200 OK","application/json",cartAddProductFromEtalase(ipAddress,productUxid));
                }
                if(setting.equals("/sell/cart_add_barcode/")){
                    String productCode = getParamValue(parms,"product_code");
                    response = new Response("200 OK","application/json",cartAddBarcode(ipAddress,productCode));
                }
                if(setting.equals("/sell/cart_update/")){
                    String cartUxid = getParamValue(parms,"cart_uxid");
                    String productName = getParamValue(parms,"cart_product_name");
                    String price = getParamValue(parms,"cart_product_sale_price");
                    String amount = getParamValue(parms,"cart_amount");
                    String note = getParamValue(parms,"cart_note");

                    // This Cart only carries the client's edited values. cartUpdate looks up the
                    // stored row by the uxid and copies across name, price, amount and note, so
                    // fields not set here are never written. Price and amount strings are turned
                    // into doubles by StringFunc.strUSDToDbl.
                    Cart cart = new Cart();
                    cart.setUxid(cartUxid);
                    cart.setProductName(productName);
                    cart.setProductSalePrice(StringFunc.strUSDToDbl(price));
                    cart.setAmount(StringFunc.strUSDToDbl(amount));
                    cart.setNote(note);

                    response = new Response("200 OK","application/json",cartUpdate(ipAddress,cart));
                }
                if(setting.equals("/sell/cart_delete/")){
                    String cartUxid = getParamValue(parms,"cart_uxid");
                    response = new Response("200 OK","application/json",cartDelete(ipAddress,cartUxid));
                }
                if(setting.equals("/sell/customer_set/")){
                    String customerUxid = getParamValue(parms,"customer_uxid");
                    response = new Response("200 OK","application/json",customerSet(ipAddress,customerUxid));
                }
                if(setting.equals("/sell/customer_clear/")){
                    response = new Response("200 OK","application/json",customerClear(ipAddress));
                }
                if(setting.equals("/sell/shipping_update/")){
                    // The shipping handler gets the whole parameter set because it reads eleven
                    // shipping fields itself.
                    response = new Response("200 OK","application/json",transactionShippingUpdate(ipAddress,parms));
                }
                if(setting.equals("/sell/shipping_delete/")){
                    response = new Response("200 OK","application/json",transactionShippingDelete(ipAddress));
                }
                if(setting.equals("/sell/discount_update/")){
                    String discountValue = getParamValue(parms,"discount_value");
                    response = new Response("200 OK","application/json",transactionDiscountUpdate(ipAddress,discountValue));
                }
                if(setting.equals("/sell/discount_delete/")){
                    response = new Response("200 OK","application/json",transactionDiscountDelete(ipAddress));
                }
                if(setting.equals("/sell/tax_update/")){
                    String taxPercent = getParamValue(parms,"tax_percent");
                    response = new Response("200 OK","application/json",transactionTaxUpdate(ipAddress,taxPercent));
                }
                if(setting.equals("/sell/tax_delete/")){
                    response = new Response("200 OK","application/json",transactionTaxDelete(ipAddress));
                }
                if(setting.equals("/sell/draft_save/")){
                    String draftName = getParamValue(parms,"draft_name");
                    response = new Response("200 OK","application/json",draftSave(ipAddress,draftName));
                }
                if(setting.equals("/sell/pay_tunai_save/")){
                    // Cash and credit payment share the cashbox, amount and date parameter names;
                    // credit adds the term in days.
                    String cashboxUxid = getParamValue(parms,"cash_cashbox_uxid");
                    String cashPay = getParamValue(parms,"cash_pay");
                    String cashDateStart = getParamValue(parms,"cash_date_start");
                    response = new Response("200 OK","application/json",payTunaiSave(ipAddress,cashboxUxid,cashPay,cashDateStart));
                }
                if(setting.equals("/sell/pay_kredit_save/")){
                    String cashboxUxid = getParamValue(parms,"cash_cashbox_uxid");
                    String cashPay = getParamValue(parms,"cash_pay");
                    String cashDateStart = getParamValue(parms,"cash_date_start");
                    String cashTempoDay = getParamValue(parms,"cash_tempo_day");
                    response = new Response("200 OK","application/json",payKreditSave(ipAddress,cashboxUxid,cashPay,cashDateStart,cashTempoDay));
                }
                if(setting.equals("/sell/date_update/")){
                    String transactionDate = getParamValue(parms,"transaction_date");
                    response = new Response("200 OK","application/json",dateUpdate(ipAddress,transactionDate));
                }

                // Price history reads its product and customer from the parameters and does not
                // touch the client's open transaction.
                if(setting.equals("/sell/product_price_history/")){
                    response = new Response("200 OK","application/json",productPriceHistoryCustomer(parms));
                }
            }
        }
        return response;
    }

    /**
     * Common tail of most handlers. It saves the transaction first and keeps the instance save
     * returns, so the slot write and the cart query use the saved version. Then it lists the cart
     * rows for the transaction's uxid and stores the transaction JSON back in the client's open
     * slot. The response carries status "OK", the customer's receivable total, the transaction,
     * the carts and iap_status. Handlers that return an error JSON instead skip this method, so
     * the slot keeps its previous contents.
     */
    private String updateView(String ipAddress,Transaction transaction){
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // Reassigned so any values set during the save are the ones carried into the slot and the
        // response.
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // This write is what persists a handler's in-memory edits to the per-IP slot; the next
        // request rebuilds its Transaction from this string.
        appConfigs.saveString("transaction_sell_open_"+ipAddress,transaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int a=0;a<cartLinkedList.size();a++){
            Cart cart = cartLinkedList.get(a);
            // The transaction's customer is stamped onto each cart only in the outgoing JSON; the
            // rows are not saved here. With no customer, both fields are sent as empty strings.
            if(!TextUtils.isEmpty(transaction.getCustomerUxid())){
                cart.setCustomerUxid(transaction.getCustomerUxid());
                cart.setCustomerRealname(transaction.getCustomerRealname());
            } else {
                cart.setCustomerUxid("");
                cart.setCustomerRealname("");
            }
            cartArray.put(cart.toJSON());
        }

        // total_piutang is looked up only for a sale not yet marked "OK" that has a customer. For
        // example, a paid sale for a customer who still owes money reports 0.
        double totalPiutang = 0;
        if(!transaction.getStatus().equals("OK")){
            if(!TextUtils.isEmpty(transaction.getCustomerUxid())){
                piutangDataSource.open();
                totalPiutang = piutangDataSource.totalPiutangCustomerUxid(transaction.getCustomerUxid());
                piutangDataSource.close();
            }
        }

        JSONObject result = new JSONObject();
        try {
            result.put("status","OK");
            result.put("total_piutang",totalPiutang);
            result.put("transaction",transaction.toJSON());
            result.put("carts",cartArray);
            result.put("iap_status",iap_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Same as the two-argument updateView, plus a "message" key in the response; cartAddBarcode
     * uses it to report a successful scan.
     */
    private String updateView(String ipAddress,Transaction transaction,String message){
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transaction = transactionDataSource.save(transaction);
        transactionDataSource.close();

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        appConfigs.saveString("transaction_sell_open_"+ipAddress,transaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int a=0;a<cartLinkedList.size();a++){
            Cart cart = cartLinkedList.get(a);
            if(!TextUtils.isEmpty(transaction.getCustomerUxid())){
                cart.setCustomerUxid(transaction.getCustomerUxid());
                cart.setCustomerRealname(transaction.getCustomerRealname());
            } else {
                cart.setCustomerUxid("");
                cart.setCustomerRealname("");
            }
            cartArray.put(cart.toJSON());
        }

        double totalPiutang = 0;
        if(!transaction.getStatus().equals("OK")){
            if(!TextUtils.isEmpty(transaction.getCustomerUxid())){
                piutangDataSource.open();
                totalPiutang = piutangDataSource.totalPiutangCustomerUxid(transaction.getCustomerUxid());
                piutangDataSource.close();
            }
        }

        JSONObject result = new JSONObject();
        try {
            result.put("status","OK");
            result.put("total_piutang",totalPiutang);
            result.put("message",message);
            result.put("transaction",transaction.toJSON());
            result.put("carts",cartArray);
            result.put("iap_status",iap_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Restores the client's open sale or starts one, and makes sure the sale carries a number with
     * the current prefix.
     */
    private String openTransaction(String ipAddress){
        Transaction transaction = new Transaction();

        // The prefix comes from the "SELL_cfg_prefix" config and defaults to "INV".
        // appConfigs.getSellNumber builds the number from it.
        String sellNumberPrefix = appConfigs.getString("SELL_cfg_prefix","INV");
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
            // The type is forced to "SELL" on every load, whatever the stored JSON held.
            transaction.setType("SELL");
            // The operator fields are reassigned only when a new number is issued, so a sale that
            // keeps its number keeps its operator.
            if(TextUtils.isEmpty(transaction.getNumber())){
                transaction.setNumber(appConfigs.getSellNumber(sellNumberPrefix));
                transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                transaction.setOperatorRealname(loginDetail.getOperatorRealname());
            } else if(!transaction.getNumber().contains(sellNumberPrefix)){
                transaction.setNumber(appConfigs.getSellNumber(sellNumberPrefix));
                transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                transaction.setOperatorRealname(loginDetail.getOperatorRealname());
            }
        } else {
            transaction = new Transaction();
            transaction.setType("SELL");
            transaction.setNumber(appConfigs.getSellNumber(sellNumberPrefix));
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        return updateView(ipAddress,transaction);
    }

    /**
     * Switches the client to another stored transaction. If the current sale is an unsaved "TEMP"
     * one, it is parked first so no work is lost. If the uxid does not exist, the current sale is
     * returned unchanged, still passing through updateView.
     */
    public String openTransaction(String ipAddress,String uxid){

        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
            // When the slot is empty, the default Transaction stays, and its status decides
            // whether the parking branch below runs.
            transaction.setType("SELL");
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        if(transactionDataSource.existsByUxid(uxid)){
            // The current "TEMP" sale becomes a "DRAFT" in the database and is also copied to the
            // temp slot, from which newTransaction can restore it later.
            if(transaction.getStatus().equals("TEMP")){
                // A parked draft with no name gets its own uxid as the name, so a draft name is
                // never empty after this step.
                if(TextUtils.isEmpty(transaction.getDraftName())){
                    transaction.setDraftName(transaction.getUxid());
                }
                transaction.setStatus("DRAFT");
                transactionDataSource.save(transaction);

                appConfigs.saveString("transaction_sell_temp_"+ipAddress,transaction.getString());
            }
            // A "DRAFT" is turned into "TEMP" to mark it as being edited, and updateView then
            // saves that status. Other statuses stay as loaded: a reopened "OK" sale is skipped by
            // the payment and cancel handlers, which check for "OK".
            transaction = transactionDataSource.infoByUxid(uxid);
            if(transaction.getStatus().equals("DRAFT")){
                transaction.setStatus("TEMP");
            }
        }
        transactionDataSource.close();

        return updateView(ipAddress,transaction);
    }

    /**
     * Starts the next sale after a close or a draft save. A sale parked in the temp slot is
     * restored first, with a "DRAFT" status turned back to "TEMP". Otherwise a fresh sale is built
     * with a new number and the caller as operator.
     */
    public String newTransaction(String ipAddress){
        Transaction transaction = new Transaction();

        String sellNumberPrefix = appConfigs.getString("SELL_cfg_prefix","INV");
        String transactionJson = appConfigs.getString("transaction_sell_temp_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
            if(transaction.getStatus().equals("DRAFT")){
                transaction.setStatus("TEMP");
            }
        } else {
            transaction = new Transaction();
            transaction.setType("SELL");
            transaction.setNumber(appConfigs.getSellNumber(sellNumberPrefix));
            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        // The temp slot is cleared after reading, so a parked sale is restored only once; the next
        // call builds a fresh sale.
        appConfigs.delete("transaction_sell_temp_"+ipAddress);

        // The backup check runs every time a new sale is started this way, including through
        // draftSave and transactionClose.
        checkAutoBackup();

        return updateView(ipAddress,transaction);
    }

    /**
     * Empties an unpaid sale but keeps its uxid and number, so the same sale is reused blank. A
     * sale marked "OK" is returned untouched, and its carts survive.
     */
    public String cancelTransaction(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        if(!transaction.getStatus().equals("OK")){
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
            // Shipping cost, tax percent and discount are reset to 0 together with the customer
            // and shipping text fields.
            transaction.setShippingCost(0);
            transaction.setTaxPercent(0);
            transaction.setDiscountValue(0);

            // Cart rows are removed by transaction uxid, which wipes every line, including
            // receivable-payment lines.
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.deleteByTransactionUxid(transaction.getUxid());
            cartDataSource.close();
        }

        return updateView(ipAddress,transaction);
    }

    /**
     * Sets the sale-level discount from the client string, parsed by StringFunc.strUSDToDbl. It
     * does not check the sale's status, so it also changes a sale already marked "OK".
     */
    public String transactionDiscountUpdate(String ipAddress,String discount){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        transaction.setDiscountValue(StringFunc.strUSDToDbl(discount));

        return updateView(ipAddress,transaction);
    }

    /**
     * Sets the discount to 0 and leaves every other field of the sale as it was.
     */
    public String transactionDiscountDelete(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        transaction.setDiscountValue(0);

        return updateView(ipAddress,transaction);
    }

    /**
     * Stores the tax percent parsed from the client string; for example "10" is stored as 10.0.
     */
    public String transactionTaxUpdate(String ipAddress,String tax){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        transaction.setTaxPercent(StringFunc.strUSDToDbl(tax));

        return updateView(ipAddress,transaction);
    }

    /**
     * Sets the tax percent to 0 and leaves every other field of the sale as it was.
     */
    public String transactionTaxDelete(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        transaction.setTaxPercent(0);

        return updateView(ipAddress,transaction);
    }

    /**
     * Replaces all eleven shipping fields at once. A parameter the client leaves out becomes ""
     * through getParamValue, so an omitted field clears the stored value instead of keeping it.
     */
    public String transactionShippingUpdate(String ipAddress,Properties parms){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        String realname = getParamValue(parms,"shipping_realname");
        String code = getParamValue(parms,"shipping_code");
        String phone = getParamValue(parms,"shipping_phone");
        String company = getParamValue(parms,"shipping_company");
        String email = getParamValue(parms,"shipping_email");
        String address1 = getParamValue(parms,"shipping_address1");
        String address2 = getParamValue(parms,"shipping_address2");
        String address3 = getParamValue(parms,"shipping_address3");
        String address4 = getParamValue(parms,"shipping_address4");
        String address5 = getParamValue(parms,"shipping_address5");
        String cost = getParamValue(parms,"shipping_cost");

        transaction.setShippingRealname(realname);
        transaction.setShippingCode(code);
        transaction.setShippingPhone(phone);
        transaction.setShippingCompany(company);
        transaction.setShippingEmail(email);
        transaction.setShippingAddress1(address1);
        transaction.setShippingAddress2(address2);
        transaction.setShippingAddress3(address3);
        transaction.setShippingAddress4(address4);
        transaction.setShippingAddress5(address5);
        transaction.setShippingCost(StringFunc.strUSDToDbl(cost));

        return updateView(ipAddress,transaction);
    }

    /**
     * Only the cost is zeroed; shipping name, phone, company, email and address lines stay on the
     * sale.
     */
    public String transactionShippingDelete(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        transaction.setShippingCost(0);

        return updateView(ipAddress,transaction);
    }

    /**
     * Settles the open sale in cash. The tendered amount must cover the total and the cashbox must
     * exist, or an error JSON is returned and nothing is saved. A sale already "OK" passes through
     * without new records, so a repeated submit does not book the money twice.
     */
    public String payTunaiSave(String ipAddress,String cashboxUxid,String cashAccount,String cashDefaultDate){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        // Existence and details are both read before any check; the details are used only when the
        // cashbox exists.
        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean isCashboxExists = cashboxDataSource.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashboxUxid);
        cashboxDataSource.close();

        // The timestamp from the client date is set before validation. On the error paths this
        // Transaction is dropped unsaved, so the stored date does not change.
        int transactionTimestamp = TimeFunc.getTimestampFromDate(cashDefaultDate);
        transaction.setTimestamp(transactionTimestamp);

        double cash = StringFunc.strUSDToDbl(cashAccount);
        // Example: total 50000 with cash 60000 passes; cash 40000 returns the "ERROR" JSON.
        if(cash>=transaction.getTotal()){
            if(isCashboxExists){
                if(!transaction.getStatus().equals("OK")){
                    transaction.setCashPay(cash);
                    transaction.setStatus("OK");
                    // dateFixed "1" is the same flag dateUpdate sets when the client picks a date.
                    transaction.setDateFixed("1");
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                    // The cashflow records the sale total, not the cash tendered. With total 50000
                    // and cash 60000, cashflow in and value are 50000, while cashPay on the
                    // transaction is 60000.
                    Cashflow cashflow = new Cashflow();
                    cashflow.setType(transaction.getType());
                    cashflow.setFlow("IN");
                    cashflow.setCashboxUxid(cashbox.getUxid());
                    cashflow.setCashboxName(cashbox.getName());
                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                    cashflow.setDetail("Penjualan");
                    cashflow.setReferenceUxid(transaction.getUxid());
                    cashflow.setIn(transaction.getTotal());
                    cashflow.setOut(0);
                    cashflow.setValue(transaction.getTotal());
                    cashflow.setDay(transaction.getDay());
                    cashflow.setMonth(transaction.getMonth());
                    cashflow.setYear(transaction.getYear());
                    cashflow.setDate(transaction.getDate());
                    cashflow.setTimestamp(transaction.getTimestamp());

                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();
                    // At most one cashflow is written per transaction uxid; an existing row with
                    // the same reference is left alone.
                    if(!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid())){
                        cashflowDataSource.save(cashflow);
                    }
                    cashflowDataSource.close();

                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                    transactionDataSource.open();
                    // The paid transaction is saved before the carts are listed and before
                    // piutangBayarAll, which stamps the receivable payments with this
                    // transaction's date fields.
                    transaction = transactionDataSource.save(transaction);
                    transactionDataSource.close();

                    CartDataSource cartDataSource = new CartDataSource(mContext);
                    cartDataSource.open();
                    LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
                    cartDataSource.close();

                    // Receivable-payment lines count only when a customer is set, because
                    // piutangBayarAll works per customer.
                    boolean hasBayarPiutang = false;
                    for(int a=0;a<cartLinkedList.size();a++){
                        Cart cart = cartLinkedList.get(a);
                        if(cart.getProductType().equals("BAYAR_PIUTANG") && !TextUtils.isEmpty(transaction.getCustomerUxid())){
                            hasBayarPiutang = true;
                        }
                    }
                    if(hasBayarPiutang) {
                        piutangBayarAll(transaction);
                    }
                }

                // updateView saves the transaction again, writes the open slot and reports the
                // customer's receivable total, which is 0 because the status is now "OK".
                return updateView(ipAddress,transaction);
            } else {
                JSONObject error = new JSONObject();
                try {
                    error.put("status","ERROR");
                    error.put("message","Cashbox tidak ditemukan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return error.toString();
            }
        } else {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Nilai uang tunai harus lebih besar atau sama dengan total transaksi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }
    }

    /**
     * Books the open sale on credit: part or none of the total is paid now, and the rest becomes a
     * receivable due after the given number of days. Checks run in this order: no
     * receivable-payment lines, a customer is set, the down payment is below the total, the
     * cashbox exists. The first check that fails returns its error JSON without saving.
     */
    public String payKreditSave(String ipAddress,String cashboxUxid,String cashAccount,String cashDefaultDate,String cashTempo){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        // A sale that settles earlier receivables must be paid in cash, so any receivable-payment
        // line with a customer set rejects credit.
        boolean hasBayarPiutang = false;
        for(int a=0;a<cartLinkedList.size();a++){
            Cart cart = cartLinkedList.get(a);
            if(cart.getProductType().equals("BAYAR_PIUTANG") && !TextUtils.isEmpty(transaction.getCustomerUxid())){
                hasBayarPiutang = true;
            }
        }
        if(hasBayarPiutang) {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Pembayaran Piutang tidak boleh disimpan secara Kredit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }
        // Credit needs a customer, because the receivable below is keyed by the customer uxid.
        if(TextUtils.isEmpty(transaction.getCustomerUxid())) {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Pelanggan harus dipilih untuk transaksi Kredit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        boolean isCashboxExists = cashboxDataSource.existsByUxid(cashboxUxid);
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashboxUxid);
        cashboxDataSource.close();

        // The due time is the sale time plus the term in days, at 86400 seconds per day. A 30-day
        // term adds 2592000 seconds. Both are int epoch seconds.
        int transactionTimestamp = TimeFunc.getTimestampFromDate(cashDefaultDate);
        int tempoDay = StringFunc.toInt(cashTempo);
        int expiryTimestamp = transactionTimestamp + (tempoDay*86400);
        transaction.setTimestamp(transactionTimestamp);

        double cash = StringFunc.strUSDToDbl(cashAccount);
        // The down payment must be strictly below the total. With total 100000, cash 100000 is
        // rejected and cash 0 is accepted.
        if(cash<transaction.getTotal()){
            if(isCashboxExists){
                // A sale already "OK" writes nothing here and is only shown again.
                if(!transaction.getStatus().equals("OK")){
                    transaction.setCashPay(cash);
                    transaction.setStatus("OK");
                    transaction.setDateFixed("1");
                    transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                    // A cashflow is written only for a positive down payment, and it records the
                    // cash paid, not the total.
                    if(cash>0){
                        Cashflow cashflow = new Cashflow();
                        cashflow.setType(transaction.getType());
                        cashflow.setFlow("IN");
                        cashflow.setCashboxUxid(cashbox.getUxid());
                        cashflow.setCashboxName(cashbox.getName());
                        cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                        cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                        cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                        cashflow.setDetail("Penjualan kredit");
                        cashflow.setReferenceUxid(transaction.getUxid());
                        cashflow.setIn(cash);
                        cashflow.setOut(0);
                        cashflow.setValue(cash);
                        cashflow.setDay(transaction.getDay());
                        cashflow.setMonth(transaction.getMonth());
                        cashflow.setYear(transaction.getYear());
                        cashflow.setDate(transaction.getDate());
                        cashflow.setTimestamp(transaction.getTimestamp());

                        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                        cashflowDataSource.open();
                        if(!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid())){
                            cashflowDataSource.save(cashflow);
                        }
                        cashflowDataSource.close();
                    }

                    // The receivable amount comes from StringFunc.diKurangi applied to the total
                    // and the cash just stored as cashPay.
                    double piutangValue = StringFunc.diKurangi(transaction.getTotal(),transaction.getCashPay());

                    Piutang piutang = new Piutang();
                    piutang.setOperatorUxid(loginDetail.getOperatorUxid());
                    piutang.setOperatorUsername(loginDetail.getOperatorUsername());
                    piutang.setOperatorRealname(loginDetail.getOperatorRealname());
                    piutang.setCustomerUxid(transaction.getCustomerUxid());
                    piutang.setCustomerRealname(transaction.getCustomerRealname());
                    piutang.setDetail("Piutang "+transaction.getCustomerRealname());
                    piutang.setType(transaction.getType());
                    piutang.setReferenceUxid(transaction.getUxid());
                    piutang.setNilai(piutangValue);
                    piutang.setBayar(0);
                    // A new receivable starts with bayar 0 and saldo equal to nilai; later
                    // payments raise bayar through piutangDataSource.setBayar.
                    piutang.setSaldo(piutangValue);
                    piutang.setDay(transaction.getDay());
                    piutang.setMonth(transaction.getMonth());
                    piutang.setYear(transaction.getYear());
                    piutang.setDateStart(TimeFunc.getDateTime(transactionTimestamp));
                    piutang.setTimeStart(transactionTimestamp);
                    piutang.setDateExpired(TimeFunc.getDateTime(expiryTimestamp));
                    piutang.setTimeExpired(expiryTimestamp);

                    PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                    piutangDataSource.open();
                    // At most one receivable is written per transaction uxid, as with the cashflow
                    // above.
                    if(!piutangDataSource.existsByReferenceUxid(piutang.getReferenceUxid())){
                        piutangDataSource.save(piutang);
                    }
                    piutangDataSource.close();

                    // The term text is the day count followed by " hari", so a blank or unparsable
                    // term gives whatever StringFunc.toInt returns.
                    transaction.setTerms(String.valueOf(tempoDay)+" hari");

                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                    transactionDataSource.open();
                    // The transaction is saved last, after its cashflow and receivable exist.
                    transaction = transactionDataSource.save(transaction);
                    transactionDataSource.close();
                }

                return updateView(ipAddress,transaction);
            } else {
                JSONObject error = new JSONObject();
                try {
                    error.put("status","ERROR");
                    error.put("message","Cashbox tidak ditemukan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return error.toString();
            }
        } else {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Nilai uang muka harus lebih kecil dari total transaksi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }
    }

    /**
     * Saves the open sale to the database as a "DRAFT" under the given name, which may be empty.
     * It then hands over to newTransaction, which replaces the open slot with the parked temp sale
     * or a fresh one.
     */
    public String draftSave(String ipAddress,String draftName){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        transaction.setDraftName(draftName);
        transaction.setStatus("DRAFT");

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transactionDataSource.save(transaction);
        transactionDataSource.close();

        return newTransaction(ipAddress);
    }

    /**
     * Sets the sale time from the client date and marks the date as fixed with "1", the flag the
     * payment handlers also set.
     */
    public String dateUpdate(String ipAddress,String transactionDate) {
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_" + ipAddress, "");
        if (!TextUtils.isEmpty(transactionJson)) {
            transaction = new Transaction(transactionJson);
        }

        int transactionDateTime = TimeFunc.getTimestampFromDate(transactionDate);
        transaction.setTimestamp(transactionDateTime);
        transaction.setDateFixed("1");

        return updateView(ipAddress, transaction);
    }

    /**
     * Copies the chosen customer's details onto the sale and also into the shipping fields, so
     * shipping starts as the customer's own address. The shipping code is not copied and keeps its
     * previous value.
     */
    public String customerSet(String ipAddress,String customerUxid){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        Customer customer = customerDataSource.infoByUxid(customerUxid);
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
        transaction.setShippingRealname(transaction.getCustomerRealname());
        transaction.setShippingPhone(transaction.getCustomerPhone());
        transaction.setShippingCompany(transaction.getCustomerCompany());
        transaction.setShippingEmail(transaction.getCustomerEmail());
        transaction.setShippingAddress1(transaction.getCustomerAddress1());
        transaction.setShippingAddress2(transaction.getCustomerAddress2());
        transaction.setShippingAddress3(transaction.getCustomerAddress3());
        transaction.setShippingAddress4(transaction.getCustomerAddress4());
        transaction.setShippingAddress5(transaction.getCustomerAddress5());

        return updateView(ipAddress,transaction);
    }

    /**
     * Clears the customer and then copies the now-empty customer fields into shipping, so the
     * shipping text fields end empty too. The shipping code and cost are left unchanged.
     */
    public String customerClear(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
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
        transaction.setShippingRealname(transaction.getCustomerRealname());
        transaction.setShippingPhone(transaction.getCustomerPhone());
        transaction.setShippingCompany(transaction.getCustomerCompany());
        transaction.setShippingEmail(transaction.getCustomerEmail());
        transaction.setShippingAddress1(transaction.getCustomerAddress1());
        transaction.setShippingAddress2(transaction.getCustomerAddress2());
        transaction.setShippingAddress3(transaction.getCustomerAddress3());
        transaction.setShippingAddress4(transaction.getCustomerAddress4());
        transaction.setShippingAddress5(transaction.getCustomerAddress5());

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        // Receivable-payment lines are deleted because they belong to the customer just removed;
        // payTunaiSave settles such lines only when a customer is set.
        for(int a=0;a<cartLinkedList.size();a++) {
            Cart cart = cartLinkedList.get(a);
            if (cart.getProductType().equals("BAYAR_PIUTANG")) {
                cartDataSource.deleteByUxid(cart.getUxid());
            }
        }
        cartDataSource.close();

        return updateView(ipAddress,transaction);
    }

    /**
     * Closing a paid sale moves the client on to the next sale. Closing an unpaid one empties it
     * in place through cancelTransaction.
     */
    public String transactionClose(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        if(transaction.getStatus().equals("OK")){
            return newTransaction(ipAddress);
        }

        return cancelTransaction(ipAddress);
    }

    /**
     * Stages the open sale and its carts under the shared "transaction" and "carts" config keys,
     * not per IP, and broadcasts a PRINT message for the receiver to read them.
     */
    public void transactionPrint(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        appConfigs.saveString("transaction",transaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int a=0;a<cartLinkedList.size();a++){
            Cart cart = cartLinkedList.get(a);
            cartArray.put(cart.toJSON());
        }
        appConfigs.saveString("carts",cartArray.toString());

        // Nothing is broadcast when the total is 0 or less, though the staged keys are still
        // overwritten.
        if(transaction.getTotal()> 0 ){
            AppMessage appMessage = new AppMessage();
            appMessage.setType("PRINT");
            appMessage.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
    }

    /**
     * Same staging as transactionPrint, but the broadcast message type is "EXCEL".
     */
    public void transactionExcel(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
        cartDataSource.close();

        appConfigs.saveString("transaction",transaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int a=0;a<cartLinkedList.size();a++){
            Cart cart = cartLinkedList.get(a);
            cartArray.put(cart.toJSON());
        }
        appConfigs.saveString("carts",cartArray.toString());

        if(transaction.getTotal()> 0 ){
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EXCEL");
            appMessage.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
    }

    /**
     * Deletes the transaction row for the uxid and always answers status "OK", whether or not a
     * row matched. The client's open slot is not touched.
     */
    private String transactionDelete(String transactionUxid){
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        transactionDataSource.deleteByUxid(transactionUxid);
        transactionDataSource.close();

        JSONObject json = new JSONObject();
        try {
            json.put("status","OK");
            json.put("message","Berhasil menghapus transaction");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Adds one cart line for the customer's outstanding receivables. This happens only for an
     * unpaid sale with a customer whose total is above 0; otherwise the sale is shown unchanged.
     */
    public String cartAddPiutang(String ipAddress){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        double totalPiutang = 0;
        if(!transaction.getStatus().equals("OK")){
            if(!TextUtils.isEmpty(transaction.getCustomerUxid())){
                PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                piutangDataSource.open();
                totalPiutang = piutangDataSource.totalPiutangCustomerUxid(transaction.getCustomerUxid());
                piutangDataSource.close();
            }
        }

        if(totalPiutang > 0){
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.addPiutang(transaction,totalPiutang);
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            // The transaction is refreshed from the data source after the line is added, and the
            // refreshed instance is what updateView saves.
            transaction = transactionDataSource.refresh(transaction);
            transactionDataSource.close();
        }

        return updateView(ipAddress,transaction);
    }

    /**
     * Adds a product to the open sale's cart by uxid. The product is read with infoByUxidMarkUp
     * even when it does not exist, but it is used only when existsByUxid is true.
     */
    public String cartAddProduct(String ipAddress,String productUxid){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isProductExists = productDataSource.existsByUxid(productUxid);
        Product product = productDataSource.infoByUxidMarkUp(productUxid);
        productDataSource.close();

        if(isProductExists){
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.add(transaction,product);
            cartDataSource.close();

            return updateView(ipAddress,transaction);
        } else {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }
    }

    /**
     * Same as cartAddProduct, except the line is added through CartDataSource.addFromEtalase.
     */
    public String cartAddProductFromEtalase(String ipAddress,String productUxid){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isProductExists = productDataSource.existsByUxid(productUxid);
        Product product = productDataSource.infoByUxidMarkUp(productUxid);
        productDataSource.close();

        if(isProductExists){
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.addFromEtalase(transaction,product);
            cartDataSource.close();

            return updateView(ipAddress,transaction);
        } else {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }
    }

    /**
     * Adds a product by scanned code, upper-casing the code first so "abc123" is looked up as
     * "ABC123". On success the response includes a message through the three-argument updateView.
     */
    public String cartAddBarcode(String ipAddress,String productCode){
        productCode = productCode.toUpperCase();

        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isProductExists = productDataSource.existsByCode(productCode);
        Product product = productDataSource.infoByCodeMarkUp(productCode);
        productDataSource.close();

        if(isProductExists){
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.add(transaction,product);
            cartDataSource.close();

            return updateView(ipAddress,transaction,"Berhasil menambahkan produk ke daftar belanja");
        } else {
            JSONObject error = new JSONObject();
            try {
                error.put("status","ERROR");
                error.put("message","Produk tidak ditemukan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error.toString();
        }
    }

    /**
     * Applies the client's edits to one stored cart row and saves it. The change flag is set when
     * the new price differs from the stored one, in either direction. When selling at a loss is
     * switched off, a price below the base price falls back to the old price.
     */
    private String cartUpdate(String ipAddress,Cart cartT){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        Cart cart = cartDataSource.infoByUxid(cartT.getUxid());
        // The flag is set before the loss guard runs, so it stays "1" even if the price is later
        // restored below.
        if(cartT.getProductSalePrice()<cart.getProductSalePrice() ||
                cartT.getProductSalePrice()>cart.getProductSalePrice()){
            cart.setChange("1");
        }
        cart.setProductName(cartT.getProductName());

        // oldPrice is read before the new price is copied in, so the guard can restore it.
        double oldPrice = cart.getProductSalePrice();
        cart.setProductSalePrice(cartT.getProductSalePrice());

        boolean enableLoss = appSettings.getBoolean("sw_sell_loss_enable",false);
        // Example with the loss setting off: old price 10000, base 8000, new 7000 keeps 10000; a
        // new price of 9000 is accepted.
        if(!enableLoss){
            if(cart.getProductSalePrice()<cart.getProductBasePrice()){
                cart.setProductSalePrice(oldPrice);
            }
        }

        // Amount and note are always applied, whatever happened to the price.
        cart.setAmount(cartT.getAmount());
        cart.setNote(cartT.getNote());
        cartDataSource.save(cart);
        cartDataSource.close();

        return updateView(ipAddress,transaction);
    }

    /**
     * Deletes one cart row by its uxid, then shows the client's open sale again.
     */
    private String cartDelete(String ipAddress,String cartUxid){
        Transaction transaction = new Transaction();
        String transactionJson = appConfigs.getString("transaction_sell_open_"+ipAddress,"");
        if(!TextUtils.isEmpty(transactionJson)){
            transaction = new Transaction(transactionJson);
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        cartDataSource.deleteByUxid(cartUxid);
        cartDataSource.close();

        return updateView(ipAddress,transaction);
    }

    /**
     * Turns an absent request parameter into "", so handlers can test values with
     * TextUtils.isEmpty instead of checking for null.
     */
    private String getParamValue(Properties parms,String key){
        String value = parms.getProperty(key);
        if(value == null) value = "";
        return value;
    }

    /**
     * Starts a backup and empties the "excel" and "pdf" folders whenever the transaction row count
     * is an exact multiple of the interval. This happens only when auto backup is on, which is the
     * default.
     */
    private void checkAutoBackup(){
        int intervalBackup = appSettings.getInteger("configs_backup_interval",50);
        boolean autoBackup = appSettings.getBoolean("configs_backup_auto",true);
        if(autoBackup){
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            int totalRowTransaction = transactionDataSource.rowCount();
            transactionDataSource.close();

            // With the default interval 50, counts 0, 50 and 100 trigger a backup, while 51 does
            // not. The interval is used as a modulus, so it must be non-zero.
            if(totalRowTransaction % intervalBackup == 0){
                Intent driveBackup= new Intent(mContext,GoogleDriveBackupActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // controller's Context rather than from a running Activity.
                driveBackup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(driveBackup);

                AppDir appDir = new AppDir("KasirToko");
                appDir.emptyAllFileAtDir("excel");
                appDir.emptyAllFileAtDir("pdf");
            }
        }
    }

    /**
     * Pays off every receivable listed for the sale's customer. It records a payment equal to each
     * receivable's current saldo, dated with the sale, then writes the summed payments back as
     * that receivable's bayar. It does nothing when the sale has no customer.
     */
    private void piutangBayarAll(Transaction transaction){
        if(!TextUtils.isEmpty(transaction.getCustomerUxid())){
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            LinkedList<Piutang> piutangLinkedList = piutangDataSource.listAllByCustomerUxid(transaction.getCustomerUxid());

            PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
            piutangBayarDataSource.open();
            for(int a=0;a<piutangLinkedList.size();a++){
                Piutang piutang = piutangLinkedList.get(a);

                PiutangBayar piutangBayar = new PiutangBayar();
                // Paying the saldo, not nilai, means a receivable already paid in part is settled
                // only for what remains.
                piutangBayar.setNilai(piutang.getSaldo());
                piutangBayar.setOperatorUxid(loginDetail.getOperatorUxid());
                piutangBayar.setOperatorUsername(loginDetail.getOperatorUsername());
                piutangBayar.setPiutangUxid(piutang.getUxid());
                piutangBayar.setDay(transaction.getDay());
                piutangBayar.setMonth(transaction.getMonth());
                piutangBayar.setYear(transaction.getYear());
                piutangBayar.setDate(transaction.getDate());
                piutangBayar.setTimestamp(transaction.getTimestamp());
                piutangBayarDataSource.save(piutangBayar);

                // The total is summed over all payments of this receivable, the one just saved
                // included, so bayar reflects its full payment history.
                double totalBayar = piutangBayarDataSource.totalPiutangBayar(piutang.getUxid());
                piutangDataSource.setBayar(piutang.getUxid(),totalBayar);
            }
            piutangBayarDataSource.close();

            piutangDataSource.close();
        }
    }

    /**
     * Returns the stored cart rows for one product and customer under "cart_array". Missing
     * parameters are passed on as empty strings.
     */
    private String productPriceHistoryCustomer(Properties parms){
        String product_uxid = getParamValue(parms,"product_uxid");
        String customer_uxid = getParamValue(parms,"customer_uxid");

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> cartLinkedList = cartDataSource.priceHistoryListByProductUxidAndCustomerUxid(
                product_uxid,customer_uxid);
        cartDataSource.close();

        JSONArray cartArray = new JSONArray();
        for(Cart cart : cartLinkedList){
            cartArray.put(cart.toJSON());
        }

        JSONObject result = new JSONObject();
        try {
            result.put("cart_array",cartArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
