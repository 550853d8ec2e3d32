package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;

import com.epson.epos2.printer.Printer;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.server.OnClearFromRecentService;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Jobs PC0-PC15: the HTTP server on port 7575 that MainActivity opens, as a PC's browser on the LAN
 * uses it (here from 127.0.0.1): the start and its announcement, the logins, and each controller.
 */
@RunWith(RobolectricTestRunner.class)
public class PcServerTest {

    /**
     * The phone's Wi-Fi address. A loopback address, and one that holds "192": getLocalIPAddress
     * keeps only such an address (else it falls back to other sources and may find none). The PC
     * (127.0.0.1) must differ from it, as the UDP listener ignores its own address.
     */
    private static final String PHONE_IP = "127.0.0.192";
    private static final String PC_IP = "127.0.0.1";

    /**
     * Set by start() to the activity built on the last attempt; quit() hands it to quitMain after
     * every test and between start attempts.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs before each test, so the program is always started with permissions already granted.
     */
    @Before
    public void storage() {
        grantAll();
    }

    /** Gives the phone its Wi-Fi address and starts the program (permissions granted). */
    private void start() throws Exception {
        // The Wi-Fi address is set on the shadow before the activity is built, so it is in place
        // when the program starts; pc0 expects the announced address to come from the
        // "myIPAddress" setting.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(PHONE_IP));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Other programs on this machine (other test runs) may hold port 7575 for a while.
        for (int attempt = 0; attempt < 5; attempt++) {
            // Waits for the port before each build, because a server from a previous attempt or
            // run may still hold it.
            waitUntilFree(7575);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Lets work posted to the main looper run before checking whether the server was
            // created.
            idle();
            // A non-null server means the port was bound; otherwise the activity is torn down and
            // the loop tries again.
            if (controller.get().server != null) return;
            quit();
        }
        fail("port 7575 stays taken by another program");
    }

    @After
    public void quit() {
        // Also called from start() between attempts, so it must cope with an activity whose server
        // never came up.
        quitMain(controller);
    }

    /** Sends a form to the server as a browser does and returns the connection, answered. */
    private static HttpURLConnection send(String path, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + PC_IP + ":7575" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        // The form is read as name/value pairs, two at a time; for example ("a","1","b","2")
        // becomes "a=1&b=2", and an empty form posts an empty body. An odd count makes form[i + 1]
        // run past the array.
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Reading the code sends the request and waits for the reply. Callers can then check a 403
        // from the code without touching the body stream, which would throw on an error status.
        c.getResponseCode();
        return c;
    }

    private static JSONObject post(String path, String... form) throws Exception {
        HttpURLConnection c = send(path, form);
        // The path is the assertion message, so a failure names the endpoint; anything but 200
        // with exactly "application/json" fails here.
        assertEquals(path, 200, c.getResponseCode());
        assertEquals("application/json", c.getContentType());
        return new JSONObject(new String(bytes(c.getInputStream()), "UTF-8"));
    }

    private static void ownerLogin() throws Exception {
        // Logs in as the owner with "admin", which the tests expect to be accepted with no setup
        // of their own.
        assertEquals("OK", post("/account/account_login/", "password", "admin").getString("status"));
    }

    private static String today() {
        // Today in dd/MM/yyyy, the form the date fields are sent in and the form pc2 compares the
        // stored timestamp's date against.
        return new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
    }

    /**
     * Writes an operator straight to the database. The sell right is always "1" and the report
     * right follows the flag; the saved operator is returned.
     */
    private static Operator operator(String username, String password, boolean report) {
        Operator op = new Operator();
        op.setUsername(username);
        op.setPassword(password);
        op.setRealname("Budi");
        op.setRightsSell("1");
        op.setRightsReport(report ? "1" : "0");
        OperatorDataSource ds = new OperatorDataSource(app());
        ds.open();
        op = ds.save(op);
        ds.close();
        return op;
    }

    /** What the cashflow rows of a cashbox add up to. */
    private static double balance(String cashboxUxid) {
        double sum = 0;
        // Sums in minus out over every cashflow row of the cashbox, so rows of other cashboxes
        // don't count. In pc10, 50000 in and 20000 out give 30000.
        for (Cashflow c : cashflows()) if (c.getCashboxUxid().equals(cashboxUxid)) sum += c.getIn() - c.getOut();
        return sum;
    }

    // ---- PC0: start and announcement -------------------------------------------------------

    @Test
    public void pc0_serverStartsAndIsAnnounced() throws Exception {
        start();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id derived from the text key "notifyAksesPc".
        int id = StringFunc.textToInt("notifyAksesPc");
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals("Akses Via Laptop", shadowOf(n).getContentTitle().toString());
        // The announced text is built from the address the program stored in settings, here
        // expected to be PHONE_IP.
        String address = settings().getString("myIPAddress", "");
        assertEquals("http://" + address + ":7575/", shadowOf(n).getContentText().toString());
        // No one has logged in yet, so the session check reports OFF.
        assertEquals("OFF", post("/account/login_check/").getString("status"));

        // a PC asks for the phone on UDP 6767 and is told "KasirToko"
        DatagramSocket pc = new DatagramSocket(null);
        pc.setReuseAddress(true);
        pc.bind(new InetSocketAddress(PC_IP, 6767));
        // A 100 ms timeout lets each receive return so the loop can idle the main looper; with 50
        // tries the reply has about five seconds of waits to arrive.
        pc.setSoTimeout(100);
        byte[] ask = "GetIP".getBytes("UTF-8");
        // The probe goes to PHONE_IP from PC_IP; the listener ignores packets from its own
        // address, so the two must differ.
        pc.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(PHONE_IP), 6767));
        String answer = null;
        for (int i = 0; i < 50 && answer == null; i++) {
            idle();
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            try {
                pc.receive(p);
                answer = new String(p.getData(), 0, p.getLength(), "UTF-8");
            } catch (SocketTimeoutException notYet) {
            }
        }
        pc.close();
        assertEquals("KasirToko", answer);

        // the task is swiped away: the service started with the program ends the server's process
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), service.getComponent().getClassName());
        // Calling onTaskRemoved stands for swiping the task away. The test then expects the
        // notification gone, AKSES_PC written as false (the default passed is true) and the
        // process killed.
        Robolectric.buildService(OnClearFromRecentService.class, service).create().get().onTaskRemoved(null);
        assertNull(shadowOf(nm).getNotification(id));
        assertFalse(settings().getBoolean("AKSES_PC", true));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // ---- PC1: account --------------------------------------------------------------------------

    @Test
    public void pc1_ownerAndOperatorLogInAndOutPerClientAddress() throws Exception {
        // The operator is stored before the server starts, so its login later in the test finds
        // it.
        operator("budi", "rahasia", false);
        start();
        // Without a session every controller but the account one answers 403.
        assertEquals(403, send("/customer/customer_list/").getResponseCode());
        assertEquals("Password tidak sesuai", post("/account/account_login/", "password", "salah").getString("message"));

        // the session is kept under the address the request came from, whatever the form says
        JSONObject owner = post("/account/account_login/", "password", "admin", "ipAddress", "10.1.2.3");
        assertEquals("account", owner.getJSONObject("login_detail").getString("login_type"));
        assertEquals("account", new LoginDetail(settings().getString("login_detail_" + PC_IP, "false")).getType());
        // Nothing is written under the address named in the form.
        assertEquals("false", settings().getString("login_detail_10.1.2.3", "false"));
        assertEquals("ON", post("/account/login_check/").getString("status"));

        assertEquals("OK", post("/account/logout/").getString("status"));
        // Logout writes the string "false"; the default given here is "", so the assertion only
        // passes if it was written.
        assertEquals("false", settings().getString("login_detail_" + PC_IP, ""));
        assertEquals("OFF", post("/account/login_check/").getString("status"));

        assertEquals("ERROR", post("/account/operator_login/", "username", "budi", "password", "salah").getString("status"));
        assertEquals("OK", post("/account/operator_login/", "username", "budi", "password", "rahasia").getString("status"));
        LoginDetail op = new LoginDetail(settings().getString("login_detail_" + PC_IP, "false"));
        assertEquals("operator", op.getType());
        assertEquals("1", op.getRightsSell());
        // The operator right was never set when the operator was saved, and the session reports it
        // as "0".
        assertEquals("0", op.getRightsOperator());
        assertEquals("budi", post("/account/account_detail/").getJSONObject("login_detail").getString("login_operator_username"));
    }

    // ---- PC2-PC5: the transaction editors ------------------------------------------------------

    @Test
    public void pc2_sellPaidInCash() throws Exception {
        // 10000 and 12500 are the prices the buy and sell editors use in the tests below, and 10
        // is the stock.
        Product gula = goods("GL1", "Gula", 10000, 12500, 10);
        Cashbox kas = cashbox("Kas Toko");
        start();
        ownerLogin();
        // Loading the editor gives the uxid of its current transaction, which is later read back
        // from the database.
        String trx = post("/sell/transaction_load/").getJSONObject("transaction").getString("transaction_uxid");
        JSONObject cart = post("/sell/cart_add_product/", "product_uxid", gula.getUxid());
        String cartUxid = cart.getJSONArray("carts").getJSONObject(0).getString("cart_uxid");
        // Two at 12500 make a total of 25000.
        post("/sell/cart_update/", "cart_uxid", cartUxid, "cart_product_name", "Gula", "cart_product_sale_price", "12500",
                "cart_amount", "2", "cart_note", "");
        // Paying 20000 against 25000 is refused with ERROR, and nothing is saved yet.
        assertEquals("ERROR", post("/sell/pay_tunai_save/", "cash_cashbox_uxid", kas.getUxid(), "cash_pay", "20000",
                "cash_date_start", today()).getString("status"));
        // 30000 covers 25000, so the sale is closed. The stored cash paid is 30000, but the
        // cashflow records only the 25000 total, the change being handed back.
        JSONObject paid = post("/sell/pay_tunai_save/", "cash_cashbox_uxid", kas.getUxid(), "cash_pay", "30000",
                "cash_date_start", today());
        assertEquals("OK", paid.getJSONObject("transaction").getString("transaction_status"));

        Transaction saved = stored(trx);
        assertEquals("OK", saved.getStatus());
        assertEquals("SELL", saved.getType());
        assertEquals(25000, saved.getTotal(), 0.001);
        assertEquals(30000, saved.getCashPay(), 0.001);
        // The timestamp's date must match the date sent, which is today.
        assertEquals(today(), TimeFunc.getDate(saved.getTimestamp()));
        assertEquals(25000, cashflow(trx).getIn(), 0.001);
    }

    @Test
    public void pc3_salesReturnPaidBack() throws Exception {
        Product gula = goods("GL1", "Gula", 10000, 12500, 10);
        Customer ani = customer("C1", "Ani");
        Cashbox kas = cashbox("Kas Toko");
        start();
        ownerLogin();
        // In the return editor one Gula at 12500 is paid back in cash, so the cashflow row is OUT
        // 12500 and the customer name is copied into the transaction.
        String trx = post("/rsell/transaction_load/").getJSONObject("transaction").getString("transaction_uxid");
        post("/rsell/customer_set/", "customer_uxid", ani.getUxid());
        post("/rsell/cart_add_product/", "product_uxid", gula.getUxid());
        post("/rsell/pay_tunai_save/", "cash_cashbox_uxid", kas.getUxid(), "cash_pay", "12500", "cash_date_start", today());

        Transaction saved = stored(trx);
        assertEquals("RSELL", saved.getType());
        assertEquals("OK", saved.getStatus());
        assertEquals("Ani", saved.getCustomerRealname());
        Cashflow out = cashflow(trx);
        assertEquals("OUT", out.getFlow());
        assertEquals(12500, out.getOut(), 0.001);
    }

    @Test
    public void pc4_buyOnCreditMakesAHutang() throws Exception {
        Product gula = goods("GL1", "Gula", 10000, 12500, 10);
        Supplier tani = supplier("S1", "Tani Jaya");
        Cashbox kas = cashbox("Kas Toko");
        start();
        ownerLogin();
        // Ten Gula at a base price of 10000 make 100000. With 40000 paid on credit, a hutang of
        // 60000 is opened for the supplier and 40000 leaves the cashbox.
        String trx = post("/buy/transaction_load/").getJSONObject("transaction").getString("transaction_uxid");
        post("/buy/supplier_set/", "supplier_uxid", tani.getUxid());
        String cartUxid = post("/buy/cart_add_product/", "product_uxid", gula.getUxid())
                .getJSONArray("carts").getJSONObject(0).getString("cart_uxid");
        post("/buy/cart_update/", "cart_uxid", cartUxid, "cart_product_name", "Gula", "cart_product_base_price", "10000",
                "cart_amount", "10", "cart_note", "");
        post("/buy/pay_kredit_save/", "cash_cashbox_uxid", kas.getUxid(), "cash_pay", "40000",
                "cash_date_start", today(), "cash_tempo_day", "30");

        Transaction saved = stored(trx);
        assertEquals("BUY", saved.getType());
        assertEquals("OK", saved.getStatus());
        assertEquals(100000, saved.getTotal(), 0.001);
        HutangDataSource hutangs = new HutangDataSource(app());
        hutangs.open();
        Hutang hutang = hutangs.listAllByReferenceUxid(trx).getFirst();
        hutangs.close();
        assertEquals(tani.getUxid(), hutang.getSupplierUxid());
        assertEquals(60000, hutang.getSaldo(), 0.001);
        assertEquals(40000, cashflow(trx).getOut(), 0.001);
    }

    @Test
    public void pc5_purchaseReturnRefunded() throws Exception {
        Product gula = goods("GL1", "Gula", 10000, 12500, 10);
        Supplier tani = supplier("S1", "Tani Jaya");
        Cashbox kas = cashbox("Kas Toko");
        start();
        ownerLogin();
        // A purchase return of one Gula at its base price of 10000 brings the money back in, as an
        // IN cashflow of 10000.
        String trx = post("/rbuy/transaction_load/").getJSONObject("transaction").getString("transaction_uxid");
        post("/rbuy/supplier_set/", "supplier_uxid", tani.getUxid());
        post("/rbuy/cart_add_product/", "product_uxid", gula.getUxid());
        post("/rbuy/pay_tunai_save/", "cash_cashbox_uxid", kas.getUxid(), "cash_pay", "10000", "cash_date_start", today());

        Transaction saved = stored(trx);
        assertEquals("RBUY", saved.getType());
        assertEquals("OK", saved.getStatus());
        assertEquals("Tani Jaya", saved.getSupplierRealname());
        Cashflow in = cashflow(trx);
        assertEquals("IN", in.getFlow());
        assertEquals(10000, in.getIn(), 0.001);
    }

    // ---- PC6-PC9: master data ------------------------------------------------------------------

    @Test
    public void pc6_productSavedStockedAndExported() throws Exception {
        start();
        ownerLogin();
        // The code is sent as "kp01", yet the product is later found under "KP01" and exported as
        // KP01, so codes are stored in upper case.
        JSONObject saved = post("/product/product_save/", "product_type", "BARANG", "product_category_name", "",
                "product_name", "Kopi Bubuk", "product_code", "kp01", "product_unit", "bks", "product_weight", "0",
                "product_base_price", "5000", "product_sale_price", "7000");
        String uxid = saved.getJSONObject("product").getString("product_uxid");
        // Adding 12 to stock leaves the new product with a stock of 12.
        post("/product/product_stock_plus_save/", "product_uxid", uxid, "stock_date", today(), "stock_value", "12");
        Product kopi = product("KP01");
        assertEquals(uxid, kopi.getUxid());
        assertEquals(7000, kopi.getSalePrice(), 0.001);
        assertEquals(12, kopi.getStockAmount(), 0.001);

        // The export writes product.xls under external storage. The server then serves the same
        // bytes at /excel/product.xls through a plain GET, with no form and no session check in
        // this request.
        assertEquals("OK", post("/product/product_export/").getString("status"));
        File xls = new File(Environment.getExternalStorageDirectory(), "KasirToko/excel/product.xls");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + PC_IP + ":7575/excel/product.xls").openConnection();
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(bytes(new java.io.FileInputStream(xls)), bytes(c.getInputStream()));
        // Each sheet row is checked as its cells joined by "|", with prices written as 5000.0 and
        // 7000.0.
        assertTrue(sheetText(xlsSheet(xls, "DATA PRODUK")).contains("|" + uxid + "|KP01|Kopi Bubuk|bks|5000.0|7000.0|"));
    }

    @Test
    public void pc7_customerSavedUpdatedAndListed() throws Exception {
        start();
        ownerLogin();
        // Saved as "c01", the code then clashes with "C01" in the second save, which is refused
        // with ERROR.
        JSONObject saved = post("/customer/customer_save/", "customer_realname", "Ani", "customer_code", "c01",
                "customer_phone", "0812");
        String uxid = saved.getJSONObject("customer").getString("customer_uxid");
        assertEquals("ERROR", post("/customer/customer_save/", "customer_realname", "Ana", "customer_code", "C01").getString("status"));
        post("/customer/customer_update/", "customer_uxid", uxid, "customer_realname", "Ani Lestari", "customer_code", "C01",
                "customer_phone", "0813");
        CustomerDataSource ds = new CustomerDataSource(app());
        ds.open();
        Customer ani = ds.infoByUxid(uxid);
        ds.close();
        assertEquals("Ani Lestari", ani.getRealname());
        assertEquals("0813", ani.getPhone());
        // The search finds the customer by the updated name, so the update reached the searched
        // data.
        JSONArray found = post("/customer/customer_search/", "search", "Lestari", "last_count", "0").getJSONArray("customers");
        assertEquals(uxid, found.getJSONObject(0).getString("customer_uxid"));
    }

    @Test
    public void pc8_supplierSavedAndDeleted() throws Exception {
        start();
        ownerLogin();
        String uxid = post("/supplier/supplier_save/", "supplier_realname", "Tani Jaya", "supplier_code", "s01")
                .getJSONObject("supplier").getString("supplier_uxid");
        // One supplier is listed from offset 0, the one just saved.
        assertEquals(1, post("/supplier/supplier_list/", "last_count", "0").getJSONArray("suppliers").length());
        assertEquals("OK", post("/supplier/supplier_delete/", "supplier_uxid", uxid).getString("status"));
        SupplierDataSource ds = new SupplierDataSource(app());
        ds.open();
        assertFalse(ds.existsByUxid(uxid));
        ds.close();
    }

    @Test
    public void pc9_ownerAddsAnOperatorWhoMayNotManageOperators() throws Exception {
        start();
        ownerLogin();
        // Saved with username "Sari", the operator is found and logs in as "sari", so usernames
        // are stored in lower case.
        assertEquals("OK", post("/operator/operator_save/", "operator_username", "Sari", "operator_password", "rahasia",
                "operator_realname", "Sari", "operator_rights_sell", "1").getString("status"));
        OperatorDataSource ds = new OperatorDataSource(app());
        ds.open();
        assertTrue(ds.existsByUsernameAndPassword("sari", "rahasia"));
        ds.close();

        assertEquals("OK", post("/account/operator_login/", "username", "sari", "password", "rahasia").getString("status"));
        // An operator without the operator-managing right gets 403 from the operator controller.
        assertEquals(403, send("/operator/operator_list/", "last_count", "0").getResponseCode());
    }

    // ---- PC10-PC12: money ----------------------------------------------------------------------

    @Test
    public void pc10_cashboxCashInAndOut() throws Exception {
        start();
        ownerLogin();
        // The cashbox is created through the server, and its uxid is used for both cash rows.
        String kas = post("/cashflow/cashbox_save/", "cashbox_name", "Laci").getJSONObject("cashbox").getString("cashbox_uxid");
        post("/cashflow/cashin_save/", "cashflow_cashbox_uxid", kas, "cashflow_date", today(), "cashflow_detail", "Modal",
                "cashflow_value", "50000");
        post("/cashflow/cashout_save/", "cashflow_cashbox_uxid", kas, "cashflow_date", today(), "cashflow_detail", "Listrik",
                "cashflow_value", "20000");
        // The list reports the balance itself: 50000 in minus 20000 out gives 30000 over two rows.
        JSONObject list = post("/cashflow/cashflow_list/", "cashbox_uxid", kas, "last_count", "0");
        assertEquals(30000, list.getDouble("cashflow_balance"), 0.001);
        assertEquals(2, list.getJSONArray("cashflows").length());

        assertEquals(2, cashflows().size());
        assertEquals(30000, balance(kas), 0.001);

        // an operator without the cash-flow and delete rights can't delete a row; the owner can
        operator("budi", "rahasia", false);
        post("/account/operator_login/", "username", "budi", "password", "rahasia");
        String row = list.getJSONArray("cashflows").getJSONObject(0).getString("cashflow_uxid");
        // Only the row count is checked afterwards; the reply's status is read but not asserted.
        send("/cashflow/cashflow_delete/", "cashflow_uxid", row).getResponseCode();
        assertEquals(2, cashflows().size());
        ownerLogin();
        // Once the owner is logged in again, the same delete answers 200 and one row remains.
        assertEquals(200, send("/cashflow/cashflow_delete/", "cashflow_uxid", row).getResponseCode());
        assertEquals(1, cashflows().size());
    }

    @Test
    public void pc11_hutangAndItsPayment() throws Exception {
        Supplier tani = supplier("S1", "Tani Jaya");
        Cashbox kas = cashbox("Kas Toko");
        start();
        ownerLogin();
        // The hutang of 100000 goes into the cashbox and the 40000 payment comes out. This leaves
        // saldo 60000, bayar 40000 and a cashbox balance of 100000 - 40000 = 60000.
        String uxid = post("/hutang/hutang_save/", "hutang_cashbox_uxid", kas.getUxid(), "hutang_date_start", today(),
                "hutang_detail", "Pinjam", "hutang_nilai", "100000", "hutang_supplier_uxid", tani.getUxid(),
                "hutang_tempo_day", "30").getJSONObject("hutang").getString("hutang_uxid");
        post("/hutang/bayar_save/", "bayar_cashbox_uxid", kas.getUxid(), "bayar_date", today(), "bayar_hutang_uxid", uxid,
                "bayar_nilai", "40000");
        assertEquals(60000, post("/hutang/hutang_list/", "last_count", "0").getDouble("total_saldo"), 0.001);

        HutangDataSource ds = new HutangDataSource(app());
        ds.open();
        Hutang hutang = ds.infoByUxid(uxid);
        ds.close();
        assertEquals(40000, hutang.getBayar(), 0.001);
        assertEquals(60000, hutang.getSaldo(), 0.001);
        assertEquals(60000, balance(kas.getUxid()), 0.001);
    }

    @Test
    public void pc12_piutangAndItsPayment() throws Exception {
        Customer ani = customer("C1", "Ani");
        Cashbox kas = cashbox("Kas Toko");
        start();
        ownerLogin();
        // The piutang of 50000 leaves the cashbox and the 20000 payment comes back. This leaves
        // saldo 30000 and a cashbox balance of 20000 - 50000 = -30000.
        String uxid = post("/piutang/piutang_save/", "piutang_cashbox_uxid", kas.getUxid(), "piutang_date_start", today(),
                "piutang_detail", "Kasbon", "piutang_nilai", "50000", "piutang_customer_uxid", ani.getUxid(),
                "piutang_tempo_day", "7").getJSONObject("piutang").getString("piutang_uxid");
        post("/piutang/bayar_save/", "bayar_cashbox_uxid", kas.getUxid(), "bayar_date", today(), "bayar_piutang_uxid", uxid,
                "bayar_nilai", "20000");
        assertEquals(30000, post("/piutang/piutang_list/", "customer_uxid", ani.getUxid(), "last_count", "0")
                .getDouble("total_saldo"), 0.001);

        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        Piutang piutang = ds.infoByUxid(uxid);
        ds.close();
        assertEquals(30000, piutang.getSaldo(), 0.001);
        assertEquals(-30000, balance(kas.getUxid()), 0.001);
    }

    // ---- PC13-PC15: report, print, transaction lists ---------------------------------------------

    @Test
    public void pc13_reportOfTheDayAndBalance() throws Exception {
        Cashbox kas = cashbox("Kas Toko");
        operator("budi", "rahasia", false);
        start();
        ownerLogin();
        post("/cashflow/cashin_save/", "cashflow_cashbox_uxid", kas.getUxid(), "cashflow_date", today(),
                "cashflow_detail", "Modal", "cashflow_value", "75000");
        // The day report counts the 75000 cash-in, and the balance report shows the same 75000, as
        // it is the only row.
        JSONObject day = post("/report/report_day/", "date", today());
        assertEquals(75000, day.getDouble("report_cashflow_cashin"), 0.001);
        assertEquals(75000, post("/report/report_balance/").getDouble("report_cashflow_value"), 0.001);

        // Logging in as an operator without the report right replaces the owner's session, so the
        // report answers 403.
        post("/account/operator_login/", "username", "budi", "password", "rahasia");
        assertEquals(403, send("/report/report_day/", "date", today()).getResponseCode());
    }

    @Test
    public void pc14_printAReceiptOnThePhonesPrinter() throws Exception {
        Product gula = goods("GL1", "Gula", 10000, 12500, 10);
        Cashbox kas = cashbox("Kas Toko");
        // The LAN printer is switched on and pointed at PC_IP before start, so the program reads
        // these settings when it starts.
        settings().saveBoolean("swEnableLanPrinter", true);
        settings().saveString("PRINTER_LAN_TARGET_IP", "TCP:" + PC_IP);
        start();
        ownerLogin();
        String trx = post("/sell/transaction_load/").getJSONObject("transaction").getString("transaction_uxid");
        post("/sell/cart_add_product/", "product_uxid", gula.getUxid());
        post("/sell/pay_tunai_save/", "cash_cashbox_uxid", kas.getUxid(), "cash_pay", "12500", "cash_date_start", today());
        // The session is ended first, and printing the receipt is still expected to answer OK.
        post("/account/logout/");

        // The number of jobs is taken before printing so that exactly one new job can be checked.
        int jobs = Printer.printedJobs().size();
        assertEquals("OK", post("/print/struk/", "transaction_uxid", trx).getString("status"));
        // The print request leaves the transaction to print in the "transaction" setting.
        assertEquals(trx, new Transaction(settings().getString("transaction", "")).getUxid());
        // Idling lets the queued print run before the printer's jobs are counted.
        idle(2);
        assertEquals(jobs + 1, Printer.printedJobs().size());
        assertTrue(Printer.lastPrinted().toString().contains("Gula"));
    }

    @Test
    public void pc15_transactionListsAndDelete() throws Exception {
        Customer ani = customer("C1", "Ani");
        Transaction ok = new Transaction();
        ok.setType("SELL");
        ok.setStatus("OK");
        ok.setNumber("INV-1");
        ok.setCustomerUxid(ani.getUxid());
        ok.setCustomerRealname("Ani");
        Transaction draft = new Transaction();
        draft.setType("SELL");
        draft.setStatus("DRAFT");
        draft.setDraftName("Meja 4");
        // Both transactions are written straight to the database before start, one closed sale for
        // Ani and one draft named "Meja 4".
        TransactionDataSource ds = new TransactionDataSource(app());
        ds.open();
        ds.save(ok);
        ds.save(draft);
        ds.close();
        start();
        ownerLogin();
        // Only the closed sale belongs to Ani, so her list holds exactly one row.
        JSONArray okList = post("/transaction/transaction_sell_ok_customer_list/", "customer_uxid", ani.getUxid(),
                "last_count", "0").getJSONArray("transactions");
        assertEquals(1, okList.length());
        assertEquals(ok.getUxid(), okList.getJSONObject(0).getString("transaction_uxid"));
        // The draft is found by part of its draft name.
        JSONArray drafts = post("/transaction/transaction_sell_draft_search/", "search", "Meja", "last_count", "0")
                .getJSONArray("transactions");
        assertEquals(draft.getUxid(), drafts.getJSONObject(0).getString("transaction_uxid"));

        // After the delete the transaction is gone from the database, and the list of closed sales
        // is empty.
        assertEquals("OK", post("/transaction/transaction_delete/", "transaction_uxid", ok.getUxid()).getString("status"));
        assertNull(stored(ok.getUxid()));
        assertEquals(0, post("/transaction/transaction_sell_ok_list/", "last_count", "0").getJSONArray("transactions").length());
    }
}
