/*
 * Exercises the sale page of PosActivity under Robolectric. It covers adding lines by list,
 * barcode, category, voice and the shop window, paying in cash or on credit, parking sales in a
 * queue, and the discount, tax, shipping and note extras. The open sale's uxid is kept under
 * transaction_sell_open. openSale reads it so assertions can check the stored transaction, its
 * cart lines, receivables, cashflow and stock after each UI step. The field a holds the activity
 * for the helper methods, so openSell or pos() must run before menu, addProduct or payCash. Seed
 * data comes from the local goods, soap and customer helpers, which write directly through the
 * data sources.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.TransactionOnlinePage;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentTransactionSell;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.CartOnline;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.model.TransactionOnline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedList;

/** Jobs SL1-SL11 (with OS1), D1-D2, CE1, CE4, TX1-TX4: the sale screen, its queue, its cart and its extras. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

    /**
     * Set by openSell or directly by a test; every helper that clicks a view reads it.
     */
    private PosActivity a;

    /** Logs the owner in and opens "Penjualan" from the drawer. */
    private void openSell() {
        a = pos();
        nav(a, R.id.nav_sell);
        idle(1);
    }

    /** Taps a button of the sale screen and picks an entry of the popup menu it opens. */
    private void menu(int button, String entry) {
        a.findViewById(button).performClick();
        // Idling between the click and pick lets the popup menu show before its entry is looked
        // up.
        idle();
        pick(entry);
        idle(1);
    }

    /** Taps cart row n of the sale screen and picks an entry of the sheet it opens. */
    private void cartRow(int n, String entry) {
        // Rows follow the cart list order; in tx1, row 1 is the discount line that comes after the
        // single product line.
        row((AbsListView) a.findViewById(R.id.listView), n);
        sheet(entry);
    }

    /**
     * Saves a product with stock-in and stock amount both set to stock and returns the saved copy,
     * whose uxid tests reuse. The fixed detail text is what ce4 expects to see in the product
     * info.
     */
    private Product goods(String code, String name, String category, double base, double sale, double stock) {
        Product p = new Product();
        p.setCode(code);
        p.setName(name);
        p.setCategoryName(category);
        p.setUnit("pcs");
        p.setDetail("Wangi melati");
        p.setBasePrice(base);
        p.setSalePrice(sale);
        p.setStockIn(stock);
        p.setStockAmount(stock);
        ProductDataSource ds = new ProductDataSource(app());
        ds.open();
        Product saved = ds.saveBarang(p);
        ds.close();
        return saved;
    }

    private Product soap() {
        // Base 2000, sale 3000, stock 10: these are the figures behind most totals below, e.g. 2
        // units = 6000.
        return goods("899001", "Sabun", "", 2000, 3000, 10);
    }

    private Customer customer(String name) {
        Customer c = new Customer();
        c.setRealname(name);
        // The code is the upper-cased name. The fixed address here is what sl2 expects copied into
        // the sale's shipping address.
        c.setCode(name.toUpperCase());
        c.setPhone("0811");
        c.setAddress1("Jl. Mawar 1");
        CustomerDataSource ds = new CustomerDataSource(app());
        ds.open();
        Customer saved = ds.save(c);
        ds.close();
        return saved;
    }

    private Transaction openSale() {
        // Reads the open sale from the value under transaction_sell_open; tests pass its uxid to
        // stored or carts to see the saved state.
        return new Transaction(new AppConfigs(app()).getString("transaction_sell_open", ""));
    }

    private LinkedList<Piutang> piutangs(String customerUxid) {
        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        LinkedList<Piutang> p = ds.listAllByCustomerUxid(customerUxid);
        ds.close();
        return p;
    }

    /** Picks the first product from "Pilih Produk", types the amount, then closes the next list. */
    private void addProduct(String amount) {
        menu(R.id.buttonCart, "Pilih Produk");
        row(dialog(), 0);
        type(dialog(), R.id.edtCartAmount, amount);
        positive(dialog());
        idle(1);
        // Adding a line reopens the product list; this positive closes it.
        positive(dialog());
    }

    private void chooseCustomer() {
        menu(R.id.buttonCustomer, "Pilih Customer");
        row(dialog(), 0);
    }

    /** Pays the open sale in cash and closes the result form. */
    private String payCash(String cash) {
        // The uxid is read before paying because a different sale becomes the open one once the
        // result form closes.
        String uxid = openSale().getUxid();
        menu(R.id.buttonSave, "Bayar Tunai");
        type(dialog(), R.id.edtTransactionCashPay, cash);
        positive(dialog());
        // Dismissing the result form is what starts the next sale, as sl5 shows.
        dialog().dismiss();
        idle(1);
        return uxid;
    }

    @Test
    public void sl1_startOrResumeASale() {
        openSell();
        // The sell fragment must fill the content area, and the save button must be described as
        // Simpan.
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentTransactionSell);
        assertEquals("Simpan", a.findViewById(R.id.buttonSave).getContentDescription());
        Transaction open = openSale();
        assertEquals("SELL", open.getType());
        // The first sale gets INV00000001 and stays TEMP until it is paid.
        assertEquals("INV00000001", open.getNumber());
        assertEquals("TEMP", stored(open.getUxid()).getStatus());
        assertEquals(R.id.nav_sell, settings().getInteger("page_id", 0));
        // A second PosActivity is expected to open straight onto the sale page, since page_id now
        // holds nav_sell.
        assertTrue(pos().getFragmentManager().findFragmentById(R.id.content) instanceof FragmentTransactionSell);

        // Going home and back resumes the same open sale.
        nav(a, R.id.nav_home);
        nav(a, R.id.nav_sell);
        idle(1);
        assertEquals(open.getUxid(), openSale().getUxid());
    }

    @Test
    public void sl2_setTheCustomer() {
        openSell();
        Customer budi = customer("Budi");
        chooseCustomer();
        Transaction t = stored(openSale().getUxid());
        assertEquals(budi.getUxid(), t.getCustomerUxid());
        // Choosing a customer also copies the name and address into the sale's shipping fields.
        assertEquals("Budi", t.getShippingRealname());
        assertEquals("Jl. Mawar 1", t.getShippingAddress1());
        assertEquals("Budi", ((TextView) a.findViewById(R.id.txtTransactionCustomerRealname)).getText().toString());

        menu(R.id.buttonCustomer, "Hapus Customer");
        // Clearing leaves an empty customer uxid on the stored sale.
        assertEquals("", stored(openSale().getUxid()).getCustomerUxid());
    }

    @Test
    public void sl3_addItemsBySearchAndBarcode() {
        openSell();
        soap();
        goods("899002", "Sikat", "", 5000, 7000, 4);
        addProduct("3");
        String uxid = openSale().getUxid();
        assertEquals(1, carts(uxid).size());
        assertEquals("Sabun", carts(uxid).get(0).getProductName());
        // Three Sabun at 3000 make 9000 so far.
        assertEquals(3, carts(uxid).get(0).getAmount(), 0);

        // an external scanner types the code and Enter
        menu(R.id.buttonCart, "External Barcode Scanner");
        type(dialog(), R.id.edtBarcode, "899002");
        // Pressing Enter on the barcode field runs the lookup; the idle lets it finish before the
        // dialog is confirmed.
        dialog().findViewById(R.id.edtBarcode).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(2);
        positive(dialog());
        assertEquals(2, carts(uxid).size());
        // 9000 plus one Sikat at 7000 gives 16000, so a scanned code adds a single unit.
        assertEquals(16000, stored(uxid).getTotal(), 0);
        // stock moves only when the sale is paid
        assertEquals(10, product("899001").getStockAmount(), 0);
    }

    @Test
    public void sl3_anItemOutOfStockIsMarkedOnce() {
        openSell();
        goods("899004", "Korek", "", 1000, 2000, 0);
        String uxid = openSale().getUxid();
        // Scanning the zero-stock product twice checks that the out-of-stock prefix is added once,
        // not once per scan.
        for (int i = 0; i < 2; i++) {
            menu(R.id.buttonCart, "External Barcode Scanner");
            type(dialog(), R.id.edtBarcode, "899004");
            dialog().findViewById(R.id.edtBarcode).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            idle(2);
            positive(dialog());
        }
        assertEquals("STOK HABIS -> Korek", carts(uxid).get(0).getProductName());
    }

    @Test
    public void sl3_addItemsByCategoryAndVoice() {
        openSell();
        CategoryDataSource cs = new CategoryDataSource(app());
        cs.open();
        cs.add("Minuman");
        cs.close();
        soap();
        goods("899003", "Teh Manis", "Minuman", 3000, 4000, 5);
        String uxid = openSale().getUxid();

        menu(R.id.buttonCart, "Pilih Kategori");
        row(dialog(), 0);
        // Only Teh Manis has the Minuman category, so the category list holds one product.
        assertEquals(1, ((AbsListView) dialog().findViewById(R.id.listView)).getCount());
        row(dialog(), 0);
        type(dialog(), R.id.edtCartAmount, "2");
        positive(dialog());
        idle(1);
        positive(dialog());
        assertEquals("Teh Manis", carts(uxid).get(0).getProductName());

        menu(R.id.buttonCart, "Perintah Suara");
        // Voice input is an activity started for result; the test answers it with the single word
        // sabun.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        ArrayList<String> said = new ArrayList<>();
        said.add("sabun");
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        idle(1);
        // The spoken word matches one product.
        assertEquals(1, ((AbsListView) dialog().findViewById(R.id.listView)).getCount());
        row(dialog(), 0);
        type(dialog(), R.id.edtCartAmount, "1");
        positive(dialog());
        idle(1);
        // the next product is asked for by voice again
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertEquals(2, carts(uxid).size());
        // Two Teh Manis at 4000 plus one Sabun at 3000 give 11000.
        assertEquals(11000, stored(uxid).getTotal(), 0);
    }

    @Test
    public void sl4_collectAReceivableInsideASale() {
        openSell();
        Customer budi = customer("Budi");
        Piutang old = new Piutang();
        old.setCustomerUxid(budi.getUxid());
        old.setCustomerRealname("Budi");
        old.setType("SELL");
        // The customer owes 50000, with saldo equal to the full amount and nothing paid yet.
        old.setNilai(50000);
        old.setSaldo(50000);
        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        ds.save(old);
        ds.close();

        chooseCustomer();
        menu(R.id.buttonCart, "+ Bayar Piutang");
        // Adding the receivable makes it the sale's only line, so the total is its 50000.
        assertEquals(50000, stored(openSale().getUxid()).getTotal(), 0);

        // Paying the sale in cash is expected to settle the receivable: bayar 50000, saldo 0, and
        // payment records summing 50000.
        payCash("50,000");
        ds.open();
        Piutang paid = ds.infoByUxid(old.getUxid());
        ds.close();
        assertEquals(50000, paid.getBayar(), 0);
        assertEquals(0, paid.getSaldo(), 0);
        PiutangBayarDataSource pb = new PiutangBayarDataSource(app());
        pb.open();
        assertEquals(50000, pb.totalPiutangBayar(old.getUxid()), 0);
        pb.close();
    }

    @Test
    public void sl4_aReceivableLineTakesTheNewTotal() {
        openSell();
        Customer budi = customer("Budi");
        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        // Each pass saves one more receivable and adds it to the sale again. After the second
        // pass, a single receivable line must carry 50000 + 20000 = 70000.
        for (double nilai : new double[]{50000, 20000}) {
            Piutang p = new Piutang();
            p.setCustomerUxid(budi.getUxid());
            p.setCustomerRealname("Budi");
            p.setType("SELL");
            p.setNilai(nilai);
            p.setSaldo(nilai);
            ds.save(p);
            // the debt grew: choose the customer again and collect the new total
            chooseCustomer();
            menu(R.id.buttonCart, "+ Bayar Piutang");
        }
        ds.close();
        String uxid = openSale().getUxid();
        assertEquals(1, carts(uxid).size());
        assertEquals(70000, stored(uxid).getTotal(), 0);
    }

    @Test
    public void sl4_theNextSaleOffersNoReceivableOfTheLastCustomer() {
        openSell();
        soap();
        Customer budi = customer("Budi");
        Piutang old = new Piutang();
        old.setCustomerUxid(budi.getUxid());
        // This receivable has only a customer and a saldo.
        old.setSaldo(50000);
        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        ds.save(old);
        ds.close();
        chooseCustomer();
        addProduct("1");
        payCash("3,000");

        // After paying, the next sale's cart menu is read from the latest popup, and no entry may
        // be + Bayar Piutang for the customer of the paid sale.
        a.findViewById(R.id.buttonCart).performClick();
        idle();
        ListAdapter items = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) assertNotEquals("+ Bayar Piutang", String.valueOf(items.getItem(i)));
    }

    @Test
    public void sl5_payCash() {
        openSell();
        soap();
        addProduct("2");
        String uxid = openSale().getUxid();

        menu(R.id.buttonSave, "Bayar Tunai");
        type(dialog(), R.id.edtTransactionCashPay, "5,000");
        // 5000 is below the 6000 total, so the payment is refused with a toast and the form stays
        // open for a second amount.
        positive(dialog());
        assertEquals("Nilai uang tunai harus lebih besar atau sama dengan total transaksi", ShadowToast.getTextOfLatestToast());
        type(dialog(), R.id.edtTransactionCashPay, "10,000");
        positive(dialog());
        assertEquals("OK", stored(uxid).getStatus());
        assertEquals(10000, stored(uxid).getCashPay(), 0);
        assertEquals(8, product("899001").getStockAmount(), 0);
        // Cashflow records the 6000 sale total, not the 10000 cash handed over; stock drops from
        // 10 to 8.
        assertEquals(6000, cashflow(uxid).getIn(), 0);

        // closing the result form starts the next sale
        dialog().dismiss();
        idle(1);
        assertNotEquals(uxid, openSale().getUxid());
        // The completed payment leaves the ad trigger counter at 1.
        assertEquals(1, settings().getInteger("click_ads_trigger_count_OnSaveTrs", 0));
    }

    @Test
    public void sl5_everyThirdSaleOffersAnAdInsteadOfTheBackup() {
        openSell();
        soap();
        // Backup interval 1 and a counter of 2 make this payment the third, where the ad message
        // is expected and no activity is started.
        settings().saveInteger("configs_backup_interval", 1);
        settings().saveInteger("click_ads_trigger_count_OnSaveTrs", 2);
        addProduct("1");
        payCash("3,000");
        assertEquals("Silahkan beli salah satu Fitur Tambahan agar tidak muncul iklan", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sl6_payOnCredit() {
        openSell();
        soap();
        addProduct("2");
        menu(R.id.buttonSave, "Bayar Kredit");
        // Credit needs a customer, so the first attempt only shows a toast.
        assertEquals("Pilih dulu customernya", ShadowToast.getTextOfLatestToast());

        Customer budi = customer("Budi");
        chooseCustomer();
        String uxid = openSale().getUxid();
        menu(R.id.buttonSave, "Bayar Kredit");
        type(dialog(), R.id.edtTransactionTempo, "14");
        // 2 × 3000 = 6000, minus 1000 paid now, leaves a receivable saldo of 5000 tied to the
        // sale's uxid.
        type(dialog(), R.id.edtTransactionCashPay, "1,000");
        positive(dialog());
        Transaction t = stored(uxid);
        assertEquals("OK", t.getStatus());
        assertEquals("14 hari", t.getTerms());
        Piutang p = piutangs(budi.getUxid()).get(0);
        assertEquals(uxid, p.getReferenceUxid());
        assertEquals(5000, p.getSaldo(), 0);
        // A 14-day term puts expiry 14 × 86400 = 1209600 seconds after the start.
        assertEquals(14 * 86400, p.getTimeExpired() - p.getTimeStart());
    }

    @Test
    public void sl7_cancelTheSale() {
        openSell();
        soap();
        addProduct("2");
        String uxid = openSale().getUxid();
        menu(R.id.buttonSave, "Batalkan Transaksi");
        positive(dialog());
        assertEquals(0, carts(uxid).size());
        // Cancel empties the lines but keeps the same sale open.
        assertEquals(uxid, openSale().getUxid());
        assertEquals(0, stored(uxid).getTotal(), 0);

        // With no lines left, cancelling again is refused with a toast.
        menu(R.id.buttonSave, "Batalkan Transaksi");
        assertEquals("Belum ada daftar belanja", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sl7_cancelDropsTheDiscount() {
        openSell();
        soap();
        addProduct("10");
        String uxid = openSale().getUxid();
        // 10 units make 30000, and a discount of 10 is added before the cancel.
        menu(R.id.buttonCart, "+ Diskon");
        type(dialog(), R.id.edtTransactionDiscountValue, "10");
        positive(dialog());
        menu(R.id.buttonSave, "Batalkan Transaksi");
        positive(dialog());

        addProduct("1");
        // The fresh line of 1 × 3000 totals 3000, so the cancel also dropped the discount.
        assertEquals(3000, stored(uxid).getTotal(), 0);
    }

    @Test
    public void sl8_browseReopenAndDeleteCompletedSales() {
        openSell();
        soap();
        addProduct("1");
        String paid = payCash("3,000");

        menu(R.id.buttonReport, "Data Transaksi");
        row(dialog(), 0);
        pick("Buka Transaksi");
        // The reopened paid sale becomes the open one, still with status OK; closing it starts a
        // new sale.
        assertEquals(paid, openSale().getUxid());
        assertEquals("OK", openSale().getStatus());
        menu(R.id.buttonSave, "Tutup Transaksi");
        positive(dialog());
        assertNotEquals(paid, openSale().getUxid());

        // The paid sale is again the first row; deleting it removes the transaction and its lines.
        menu(R.id.buttonReport, "Data Transaksi");
        row(dialog(), 0);
        pick("Hapus Transaksi");
        positive(dialog());
        assertNull(stored(paid));
        assertEquals(0, carts(paid).size());
    }

    @Test
    public void sl9_salesSettings() {
        openSell();
        menu(R.id.buttonReport, "Pengaturan Transaksi");
        // Position 100 gives the number INV00000101, both in the config value and in the stored
        // sale.
        type(dialog(), R.id.edtNumberPosition, "100");
        ((CompoundButton) dialog().findViewById(R.id.swPriceHistory)).setChecked(true);
        positive(dialog());
        AppConfigs configs = new AppConfigs(app());
        assertTrue(configs.getBoolean("sell_price_history", false));
        assertEquals("INV00000101", openSale().getNumber());
        assertEquals("INV00000101", stored(openSale().getUxid()).getNumber());
    }

    @Test
    public void sl10_sellFromTheShopWindow() {
        a = pos();
        CategoryDataSource cs = new CategoryDataSource(app());
        cs.open();
        cs.add("Minuman");
        cs.close();
        soap();
        goods("899003", "Teh", "Minuman", 3000, 4000, 5);
        nav(a, R.id.nav_etalase);
        idle(1);
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recyclerView);
        // The shop window shows both products until a category filter is picked, then only Teh.
        assertEquals(2, grid.getAdapter().getItemCount());

        a.findViewById(R.id.buttonCategory).performClick();
        idle();
        row(dialog(), 0);
        assertEquals("Minuman", ((TextView) a.findViewById(R.id.buttonCategory)).getText().toString());
        assertEquals(1, grid.getAdapter().getItemCount());

        // Measure and layout give the RecyclerView a size so it binds view holders; without them,
        // findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        idle();
        // Tapping the image first shows a dialog whose positive button leads to the amount and
        // note form.
        positive(dialog());
        type(dialog(), R.id.edtCartAmount, "2");
        type(dialog(), R.id.edtCartNote, "dingin");
        positive(dialog());

        // The window's cart menu item switches to the sale fragment. There the line is expected as
        // 2 × 4000 = 8000 with note dingin.
        a.getFragmentManager().findFragmentById(R.id.content).onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        idle(1);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentTransactionSell);
        LinkedList<Cart> lines = carts(openSale().getUxid());
        assertEquals(1, lines.size());
        assertEquals("Teh", lines.get(0).getProductName());
        assertEquals(2, lines.get(0).getAmount(), 0);
        assertEquals("dingin", lines.get(0).getNote());
        assertEquals(8000, openSale().getTotal(), 0);
    }

    @Test
    public void os1_sl11_anOnlineOrderBecomesASale() {
        // nothing fetches orders or opens the order page yet; its "PROSES PESANAN" hands the order to the sale screen
        a = pos();
        Product soap = soap();
        TransactionOnline order = new TransactionOnline();
        order.setCustomerRealname("Sari");
        order.setCustomerEmail("sari@mail.example");
        order.setShippingRealname("Sari");
        order.setShippingAddress1("Jl. Melati 2");
        order.setNote("kirim sore");
        CartOnline line = new CartOnline();
        line.setProductUxid(soap.getUxid());
        line.setProductName("Sabun");
        line.setAmount(4);
        line.setNote("giling halus");
        LinkedList<CartOnline> lines = new LinkedList<>();
        lines.add(line);

        // The OnView callback plays the host's part: onProcess swaps in a sell fragment opened
        // with the order and its lines.
        new TransactionOnlinePage(a).open(order, lines, new TransactionOnlinePage.OnView() {
            @Override
            public void onClose() {
            }

            @Override
            public void onProcess(TransactionOnline t, LinkedList<CartOnline> c) {
                a.getFragmentManager().beginTransaction()
                        .replace(R.id.content, new FragmentTransactionSell().open(t, c)).commit();
            }
        });
        // The order dialog lists its one line; the positive button triggers onProcess.
        assertEquals(1, ((AbsListView) dialog().findViewById(R.id.listView)).getAdapter().getCount());
        positive(dialog());
        idle(1);

        Transaction sale = stored(openSale().getUxid());
        assertEquals("Sari", sale.getCustomerRealname());
        assertEquals("Jl. Melati 2", sale.getShippingAddress1());
        assertEquals("kirim sore", sale.getNote());
        // 4 × 3000 = 12000. The line's code comes from the saved product, since the order line
        // carried only its uxid and name.
        assertEquals(12000, sale.getTotal(), 0);
        Cart cart = carts(sale.getUxid()).get(0);
        assertEquals("899001", cart.getProductCode());
        assertEquals(4, cart.getAmount(), 0);
        assertEquals("giling halus", cart.getNote());
        CustomerDataSource cs = new CustomerDataSource(app());
        cs.open();
        // Processing the order is expected to create a customer for the order's email.
        assertTrue(cs.existsByEmail("sari@mail.example"));
        cs.close();
    }

    @Test
    public void d1_parkASaleInTheQueue() {
        openSell();
        soap();
        addProduct("1");
        String uxid = openSale().getUxid();
        menu(R.id.buttonSave, "Simpan Ke Antrian");
        positive(dialog()); // no name: refused
        // The negative closes the refused form. Adding the product again leaves the sale TEMP.
        negative(dialog());
        addProduct("1");
        assertEquals("TEMP", stored(uxid).getStatus());
        menu(R.id.buttonSave, "Simpan Ke Antrian");
        type(dialog(), R.id.edtTransactionDraftName, "Meja 5");
        positive(dialog());
        Transaction draft = stored(uxid);
        assertEquals("DRAFT", draft.getStatus());
        assertEquals("Meja 5", draft.getDraftName());
        // Parking turns the sale DRAFT under its name, keeps its line and opens a new sale.
        assertNotEquals(uxid, openSale().getUxid());
        assertEquals(1, carts(uxid).size());
    }

    @Test
    public void d2_reopenAndDeleteQueuedSales() {
        openSell();
        soap();
        addProduct("1");
        String first = openSale().getUxid();
        menu(R.id.buttonSave, "Simpan Ke Antrian");
        type(dialog(), R.id.edtTransactionDraftName, "Meja 5");
        positive(dialog());
        addProduct("2");
        // second is the new sale opened after first was parked.
        String second = openSale().getUxid();
        menu(R.id.buttonSave, "Simpan Ke Antrian");
        type(dialog(), R.id.edtTransactionDraftName, "Meja 6");
        positive(dialog());

        menu(R.id.buttonReport, "Data Antrian");
        assertEquals(2, ((AbsListView) dialog().findViewById(R.id.listView)).getCount());
        type(dialog(), R.id.edtSearch, "Meja 5");
        // The search field filters the queue by draft name.
        assertEquals(1, ((AbsListView) dialog().findViewById(R.id.listView)).getCount());
        row(dialog(), 0);
        pick("Buka Transaksi");
        assertEquals(first, openSale().getUxid());
        // Reopening a queued sale turns it back to TEMP.
        assertEquals("TEMP", stored(first).getStatus());

        // the empty sale that was open is parked too, under its own uxid
        menu(R.id.buttonReport, "Data Antrian");
        // Searching for Meja 6 and deleting it must remove the second parked sale entirely.
        assertEquals(2, ((AbsListView) dialog().findViewById(R.id.listView)).getCount());
        type(dialog(), R.id.edtSearch, "Meja 6");
        row(dialog(), 0);
        pick("Hapus Transaksi");
        positive(dialog());
        assertNull(stored(second));
    }

    @Test
    public void ce1_editACartLine() {
        openSell();
        Product soap = soap();
        Price grosir = new Price();
        grosir.setName("Grosir");
        grosir.setProductUxid(soap.getUxid());
        // A Grosir price level of 2600 for Sabun, offered later through the price-level button.
        grosir.setValue(2600);
        PriceDataSource prices = new PriceDataSource(app());
        prices.open();
        prices.save(grosir);
        prices.close();
        addProduct("1");
        String uxid = openSale().getUxid();

        cartRow(0, "Ubah");
        Dialog edit = dialog();
        type(edit, R.id.edtCartAmount, "4");
        type(edit, R.id.edtCartProductSalePrice, "1,500");
        positive(edit);
        // 1500 is below the 2000 base price, so saving is refused and the same edit form stays
        // open.
        assertEquals("Harga jual tidak boleh kurang dari harga beli", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.buttonPriceLevel).performClick();
        idle();
        // Picking the first price level replaces the typed 1500 with 2600.
        row(dialog(), 0);
        type(edit, R.id.edtCartNote, "kemasan kecil");
        positive(edit);
        Cart line = carts(uxid).get(0);
        assertEquals(4, line.getAmount(), 0);
        assertEquals(2600, line.getProductSalePrice(), 0);
        assertEquals("kemasan kecil", line.getNote());
        // 4 × 2600 = 10400.
        assertEquals(10400, stored(uxid).getTotal(), 0);
    }

    @Test
    public void ce4_deleteACartLineOrViewTheProduct() {
        openSell();
        soap();
        addProduct("1");
        String uxid = openSale().getUxid();
        cartRow(0, "Info Produk");
        assertEquals("Sabun", ((TextView) dialog().findViewById(R.id.txtProductName)).getText().toString());
        // The detail shown is the text set in goods.
        assertEquals("Wangi melati", ((TextView) dialog().findViewById(R.id.txtProductDetail)).getText().toString());
        dialog().dismiss();

        cartRow(0, "Hapus");
        positive(dialog());
        // Deleting the only line leaves no cart rows and a zero total.
        assertEquals(0, carts(uxid).size());
        assertEquals(0, stored(uxid).getTotal(), 0);
    }

    @Test
    public void tx1_transactionDiscount() {
        openSell();
        soap();
        addProduct("10");
        String uxid = openSale().getUxid();
        menu(R.id.buttonCart, "+ Diskon");
        type(dialog(), R.id.edtTransactionDiscountValue, "10");
        positive(dialog());
        assertEquals(10, stored(uxid).getDiscountValue(), 0);
        // A discount of 10 takes 30000 to 27000, so it acts as 10 percent while the stored value
        // stays 10.
        assertEquals(27000, stored(uxid).getTotal(), 0);

        // the discount line of the cart list removes it again
        cartRow(1, "Hapus");
        positive(dialog());
        // Removing that line sets the discount back to 0 and the total to 30000.
        assertEquals(0, stored(uxid).getDiscountValue(), 0);
        assertEquals(30000, stored(uxid).getTotal(), 0);
    }

    @Test
    public void tx2_tax() {
        openSell();
        soap();
        addProduct("10");
        String uxid = openSale().getUxid();
        menu(R.id.buttonCart, "+ Pajak");
        type(dialog(), R.id.edtTransactionTaxPercent, "11");
        positive(dialog());
        assertEquals(11, stored(uxid).getTaxPercent(), 0);
        assertEquals(3300, stored(uxid).getTaxValue(), 0);
        // 11 percent of 30000 is 3300, added on top for 33300.
        assertEquals(33300, stored(uxid).getTotal(), 0);
    }

    @Test
    public void tx2_cancelledNegativeTaxIsNotKept() {
        openSell();
        soap();
        addProduct("10");
        String uxid = openSale().getUxid();
        menu(R.id.buttonCart, "+ Pajak");
        type(dialog(), R.id.edtTransactionTaxPercent, "-5");
        // -5 is typed and confirmed, then the dialog that follows is closed with its negative
        // button.
        positive(dialog());
        negative(dialog());
        addProduct("1");
        // No tax is kept. Picking the product again with amount 1 gives 3000, so the new amount
        // replaces the earlier 10 instead of adding to it.
        assertEquals(0, stored(uxid).getTaxPercent(), 0);
        assertEquals(3000, stored(uxid).getTotal(), 0);
    }

    @Test
    public void tx3_shipping() {
        openSell();
        soap();
        addProduct("1");
        String uxid = openSale().getUxid();
        menu(R.id.buttonCart, "+ Pengiriman");
        type(dialog(), R.id.edtTransactionShippingCode, "JNE123");
        type(dialog(), R.id.edtTransactionShippingRealname, "Sari");
        type(dialog(), R.id.edtTransactionShippingAddress1, "Jl. Melati 2");
        type(dialog(), R.id.edtTransactionShippingCost, "12,000");
        positive(dialog());
        Transaction t = stored(uxid);
        assertEquals("JNE123", t.getShippingCode());
        assertEquals("Sari", t.getShippingRealname());
        assertEquals("Jl. Melati 2", t.getShippingAddress1());
        assertEquals(12000, t.getShippingCost(), 0);
        // 3000 plus 12000 shipping = 15000.
        assertEquals(15000, t.getTotal(), 0);
    }

    @Test
    public void tx3_shippingOfACompletedSaleKeepsItsZeroCost() {
        openSell();
        soap();
        addProduct("1");
        String paid = payCash("3,000");
        menu(R.id.buttonReport, "Data Transaksi");
        row(dialog(), 0);
        pick("Buka Transaksi");
        // On a paid sale the entry is Pengiriman without the plus. The address is saved, but the
        // cost stays 0 and the total 3000.
        menu(R.id.buttonCart, "Pengiriman");
        type(dialog(), R.id.edtTransactionShippingAddress1, "Jl. Melati 2");
        positive(dialog());
        Transaction t = stored(paid);
        assertEquals("Jl. Melati 2", t.getShippingAddress1());
        assertEquals(0, t.getShippingCost(), 0);
        assertEquals(3000, t.getTotal(), 0);
    }

    @Test
    public void tx4_transactionNote() {
        openSell();
        String uxid = openSale().getUxid();
        menu(R.id.buttonCart, "Edit Catatan");
        type(dialog(), R.id.edtTransactionNote, "Antar ke belakang");
        positive(dialog());
        // The note is stored on the open sale even though it has no lines.
        assertEquals("Antar ke belakang", stored(uxid).getNote());
    }
}
