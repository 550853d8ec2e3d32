/*
 * Robolectric tests that write products, finished transactions and cash entries straight into the
 * data sources, then open report pages from the drawer. Each test checks the on-screen totals, the
 * lists, the .xls sheet written under the excel folder and the e-mail that shares it.
 * dayOfBusiness fixes the numbers that the daily and monthly reports are checked against. Ranking
 * tests sell different amounts to different parties so that one row must come first, then open its
 * detail dialog.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentBuyExtra;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.TimeFunc;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


/** Jobs R1-R5 and R8: the daily and monthly reports, the rankings and the companion report app. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Saves the product with saveJasa and returns the object that call hands back.
     */
    private static Product product(String code, String name, double base, double sale) {
        Product p = new Product();
        p.setCode(code);
        p.setName(name);
        p.setBasePrice(base);
        p.setSalePrice(sale);
        ProductDataSource ds = new ProductDataSource(app());
        ds.open();
        p = ds.saveJasa(p);
        ds.close();
        return p;
    }

    /** A finished transaction of `amount` units of p, today, for a customer or a supplier. */
    private static Transaction trx(String type, Product p, int amount, String partyUxid, String partyName) {
        // The transaction is saved once, so cart lines can be attached to it, then marked OK and
        // saved again. Each carts.add call adds one unit, so amount 3 means three calls. Any type
        // other than SELL fills the supplier fields.
        Transaction t = new Transaction();
        t.setType(type);
        t.setOperatorUxid("admin");
        t.setOperatorRealname("admin");
        if (type.equals("SELL")) {
            t.setCustomerUxid(partyUxid);
            t.setCustomerRealname(partyName);
        } else {
            t.setSupplierUxid(partyUxid);
            t.setSupplierRealname(partyName);
        }
        TransactionDataSource transactions = new TransactionDataSource(app());
        transactions.open();
        t = transactions.save(t);
        CartDataSource carts = new CartDataSource(app());
        carts.open();
        for (int i = 0; i < amount; i++) carts.add(t, p);
        carts.close();
        t.setStatus("OK");
        t = transactions.save(t);
        transactions.close();
        return t;
    }

    /**
     * Only IN fills the in column and only OUT fills the out column. Any other flow leaves both at
     * 0 while value is still set.
     */
    private static void cash(String type, String flow, double value) {
        Cashflow c = new Cashflow();
        c.setType(type);
        c.setFlow(flow);
        c.setCashboxUxid("CBX0");
        c.setCashboxName("Kas Toko");
        c.setOperatorUxid("admin");
        c.setOperatorRealname("admin");
        c.setIn(flow.equals("IN") ? value : 0);
        c.setOut(flow.equals("OUT") ? value : 0);
        c.setValue(value);
        CashflowDataSource ds = new CashflowDataSource(app());
        ds.open();
        ds.save(c);
        ds.close();
    }

    /** Two services sold to Budi today (profit 30000 on 50000) and 50000 in, 20000 out. */
    private static void dayOfBusiness() {
        trx("SELL", product("JS01", "Servis", 10000, 25000), 2, "CUS1", "Budi");
        cash("CASHIN", "IN", 50000);
        cash("CASHOUT", "OUT", 20000);
    }

    /**
     * The lookup is inside the content container, so it reads the current report page.
     */
    private static String text(PosActivity a, int id) {
        return ((TextView) a.findViewById(R.id.content).findViewById(id)).getText().toString();
    }

    private static Fragment page(PosActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content);
    }

    private static ListView list(PosActivity a) {
        return (ListView) a.findViewById(R.id.content).findViewById(R.id.listView);
    }

    /** The number in column `col` of the row under the row whose first cell reads `label`. */
    private static double below(Sheet s, String label, int col) {
        for (Row r : s) {
            if (r.getCell(0) != null && label.equals(r.getCell(0).toString())) {
                return s.getRow(r.getRowNum() + 1).getCell(col).getNumericCellValue();
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The e-mail chooser a share item starts: checks the address and returns the attachment. */
    private static Uri mailed(PosActivity a, String subject) {
        // The share item must start a chooser around an ACTION_SEND with the store's address as
        // first recipient and the given subject. The attachment URI is returned.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("toko@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void storeEmail() {
        // The address is stored inside login_detail, where the report's share reads it.
        LoginDetail d = new LoginDetail(settings().getString("login_detail", "false"));
        d.setStoreEmail("toko@example.com");
        settings().saveString("login_detail", d.getString());
    }

    @Test
    public void r1_dailyReportExcelAndEmail() throws Exception {
        PosActivity a = pos();
        storeEmail();
        dayOfBusiness();
        nav(a, R.id.nav_report_day);
        idle(1);
        assertEquals("Laporan Harian", a.getSupportActionBar().getTitle().toString());
        assertEquals("30,000", text(a, R.id.txtProfit));
        assertEquals("50,000", text(a, R.id.txtOmset));
        assertEquals("50,000", text(a, R.id.txtCashIn));
        assertEquals("20,000", text(a, R.id.txtCashOut));
        assertEquals("60,000", text(a, R.id.txtProfitNeto));
        ListView products = (ListView) a.findViewById(R.id.listViewCartProduct);
        assertEquals("Servis", ((Cart) products.getAdapter().getItem(0)).getProductName());

        page(a).onOptionsItemSelected(new RoboMenuItem(R.id.menu_excel));
        // The file name follows the date parts in the order day, month, year.
        String name = "LAPORAN_HARIAN_" + TimeFunc.getDay() + "_" + TimeFunc.getMonth() + "_" + TimeFunc.getYear();
        Sheet s = xlsSheet(kasirToko("excel/" + name + ".xls"), "LAPORAN HARIAN");
        assertEquals(30000, below(s, "LABA", 0), 0);
        assertEquals(50000, below(s, "LABA", 2), 0);
        assertEquals(50000, below(s, "PEMASUKAN", 0), 0);
        assertEquals(20000, below(s, "PEMASUKAN", 2), 0);
        assertEquals(60000, below(s, "ESTIMASI LABA BERSIH (LABA + PEMASUKAN - PENGELUARAN)", 0), 0);
        // The second-to-last row of the sheet holds the first product line.
        assertEquals("1. Servis", s.getRow(s.getLastRowNum() - 1).getCell(0).getStringCellValue());
        // Clears the earlier started activities, so mailed sees the share chooser and not an older
        // intent.
        shadowOf(a).clearNextStartedActivities();

        page(a).onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        assertTrue(mailed(a, name).getPath().endsWith("KasirToko/excel/" + name + ".xls"));

        // another day has nothing
        a.findViewById(R.id.buttonCalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(Integer.parseInt(TimeFunc.getYear()) - 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("01/01/" + (Integer.parseInt(TimeFunc.getYear()) - 1), text(a, R.id.buttonCalendar));
        assertEquals("0", text(a, R.id.txtOmset));
        assertEquals("0", text(a, R.id.txtCashIn));
    }

    @Test
    public void r2_monthlyReportExcelAndEmail() throws Exception {
        PosActivity a = pos();
        storeEmail();
        dayOfBusiness();
        trx("BUY", product("BR01", "Oli", 40000, 55000), 1, "SUP1", "Agen Oli");
        nav(a, R.id.nav_report_month);
        idle(1);
        assertEquals("Laporan Bulanan", a.getSupportActionBar().getTitle().toString());
        assertEquals("30,000", text(a, R.id.txtProfit));
        assertEquals("50,000", text(a, R.id.txtOmset));
        assertEquals("60,000", text(a, R.id.txtProfitNeto));
        ListView buys = (ListView) a.findViewById(R.id.listViewBuy);
        assertEquals(40000, ((Transaction) buys.getAdapter().getItem(0)).getTotal(), 0);
        ListView customers = (ListView) a.findViewById(R.id.listViewCustomer);
        assertEquals("Budi", ((Transaction) customers.getAdapter().getItem(0)).getCustomerRealname());
        ListView suppliers = (ListView) a.findViewById(R.id.listViewSupplier);
        assertEquals("Agen Oli", ((Transaction) suppliers.getAdapter().getItem(0)).getSupplierRealname());

        page(a).onOptionsItemSelected(new RoboMenuItem(R.id.menu_excel));
        String name = "LAPORAN_BULANAN_" + TimeFunc.getMonth() + "_" + TimeFunc.getYear();
        Sheet s = xlsSheet(kasirToko("excel/" + name + ".xls"), "LAPORAN BULANAN");
        assertEquals("LAPORAN BULAN " + TimeFunc.numberToBulan(TimeFunc.getMonth()) + " " + TimeFunc.getYear(),
                s.getRow(4).getCell(0).getStringCellValue());
        assertEquals(30000, below(s, "LABA", 0), 0);
        assertEquals(50000, below(s, "LABA", 2), 0);
        assertEquals(50000, below(s, "PEMASUKAN", 0), 0);
        assertEquals(60000, below(s, "ESTIMASI LABA BERSIH (LABA + PEMASUKAN - PENGELUARAN)", 0), 0);
        shadowOf(a).clearNextStartedActivities();

        page(a).onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // The mail subject uses LAPORAN_BULAN_ while the attached file is named LAPORAN_BULANAN_.
        assertTrue(mailed(a, "LAPORAN_BULAN_" + TimeFunc.getMonth() + "_" + TimeFunc.getYear())
                .getPath().endsWith("KasirToko/excel/" + name + ".xls"));

        // another month has nothing
        int other = TimeFunc.getMonth().equals("01") ? 2 : 1;
        a.findViewById(R.id.buttonBulan).performClick();
        row(dialog(), other - 1);
        idle(1);
        assertEquals(TimeFunc.numberToBulan("0" + other), text(a, R.id.buttonBulan));
        assertEquals("0", text(a, R.id.txtOmset));
        assertEquals(0, customers.getAdapter().getCount());
    }

    @Test
    public void r3_productRankingByDayMonthYear() {
        PosActivity a = pos();
        Product servis = product("JS01", "Servis", 10000, 25000);
        Product cuci = product("JS02", "Cuci", 5000, 15000);
        trx("SELL", servis, 1, "CUS1", "Budi");
        trx("SELL", cuci, 3, "CUS2", "Sari");

        // without the paid extra the drawer offers the extras page instead
        nav(a, R.id.nav_product_rating_day);
        assertTrue(page(a) instanceof FragmentBuyExtra);

        settings().saveBoolean("iapratingproduct", true);
        for (int id : new int[]{R.id.nav_product_rating_day, R.id.nav_product_rating_month, R.id.nav_product_rating_year}) {
            nav(a, id);
            ListView lv = list(a);
            assertEquals(2, lv.getAdapter().getCount());
            Cart top = (Cart) lv.getAdapter().getItem(0);
            assertEquals("Cuci", top.getProductName());
            assertEquals(3, top.getAmount(), 0);
            row(lv, 0);
            ListView buyers = (ListView) dialog().findViewById(R.id.listView);
            assertEquals(1, buyers.getAdapter().getCount());
            assertEquals("Sari", ((Cart) buyers.getAdapter().getItem(0)).getCustomerRealname());
            positive(dialog());
        }
        assertEquals("Peringkat Produk Tahunan", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void r4_customerRankingByMonthYear() {
        PosActivity a = pos();
        settings().saveBoolean("iapratingcustomer", true);
        Product servis = product("JS01", "Servis", 10000, 25000);
        trx("SELL", servis, 1, "CUS1", "Budi");
        trx("SELL", servis, 4, "CUS2", "Sari");
        for (int id : new int[]{R.id.nav_customer_rating_month, R.id.nav_customer_rating_year}) {
            nav(a, id);
            ListView lv = list(a);
            assertEquals(2, lv.getAdapter().getCount());
            Transaction top = (Transaction) lv.getAdapter().getItem(0);
            assertEquals("Sari", top.getCustomerRealname());
            assertEquals(60000, top.getProfit(), 0);
            row(lv, 0);
            ListView bought = (ListView) dialog().findViewById(R.id.listView);
            assertEquals("Servis", ((Cart) bought.getAdapter().getItem(0)).getProductName());
            assertEquals(4, ((Cart) bought.getAdapter().getItem(0)).getAmount(), 0);
            positive(dialog());
        }
    }

    @Test
    public void r5_supplierRankingByMonthYear() {
        PosActivity a = pos();
        settings().saveBoolean("iapratingsupplier", true);
        Product oli = product("BR01", "Oli", 40000, 55000);
        trx("BUY", oli, 1, "SUP1", "Agen Oli");
        trx("BUY", oli, 5, "SUP2", "Grosir Jaya");
        for (int id : new int[]{R.id.nav_supplier_rating_month, R.id.nav_supplier_rating_year}) {
            nav(a, id);
            ListView lv = list(a);
            assertEquals(2, lv.getAdapter().getCount());
            Transaction top = (Transaction) lv.getAdapter().getItem(0);
            assertEquals("Grosir Jaya", top.getSupplierRealname());
            assertEquals(200000, top.getTotal(), 0);
            row(lv, 0);
            ListView bought = (ListView) dialog().findViewById(R.id.listView);
            assertEquals("Oli", ((Cart) bought.getAdapter().getItem(0)).getProductName());
            assertEquals(5, ((Cart) bought.getAdapter().getItem(0)).getAmount(), 0);
            positive(dialog());
        }
    }

    @Test
    public void r8_openTheCompanionReportApp() {
        PosActivity a = pos();
        nav(a, R.id.nav_report_info);
        dialog().findViewById(R.id.buttonDownload).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norritec.app.report.kasirtoko", store.getDataString());
    }
}
