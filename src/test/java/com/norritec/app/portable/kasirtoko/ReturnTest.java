/*
 * Drives the sales-return and purchase-return pages of PosActivity under Robolectric by clicking
 * buttons, picking menu entries and filling dialogs, then checks what was stored: the open
 * return's transaction, its cart lines, its cashflow row and the product stock. Each return page
 * keeps its open transaction under a config key, transaction_rsell_open or transaction_rbuy_open.
 * open reads that value back so a test can look up the record the UI is editing. The two halves
 * mirror each other. In the expected numbers, a sales return prices a line at 12000 and moves
 * stock and cash one way. A purchase return prices it at 9000 and moves them the other way.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.BuyTest.*;
import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.AbsListView;
import android.widget.CompoundButton;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs RS1-RS7 (sales returns, drawer nav_rsell), RB1-RB7 (purchase returns, drawer nav_rbuy) and
 * CE3 (editing a purchase-return line).
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnTest {

    /**
     * Reads the open return back from the value the page keeps under key, so tests call it only
     * after screen() has shown that return page.
     */
    private static Transaction open(String key) {
        return new Transaction(new AppConfigs(app()).getString(key, ""));
    }

    /**
     * Shows the return page for navId on a PosActivity and idles once, so the page has set up its
     * open return before any click or assertion.
     */
    private static PosActivity screen(int navId) {
        PosActivity a = pos();
        nav(a, navId);
        idle(1);
        return a;
    }

    /** Cart button, "Pilih Produk", the first product, the amount typed in the edit form. */
    private static void addItem(PosActivity a, String amount) {
        a.findViewById(R.id.buttonCart).performClick();
        pick("Pilih Produk");
        row(dialog(), 0);
        type(dialog(), R.id.edtCartAmount, amount);
        // Confirming the amount adds the line; the idle lets the product list reopen before the
        // next positive closes it.
        positive(dialog());
        idle(1);
        positive(dialog()); // the product list reopens: TUTUP
    }

    /**
     * Taps the customer or supplier button, picks the select entry named by item and takes the
     * first row, so the person created in the test is expected to be that first row.
     */
    private static void person(PosActivity a, int button, String item) {
        a.findViewById(button).performClick();
        pick(item);
        row(dialog(), 0);
    }

    /**
     * Opens the save menu, picks Simpan Retur and confirms; the receipt that follows stays open
     * until closeReceipt.
     */
    private static void saveReturn(PosActivity a) {
        a.findViewById(R.id.buttonSave).performClick();
        pick("Simpan Retur");
        positive(dialog());
    }

    /** Closes the digital receipt that follows a saved return. */
    private static void closeReceipt() {
        // rs4 and rb4 expect a new open return only after the receipt is dismissed with this
        // neutral button.
        neutral(dialog());
    }

    // ---- sales returns ----

    @Test
    public void rs1_startAndResumeASalesReturn() {
        // A fresh return page is expected to create a TEMP RSELL transaction numbered RS00000001
        // and to record the page in page_id.
        PosActivity a = screen(R.id.nav_rsell);
        Transaction t = open("transaction_rsell_open");
        assertEquals("RSELL", stored(t.getUxid()).getType());
        assertEquals("TEMP", stored(t.getUxid()).getStatus());
        assertEquals("RS00000001", stored(t.getUxid()).getNumber());
        assertEquals(R.id.nav_rsell, settings().getInteger("page_id", 0));

        // Going home and back must resume the same open return rather than start another one.
        nav(a, R.id.nav_home);
        nav(a, R.id.nav_rsell);
        idle(1);
        assertEquals(t.getUxid(), text(a, R.id.txtTransactionUxid));
    }

    @Test
    public void rs2_setAndClearTheCustomer() {
        PosActivity a = screen(R.id.nav_rsell);
        Customer c = customer("", "Bu Ani");
        person(a, R.id.buttonCustomer, "Pilih Customer");
        String uxid = open("transaction_rsell_open").getUxid();
        assertEquals(c.getUxid(), stored(uxid).getCustomerUxid());
        assertEquals("Bu Ani", text(a, R.id.txtTransactionCustomerRealname));

        a.findViewById(R.id.buttonCustomer).performClick();
        pick("Hapus Customer");
        // Clearing the customer is expected to leave an empty customer uxid on the stored return.
        assertEquals("", stored(uxid).getCustomerUxid());
    }

    @Test
    public void rs3_addReturnedItems() {
        PosActivity a = screen(R.id.nav_rsell);
        Product p = goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "2");
        String uxid = open("transaction_rsell_open").getUxid();
        Cart c = carts(uxid).get(0);
        assertEquals(p.getUxid(), c.getProductUxid());
        assertEquals("RSELL", c.getType());
        assertEquals(2, c.getAmount(), 0);
        // 24000 is 2 × 12000, so a sales-return line takes the product's 12000 price.
        assertEquals(24000, stored(uxid).getTotal(), 0);
        // Stock stays at 10 while the return is still open; rs4 shows it changing only on save.
        assertEquals(10, product("R001").getStockAmount(), 0);
    }

    @Test
    public void rs4_saveTheReturnAndRefundInCash() {
        PosActivity a = screen(R.id.nav_rsell);
        goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "2");
        String uxid = open("transaction_rsell_open").getUxid();
        saveReturn(a);
        assertEquals("Transaksi retur telah disimpan", ShadowToast.getTextOfLatestToast());
        assertEquals("OK", stored(uxid).getStatus());
        Cashflow out = cashflow(uxid);
        // A sales return pays the customer back, so its cashflow row is an OUT of the same 24000
        // as the total.
        assertEquals("OUT", out.getFlow());
        assertEquals("Retur Penjualan", out.getDetail());
        assertEquals(24000, out.getOut(), 0);
        // The two returned units go back into stock: 10 + 2 = 12.
        assertEquals(12, product("R001").getStockAmount(), 0);

        // Closing the receipt starts a new open return with a different uxid.
        closeReceipt();
        assertNotEquals(uxid, open("transaction_rsell_open").getUxid());
    }

    @Test
    public void rs5_cancelTheReturn() {
        PosActivity a = screen(R.id.nav_rsell);
        goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "2");
        String uxid = open("transaction_rsell_open").getUxid();
        // Cancelling clears the lines and zeroes the total, but the record stays reachable under
        // the same uxid.
        a.findViewById(R.id.buttonSave).performClick();
        pick("Batalkan Transaksi");
        positive(dialog());
        assertEquals(0, carts(uxid).size());
        assertEquals(0, stored(uxid).getTotal(), 0);
    }

    @Test
    public void rs6_browseReopenCloseAndDeleteReturns() {
        PosActivity a = screen(R.id.nav_rsell);
        goods("R001", "Teh", 9000, 12000, 10);
        customer("", "Bu Ani");
        person(a, R.id.buttonCustomer, "Pilih Customer");
        addItem(a, "2");
        String uxid = open("transaction_rsell_open").getUxid();
        saveReturn(a);
        closeReceipt();
        // next is the return opened after the save; reopening and then closing the saved one must
        // make next the open return again.
        String next = open("transaction_rsell_open").getUxid();

        a.findViewById(R.id.buttonReport).performClick();
        pick("Data Transaksi");
        row(dialog(), 0);
        pick("Buka Transaksi");
        // Reopening the saved return from Data Transaksi puts it on screen in place of next.
        assertEquals(uxid, text(a, R.id.txtTransactionUxid));
        a.findViewById(R.id.buttonSave).performClick();
        pick("Tutup Transaksi");
        positive(dialog());
        assertEquals(next, open("transaction_rsell_open").getUxid());

        // Deleting through Data Transaksi Customer takes the first row of two lists in turn. It
        // must remove the return and its cashflow row and undo the stock change, taking 12 back to
        // 10.
        a.findViewById(R.id.buttonReport).performClick();
        pick("Data Transaksi Customer");
        row(dialog(), 0);
        row(dialog(), 0);
        pick("Hapus Transaksi");
        positive(dialog());
        assertNull(stored(uxid));
        assertNull(cashflow(uxid));
        assertEquals(10, product("R001").getStockAmount(), 0);
    }

    @Test
    public void rs7_salesReturnSettings() {
        PosActivity a = screen(R.id.nav_rsell);
        a.findViewById(R.id.buttonReport).performClick();
        pick("Pengaturan Transaksi");
        ((CompoundButton) dialog().findViewById(R.id.swPriceHistory)).setChecked(true);
        // The number position is set to 9, and the open return read afterwards is expected to
        // carry RS00000010, one past it.
        type(dialog(), R.id.edtNumberPosition, "9");
        positive(dialog());
        assertTrue(new AppConfigs(app()).getBoolean("rsell_price_history", false));
        assertEquals("RS00000010", stored(open("transaction_rsell_open").getUxid()).getNumber());
    }

    // ---- purchase returns ----

    @Test
    public void rb1_startAndResumeAPurchaseReturn() {
        // Same flow as rs1, with the RBUY type and the RB number prefix.
        PosActivity a = screen(R.id.nav_rbuy);
        Transaction t = open("transaction_rbuy_open");
        assertEquals("RBUY", stored(t.getUxid()).getType());
        assertEquals("TEMP", stored(t.getUxid()).getStatus());
        assertEquals("RB00000001", stored(t.getUxid()).getNumber());
        assertEquals(R.id.nav_rbuy, settings().getInteger("page_id", 0));

        nav(a, R.id.nav_home);
        nav(a, R.id.nav_rbuy);
        idle(1);
        assertEquals(t.getUxid(), text(a, R.id.txtTransactionUxid));
    }

    @Test
    public void rb2_setAndClearTheSupplier() {
        PosActivity a = screen(R.id.nav_rbuy);
        Supplier s = supplier("", "Toko Sumber");
        person(a, R.id.buttonSupplier, "Pilih Supplier");
        String uxid = open("transaction_rbuy_open").getUxid();
        assertEquals(s.getUxid(), stored(uxid).getSupplierUxid());
        assertEquals("Toko Sumber", text(a, R.id.txtTransactionSupplierRealname));

        a.findViewById(R.id.buttonSupplier).performClick();
        pick("Hapus Supplier");
        // As in rs2, clearing leaves an empty supplier uxid rather than the old one.
        assertEquals("", stored(uxid).getSupplierUxid());
    }

    @Test
    public void rb3_addItems() {
        PosActivity a = screen(R.id.nav_rbuy);
        Product p = goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "4");
        String uxid = open("transaction_rbuy_open").getUxid();
        Cart c = carts(uxid).get(0);
        assertEquals(p.getUxid(), c.getProductUxid());
        assertEquals("RBUY", c.getType());
        assertEquals(4, c.getAmount(), 0);
        // 36000 is 4 × 9000: a purchase-return line takes the product's 9000 price instead of the
        // 12000 a sales return uses.
        assertEquals(36000, stored(uxid).getTotal(), 0);
        assertEquals(10, product("R001").getStockAmount(), 0);
    }

    @Test
    public void ce3_editAPurchaseReturnLine() {
        PosActivity a = screen(R.id.nav_rbuy);
        goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "4");
        // Tapping the cart line opens a sheet whose edit entry leads to the line form; the base
        // price is typed with a thousands comma.
        row((AbsListView) a.findViewById(R.id.listView), 0);
        sheet(R.id.edit);
        type(dialog(), R.id.edtCartAmount, "3");
        type(dialog(), R.id.edtCartProductBasePrice, "8,500");
        positive(dialog());
        String uxid = open("transaction_rbuy_open").getUxid();
        assertEquals(3, carts(uxid).get(0).getAmount(), 0);
        assertEquals(8500, carts(uxid).get(0).getProductBasePrice(), 0);
        // The new total is 3 × 8500 = 25500, so both edited fields feed the total.
        assertEquals(25500, stored(uxid).getTotal(), 0);
    }

    @Test
    public void rb4_saveTheReturnAndReceiveTheRefund() {
        PosActivity a = screen(R.id.nav_rbuy);
        goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "4");
        String uxid = open("transaction_rbuy_open").getUxid();
        saveReturn(a);
        assertEquals("OK", stored(uxid).getStatus());
        Cashflow in = cashflow(uxid);
        // Returning goods to a supplier brings money in: an IN of 36000.
        assertEquals("IN", in.getFlow());
        assertEquals("Retur Pembelian", in.getDetail());
        assertEquals(36000, in.getIn(), 0);
        // Four units leave stock: 10 − 4 = 6.
        assertEquals(6, product("R001").getStockAmount(), 0);

        closeReceipt();
        assertNotEquals(uxid, open("transaction_rbuy_open").getUxid());
    }

    @Test
    public void rb5_cancelTheReturn() {
        PosActivity a = screen(R.id.nav_rbuy);
        goods("R001", "Teh", 9000, 12000, 10);
        addItem(a, "4");
        String uxid = open("transaction_rbuy_open").getUxid();
        // Same cancel path as rs5; lines go and the total drops to 0.
        a.findViewById(R.id.buttonSave).performClick();
        pick("Batalkan Transaksi");
        positive(dialog());
        assertEquals(0, carts(uxid).size());
        assertEquals(0, stored(uxid).getTotal(), 0);
    }

    @Test
    public void rb6_browseReopenCloseAndDeleteReturns() {
        PosActivity a = screen(R.id.nav_rbuy);
        goods("R001", "Teh", 9000, 12000, 10);
        supplier("", "Toko Sumber");
        person(a, R.id.buttonSupplier, "Pilih Supplier");
        addItem(a, "4");
        String uxid = open("transaction_rbuy_open").getUxid();
        saveReturn(a);
        closeReceipt();
        String next = open("transaction_rbuy_open").getUxid();

        a.findViewById(R.id.buttonReport).performClick();
        pick("Data Transaksi");
        row(dialog(), 0);
        pick("Buka Transaksi");
        assertEquals(uxid, text(a, R.id.txtTransactionUxid));
        a.findViewById(R.id.buttonSave).performClick();
        pick("Tutup Transaksi");
        positive(dialog());
        assertEquals(next, open("transaction_rbuy_open").getUxid());

        // Deleting through Data Transaksi Supplier must also remove the cashflow row and put the
        // four units back, from 6 to 10.
        a.findViewById(R.id.buttonReport).performClick();
        pick("Data Transaksi Supplier");
        row(dialog(), 0);
        row(dialog(), 0);
        pick("Hapus Transaksi");
        positive(dialog());
        assertNull(stored(uxid));
        assertNull(cashflow(uxid));
        assertEquals(10, product("R001").getStockAmount(), 0);
    }

    @Test
    public void rb7_purchaseReturnSettings() {
        PosActivity a = screen(R.id.nav_rbuy);
        a.findViewById(R.id.buttonReport).performClick();
        pick("Pengaturan Transaksi");
        ((CompoundButton) dialog().findViewById(R.id.swPriceHistory)).setChecked(true);
        type(dialog(), R.id.edtNumberPosition, "9");
        positive(dialog());
        // The price-history switch is kept per return kind: rbuy_price_history here,
        // rsell_price_history in rs7.
        assertTrue(new AppConfigs(app()).getBoolean("rbuy_price_history", false));
        assertEquals("RB00000010", stored(open("transaction_rbuy_open").getUxid()).getNumber());
    }
}
