/*
 * Robolectric tests drive the purchase screen of PosActivity through the TestSupport helpers, then
 * check what was stored: the open purchase, its cart lines, cash flow rows, payables and product
 * stock. Each test starts with buy(), which opens the purchase screen. addItem and setSupplier
 * replay the taps of the cart and supplier popups, so they must run after buy(). The open purchase
 * is read again with open() after each action, because paying or closing replaces the value kept
 * under "transaction_buy_open".
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedList;

/** Jobs B1-B8 and CE2: the purchase screen (drawer nav_buy) and its forms. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    // ---- shared with ReturnTest ----

    static String text(Activity a, int id) {
        // Casts without a check, so the id must name a TextView in the activity's current layout;
        // a missing view fails when getText is called.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- purchase helpers ----

    private static Transaction open() {
        // Builds the purchase from the string stored in AppConfigs, so each call reflects the
        // latest saved state rather than a cached object.
        return new Transaction(new AppConfigs(app()).getString("transaction_buy_open", ""));
    }

    /**
     * Every purchase test begins here; the idle step lets the screen's pending work run before the
     * test reads the open purchase.
     */
    private static PosActivity buy() {
        PosActivity a = pos();
        nav(a, R.id.nav_buy);
        idle(1);
        return a;
    }

    /** Cart button, "Pilih Produk", first product, amount and line total typed in the edit form. */
    private static void addItem(PosActivity a, String amount, String total) {
        a.findViewById(R.id.buttonCart).performClick();
        pick("Pilih Produk");
        row(dialog(), 0);
        // The amount and the line total are typed separately, and the unit base price is derived
        // from them: 3 and 30000 give 10000, as b3 checks.
        type(dialog(), R.id.edtCartAmount, amount);
        type(dialog(), R.id.edtCartProductTotalPrice, total);
        positive(dialog());
        idle(1);
        positive(dialog()); // the product list reopens: TUTUP
    }

    /**
     * Tests create a single supplier before calling this, so row 0 of the picker is that supplier.
     */
    private static void setSupplier(PosActivity a) {
        a.findViewById(R.id.buttonSupplier).performClick();
        pick("Pilih Supplier");
        row(dialog(), 0);
    }

    @Test
    public void b1_startAndResumeAPurchase() {
        // Opening the screen creates a TEMP purchase of type BUY, numbered from position 1, and
        // records nav_buy as the page to restore.
        PosActivity a = buy();
        Transaction t = open();
        assertEquals("BUY", stored(t.getUxid()).getType());
        assertEquals("TEMP", stored(t.getUxid()).getStatus());
        assertEquals("PO00000001", stored(t.getUxid()).getNumber());
        assertEquals(R.id.nav_buy, settings().getInteger("page_id", 0));

        // Leaving the screen and coming back must resume the same purchase, not start a new one.
        nav(a, R.id.nav_home);
        nav(a, R.id.nav_buy);
        idle(1);
        assertEquals(t.getUxid(), text(a, R.id.txtTransactionUxid));
        assertEquals("PO00000001", text(a, R.id.txtTransactionNumber));
    }

    @Test
    public void b2_setAndClearTheSupplier() {
        PosActivity a = buy();
        Supplier s = supplier("", "Toko Sumber");
        setSupplier(a);
        String uxid = open().getUxid();
        assertEquals(s.getUxid(), stored(uxid).getSupplierUxid());
        // Choosing a supplier also copies its name into the shipping name of the purchase.
        assertEquals("Toko Sumber", stored(uxid).getShippingRealname());
        assertEquals("Toko Sumber", text(a, R.id.txtTransactionSupplierRealname));

        a.findViewById(R.id.buttonSupplier).performClick();
        pick("Hapus Supplier");
        // Clearing the supplier leaves an empty uxid on the stored purchase.
        assertEquals("", stored(uxid).getSupplierUxid());
    }

    @Test
    public void b3_addItems() {
        PosActivity a = buy();
        Product p = goods("B001", "Gula", 9000, 12000, 0);
        addItem(a, "3", "30000");
        String uxid = open().getUxid();
        Cart c = carts(uxid).get(0);
        assertEquals(p.getUxid(), c.getProductUxid());
        assertEquals("BUY", c.getType());
        assertEquals(3, c.getAmount(), 0);
        // The product was created with base price 9000, but the line carries 30000 / 3 = 10000
        // from the typed total.
        assertEquals(10000, c.getProductBasePrice(), 0);
        assertEquals(30000, stored(uxid).getTotal(), 0);
        assertEquals(0, product("B001").getStockAmount(), 0); // stock moves only when paid
    }

    @Test
    public void ce2_editAPurchaseLine() {
        PosActivity a = buy();
        goods("B001", "Gula", 9000, 12000, 0);
        addItem(a, "3", "30000");
        // Tapping the first line of the cart list opens the sheet whose edit entry reopens the
        // line form.
        row((AbsListView) a.findViewById(R.id.listView), 0);
        sheet(R.id.edit);
        type(dialog(), R.id.edtCartAmount, "5");
        type(dialog(), R.id.edtCartProductTotalPrice, "45000");
        type(dialog(), R.id.edtProductSalePrice, "13000");
        positive(dialog());
        String uxid = open().getUxid();
        assertEquals(5, carts(uxid).get(0).getAmount(), 0);
        // The edited line gets 45000 / 5 = 9000 as its unit base price, and the purchase total
        // follows the new line total.
        assertEquals(9000, carts(uxid).get(0).getProductBasePrice(), 0);
        assertEquals(45000, stored(uxid).getTotal(), 0);
        // A sale price typed in the line form is written to the product itself.
        assertEquals(13000, product("B001").getSalePrice(), 0);
    }

    @Test
    public void b4_payCash() {
        PosActivity a = buy();
        goods("B001", "Gula", 9000, 12000, 0);
        addItem(a, "3", "30000");
        String uxid = open().getUxid();

        a.findViewById(R.id.buttonSave).performClick();
        pick("Bayar Tunai");
        // A cash payment of 20,000 is below the 30000 total, so it is refused with a toast and the
        // purchase stays TEMP.
        type(dialog(), R.id.edtTransactionCashPay, "20,000");
        positive(dialog());
        assertEquals("Nilai uang tunai harus lebih besar atau sama dengan total transaksi", ShadowToast.getTextOfLatestToast());
        assertEquals("TEMP", stored(uxid).getStatus());

        // The same dialog is still open, so the amount can be retyped without reopening it.
        type(dialog(), R.id.edtTransactionCashPay, "50,000");
        positive(dialog());
        assertEquals("OK", stored(uxid).getStatus());
        // The whole 50000 handed over is stored as cash pay, but the cash flow records only the
        // 30000 total as money out.
        assertEquals(50000, stored(uxid).getCashPay(), 0);
        Cashflow out = cashflow(uxid);
        assertEquals("OUT", out.getFlow());
        assertEquals("Kas Toko", out.getCashboxName());
        assertEquals(30000, out.getOut(), 0);
        // Payment moves stock from 0 to 3 and sets the product base price to the line's unit price
        // of 10000.
        assertEquals(3, product("B001").getStockAmount(), 0);
        assertEquals(10000, product("B001").getBasePrice(), 0);

        dialog().onBackPressed(); // closes the change screen: the next purchase starts
        idle();
        assertNotEquals(uxid, open().getUxid());
        assertEquals("TEMP", open().getStatus());
    }

    @Test
    public void b5_payOnCreditMakesAPayable() {
        PosActivity a = buy();
        goods("B001", "Gula", 9000, 12000, 0);
        supplier("", "Toko Sumber");
        addItem(a, "3", "30000");
        String uxid = open().getUxid();

        a.findViewById(R.id.buttonSave).performClick();
        pick("Bayar Kredit");
        // Credit needs a supplier; without one the app only shows a toast.
        assertEquals("Pilih dulu suppliernya", ShadowToast.getTextOfLatestToast());

        setSupplier(a);
        a.findViewById(R.id.buttonSave).performClick();
        pick("Bayar Kredit");
        // A 14-day term is set, with 10,000 paid now.
        type(dialog(), R.id.edtTransactionTempo, "14");
        type(dialog(), R.id.edtTransactionCashPay, "10,000");
        positive(dialog());

        Transaction t = stored(uxid);
        assertEquals("OK", t.getStatus());
        assertEquals("14 hari", t.getTerms());
        HutangDataSource ds = new HutangDataSource(app());
        ds.open();
        LinkedList<Hutang> hutang = ds.listAllByReferenceUxid(uxid);
        ds.close();
        assertEquals(1, hutang.size());
        assertEquals("Toko Sumber", hutang.get(0).getSupplierRealname());
        // The payable is the remainder: 30000 total - 10000 paid = 20000.
        assertEquals(20000, hutang.get(0).getSaldo(), 0);
        // The due time is the purchase timestamp plus 14 days of 86400 seconds, so both values are
        // in seconds.
        assertEquals(t.getTimestamp() + 14 * 86400, hutang.get(0).getTimeExpired());
        // Only the down payment leaves the cash box.
        assertEquals(10000, cashflow(uxid).getOut(), 0);
    }

    @Test
    public void b6_cancelThePurchase() {
        PosActivity a = buy();
        goods("B001", "Gula", 9000, 12000, 0);
        addItem(a, "3", "30000");
        String uxid = open().getUxid();

        a.findViewById(R.id.buttonSave).performClick();
        pick("Batalkan Transaksi");
        positive(dialog());
        // Cancelling empties the cart and zeroes the total, but keeps the purchase open as TEMP.
        assertEquals(0, carts(uxid).size());
        assertEquals(0, stored(uxid).getTotal(), 0);
        assertEquals("TEMP", stored(uxid).getStatus());
    }

    @Test
    public void b7_browseReopenCloseAndDeletePurchases() {
        PosActivity a = buy();
        goods("B001", "Gula", 9000, 12000, 0);
        supplier("", "Toko Sumber");
        setSupplier(a);
        addItem(a, "3", "30000");
        String uxid = open().getUxid();
        a.findViewById(R.id.buttonSave).performClick();
        pick("Bayar Tunai");
        // Confirms the cash payment without typing an amount, then closes the change screen so a
        // new purchase opens.
        positive(dialog());
        dialog().onBackPressed();
        idle();
        String next = open().getUxid();

        a.findViewById(R.id.buttonReport).performClick();
        pick("Data Transaksi");
        // Row 0 of the transaction list is the purchase that was just paid.
        row(dialog(), 0);
        pick("Buka Transaksi");
        assertEquals(uxid, text(a, R.id.txtTransactionUxid));
        assertEquals("DRAFT", stored(next).getStatus()); // the purchase in progress is parked

        a.findViewById(R.id.buttonSave).performClick();
        pick("Tutup Transaksi");
        positive(dialog());
        assertEquals(next, open().getUxid()); // and resumed on close
        assertEquals("TEMP", stored(next).getStatus());

        // The supplier report first lists suppliers and then that supplier's purchases, hence the
        // two row taps.
        a.findViewById(R.id.buttonReport).performClick();
        pick("Data Transaksi Supplier");
        row(dialog(), 0);
        row(dialog(), 0);
        pick("Hapus Transaksi");
        positive(dialog());
        // Deleting a paid purchase removes its record, cart lines and cash flow entry, and takes
        // stock back from 3 to 0.
        assertNull(stored(uxid));
        assertEquals(0, carts(uxid).size());
        assertNull(cashflow(uxid));
        assertEquals(0, product("B001").getStockAmount(), 0);
    }

    @Test
    public void b8_purchaseSettings() {
        PosActivity a = buy();
        a.findViewById(R.id.buttonReport).performClick();
        pick("Pengaturan Transaksi");
        ((CompoundButton) dialog().findViewById(R.id.swPriceHistory)).setChecked(true);
        // The number position holds the last number used; the open purchase is renumbered to
        // position + 1, so 41 gives PO00000042.
        type(dialog(), R.id.edtNumberPosition, "41");
        positive(dialog());
        AppConfigs c = new AppConfigs(app());
        assertTrue(c.getBoolean("buy_price_history", false));
        assertEquals("PO00000042", stored(open().getUxid()).getNumber());
    }
}
