/*
 * Robolectric tests of the cash flow screen (FragmentCashflow) and of the drawer forms for income,
 * expenses, balance changes and transfers between cash boxes. Some data goes straight into the
 * database through flow() and sale(), without the UI; other entries are typed into forms through
 * save(). Tests seed their rows before calling screen(), then check the list, the totals shown,
 * exported sheets and the rows returned by cashflows(). The newest entry is first in cashflows(),
 * which save() and the row-order checks depend on.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentCashflow;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentTransactionSell;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.TimeFunc;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedList;

/** Jobs CF1-CF10: the cash flow screen and the cash and balance forms of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CashflowTest {

    /**
     * Fills In or Out from the direction: "IN" with 50000 gives in 50000 and out 0. A flow that is
     * neither IN nor OUT leaves both at zero, while value always keeps the amount. The operator is
     * fixed to admin, and an empty reference marks a plain entry not tied to a transaction.
     */
    private static Cashflow flow(Cashbox box, String type, String flow, String detail, double value, String reference) {
        Cashflow c = new Cashflow();
        c.setType(type);
        c.setFlow(flow);
        c.setCashboxUxid(box.getUxid());
        c.setCashboxName(box.getName());
        c.setOperatorUxid("admin");
        c.setOperatorUsername("admin");
        c.setOperatorRealname("admin");
        c.setDetail(detail);
        c.setReferenceUxid(reference);
        c.setIn(flow.equals("IN") ? value : 0);
        c.setOut(flow.equals("OUT") ? value : 0);
        c.setValue(value);
        CashflowDataSource ds = new CashflowDataSource(app());
        ds.open();
        c = ds.save(c);
        ds.close();
        return c;
    }

    /** A finished sale of one service at 25000, paid in cash into the box. */
    static Transaction sale(Cashbox box) {
        // The product is saved through saveJasa, and the returned object is the one put in the
        // cart.
        Product p = new Product();
        p.setCode("JS01");
        p.setName("Servis");
        p.setBasePrice(10000);
        p.setSalePrice(25000);
        ProductDataSource products = new ProductDataSource(app());
        products.open();
        p = products.saveJasa(p);
        products.close();

        Transaction t = new Transaction();
        t.setType("SELL");
        t.setOperatorUxid("admin");
        TransactionDataSource transactions = new TransactionDataSource(app());
        transactions.open();
        // The transaction is saved once before carts.add, which gets the saved object, and again
        // after the status and cash pay are set. The data source stays open across the cart step.
        t = transactions.save(t);
        CartDataSource carts = new CartDataSource(app());
        carts.open();
        carts.add(t, p);
        carts.close();
        t.setStatus("OK");
        t.setCashPay(25000);
        t = transactions.save(t);
        transactions.close();
        // The money in equals the stored transaction total and points back to the sale, which is
        // what lets cf2 open the sale and cf3 delete it.
        flow(box, "SELL", "IN", "Penjualan", t.getTotal(), t.getUxid());
        return t;
    }

    /**
     * The cast assumes the cash flow fragment is the one now in R.id.content.
     */
    private static FragmentCashflow screen(PosActivity a) {
        nav(a, R.id.nav_cashflow);
        return (FragmentCashflow) a.getFragmentManager().findFragmentById(R.id.content);
    }

    private static ListView list(PosActivity a) {
        // Searches only under the content view, so a list inside an open dialog is not picked up.
        return (ListView) a.findViewById(R.id.content).findViewById(R.id.listView);
    }

    private static String text(PosActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps row `row` of the cash flow list and picks `title` in the popup it opens. */
    private static void rowAction(PosActivity a, int row, String title) {
        row(list(a), row);
        pick(title);
    }

    @Test
    public void cf1_browseAllAndOneCashbox() {
        PosActivity a = pos();
        flow(cashbox("Laci"), "CASHIN", "IN", "Pemasukan sewa", 50000, "");
        flow(cashbox("Bank"), "CASHOUT", "OUT", "Pengeluaran listrik", 20000, "");
        screen(a);
        assertEquals("Arus Uang", a.getSupportActionBar().getTitle().toString());
        assertEquals(2, list(a).getAdapter().getCount());
        // Across all boxes the balance is 50000 in - 20000 out = 30,000.
        assertEquals("50,000", text(a, R.id.txtCashflowIn));
        assertEquals("20,000", text(a, R.id.txtCashflowOut));
        assertEquals("30,000", text(a, R.id.txtCashflowBalance));

        a.findViewById(R.id.buttonCashbox).performClick();
        idle();
        Dialog modal = dialog();
        ListView boxes = (ListView) modal.findViewById(R.id.listView);
        // The Bank row is looked up by name because the test does not fix the order of boxes in
        // the picker.
        int bankRow = -1;
        for (int i = 0; i < boxes.getAdapter().getCount(); i++) {
            if ("Bank".equals(((Cashbox) boxes.getAdapter().getItem(i)).getName())) bankRow = i;
        }
        row(modal, bankRow);
        assertEquals("Bank", text(a, R.id.buttonCashbox));
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals("Pengeluaran listrik", ((Cashflow) list(a).getAdapter().getItem(0)).getDetail());
        // With only Bank shown, the one 20000 outflow gives a balance of 0 - 20000 = -20,000.
        assertEquals("-20,000", text(a, R.id.txtCashflowBalance));
    }

    @Test
    public void cf2_openTheSaleBehindARow() {
        PosActivity a = pos();
        Transaction t = sale(cashbox("Laci"));
        screen(a);
        rowAction(a, 0, "Lihat Transaksi");
        idle(1);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentTransactionSell);
        // The stored open-sale string only has to contain the sale's uxid.
        assertTrue(new AppConfigs(app()).getString("transaction_sell_open", "").contains(t.getUxid()));
    }

    @Test
    public void cf3_deleteRows() {
        PosActivity a = pos();
        Cashbox laci = cashbox("Laci");
        Transaction t = sale(laci);
        // Two entries now exist: the sale's IN and a plain CASHIN. The newer plain entry sits at
        // row 0, so the first delete removes it.
        flow(laci, "CASHIN", "IN", "Pemasukan sewa", 50000, "");
        screen(a);

        // a plain entry goes alone
        rowAction(a, 0, "Hapus");
        positive(dialog());
        assertEquals(1, cashflows().size());
        assertEquals("SELL", cashflows().get(0).getType());
        assertEquals(1, list(a).getAdapter().getCount());

        // a sale's entry takes the sale with it
        rowAction(a, 0, "Hapus");
        positive(dialog());
        assertEquals(0, cashflows().size());
        assertNull(stored(t.getUxid()));
        assertEquals("0", text(a, R.id.txtCashflowIn));

        // an operator without the delete right only gets told so
        flow(laci, "CASHIN", "IN", "Pemasukan lain", 1000, "");
        // The login detail is read from settings, its delete right is set to "0", and it is saved
        // back before the screen is reopened.
        LoginDetail op = new LoginDetail(settings().getString("login_detail", "false"));
        op.setRightsDelete("0");
        settings().saveString("login_detail", op.getString());
        screen(a);
        rowAction(a, 0, "Hapus");
        assertEquals("Anda tidak memiliki hak akses untuk menghapus", ShadowToast.getTextOfLatestToast());
        // Without the right, the entry is kept and only a toast is shown.
        assertEquals(1, cashflows().size());
    }

    @Test
    public void cf4_exportToExcel() throws Exception {
        PosActivity a = pos();
        flow(cashbox("Laci"), "CASHIN", "IN", "Pemasukan sewa", 50000, "");
        flow(cashbox("Bank"), "CASHOUT", "OUT", "Pengeluaran listrik", 20000, "");
        FragmentCashflow f = screen(a);

        // Calls the fragment's menu handler directly with a fake menu item instead of opening the
        // options menu.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_excel));
        idle();
        assertEquals("Semua Kas", ((TextView) dialog().findViewById(R.id.txtCashbox)).getText().toString());
        positive(dialog());
        // The file name uses the current month and year from TimeFunc.
        String name = "ARUS_KAS_" + TimeFunc.getMonth() + "_" + TimeFunc.getYear() + ".xls";
        File file = new File(Environment.getExternalStorageDirectory(), "KasirToko/excel/" + name);
        // Layout checked: row 1 holds the scope title, rows 4 and 5 hold the entries (detail in
        // column 4, in in column 5, out in column 6), and row 7 holds SALDO with 50000 - 20000 =
        // 30000.
        Sheet s = xlsSheet(file, "ARUS KAS");
        assertEquals("Semua Kas", s.getRow(1).getCell(0).getStringCellValue());
        assertEquals("Pemasukan sewa", s.getRow(4).getCell(4).getStringCellValue());
        assertEquals(50000, s.getRow(4).getCell(5).getNumericCellValue(), 0);
        assertEquals("Pengeluaran listrik", s.getRow(5).getCell(4).getStringCellValue());
        assertEquals(20000, s.getRow(5).getCell(6).getNumericCellValue(), 0);
        assertEquals("SALDO", s.getRow(7).getCell(0).getStringCellValue());
        assertEquals(30000, s.getRow(7).getCell(5).getNumericCellValue(), 0);

        // scoped to the cashbox picked on the screen
        a.findViewById(R.id.buttonCashbox).performClick();
        idle();
        ListView boxes = (ListView) dialog().findViewById(R.id.listView);
        for (int i = 0; i < boxes.getAdapter().getCount(); i++) {
            if ("Bank".equals(((Cashbox) boxes.getAdapter().getItem(i)).getName())) { row(dialog(), i); break; }
        }
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_excel));
        idle();
        positive(dialog());
        // The export for the same month overwrites the same file, which is read again.
        s = xlsSheet(file, "ARUS KAS");
        assertEquals("Kas Bank", s.getRow(1).getCell(0).getStringCellValue());
        assertEquals("Pengeluaran listrik", s.getRow(4).getCell(4).getStringCellValue());
        // With one entry in row 4, the TOTAL row follows directly in row 5.
        assertEquals("TOTAL", s.getRow(5).getCell(0).getStringCellValue());
    }

    /** Opens a drawer form, types the amount and saves; returns the newest stored entry. */
    private static Cashflow save(PosActivity a, int navId, String detail, String value) {
        // Navigating to the item opens its form dialog. A null detail skips that field for forms
        // that fill in a fixed detail themselves, as cf7 to cf9 check.
        nav(a, navId);
        if (detail != null) type(dialog(), R.id.edtCashflowDetail, detail);
        type(dialog(), R.id.edtCashflowValue, value);
        positive(dialog());
        // getFirst is the newest entry, so the row returned is the one just saved.
        return cashflows().getFirst();
    }

    @Test
    public void cf5_otherIncome() {
        PosActivity a = pos();
        Cashflow c = save(a, R.id.nav_cashin, "Pemasukan sewa lapak", "75000");
        assertEquals("Berhasil menyimpan pemasukan", ShadowToast.getTextOfLatestToast());
        assertEquals("CASHIN", c.getType());
        assertEquals("IN", c.getFlow());
        // With no other box created, the entry goes to the default box "Kas Toko".
        assertEquals("Kas Toko", c.getCashboxName());
        assertEquals("Pemasukan sewa lapak", c.getDetail());
        assertEquals(75000, c.getIn(), 0);
        assertEquals(75000, c.getValue(), 0);
        assertEquals("admin", c.getOperatorUxid());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void cf6_generalExpense() {
        PosActivity a = pos();
        // no amount: nothing is saved and the form stays open
        nav(a, R.id.nav_cashout);
        positive(dialog());
        assertTrue(dialog().isShowing());
        assertEquals(0, cashflows().size());

        Cashflow c = save(a, R.id.nav_cashout, "Pengeluaran listrik", "120000");
        assertEquals("CASHOUT", c.getType());
        assertEquals("OUT", c.getFlow());
        assertEquals("Pengeluaran listrik", c.getDetail());
        assertEquals(120000, c.getOut(), 0);
        assertEquals(0, c.getIn(), 0);
    }

    @Test
    public void cf7_shippingExpense() {
        PosActivity a = pos();
        Cashflow c = save(a, R.id.nav_shipping_expense, null, "18000");
        assertEquals("SHIPPING", c.getType());
        assertEquals("OUT", c.getFlow());
        assertEquals("Pengeluaran biaya pengiriman", c.getDetail());
        assertEquals(18000, c.getOut(), 0);
    }

    @Test
    public void cf8_addBalance() {
        PosActivity a = pos();
        Cashflow c = save(a, R.id.nav_balance_in, null, "500000");
        assertEquals("BALANCE", c.getType());
        assertEquals("IN", c.getFlow());
        assertEquals("Penambahan saldo", c.getDetail());
        assertEquals(500000, c.getIn(), 0);
    }

    @Test
    public void cf9_reduceBalance() {
        PosActivity a = pos();
        Cashflow c = save(a, R.id.nav_balance_out, null, "40000");
        assertEquals("BALANCE", c.getType());
        assertEquals("OUT", c.getFlow());
        assertEquals("Pengurangan saldo", c.getDetail());
        assertEquals(40000, c.getOut(), 0);
    }

    @Test
    public void cf10_moveMoneyBetweenCashboxes() {
        PosActivity a = pos();
        // with only one cashbox both sides are the same: refused
        nav(a, R.id.nav_balance_transfer);
        type(dialog(), R.id.edtCashflowValue, "100000");
        positive(dialog());
        assertEquals("Cashbox tidak boleh sama", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cashflows().size());

        cashbox("Bank");
        nav(a, R.id.nav_balance_transfer);
        // Once a second box exists, the form proposes the default box as source and Bank as
        // target.
        assertEquals("Kas Toko", ((TextView) dialog().findViewById(R.id.buttonCashbox1)).getText().toString());
        assertEquals("Bank", ((TextView) dialog().findViewById(R.id.buttonCashbox2)).getText().toString());
        type(dialog(), R.id.edtCashflowValue, "100000");
        positive(dialog());
        LinkedList<Cashflow> rows = cashflows();
        assertEquals(2, rows.size());
        // A transfer stores two rows; the IN row comes first in cashflows() and the OUT row
        // second.
        Cashflow in = rows.get(0), out = rows.get(1);
        assertEquals("TRANSFER", out.getType());
        assertEquals("OUT", out.getFlow());
        assertEquals("Kas Toko", out.getCashboxName());
        assertEquals(100000, out.getOut(), 0);
        assertEquals("TRANSFER", in.getType());
        assertEquals("IN", in.getFlow());
        assertEquals("Bank", in.getCashboxName());
        assertEquals(100000, in.getIn(), 0);
    }
}
