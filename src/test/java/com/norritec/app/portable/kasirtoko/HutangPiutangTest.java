/*
 * Exercises the payables (Hutang, per supplier) and receivables (Piutang, per customer) pages of
 * PosActivity under Robolectric. Fixture helpers write suppliers, customers, debts and payments
 * straight through the app's data sources, and each helper opens and closes its own source. The
 * hutangPaid and piutangPaid helpers repeat the form's three writes in order: the payment row, a
 * cash-flow row keyed by that payment's uxid, and then the summed paid total written onto the
 * debt. Each test opens a list page with nav and acts through row taps, picker dialogs, the fab
 * menu and popup entries. It then checks both the screen and the rows read back through the Now,
 * payments and cashflow helpers. The two halves mirror each other. They differ in cash direction
 * (a new payable is IN and its payments OUT, receivables the reverse) and in the bank section of
 * customer bills.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentTransactionBuy;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentTransactionSell;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Jobs H1-H8 (payables, "Data Hutang") and P1-P8 (receivables, "Data Piutang"). */
@RunWith(RobolectricTestRunner.class)
public class HutangPiutangTest {

    // ---- fixtures, stored through the app's data sources ----

    private Supplier supplier(String uxid, String name) {
        Supplier s = new Supplier();
        s.setUxid(uxid);
        s.setRealname(name);
        s.setEmail(uxid.toLowerCase() + "@mail.example");
        SupplierDataSource ds = new SupplierDataSource(app());
        ds.open();
        ds.save(s);
        ds.close();
        return s;
    }

    /**
     * Saldo starts equal to nilai, meaning nothing is paid yet. timeStart sets age: h4 pays the
     * smaller timeStart first, and h6 lists the larger one first.
     */
    private Hutang hutang(String uxid, Supplier s, String detail, double nilai, int timeStart) {
        Hutang h = new Hutang();
        h.setUxid(uxid);
        h.setOperatorUxid("admin");
        h.setSupplierUxid(s.getUxid());
        h.setSupplierRealname(s.getRealname());
        h.setDetail(detail);
        h.setType("HUTANG");
        h.setNilai(nilai);
        h.setSaldo(nilai);
        h.setTimeStart(timeStart);
        HutangDataSource ds = new HutangDataSource(app());
        ds.open();
        ds.save(h);
        ds.close();
        return h;
    }

    /** A payment as HutangBayarForm stores it: the row, its cash-flow row and the new paid total. */
    private HutangBayar hutangPaid(Hutang h, double nilai) {
        // No uxid is set here. b.getUxid() is read after save, and the cash-flow row is keyed by
        // it.
        HutangBayar b = new HutangBayar();
        b.setHutangUxid(h.getUxid());
        b.setNilai(nilai);
        HutangBayarDataSource ds = new HutangBayarDataSource(app());
        ds.open();
        ds.save(b);
        // The sum is taken after this payment is saved, so it includes it. In h5, paying 30000 and
        // then 20000 passes 30000 and then 50000 to setBayar.
        double total = ds.totalHutangBayar(h.getUxid());
        ds.close();
        cash("HUTANG_BAYAR", b.getUxid(), nilai);
        HutangDataSource hs = new HutangDataSource(app());
        hs.open();
        // setBayar gets the running paid total, not this one payment. h3 then reads saldo as nilai
        // minus bayar (100000 − 40000 = 60000).
        hs.setBayar(h.getUxid(), total);
        hs.close();
        return b;
    }

    private Customer customer(String uxid, String name) {
        Customer c = new Customer();
        c.setUxid(uxid);
        c.setRealname(name);
        c.setEmail(uxid.toLowerCase() + "@mail.example");
        CustomerDataSource ds = new CustomerDataSource(app());
        ds.open();
        ds.save(c);
        ds.close();
        return c;
    }

    private Piutang piutang(String uxid, Customer c, String detail, double nilai, int timeStart) {
        Piutang p = new Piutang();
        p.setUxid(uxid);
        p.setOperatorUxid("admin");
        p.setCustomerUxid(c.getUxid());
        p.setCustomerRealname(c.getRealname());
        p.setDetail(detail);
        p.setType("PIUTANG");
        p.setNilai(nilai);
        p.setSaldo(nilai);
        p.setTimeStart(timeStart);
        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        ds.save(p);
        ds.close();
        return p;
    }

    /** A payment as PiutangBayarForm stores it: the row, its cash-flow row and the new paid total. */
    private PiutangBayar piutangPaid(Piutang p, double nilai) {
        PiutangBayar b = new PiutangBayar();
        b.setPiutangUxid(p.getUxid());
        b.setNilai(nilai);
        PiutangBayarDataSource ds = new PiutangBayarDataSource(app());
        ds.open();
        ds.save(b);
        double total = ds.totalPiutangBayar(p.getUxid());
        ds.close();
        cash("PIUTANG_BAYAR", b.getUxid(), nilai);
        PiutangDataSource ps = new PiutangDataSource(app());
        ps.open();
        ps.setBayar(p.getUxid(), total);
        ps.close();
        return b;
    }

    /**
     * For a deleted uxid this still returns an object, with an empty id, as p6 checks; it does not
     * return null.
     */
    private Piutang piutangNow(String uxid) {
        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        Piutang p = ds.infoByUxid(uxid);
        ds.close();
        return p;
    }

    private List<PiutangBayar> piutangPayments(String piutangUxid) {
        PiutangBayarDataSource ds = new PiutangBayarDataSource(app());
        ds.open();
        List<PiutangBayar> l = ds.listAll(piutangUxid);
        ds.close();
        return l;
    }

    /**
     * Only type, reference and value are set. The IN/OUT flows asserted in the tests are only
     * checked on rows the app itself wrote.
     */
    private void cash(String type, String referenceUxid, double value) {
        Cashflow c = new Cashflow();
        c.setType(type);
        c.setReferenceUxid(referenceUxid);
        c.setValue(value);
        CashflowDataSource ds = new CashflowDataSource(app());
        ds.open();
        ds.save(c);
        ds.close();
    }

    private Hutang hutangNow(String uxid) {
        HutangDataSource ds = new HutangDataSource(app());
        ds.open();
        Hutang h = ds.infoByUxid(uxid);
        ds.close();
        return h;
    }

    private List<HutangBayar> hutangPayments(String hutangUxid) {
        HutangBayarDataSource ds = new HutangBayarDataSource(app());
        ds.open();
        List<HutangBayar> l = ds.listAll(hutangUxid);
        ds.close();
        return l;
    }

    // ---- what a user does on the screens ----

    private Fragment content(PosActivity a) {
        // Whatever fragment fills R.id.content is the current page. Tests send menu items to it
        // and check which page a popup entry opened.
        return a.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Types a name into the open supplier/customer picker and takes the first match. */
    private void choose(String name) {
        // Row 0 is taken after filtering, so the typed name must make the wanted party the first
        // match.
        type(dialog(), R.id.edtSearch, name);
        row(dialog(), 0);
    }

    /** Taps a row of a list, on its laid-out view (the row menus anchor to it). */
    private void tapRow(ListView list, int position) {
        // ListView creates child views only once measured and laid out. This uses a width of 480
        // and a height of at most 2000. Without it getChildAt returns null and a row's popup menu
        // has nothing to anchor to.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // Child indexes count from the first visible row, not from the adapter's start.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private String text(PosActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- H: payables ----

    @Test
    public void h1_browseFilterAndSearchPayables() {
        PosActivity a = pos();
        Supplier maju = supplier("SPL-1", "Toko Maju");
        Supplier jaya = supplier("SPL-2", "Jaya Abadi");
        hutang("HTG-1", maju, "Semen", 100000, 1000);
        hutang("HTG-2", maju, "Pasir", 50000, 2000);
        hutang("HTG-3", jaya, "Cat", 70000, 3000);

        nav(a, R.id.nav_hutang);
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // 100000 + 50000 + 70000 = 220,000. The list page groups digits with commas, while the
        // PDFs use dots.
        assertEquals("220,000", text(a, R.id.txtTotalJumlah));

        a.findViewById(R.id.buttonSupplier).performClick();
        idle();
        choose("Toko Maju");
        assertEquals("Toko Maju", text(a, R.id.buttonSupplier));
        assertEquals(2, list.getAdapter().getCount());
        // Only Toko Maju's two payables remain: 100000 + 50000 = 150,000.
        assertEquals("150,000", text(a, R.id.txtTotalJumlah));

        ((TextView) a.findViewById(R.id.edtSearch)).setText("Pasir");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HTG-2", ((Hutang) list.getAdapter().getItem(0)).getUxid());
        assertEquals("50,000", text(a, R.id.txtTotalJumlah));
    }

    @Test
    public void h2_recordPayableByHand() {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        nav(a, R.id.nav_hutang);

        // The menu item goes straight to the page fragment, with no toolbar involved.
        content(a).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        idle();
        choose("Toko Maju");
        type(dialog(), R.id.edtHutangTempo, "14");
        type(dialog(), R.id.edtHutangNilai, "150000");
        positive(dialog());

        HutangDataSource ds = new HutangDataSource(app());
        ds.open();
        LinkedList<Hutang> rows = ds.listPart(0);
        ds.close();
        assertEquals(1, rows.size());
        Hutang h = rows.get(0);
        assertEquals("HUTANG", h.getType());
        assertEquals(s.getUxid(), h.getSupplierUxid());
        // No detail was typed, so the stored detail is "Hutang " plus the supplier name.
        assertEquals("Hutang Toko Maju", h.getDetail());
        assertEquals(150000, h.getNilai(), 0.001);
        assertEquals(150000, h.getSaldo(), 0.001);
        // The tempo is in days: 14 × 86400 = 1209600 seconds between start and expiry.
        assertEquals(14 * 86400, h.getTimeExpired() - h.getTimeStart());

        Cashflow c = cashflow(h.getUxid());
        assertEquals("HUTANG", c.getType());
        // Recording a payable puts cash IN. p2 shows that a receivable goes OUT.
        assertEquals("IN", c.getFlow());
        assertEquals(150000, c.getIn(), 0.001);

        assertEquals("Toko Maju", text(a, R.id.buttonSupplier));
        assertEquals("150,000", text(a, R.id.txtTotalJumlah));
    }

    @Test
    public void h3_payOnePayable() {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        hutang("HTG-1", s, "Semen", 100000, 1000);
        nav(a, R.id.nav_hutang);

        tapRow((ListView) a.findViewById(R.id.listView), 0);
        pick("Bayar Hutang");
        assertEquals("100,000", ((TextView) dialog().findViewById(R.id.edtHutangSaldo)).getText().toString());

        // more than the balance is refused and nothing is written
        type(dialog(), R.id.edtBayarNilai, "150000");
        positive(dialog());
        assertEquals("Nilai pembayaran tidak boleh melebihi sisa hutang", ShadowToast.getTextOfLatestToast());
        assertTrue(hutangPayments("HTG-1").isEmpty());

        // After the refusal the same payment dialog is still open, and it is reused here.
        type(dialog(), R.id.edtBayarNilai, "40000");
        positive(dialog());
        List<HutangBayar> payments = hutangPayments("HTG-1");
        assertEquals(1, payments.size());
        assertEquals(40000, payments.get(0).getNilai(), 0.001);
        Hutang h = hutangNow("HTG-1");
        assertEquals(40000, h.getBayar(), 0.001);
        // 100000 − 40000 = 60000 left.
        assertEquals(60000, h.getSaldo(), 0.001);
        Cashflow c = cashflow(payments.get(0).getUxid());
        assertEquals("HUTANG_BAYAR", c.getType());
        assertEquals("OUT", c.getFlow());
        assertEquals(40000, c.getOut(), 0.001);

        // the payment history opens next
        assertEquals(1, ((ListView) dialog().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void h4_payAllPayablesOfASupplier() {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        // The second supplier gives the picker more than one entry; only Toko Maju has payables.
        supplier("SPL-2", "Jaya Abadi");
        hutang("HTG-OLD", s, "Semen", 300000, 1000);
        hutang("HTG-NEW", s, "Pasir", 500000, 2000);
        nav(a, R.id.nav_hutang);
        a.findViewById(R.id.buttonSupplier).performClick();
        idle();
        choose("Toko Maju");

        a.findViewById(R.id.fab_menu).performClick();
        idle();
        pick("Bayar Hutang");
        // The fab payment covers every payable of the chosen supplier, so its balance is 300000 +
        // 500000.
        assertEquals("800,000", ((TextView) dialog().findViewById(R.id.edtHutangSaldo)).getText().toString());
        type(dialog(), R.id.edtBayarNilai, "600000");
        positive(dialog());

        // the oldest is paid off first, the rest goes to the next
        assertEquals(0, hutangNow("HTG-OLD").getSaldo(), 0.001);
        assertEquals(300000, hutangNow("HTG-NEW").getBayar(), 0.001);
        assertEquals(200000, hutangNow("HTG-NEW").getSaldo(), 0.001);
        assertEquals(300000, hutangPayments("HTG-OLD").get(0).getNilai(), 0.001);
        assertEquals(300000, hutangPayments("HTG-NEW").get(0).getNilai(), 0.001);
        assertEquals(300000, cashflow(hutangPayments("HTG-OLD").get(0).getUxid()).getOut(), 0.001);
        assertEquals(300000, cashflow(hutangPayments("HTG-NEW").get(0).getUxid()).getOut(), 0.001);
        // 0 + 200000 is left for the supplier.
        assertEquals("200,000", text(a, R.id.txtTotalJumlah));
    }

    @Test
    public void h5_paymentHistoryPrintShareDelete() {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        Hutang h = hutang("HTG-1", s, "Semen", 100000, 1000);
        // Two payments exist before the page opens: 50000 paid and 50000 left.
        HutangBayar first = hutangPaid(h, 30000);
        HutangBayar second = hutangPaid(h, 20000);
        // The receiver is opened before PRINT so the app's message is caught. Only the last
        // collected message is checked.
        final List<AppMessage> sent = new ArrayList<>();
        AppMessageReceiver receiver = new AppMessageReceiver(app());
        receiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage m) {
                sent.add(m);
            }
        });
        nav(a, R.id.nav_hutang);

        tapRow((ListView) a.findViewById(R.id.listView), 0);
        pick("Data Pembayaran");
        ListView payments = (ListView) dialog().findViewById(R.id.listView);
        assertEquals(2, payments.getAdapter().getCount());

        positive(dialog()); // PRINT
        // The print text is left in the settings under PRINT_DATA.
        String printed = settings().getString("PRINT_DATA", "");
        assertTrue(printed, printed.contains("DATA PEMBAYARAN") && printed.contains("Toko Maju"));
        // (?s) lets the dots cross newlines. TERBAYAR and then SISA HUTANG must each be followed
        // by spaces and 50,000.
        assertTrue(printed, printed.matches("(?s).*TERBAYAR +50,000.*SISA HUTANG +50,000.*"));
        assertEquals("PRINT", sent.get(sent.size() - 1).getType());
        assertEquals("DATA", sent.get(sent.size() - 1).getName());
        // Closed before SHARE, so later messages are not collected.
        receiver.close();

        negative(dialog()); // SHARE
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Requires "02 " somewhere before a run of spaces and 20,000, the second payment's amount.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*02 .* +20,000.*"));

        // Position 1 is the 20000 payment: after it is deleted, only the 30000 one and its cash
        // row remain.
        tapRow(payments, 1);
        pick("Hapus");
        positive(dialog()); // "Yakin ingin hapus pembayaran ?"
        assertEquals(1, hutangPayments("HTG-1").size());
        assertEquals(1, payments.getAdapter().getCount());
        // Bayar is summed again to 30000, so saldo is 100000 − 30000.
        assertEquals(30000, hutangNow("HTG-1").getBayar(), 0.001);
        assertEquals(70000, hutangNow("HTG-1").getSaldo(), 0.001);
        assertNull(cashflow(second.getUxid()));
        assertNotNull(cashflow(first.getUxid()));
    }

    @Test
    public void h6_deletePayable() {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        Hutang h = hutang("HTG-1", s, "Semen", 100000, 1000);
        // HTG-1 gets a cash row of its own besides its payment's row. HTG-2 has none, so the empty
        // check in the asserts shows that deleting HTG-1 removed both of its rows.
        cash("HUTANG", h.getUxid(), 100000);
        hutangPaid(h, 30000);
        hutang("HTG-2", s, "Pasir", 50000, 2000);
        nav(a, R.id.nav_hutang);

        // newest first: HTG-1 is the second row
        tapRow((ListView) a.findViewById(R.id.listView), 1);
        pick("Hapus Hutang");
        positive(dialog()); // "Yakin ingin hapus hutang ?"

        // The deleted payable reads back with an empty id.
        assertEquals("", hutangNow("HTG-1").getId());
        assertTrue(hutangPayments("HTG-1").isEmpty());
        assertTrue(cashflows().isEmpty());
        assertEquals("HTG-2", hutangNow("HTG-2").getUxid());
        assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void h7_openThePurchaseBehindAPayable() {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        // The payable below points at this purchase through its reference uxid and its BUY type.
        // "Lihat Transaksi" follows that link to the purchase page.
        Transaction trx = new Transaction();
        trx.setType("BUY");
        trx.setStatus("OK");
        trx.setNumber("PO-0042");
        trx.setSupplierUxid(s.getUxid());
        TransactionDataSource ts = new TransactionDataSource(app());
        ts.open();
        ts.save(trx);
        ts.close();
        Hutang h = new Hutang();
        h.setSupplierUxid(s.getUxid());
        h.setSupplierRealname(s.getRealname());
        h.setType("BUY");
        h.setReferenceUxid(trx.getUxid());
        h.setNilai(90000);
        h.setSaldo(90000);
        HutangDataSource hs = new HutangDataSource(app());
        hs.open();
        hs.save(h);
        hs.close();
        nav(a, R.id.nav_hutang);

        tapRow((ListView) a.findViewById(R.id.listView), 0);
        pick("Lihat Transaksi");
        idle(1);
        assertTrue(content(a) instanceof FragmentTransactionBuy);
        assertEquals("PO-0042", text(a, R.id.txtTransactionNumber));
    }

    @Test
    public void h8_pdfStatementPerSupplierAndItsEmail() throws Exception {
        PosActivity a = pos();
        Supplier s = supplier("SPL-1", "Toko Maju");
        supplier("SPL-2", "Jaya Abadi");
        hutang("HTG-1", s, "Semen", 100000, 1000);
        hutangPaid(hutangNow("HTG-1"), 40000);
        hutang("HTG-2", s, "Pasir", 50000, 2000);
        nav(a, R.id.nav_hutang);
        a.findViewById(R.id.buttonSupplier).performClick();
        idle();
        choose("Toko Maju");
        // The path is external storage, then KasirToko/pdf/HUTANG_, then the supplier uxid.
        File pdf = new File(Environment.getExternalStorageDirectory(), "KasirToko/pdf/HUTANG_SPL-1.pdf");

        a.findViewById(R.id.fab_menu).performClick();
        idle();
        pick("Export PDF");
        String text = pdfText(pdf);
        assertTrue(text, text.contains("SURAT HUTANG") && text.contains("Toko Maju") && text.contains("SPL-1"));
        // Dot-grouped amounts for HTG-1: 100.000 in total, 40.000 paid, 60.000 left.
        assertTrue(text, text.contains("Semen") && text.contains("100.000") && text.contains("40.000") && text.contains("60.000"));
        // The balances of both payables: 60000 + 50000 = 110.000.
        assertTrue(text, text.contains("JUMLAH TOTAL HUTANG 110.000"));
        assertTrue(text, text.contains("Powered By"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        // the watermark goes once it is bought; the mail app gets the file through the provider
        settings().saveBoolean("iapremovewatermark", true);
        // The file is deleted so that the one read after emailing must have been written again by
        // the email action.
        pdf.delete();
        a.findViewById(R.id.fab_menu).performClick();
        idle();
        pick("Kirim Email");
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"spl-1@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached URI's path equals the PDF's absolute path.
        assertEquals(pdf.getAbsolutePath(), attached.getPath());
        String mailed = pdfText(pdf);
        assertTrue(mailed, mailed.contains("SURAT HUTANG") && !mailed.contains("Powered By"));
    }

    // ---- P: receivables ----

    @Test
    public void p1_browseFilterAndSearchReceivables() {
        PosActivity a = pos();
        Customer budi = customer("CST-1", "Budi Santoso");
        Customer sari = customer("CST-2", "Sari Dewi");
        piutang("PIU-1", budi, "Kasbon beras", 100000, 1000);
        piutang("PIU-2", budi, "Kasbon gula", 50000, 2000);
        piutang("PIU-3", sari, "Kasbon minyak", 70000, 3000);

        nav(a, R.id.nav_piutang);
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // Same sums as h1: 100000 + 50000 + 70000, then 150000 for one customer.
        assertEquals("220,000", text(a, R.id.txtTotalJumlah));

        a.findViewById(R.id.buttonCustomer).performClick();
        idle();
        choose("Budi Santoso");
        assertEquals("Budi Santoso", text(a, R.id.buttonCustomer));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("150,000", text(a, R.id.txtTotalJumlah));

        ((TextView) a.findViewById(R.id.edtSearch)).setText("gula");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("PIU-2", ((Piutang) list.getAdapter().getItem(0)).getUxid());
        assertEquals("50,000", text(a, R.id.txtTotalJumlah));
    }

    @Test
    public void p2_recordReceivableByHand() {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        nav(a, R.id.nav_piutang);

        content(a).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        idle();
        choose("Budi Santoso");
        type(dialog(), R.id.edtPiutangTempo, "7");
        type(dialog(), R.id.edtPiutangNilai, "250000");
        positive(dialog());

        PiutangDataSource ds = new PiutangDataSource(app());
        ds.open();
        LinkedList<Piutang> rows = ds.listPart(0);
        ds.close();
        assertEquals(1, rows.size());
        Piutang p = rows.get(0);
        assertEquals("PIUTANG", p.getType());
        assertEquals(c.getUxid(), p.getCustomerUxid());
        // With no detail typed, the stored detail is "Piutang " plus the customer name.
        assertEquals("Piutang Budi Santoso", p.getDetail());
        assertEquals(250000, p.getNilai(), 0.001);
        assertEquals(250000, p.getSaldo(), 0.001);
        // 7 × 86400 = 604800 seconds of tempo.
        assertEquals(7 * 86400, p.getTimeExpired() - p.getTimeStart());

        Cashflow cf = cashflow(p.getUxid());
        assertEquals("PIUTANG", cf.getType());
        // Lending to a customer puts cash OUT, the reverse of h2.
        assertEquals("OUT", cf.getFlow());
        assertEquals(250000, cf.getOut(), 0.001);

        assertEquals("Budi Santoso", text(a, R.id.buttonCustomer));
        assertEquals("250,000", text(a, R.id.txtTotalJumlah));
    }

    @Test
    public void p3_receiveOnePayment() {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        piutang("PIU-1", c, "Kasbon beras", 100000, 1000);
        nav(a, R.id.nav_piutang);

        tapRow((ListView) a.findViewById(R.id.listView), 0);
        pick("Bayar Piutang");
        assertEquals("100,000", ((TextView) dialog().findViewById(R.id.edtPiutangSaldo)).getText().toString());

        // more than the balance is refused and nothing is written
        type(dialog(), R.id.edtBayarNilai, "100001");
        positive(dialog());
        assertEquals("Nilai pembayaran tidak boleh melebihi sisa piutang", ShadowToast.getTextOfLatestToast());
        assertTrue(piutangPayments("PIU-1").isEmpty());

        type(dialog(), R.id.edtBayarNilai, "25000");
        positive(dialog());
        List<PiutangBayar> payments = piutangPayments("PIU-1");
        assertEquals(1, payments.size());
        assertEquals(25000, payments.get(0).getNilai(), 0.001);
        Piutang p = piutangNow("PIU-1");
        assertEquals(25000, p.getBayar(), 0.001);
        assertEquals(75000, p.getSaldo(), 0.001);
        Cashflow cf = cashflow(payments.get(0).getUxid());
        assertEquals("PIUTANG_BAYAR", cf.getType());
        // Money received on a receivable goes IN, the reverse of h3.
        assertEquals("IN", cf.getFlow());
        assertEquals(25000, cf.getIn(), 0.001);

        // the payment history opens next
        assertEquals(1, ((ListView) dialog().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void p4_receiveAllOfACustomersReceivables() {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        customer("CST-2", "Sari Dewi");
        piutang("PIU-OLD", c, "Kasbon beras", 100000, 1000);
        piutang("PIU-NEW", c, "Kasbon gula", 50000, 2000);
        nav(a, R.id.nav_piutang);
        a.findViewById(R.id.buttonCustomer).performClick();
        idle();
        choose("Budi Santoso");

        a.findViewById(R.id.fab_menu).performClick();
        idle();
        pick("Bayar Piutang");
        // 100000 + 50000 across both receivables.
        assertEquals("150,000", ((TextView) dialog().findViewById(R.id.edtPiutangSaldo)).getText().toString());
        type(dialog(), R.id.edtBayarNilai, "120000");
        positive(dialog());

        // the oldest is settled first, the rest goes to the next
        assertEquals(0, piutangNow("PIU-OLD").getSaldo(), 0.001);
        // Tracing 120000: PIU-OLD takes 100000 and reaches zero, and the 20000 left goes to
        // PIU-NEW, leaving 50000 − 20000 = 30000.
        assertEquals(20000, piutangNow("PIU-NEW").getBayar(), 0.001);
        assertEquals(30000, piutangNow("PIU-NEW").getSaldo(), 0.001);
        assertEquals(100000, piutangPayments("PIU-OLD").get(0).getNilai(), 0.001);
        assertEquals(20000, piutangPayments("PIU-NEW").get(0).getNilai(), 0.001);
        assertEquals(100000, cashflow(piutangPayments("PIU-OLD").get(0).getUxid()).getIn(), 0.001);
        assertEquals(20000, cashflow(piutangPayments("PIU-NEW").get(0).getUxid()).getIn(), 0.001);
        assertEquals("30,000", text(a, R.id.txtTotalJumlah));
    }

    @Test
    public void p5_paymentHistoryPrintShareDelete() {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        Piutang p = piutang("PIU-1", c, "Kasbon beras", 100000, 1000);
        PiutangBayar first = piutangPaid(p, 30000);
        PiutangBayar second = piutangPaid(p, 20000);
        final List<AppMessage> sent = new ArrayList<>();
        AppMessageReceiver receiver = new AppMessageReceiver(app());
        receiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage m) {
                sent.add(m);
            }
        });
        nav(a, R.id.nav_piutang);

        tapRow((ListView) a.findViewById(R.id.listView), 0);
        pick("Data Pembayaran");
        ListView payments = (ListView) dialog().findViewById(R.id.listView);
        assertEquals(2, payments.getAdapter().getCount());

        positive(dialog()); // PRINT
        String printed = settings().getString("PRINT_DATA", "");
        assertTrue(printed, printed.contains("DATA PEMBAYARAN") && printed.contains("Budi Santoso"));
        // Same check as h5 but ending with SISA PIUTANG: 30000 + 20000 paid and 50000 left.
        assertTrue(printed, printed.matches("(?s).*TERBAYAR +50,000.*SISA PIUTANG +50,000.*"));
        assertEquals("PRINT", sent.get(sent.size() - 1).getType());
        assertEquals("DATA", sent.get(sent.size() - 1).getName());
        receiver.close();

        negative(dialog()); // SHARE
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*02 .* +20,000.*"));

        tapRow(payments, 1);
        pick("Hapus");
        positive(dialog()); // "Yakin ingin hapus pembayaran ?"
        assertEquals(1, piutangPayments("PIU-1").size());
        assertEquals(1, payments.getAdapter().getCount());
        // After the 20000 payment is deleted, bayar is 30000 and saldo is 100000 − 30000.
        assertEquals(30000, piutangNow("PIU-1").getBayar(), 0.001);
        assertEquals(70000, piutangNow("PIU-1").getSaldo(), 0.001);
        assertNull(cashflow(second.getUxid()));
        assertNotNull(cashflow(first.getUxid()));
    }

    @Test
    public void p6_deleteReceivable() {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        Piutang p = piutang("PIU-1", c, "Kasbon beras", 100000, 1000);
        // The receivable's own cash row plus its payment's row must both go when PIU-1 is deleted.
        cash("PIUTANG", p.getUxid(), 100000);
        piutangPaid(p, 30000);
        piutang("PIU-2", c, "Kasbon gula", 50000, 2000);
        nav(a, R.id.nav_piutang);

        // newest first: PIU-1 is the second row
        tapRow((ListView) a.findViewById(R.id.listView), 1);
        pick("Hapus Piutang");
        positive(dialog()); // "Yakin ingin hapus piutang ?"

        assertEquals("", piutangNow("PIU-1").getId());
        assertTrue(piutangPayments("PIU-1").isEmpty());
        assertTrue(cashflows().isEmpty());
        assertEquals("PIU-2", piutangNow("PIU-2").getUxid());
        assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void p7_openTheSaleBehindAReceivable() {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        Transaction trx = new Transaction();
        trx.setType("SELL");
        trx.setStatus("OK");
        trx.setNumber("INV-0042");
        trx.setCustomerUxid(c.getUxid());
        TransactionDataSource ts = new TransactionDataSource(app());
        ts.open();
        ts.save(trx);
        ts.close();
        Piutang p = new Piutang();
        p.setCustomerUxid(c.getUxid());
        p.setCustomerRealname(c.getRealname());
        p.setType("SELL");
        // The SELL type and the reference uxid link this receivable to the sale above for "Lihat
        // Transaksi".
        p.setReferenceUxid(trx.getUxid());
        p.setNilai(90000);
        p.setSaldo(90000);
        PiutangDataSource ps = new PiutangDataSource(app());
        ps.open();
        ps.save(p);
        ps.close();
        nav(a, R.id.nav_piutang);

        tapRow((ListView) a.findViewById(R.id.listView), 0);
        pick("Lihat Transaksi");
        idle(1);
        assertTrue(content(a) instanceof FragmentTransactionSell);
        assertEquals("INV-0042", text(a, R.id.txtTransactionNumber));
    }

    @Test
    public void p8_customerBillPdfAndItsEmail() throws Exception {
        PosActivity a = pos();
        Customer c = customer("CST-1", "Budi Santoso");
        customer("CST-2", "Sari Dewi");
        piutang("PIU-1", c, "Kasbon beras", 100000, 1000);
        piutangPaid(piutangNow("PIU-1"), 40000);
        piutang("PIU-2", c, "Kasbon gula", 50000, 2000);
        // The text of this bank setting appears in the bill under "Rekening Pembayaran".
        settings().saveString("infoBank1", "BANK CONTOH 123-456 a.n. Toko");
        nav(a, R.id.nav_piutang);
        a.findViewById(R.id.buttonCustomer).performClick();
        idle();
        choose("Budi Santoso");
        // Bills are named TAGIHAN_ followed by the customer uxid.
        File pdf = new File(Environment.getExternalStorageDirectory(), "KasirToko/pdf/TAGIHAN_CST-1.pdf");

        a.findViewById(R.id.fab_menu).performClick();
        idle();
        pick("Export PDF");
        String text = pdfText(pdf);
        assertTrue(text, text.contains("SURAT TAGIHAN") && text.contains("Budi Santoso") && text.contains("CST-1"));
        assertTrue(text, text.contains("Kasbon beras") && text.contains("100.000") && text.contains("40.000") && text.contains("60.000"));
        // PIU-1's 60000 left plus PIU-2's 50000.
        assertTrue(text, text.contains("JUMLAH TOTAL TAGIHAN 110.000"));
        assertTrue(text, text.contains("Rekening Pembayaran") && text.contains("BANK CONTOH 123-456 a.n. Toko"));
        assertTrue(text, text.contains("Powered By"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        // without bank lines there is no payment heading; the mail app gets the file through the provider
        settings().saveString("infoBank1", "");
        pdf.delete();
        a.findViewById(R.id.fab_menu).performClick();
        idle();
        pick("Kirim Email");
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"cst-1@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is SURAT_TAGIHAN_ plus the customer uxid.
        assertEquals("SURAT_TAGIHAN_CST-1", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(pdf.getAbsolutePath(), attached.getPath());
        String mailed = pdfText(pdf);
        assertTrue(mailed, mailed.contains("SURAT TAGIHAN") && !mailed.contains("Rekening Pembayaran"));
    }
}
