/*
 * Exercises the agent account, voucher catalogue and sell list, bill inquiry and payment, deposit,
 * balance and customer-service screens of PosActivity against Backend, whose calls(path) log lets
 * each test check what the app sent. The results arrive after the triggering click returns, so
 * tests poll with await on a request count, a setting, a toast or a dialog text instead of
 * asserting right away. Many request fields are logged as hex of a Dfin encryption: hex builds
 * that same form for comparison, while Call.plain gives the readable value. The helpers chain the
 * common paths: login stores the agent account, buy and inquire leave the resulting transaction or
 * bill form open, and deposit leaves the deposit detail open.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.VcrDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.OtlAgenLoginForm;
import com.norritec.app.portable.kasirtoko.main.controller.OtlLoginForm;
import com.norritec.app.portable.kasirtoko.main.controller.ProductDetailOnlineForm;
import com.norritec.app.portable.kasirtoko.main.controller.PulsaSalePriceForm;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.myutils.Dfin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

/**
 * Jobs O1-O26, O32, OS2: the outlet agent account, vouchers, PPOB, deposits and balance against
 * the backend replacement (stubs/backend), and the voucher sale price and online description forms.
 * OS1 (an online order becomes a sale) is SellTest.os1_sl11_anOnlineOrderBecomesASale.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnlineTest extends TestSupport.WithBackend {

    static void awaitToast(String text) throws Exception {
        // Polls until the latest toast has exactly this text, for toasts that only appear after a
        // backend reply.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The hub of a fresh start, whose drawer holds the agent screens. */
    static PosActivity agentPos() {
        return pos();
    }

    /** Logs the seeded agent in through the agent login form, as the voucher screen does. */
    static void login(PosActivity a) throws Exception {
        // Both callbacks are empty; a successful login is detected from the stored otl_info
        // setting instead.
        new OtlAgenLoginForm(a).open(new OtlAgenLoginForm.OnLogin() {
            @Override public void onSuccess() {}
            @Override public void onClose() {}
        });
        type(dialog(), R.id.edtUsername, "budi");
        type(dialog(), R.id.edtPassword, "rahasia");
        positive(dialog());
        // otl_info holds the text "false" while logged out and the account JSON after login, as o1
        // and o6 show.
        await(() -> !"false".equals(settings().getString("otl_info", "false")));
    }

    static RecyclerView list(PosActivity a) {
        // Looked up on the whole activity, so it finds the recycler of whichever screen is
        // showing.
        return (RecyclerView) a.findViewById(R.id.recyclerView);
    }

    static int rows(PosActivity a) {
        // Counts adapter items, which exist before any row has been laid out.
        return list(a).getAdapter().getItemCount();
    }

    /** The laid-out row of a recycler list. */
    static View itemView(RecyclerView rv, int pos) {
        // Robolectric runs no layout pass on its own, so the recycler is measured and laid out at
        // a fixed 1080 by 1920 before any of its rows exist as views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Scrolling and laying out a second time binds a row lying below the first screenful;
        // without this, findViewHolderForAdapterPosition returns null and the call fails.
        rv.scrollToPosition(pos);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps the card of a row of a recycler list, the view whose click listener the adapter sets. */
    static void tapRow(RecyclerView rv, int pos, int cardId) {
        // The adapter puts its click listener on the card, not on the row root, so the click has
        // to go to cardId.
        itemView(rv, pos).findViewById(cardId).performClick();
        idle();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** True once the latest dialog has the view with that text. */
    static boolean shows(int id, String value) {
        // Null-safe while no dialog is open, so await can poll it before the form appears.
        View v = dialog() == null ? null : dialog().findViewById(id);
        return v instanceof TextView && value.equals(((TextView) v).getText().toString());
    }

    /** The text of a view in a row of a recycler list. */
    static String rowText(RecyclerView rv, int pos, int viewId) {
        return ((TextView) itemView(rv, pos).findViewById(viewId)).getText().toString();
    }

    /** Opens the voucher screen from the drawer and taps a catalogue row: its purchase form. */
    static void vcrRow(PosActivity a, int row) throws Exception {
        nav(a, R.id.nav_vcr);
        // The catalogue holds six vouchers; waiting for them keeps the tap from landing on an
        // empty list.
        await(() -> rows(a) == 6);
        tapRow(list(a), row, R.id.card);
    }

    /** Buys a phone credit voucher (a row of the voucher screen) and leaves its transaction form open. */
    static void buy(PosActivity a, int row, String phone) throws Exception {
        // Counting first lets the wait spot exactly one new purchase request, even after an
        // earlier buy in the same test, as o14 does.
        int before = Backend.calls("trx/trx_pulsa").size();
        vcrRow(a, row);
        type(dialog(), R.id.edtTrxPhone, phone);
        positive(dialog());
        // The check-status button belongs to the transaction form, so the wait ends only once that
        // form has replaced the purchase form.
        await(() -> Backend.calls("trx/trx_pulsa").size() == before + 1 && dialog().findViewById(R.id.buttonCheckStatus) != null);
    }

    /** Saves a voucher to the local sell list as the export form does. */
    static Vcr local(String uxid, String type, String srvCode, String code, String description, double price, double salePrice) {
        Vcr v = new Vcr();
        v.setUxid(uxid);
        v.setType(type);
        v.setSrvCode(srvCode);
        v.setCode(code);
        // Type "PLN" gets the matching provider and operator, and any other type gets the second
        // pair.
        v.setProvider(type.equals("PLN") ? "PLN" : "TELKOMSEL");
        v.setOperator(type.equals("PLN") ? "PLN" : "Telkomsel");
        v.setDescription(description);
        v.setPrice(price);
        v.setSalePrice(salePrice);
        VcrDataSource ds = new VcrDataSource(app());
        ds.open();
        ds.save(v);
        ds.close();
        return v;
    }

    static Vcr localVcr(String uxid) {
        VcrDataSource ds = new VcrDataSource(app());
        ds.open();
        // infoByUxid is called only for a uxid that exists, so a missing voucher yields null.
        Vcr v = ds.existsByUxid(uxid) ? ds.infoByUxid(uxid) : null;
        ds.close();
        return v;
    }

    /** Inquires a bill from the PPOB screen and leaves its bill form open. */
    static Dialog inquire(PosActivity a, int row, String idpel) throws Exception {
        // The bill catalogue has three products.
        await(() -> rows(a) == 3);
        tapRow(list(a), row, R.id.card);
        type(dialog(), R.id.edtIdpel, idpel);
        positive(dialog());
        // The bill form shows the customer id only once the inquiry has been answered.
        await(() -> shows(R.id.txtIdpel, idpel));
        return dialog();
    }

    /** Pays an inquired bill and refreshes it until it is settled. */
    static void payAndSettle(Dialog bill) throws Exception {
        bill.findViewById(R.id.buttonBayar).performClick();
        // Payment first reports PROSES, and only the refresh request moves it on to SUKSES.
        await(() -> text(bill, R.id.txtStatusInfo).equals("PROSES"));
        bill.findViewById(R.id.buttonRefresh).performClick();
        await(() -> text(bill, R.id.txtStatusInfo).equals("SUKSES"));
    }

    /** The latest request received on a path. */
    static Backend.Call last(String path) {
        List<Backend.Call> c = Backend.calls(path);
        // Needs at least one logged call on the path, or get(-1) throws.
        return c.get(c.size() - 1);
    }

    /** Requests a deposit from the deposit screen's add menu and leaves its detail form open. */
    static Dialog deposit(PosActivity a, String amount) throws Exception {
        int before = Backend.calls("dps/dps_create").size();
        // The same direct options-handler call the list screens use, here on the deposit screen.
        a.getFragmentManager().findFragmentById(R.id.content).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        type(dialog(), R.id.edtAmount, amount);
        positive(dialog());
        await(() -> Backend.calls("dps/dps_create").size() == before + 1 && dialog().findViewById(R.id.buttonConfirm) != null);
        return dialog();
    }

    static String hex(String plain) throws Exception {
        // A fresh Dfin is made each time; matching logged params works because the same plain text
        // gives the same hex.
        return Dfin.bytesToHex(new Dfin().encrypt(plain));
    }

    @Test
    public void o1_agentLogsInFromTheVoucherScreen() throws Exception {
        PosActivity a = agentPos();
        // A fresh start already shows the voucher entry in the drawer.
        assertTrue(((android.support.design.widget.NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_vcr).isVisible());
        nav(a, R.id.nav_vcr);
        View user = a.findViewById(R.id.buttonAccountUser);
        // Before login only the user button shows; after login it is gone and the settings button
        // shows in its place.
        assertEquals(View.VISIBLE, user.getVisibility());

        user.performClick();
        pick("Login");
        type(dialog(), R.id.edtUsername, "budi");
        type(dialog(), R.id.edtPassword, "rahasia");
        positive(dialog());
        await(() -> !"false".equals(settings().getString("otl_info", "false")));

        List<Backend.Call> sent = Backend.calls("acc/otl_login");
        // Both credentials are sent in the hex form, never plain.
        assertEquals(hex("budi"), sent.get(0).params.get("username"));
        assertEquals(hex("rahasia"), sent.get(0).params.get("password"));
        JSONObject info = new JSONObject(settings().getString("otl_info", "false"));
        assertEquals("budi@toko.example", info.getString("otl_email"));
        // The username is also kept in otl_agen_username_temp, which logout clears.
        assertEquals("budi", settings().getString("otl_agen_username_temp", ""));
        assertEquals("Selamat datang Budi Santoso", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, user.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonAccountSettings).getVisibility());
    }

    @Test
    public void o2_agentRegisters() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountUser).performClick();
        pick("Pendaftaran");
        type(dialog(), R.id.edtUsername, "Siti Rahma");
        type(dialog(), R.id.edtPassword, "rahasia2");
        type(dialog(), R.id.edtEmail, "siti@toko.example");
        type(dialog(), R.id.edtRealname, "Siti Rahma");
        type(dialog(), R.id.edtPhone, "081377778888");
        type(dialog(), R.id.edtIdentity, "3273010101010002");
        positive(dialog());
        await(() -> !"false".equals(settings().getString("otl_info", "false")));

        Backend.Call sent = Backend.calls("acc/otl_register").get(0);
        // The typed username, with capitals and a space, is sent and stored lower-cased with the
        // space removed.
        assertEquals(hex("sitirahma"), sent.params.get("username"));
        // Email and identity are read through plain, the readable value of the logged param.
        assertEquals("siti@toko.example", sent.plain("email"));
        assertEquals("3273010101010002", sent.plain("identity"));
        assertEquals("siti@toko.example", new JSONObject(settings().getString("otl_info", "")).getString("otl_email"));
        assertEquals("sitirahma", settings().getString("otl_agen_username_temp", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonAccountSettings).getVisibility());
    }

    @Test
    public void o2_storeLoginFormRegistersAnAccount() throws Exception {
        // the outlet login form (no drawer entry yet) offers the registration of its own server
        PosActivity a = agentPos();
        // The callback flips the flag once the account is in, here after the registration.
        final boolean[] in = new boolean[1];
        new OtlLoginForm(a).open(() -> in[0] = true);
        Dialog login = dialog();
        type(login, R.id.edtUsername, "budi");
        type(login, R.id.edtPassword, "keliru");
        positive(login);
        // A wrong password keeps otl_info at "false".
        awaitToast("Username atau password salah");
        assertEquals("false", settings().getString("otl_info", ""));

        // The neutral button of the login form opens its registration form.
        neutral(login);
        type(dialog(), R.id.edtUsername, "toko_ani");
        type(dialog(), R.id.edtPassword, "ani123");
        type(dialog(), R.id.edtEmail, "ani@toko.example");
        type(dialog(), R.id.edtRealname, "Ani");
        type(dialog(), R.id.edtPhone, "081244445555");
        positive(dialog());
        await(() -> in[0]);
        assertEquals("ani@toko.example", new JSONObject(settings().getString("otl_info", "")).getString("otl_email"));
        // This username keeps its underscore and is sent hex-encoded.
        assertEquals(hex("toko_ani"), Backend.calls("acc/otl_register").get(0).params.get("username"));
    }

    @Test
    public void o3_lostPasswordSendsTheEmail() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountUser).performClick();
        pick("Lupa Password");
        Dialog form = dialog();
        type(form, R.id.edtEmail, "nobody@toko.example");
        positive(form);
        // An unknown email shows a toast and keeps the form open for another try.
        awaitToast("Email tidak terdaftar");
        assertTrue(form.isShowing());

        type(form, R.id.edtEmail, "budi@toko.example");
        positive(form);
        await(() -> !form.isShowing());
        // Index 1 is the second request, the one with the registered email, and only that one
        // closed the form.
        assertEquals(hex("budi@toko.example"), Backend.calls("acc/password_lost").get(1).params.get("email"));
    }

    @Test
    public void o4_agentChangesThePassword() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountSettings).performClick();
        pick("Ubah Password");
        Dialog form = dialog();
        type(form, R.id.edtPasswordOld, "salah");
        type(form, R.id.edtPasswordNew, "baru123");
        positive(form);
        // A wrong old password is refused, so the same form is filled in again.
        awaitToast("Password lama salah");

        type(form, R.id.edtPasswordOld, "rahasia");
        positive(form);
        await(() -> !form.isShowing());
        // Index 1 again: the second request carries the new password.
        assertEquals(hex("baru123"), Backend.calls("acc/otl_password_update").get(1).params.get("password_new"));
    }

    @Test
    public void o5_agentSetsTheTransactionPin() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountSettings).performClick();
        pick("Ubah PIN");
        type(dialog(), R.id.edtPin, "2468");
        type(dialog(), R.id.edtPassword, "rahasia");
        positive(dialog());
        // The stored account's otl_pin_enable turns "1" once the PIN is saved.
        await(() -> "1".equals(new JSONObject(settings().getString("otl_info", "{}")).optString("otl_pin_enable")));

        // The PIN is sent hex-encoded when it is set, unlike at purchase time.
        assertEquals(hex("2468"), Backend.calls("acc/otl_pin_update").get(0).params.get("pin"));
    }

    @Test
    public void o6_agentLogsOut() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountSettings).performClick();
        pick("Logout");
        positive(dialog());
        await(() -> "false".equals(settings().getString("otl_info", "")));

        assertEquals(1, Backend.calls("acc/otl_logout").size());
        // The "x" defaults tell an absent key from a cleared one: both temp credentials are now
        // empty strings.
        assertEquals("", settings().getString("otl_agen_username_temp", "x"));
        assertEquals("", settings().getString("otl_agen_password_temp", "x"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonAccountUser).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buttonAccountSettings).getVisibility());
    }

    @Test
    public void o7_catalogueByProviderAndSearch() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_vcr);
        await(() -> rows(a) == 6);
        // The catalogue reply is cached in the vcr_list setting.
        assertTrue(settings().getString("vcr_list", "").contains("VCR006"));

        a.findViewById(R.id.buttonProvider).performClick();
        ListView providers = (ListView) dialog().findViewById(R.id.listView);
        // Four providers are listed, and index 3 is the one picked.
        await(() -> providers.getAdapter().getCount() == 4);
        assertEquals("PLN", providers.getAdapter().getItem(3));
        row(providers, 3);
        // Picking a provider requests the list filtered by it, leaving 2 of the 6 rows.
        await(() -> "PLN".equals(last("vcr/vcr_list").params.get("provider")) && rows(a) == 2);
        assertEquals("PLN", ((TextView) a.findViewById(R.id.buttonProvider)).getText().toString());

        ((TextView) a.findViewById(R.id.edtSearch)).setText("50");
        // The search request keeps the provider filter picked before.
        await(() -> Backend.calls("vcr/vcr_search").size() == 1 && rows(a) == 1);
        Backend.Call search = Backend.calls("vcr/vcr_search").get(0);
        assertEquals("50", search.params.get("search"));
        assertEquals("PLN", search.params.get("provider"));
    }

    @Test
    public void o7_textTypedWhileASearchRunsIsSearched() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_vcr);
        await(() -> rows(a) == 6);
        TextView search = (TextView) a.findViewById(R.id.edtSearch);
        search.setText("5");
        // typed while the search for "5" is pending
        search.setText("50");
        // The search that lands last carries "50", not "5", and its answer is the one shown.
        await(() -> "50".equals(last("vcr/vcr_search").params.get("search")) && rows(a) == 1);
        assertEquals("Token PLN 50.000", rowText(list(a), 0, R.id.txtDescription));
    }

    @Test
    public void o7_providerTypedWhileASearchRunsIsSearched() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonProvider).performClick();
        ListView providers = (ListView) dialog().findViewById(R.id.listView);
        await(() -> providers.getAdapter().getCount() == 4);
        TextView search = (TextView) dialog().findViewById(R.id.edtSearch);
        search.setText("l");
        // typed while the search for "l" is pending
        search.setText("pl");
        // Same rule in the provider dialog: the last request carries "pl", and its single result
        // is listed.
        await(() -> "pl".equals(last("vcr/vcr_provider_search").params.get("search")) && providers.getAdapter().getCount() == 1);
        assertEquals("PLN", providers.getAdapter().getItem(0));
    }

    @Test
    public void o8_buyPhoneCredit() throws Exception {
        PosActivity a = agentPos();
        login(a);
        vcrRow(a, 0);
        type(dialog(), R.id.edtTrxPhone, "081299990000");
        positive(dialog());
        // The transaction form shows the phone number once the purchase has been answered.
        await(() -> shows(R.id.txtTrxPhone, "081299990000"));

        Backend.Call sent = Backend.calls("trx/trx_pulsa").get(0);
        // Row 0 is VCR001, sent hex-encoded.
        assertEquals(hex("VCR001"), sent.params.get("vcr_uxid"));
        // "no" is the day's sequence number for this phone, 1 on the first purchase.
        assertEquals("1", sent.params.get("no"));
        assertEquals("Dalam Proses", text(dialog(), R.id.txtTrxStatusInfo));
        // The phone is remembered as last_trx_pulsa_phone.
        assertEquals("081299990000", settings().getString("last_trx_pulsa_phone", ""));
    }

    @Test
    public void o8_pinAndRepeatedPurchaseRules() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountSettings).performClick();
        pick("Ubah PIN");
        type(dialog(), R.id.edtPin, "2468");
        type(dialog(), R.id.edtPassword, "rahasia");
        positive(dialog());
        await(() -> "1".equals(new JSONObject(settings().getString("otl_info", "{}")).optString("otl_pin_enable")));

        vcrRow(a, 0);
        Dialog form = dialog();
        // Once the PIN is enabled, the purchase form shows a PIN field.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layTrxPin).getVisibility());
        type(form, R.id.edtTrxPhone, "081299990000");
        type(form, R.id.edtTrxPin, "2468");
        positive(form);
        await(() -> !form.isShowing());
        // At purchase time the PIN is sent plain.
        assertEquals("2468", last("trx/trx_pulsa").params.get("pin"));

        // the same number again the same day needs the next sequence number
        vcrRow(a, 0);
        Dialog again = dialog();
        type(again, R.id.edtTrxPin, "2468");
        positive(again);
        // The repeat makes the form show the sequence field; plus raises it to 2 before the form
        // is sent again.
        await(() -> again.findViewById(R.id.layTrxNo).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.buttonPlus).performClick();
        positive(again);
        await(() -> !again.isShowing());
        assertEquals("2", last("trx/trx_pulsa").params.get("no"));
    }

    @Test
    public void o9_buyElectricityToken() throws Exception {
        PosActivity a = agentPos();
        login(a);
        // Row 4 is VCR005, whose form asks for a customer id instead of a phone.
        vcrRow(a, 4);
        type(dialog(), R.id.edtTrxIdcust, "51234567890");
        positive(dialog());
        await(() -> shows(R.id.txtTrxIdcust, "51234567890"));

        Backend.Call sent = Backend.calls("trx/trx_pln").get(0);
        assertEquals(hex("VCR005"), sent.params.get("vcr_uxid"));
        assertEquals("51234567890", sent.params.get("idcust"));
        // The id is remembered as last_trx_pln_idcust.
        assertEquals("51234567890", settings().getString("last_trx_pln_idcust", ""));
    }

    @Test
    public void o10_catalogueVoucherIsSavedToTheSellList() throws Exception {
        PosActivity a = agentPos();
        login(a);
        vcrRow(a, 1);
        // The neutral button leads to saving the voucher to the local sell list at a typed sale
        // price.
        neutral(dialog());
        type(dialog(), R.id.edtSalePrice, "12500");
        positive(dialog());

        Vcr saved = localVcr("VCR002");
        assertEquals("S10", saved.getCode());
        // The stored price is the catalogue price, 10550, next to the typed 12500.
        assertEquals(10550, saved.getPrice(), 0.001);
        assertEquals(12500, saved.getSalePrice(), 0.001);
    }

    @Test
    public void o11_localSellListIsSearchedEditedAndDeleted() throws Exception {
        local("VCR002", "PULSA", "SRV1", "S10", "Pulsa Telkomsel 10.000", 10550, 12000);
        local("VCR005", "PLN", "SRV2", "PLN20", "Token PLN 20.000", 20500, 22000);
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr_jual);
        assertEquals(2, rows(a));

        ((TextView) a.findViewById(R.id.edtSearch)).setText("token");
        // The sell list filters locally, so row counts change without any await.
        assertEquals(1, rows(a));
        ((TextView) a.findViewById(R.id.edtSearch)).setText("");
        assertEquals(2, rows(a));

        tapRow(list(a), 0, R.id.card);
        // The negative button on the first tap's dialog leads to the edit form.
        negative(dialog());
        type(dialog(), R.id.edtSalePrice, "11500");
        positive(dialog());
        assertEquals(11500, localVcr("VCR002").getSalePrice(), 0.001);
        // The list shows the new price dot-grouped, as 11.500.
        assertEquals("11.500", rowText(list(a), 0, R.id.txtPrice));

        tapRow(list(a), 1, R.id.card);
        negative(dialog());
        // For the second row, two negatives lead to the delete confirm, and the positive removes
        // the voucher.
        negative(dialog());
        positive(dialog());
        assertNull(localVcr("VCR005"));
        assertEquals(1, rows(a));
    }

    @Test
    public void o12_sellPhoneCreditFromTheSellList() throws Exception {
        local("VCR002", "PULSA", "SRV1", "S10", "Pulsa Telkomsel 10.000", 10550, 12000);
        // A voucher the backend's catalogue does not have.
        local("OLD1", "PULSA", "SRV1", "S99", "Pulsa lama", 99000, 100000);
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr_jual);

        tapRow(list(a), 0, R.id.card);
        type(dialog(), R.id.edtTrxPhone, "081311112222");
        positive(dialog());
        await(() -> shows(R.id.txtTrxPhone, "081311112222"));
        Backend.Call sent = Backend.calls("trx/trx_pulsa_jual").get(0);
        // Service code and code are sent hex-encoded, and the sale price plain.
        assertEquals(hex("SRV1"), sent.params.get("vcr_srv_code"));
        assertEquals(hex("S10"), sent.params.get("vcr_code"));
        assertEquals("12000", sent.params.get("vcr_sale_price"));

        // a voucher the backend no longer sells leaves the list
        dialog().dismiss();
        // Row 1 is OLD1.
        tapRow(list(a), 1, R.id.card);
        positive(dialog());
        // The refused sale drops the voucher locally, so 2 rows become 1.
        await(() -> Backend.calls("trx/trx_pulsa_jual").size() == 2 && rows(a) == 1);
        assertEquals("Voucher tidak ditemukan", ShadowToast.getTextOfLatestToast());
        assertNull(localVcr("OLD1"));
    }

    @Test
    public void o13_sellElectricityTokenFromTheSellList() throws Exception {
        local("VCR006", "PLN", "SRV2", "PLN50", "Token PLN 50.000", 50500, 53000);
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_vcr_jual);
        tapRow(list(a), 0, R.id.card);
        type(dialog(), R.id.edtTrxIdcust, "512345678901");
        positive(dialog());
        await(() -> shows(R.id.txtTrxIdcust, "512345678901"));

        Backend.Call sent = Backend.calls("trx/trx_pln_jual").get(0);
        assertEquals(hex("PLN50"), sent.params.get("vcr_code"));
        assertEquals("512345678901", sent.params.get("idcust"));
        // Same field rules as the phone credit sale, with the customer id in place of the phone.
        assertEquals("53000", sent.params.get("vcr_sale_price"));
    }

    @Test
    public void o14_voucherHistoryIsCheckedAndSearched() throws Exception {
        PosActivity a = agentPos();
        login(a);
        // Two purchases: row 0 to a full number and row 2 to the short number "0812".
        buy(a, 0, "081299990000");
        buy(a, 2, "0812");
        // Closes the form left open by the second buy.
        dialog().dismiss();
        nav(a, R.id.nav_trx_voucher);
        // the list asks for the state of each transaction in process
        await(() -> Backend.calls("trx/trx_check").size() == 2 && rows(a) == 2
                && !rowText(list(a), 0, R.id.txtStatus).equals("Dalam Proses")
                && !rowText(list(a), 1, R.id.txtStatus).equals("Dalam Proses"));
        // Row 0 is the newer purchase, and the short number comes back as failed.
        assertEquals("0812", rowText(list(a), 0, R.id.txtPhone));
        assertEquals("Gagal, nomor tujuan tidak valid", rowText(list(a), 0, R.id.txtStatus));
        assertEquals("Sukses", rowText(list(a), 1, R.id.txtStatus));
        // The history is cached in trx_list.
        assertTrue(settings().getString("trx_list", "").contains("081299990000"));

        ((TextView) a.findViewById(R.id.edtSearch)).setText("9999");
        // History search goes to the backend, which returns only the matching purchase.
        await(() -> Backend.calls("trx/trx_search").size() == 1 && rows(a) == 1);
        assertEquals("9999", Backend.calls("trx/trx_search").get(0).params.get("search"));
        tapRow(list(a), 0, R.id.card);
        // Tapping the row opens its transaction form again.
        assertEquals("081299990000", text(dialog(), R.id.txtTrxPhone));
    }

    @Test
    public void o15_transactionIsCheckedSharedAndDiscussed() throws Exception {
        PosActivity a = agentPos();
        login(a);
        buy(a, 0, "081299990000");
        Dialog form = dialog();
        // The positive button shares, and sharing is refused while the purchase is still in
        // process.
        positive(form);
        assertEquals("Proses transaksi belum selesai. Belum dapat dilakukan SHARE", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.buttonCheckStatus).performClick();
        await(() -> text(form, R.id.txtTrxStatusInfo).equals("Sukses"));
        String sn = text(form, R.id.txtTrxCallbackSn);
        // Once the purchase succeeds, the serial is 20 characters long and the check button hides.
        assertEquals(20, sn.length());
        assertEquals(View.GONE, form.findViewById(R.id.buttonCheckStatus).getVisibility());

        // Tapping the serial copies it to the clipboard.
        form.findViewById(R.id.txtTrxCallbackSn).performClick();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sn, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Sharing now starts a chooser whose text contains the serial.
        positive(form);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(sn));

        // The uxid from the check request is the id handed to the chat screen.
        String uxid = Backend.calls("trx/trx_check").get(0).params.get("trx_uxid");
        form.findViewById(R.id.buttonTanya).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatTrxActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(uxid, chat.getStringExtra("trx_uxid"));
    }

    @Test
    public void o16_voucherSaleIsBookedAndPrinted() throws Exception {
        PosActivity a = agentPos();
        login(a);
        // Row 1 is the voucher with code S10 and a catalogue price of 10550.
        buy(a, 1, "081299990000");
        Dialog form = dialog();
        form.findViewById(R.id.buttonCheckStatus).performClick();
        await(() -> text(form, R.id.txtTrxStatusInfo).equals("Sukses"));
        String uxid = Backend.calls("trx/trx_check").get(0).params.get("trx_uxid");

        // The neutral button opens the booking form.
        neutral(form);
        Dialog book = dialog();
        type(book, R.id.edtSalePrice, "12000");
        // The booking form's neutral button prints, writing PRINT_DATA with the description and
        // the dot-grouped price.
        neutral(book);
        assertTrue(settings().getString("PRINT_DATA", "").contains("Pulsa Telkomsel 10.000"));
        assertTrue(settings().getString("PRINT_DATA", "").contains("12.000"));
        positive(book);
        assertEquals("Berhasil menyimpan transaksi", ShadowToast.getTextOfLatestToast());

        Transaction t = stored(uxid);
        assertEquals("SELL", t.getType());
        assertEquals(12000, t.getTotal(), 0.001);
        // Profit is 12000 minus 10550, that is 1450.
        assertEquals(12000 - 10550, t.getProfit(), 0.001);
        assertEquals("S10", carts(uxid).get(0).getProductCode());
        // The cashflow entry takes the whole 12000 as money in.
        assertEquals(12000, cashflow(uxid).getIn(), 0.001);

        // Booking the same uxid again is refused.
        neutral(form);
        positive(dialog());
        assertEquals("Transaksi ini sudah pernah disimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void o17_ppobProductsByCategoryAndSearch() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_ppob);
        await(() -> rows(a) == 3);
        // The bill catalogue is cached in ppob_list.
        assertTrue(settings().getString("ppob_list", "").contains("PDAMBDG"));

        a.findViewById(R.id.buttonCategory).performClick();
        ListView categories = (ListView) dialog().findViewById(R.id.listView);
        await(() -> categories.getAdapter().getCount() == 3);
        // Index 1 of the three categories is the one picked.
        assertEquals("AIR", categories.getAdapter().getItem(1));
        row(categories, 1);
        // Picking it requests the list filtered by that category, leaving one row.
        await(() -> "AIR".equals(last("ppob/ppob_list").params.get("category")) && rows(a) == 1);
        assertEquals("PDAM Kota Bandung", rowText(list(a), 0, R.id.txtName));

        ((TextView) a.findViewById(R.id.edtSearch)).setText("bpjs");
        await(() -> Backend.calls("ppob/ppob_search").size() == 1 && rows(a) == 0);
        // The search request keeps the category filter.
        assertEquals("AIR", Backend.calls("ppob/ppob_search").get(0).params.get("category"));
    }

    @Test
    public void o17_categoryTypedWhileASearchRunsIsSearched() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_ppob);
        a.findViewById(R.id.buttonCategory).performClick();
        ListView categories = (ListView) dialog().findViewById(R.id.listView);
        await(() -> categories.getAdapter().getCount() == 3);
        TextView search = (TextView) dialog().findViewById(R.id.edtSearch);
        // the backend answers under this lock, so the search for "a" stays pending until it is left
        synchronized (Backend.class) {
            // Waiting until the first request is logged proves it is in flight before the second
            // text is typed.
            search.setText("a");
            await(() -> Backend.calls("ppob/ppob_category_search").size() == 1);
            idle();
            search.setText("ai");
        }
        // Once the lock is released, the last request carries "ai" and its single result is
        // listed.
        await(() -> "ai".equals(last("ppob/ppob_category_search").params.get("search")) && categories.getAdapter().getCount() == 1);
        assertEquals("AIR", categories.getAdapter().getItem(0));
    }

    @Test
    public void o18_billIsInquired() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_ppob);
        await(() -> rows(a) == 3);
        tapRow(list(a), 0, R.id.card);
        Dialog form = dialog();
        type(form, R.id.edtIdpel, "999");
        positive(form);
        // An unknown id shows a toast and keeps the form open for another try.
        awaitToast("ID pelanggan 999 tidak ditemukan");
        assertTrue(form.isShowing());

        type(form, R.id.edtIdpel, "512345678901");
        positive(form);
        await(() -> shows(R.id.txtIdpel, "512345678901"));
        // Index 1 is the second inquiry; the product uxid is sent plain.
        Backend.Call sent = Backend.calls("ppob/ppob_check").get(1);
        assertEquals("PPOB001", sent.params.get("ppob_uxid"));
        // The last id is remembered under a key built from the product code.
        assertEquals("512345678901", settings().getString("last_ppob_idpel_PLNPASCA", ""));
        Dialog bill = dialog();
        assertEquals("SITI AMINAH", text(bill, R.id.txtNmpel));
        assertEquals("187.500", text(bill, R.id.txtTagihan));
        // Before payment only the pay button shows, not print.
        assertEquals(View.VISIBLE, bill.findViewById(R.id.buttonBayar).getVisibility());
        assertEquals(View.GONE, bill.findViewById(R.id.buttonPrint).getVisibility());
    }

    @Test
    public void o19_billIsPaidAndSettled() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_ppob);
        Dialog bill = inquire(a, 1, "100200300");
        bill.findViewById(R.id.buttonBayar).performClick();
        await(() -> text(bill, R.id.txtStatusInfo).equals("PROSES"));
        // The pay button hides while the payment is in process.
        assertEquals(View.GONE, bill.findViewById(R.id.buttonBayar).getVisibility());
        String uxid = Backend.calls("ppob/ppob_payment").get(0).params.get("trx_uxid");

        bill.findViewById(R.id.buttonRefresh).performClick();
        await(() -> text(bill, R.id.txtStatusInfo).equals("SUKSES"));
        // The refresh asks about the same trx_uxid the payment request carried.
        assertEquals(uxid, Backend.calls("ppob/ppob_trx_refresh").get(0).params.get("trx_uxid"));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.buttonPrint).getVisibility());
        // Once settled, print shows and refresh hides.
        assertEquals(View.GONE, bill.findViewById(R.id.buttonRefresh).getVisibility());
    }

    @Test
    public void o20_billReceiptIsPrintedAndBooked() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_ppob);
        Dialog bill = inquire(a, 1, "100200300");
        payAndSettle(bill);
        String uxid = Backend.calls("ppob/ppob_payment").get(0).params.get("trx_uxid");

        bill.findViewById(R.id.buttonPrint).performClick();
        Dialog book = dialog();
        // The customer bill field reads 97,000.
        assertEquals("97,000", text(book, R.id.edtTagihanPelanggan));
        type(book, R.id.edtBiayaTambahan, "2500");
        neutral(book);
        assertTrue(settings().getString("PRINT_DATA", "").contains("AGUS SALIM"));
        // The extra fee is remembered as biaya_tambahan_ppob.
        assertEquals(2500, settings().getInteger("biaya_tambahan_ppob", 0));
        positive(book);
        assertEquals("Berhasil menyimpan transaksi", ShadowToast.getTextOfLatestToast());

        Transaction t = stored(uxid);
        // The total is 95000 plus 2000 plus the 2500 fee, that is 99500; profit takes 96200 from
        // it, giving 3300; the cashflow records the whole total as money in.
        assertEquals(95000 + 2000 + 2500, t.getTotal(), 0.001);
        assertEquals(95000 + 2000 + 2500 - 96200, t.getProfit(), 0.001);
        assertEquals(95000 + 2000 + 2500, cashflow(uxid).getIn(), 0.001);
    }

    @Test
    public void o21_ppobHistoryIsListedAndSearched() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_ppob);
        // Two inquiries, each closed, give two history rows.
        inquire(a, 1, "100200300").dismiss();
        inquire(a, 2, "8888801234567890").dismiss();
        nav(a, R.id.nav_trx_ppob);
        await(() -> rows(a) == 2);
        // Row 0 is the newer inquiry, shown as the id followed by the name.
        assertEquals("8888801234567890 DEWI LESTARI", rowText(list(a), 0, R.id.txtIdpel));
        // The history is cached in ppob_trx_list.
        assertTrue(settings().getString("ppob_trx_list", "").contains("AGUS SALIM"));

        ((TextView) a.findViewById(R.id.edtSearch)).setText("agus");
        await(() -> Backend.calls("ppob/trx_search").size() == 1 && rows(a) == 1);
        tapRow(list(a), 0, R.id.card);
        // Tapping a row opens that bill's detail.
        assertEquals("100200300", text(dialog(), R.id.txtIdpel));
        assertEquals("PDAM Kota Bandung", text(dialog(), R.id.txtName));
    }

    @Test
    public void o21_textTypedWhileTheListLoadsIsSearched() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_ppob);
        inquire(a, 1, "100200300").dismiss();
        inquire(a, 2, "8888801234567890").dismiss();
        nav(a, R.id.nav_trx_ppob);
        // typed while the first list request is pending
        ((TextView) a.findViewById(R.id.edtSearch)).setText("agus");
        // Typed while the list is still loading, the text still produces one search, and its
        // result replaces the list.
        await(() -> Backend.calls("ppob/trx_search").size() == 1 && rows(a) == 1);
        assertEquals("agus", last("ppob/trx_search").params.get("search"));
        assertEquals("100200300 AGUS SALIM", rowText(list(a), 0, R.id.txtIdpel));
    }

    @Test
    public void o22_depositsAreListed() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_dps);
        // The first deposit is confirmed, which closes its form; the second is left pending.
        Dialog paid = deposit(a, "50000");
        paid.findViewById(R.id.buttonConfirm).performClick();
        await(() -> !paid.isShowing());
        deposit(a, "75000").dismiss();

        // Going home and back reloads the list from the backend.
        nav(a, R.id.nav_home);
        nav(a, R.id.nav_dps);
        await(() -> rows(a) == 2);
        assertTrue(settings().getString("dps_list", "").contains("75000"));
        // Row 0 is the newest, still pending; row 1 is the confirmed one, with status OK.
        assertEquals("75.000", rowText(list(a), 0, R.id.txtAmount));
        assertEquals("Menunggu pembayaran", rowText(list(a), 0, R.id.txtInfo));
        assertEquals("OK", rowText(list(a), 1, R.id.txtStatus));

        tapRow(list(a), 0, R.id.card);
        assertEquals("75.000", text(dialog(), R.id.txtAmount));
    }

    @Test
    public void o23_depositIsRequested() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_dps);
        // Waits for the screen's own list to load before a deposit is created.
        await(() -> !settings().getString("dps_list", "").isEmpty());
        Dialog detail = deposit(a, "250000");

        assertEquals("250000", last("dps/dps_create").params.get("amount"));
        // The amount is sent plain and remembered as an integer setting.
        assertEquals(250000, settings().getInteger("last_deposit_amount_request", 0));
        assertEquals("250.000", text(detail, R.id.txtAmount));
        // The list holds only the new deposit.
        assertEquals(1, rows(a));
        assertEquals("Menunggu pembayaran", rowText(list(a), 0, R.id.txtInfo));
    }

    @Test
    public void o24_depositShowsTheAccountsAndIsConfirmed() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_dps);
        Dialog detail = deposit(a, "100000");
        // The bank account settings arrive after the detail form is already open.
        await(() -> "1".equals(settings().getString("cfg_rekening_bri_enable", "")));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txtBankBri).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.txtBankBni).getVisibility());
        assertEquals("BCA : 777-888-9990 a.n PT AGEN PULSA", text(detail, R.id.txtBankBca));
        // Copying an account line puts only its digits on the clipboard, dashes removed.
        detail.findViewById(R.id.txtBankBca).performClick();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("7778889990", clip.getPrimaryClip().getItemAt(0).getText().toString());

        detail.findViewById(R.id.buttonTanya).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat room is the agent's otl_uxid.
        assertEquals(new JSONObject(settings().getString("otl_info", "")).getString("otl_uxid"), chat.getStringExtra("room_uxid"));

        detail.findViewById(R.id.buttonConfirm).performClick();
        await(() -> !detail.isShowing());
        Backend.Call confirm = Backend.calls("dps/dps_confirm").get(0);
        // dps_uxid starts with "DPS_" and is sent hex-encoded.
        assertTrue(confirm.plain("dps_uxid").startsWith("DPS_"));
        assertEquals(hex(confirm.plain("dps_uxid")), confirm.params.get("dps_uxid"));
        // The confirmed deposit shows OK in the list.
        assertEquals("OK", rowText(list(a), 0, R.id.txtStatus));
    }

    @Test
    public void o25_balanceMutationsAreListed() throws Exception {
        PosActivity a = agentPos();
        login(a);
        buy(a, 0, "081299990000");
        dialog().dismiss();
        nav(a, R.id.nav_blc);
        await(() -> rows(a) == 2);
        // The balance after the purchase shows as 144.350 and is stored ungrouped; with the
        // purchase row's 5.650 it adds up to 150000.
        assertEquals("144.350", ((TextView) a.findViewById(R.id.txtLastAmount)).getText().toString());
        assertEquals("144350", settings().getString("blc_last_amount", ""));
        assertEquals("Pembelian Pulsa Telkomsel 5.000 081299990000", rowText(list(a), 0, R.id.txtDetail));
        assertEquals("5.650", rowText(list(a), 0, R.id.txtAmount));
        assertEquals("144.350", rowText(list(a), 0, R.id.txtLastAmount));
        // Row 1 is the opening balance.
        assertEquals("Saldo awal", rowText(list(a), 1, R.id.txtDetail));
        assertTrue(settings().getString("blc_list", "").contains("Saldo awal"));
    }

    @Test
    public void o26_customerServiceIsContacted() throws Exception {
        PosActivity a = agentPos();
        nav(a, R.id.nav_customer_service);
        Dialog cs = dialog();
        // The numbers come from the backend config after the dialog has opened.
        await(() -> "6281200000001".equals(settings().getString("cfg_customer_service_wa1", "")));
        assertEquals("WA : 6281200000002", text(cs, R.id.txtCS2));
        // Only two numbers are set, so the third line is hidden.
        assertEquals(View.GONE, cs.findViewById(R.id.txtCS3).getVisibility());

        // Tapping a number copies it and starts a VIEW intent carrying it as the address.
        cs.findViewById(R.id.txtCS1).performClick();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("6281200000001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("6281200000001", sms.getStringExtra("address"));
    }

    @Test
    public void o32_voucherSaleIsBookedAtAChosenPrice() throws Exception {
        // no screen opens this form yet; it is opened as its callers would
        PosActivity a = agentPos();
        // The callback records the sale price passed to onPrint.
        final double[] printed = new double[1];
        PulsaSalePriceForm.OnPrice onPrice = new PulsaSalePriceForm.OnPrice() {
            @Override public void onPrint(String kode, double basePrice, double salePrice) { printed[0] = salePrice; }
        };
        new PulsaSalePriceForm(a).open("TRX_O32", "S10", "Pulsa Telkomsel 10.000", "Telkomsel", 10550, onPrice);
        Dialog form = dialog();
        type(form, R.id.edtSalePrice, "12500");
        // The positive button prints and remembers the price under S10_sale_price.
        positive(form);
        assertEquals(12500, printed[0], 0.001);
        assertEquals(12500, settings().getDouble("S10_sale_price", 0), 0.001);

        // The neutral button books the sale; profit is 12500 minus 10550, that is 1950.
        neutral(form);
        assertEquals("Berhasil menyimpan transaksi", ShadowToast.getTextOfLatestToast());
        Transaction t = stored("TRX_O32");
        assertEquals("SELL", t.getType());
        assertEquals(12500 - 10550, t.getProfit(), 0.001);
        assertEquals("Pulsa Telkomsel 10.000", carts("TRX_O32").get(0).getProductName());

        // Opened again, the form is filled in from the remembered price, grouped as 12,500, and
        // booking the same uxid again is refused.
        new PulsaSalePriceForm(a).open("TRX_O32", "S10", "Pulsa Telkomsel 10.000", "Telkomsel", 10550, onPrice);
        assertEquals("12,500", text(dialog(), R.id.edtSalePrice));
        neutral(dialog());
        assertEquals("Transaksi ini sudah pernah disimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void os2_productOnlineDescriptionIsSaved() throws Exception {
        // no screen opens this form yet; it is opened as its callers would
        PosActivity a = agentPos();
        // Saved straight to the database so that the form has a product to write to.
        Product product = new Product();
        product.setUxid("PRD_TEH");
        product.setCode("TEH01");
        product.setName("Teh Melati");
        ProductDataSource ps = new ProductDataSource(app());
        ps.open();
        ps.saveBarang(product);
        ps.close();
        final boolean[] saved = new boolean[1];
        new ProductDetailOnlineForm(a).open("PRD_TEH", "", () -> saved[0] = true);
        Dialog form = dialog();
        // Text of spaces only is refused: the form stays open and the callback does not run.
        type(form, R.id.edtText, "   ");
        positive(form);
        assertTrue(form.isShowing());
        assertFalse(saved[0]);

        type(form, R.id.edtText, "Teh melati wangi, 25 kantong");
        positive(form);
        assertTrue(saved[0]);
        assertFalse(form.isShowing());
        // The description is stored as the product's detail.
        assertEquals("Teh melati wangi, 25 kantong", product("TEH01").getDetail());
    }
}
