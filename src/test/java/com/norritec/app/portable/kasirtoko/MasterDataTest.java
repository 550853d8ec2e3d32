/*
 * Drives the product, category, stock, price, discount, customer, supplier, operator and cashbox
 * screens of PosActivity under Robolectric, then reads the results back through the data sources.
 * Many tests first seed a product straight into the database with seed, open a screen from the
 * drawer and act on its list rows, sheet entries and dialog buttons through the TestSupport
 * helpers. The screen, view, list and count helpers all resolve through the fragment in
 * R.id.content, so they see only the screen that was opened last. Excel exports are found again by
 * excel, which rebuilds the dated file name, so the check must run on the day the export wrote the
 * file.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.DiscountDataSource;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.ProductDetailForm;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentBuyExtra;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentStockLimit;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.myutils.TimeFunc;

import org.apache.poi.ss.usermodel.Sheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Jobs M1-M17: products, categories, stock, prices, discounts, customers, suppliers, operators, cashboxes.
 * M3 (a product's barcode printed) runs on to the printer in PrintTest.m3_pr10_productBarcodeFromTheProductScreenOnTheP25Printer.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    // ---- helpers -------------------------------------------------------------------------

    static Fragment screen(PosActivity a) {
        // The current screen is whatever fragment sits in the content frame; after a nav this
        // returns the new one, so a caller must look it up again after each navigation rather than
        // keep it.
        return a.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Calls the fragment's options handler directly with a fake menu item, so menu actions run
     * without an inflated action bar; the idle afterwards lets the dialog or list change it starts
     * settle before the next step.
     */
    private static void menu(PosActivity a, int itemId) {
        screen(a).onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    static View view(PosActivity a, int id) {
        // Searches only inside the fragment's own view, so an id that also appears in an open
        // dialog is not matched here.
        return screen(a).getView().findViewById(id);
    }

    /** The list of the screen. */
    static AbsListView list(PosActivity a) {
        return (AbsListView) view(a, R.id.listView);
    }

    static int count(PosActivity a) {
        // Counts adapter items rather than laid-out children, so rows that would be off the screen
        // still count.
        return list(a).getAdapter().getCount();
    }

    /** A goods product with an opening stock, as the product form and the stock form store it. */
    private static Product seed(String code, String name, String category, double salePrice, double stock) {
        // Writes through the data sources instead of the forms. The base price is kept 1000 below
        // the sale price, so a 12000 sale price stores 11000.
        ProductDataSource ds = new ProductDataSource(app());
        ds.open();
        Product p = new Product();
        p.setCode(code);
        p.setName(name);
        p.setCategoryName(category);
        p.setUnit("pcs");
        p.setBasePrice(salePrice - 1000);
        p.setSalePrice(salePrice);
        // The saved product replaces p, so the uxid it carries is the one the stock move below
        // points at.
        p = ds.saveBarang(p);
        ds.close();
        // A zero stock writes no move at all, so such a product starts with an empty stock
        // history.
        if (stock > 0) {
            Cart cart = new Cart();
            // A PLUS move with status OK counts as stock in: in m6 the 10 seeded here plus 5 added
            // gives the stock-in total of 15.
            cart.setType("PLUS");
            cart.setStatus("OK");
            cart.setProductType("BARANG");
            cart.setProductUxid(p.getUxid());
            cart.setProductName(p.getName());
            cart.setProductCode(p.getCode());
            cart.setAmount(stock);
            CartDataSource carts = new CartDataSource(app());
            carts.open();
            // addFast hands back the product again, now holding the opening stock, and that is
            // what callers of seed receive.
            p = carts.addFast(cart);
            carts.close();
        }
        return p;
    }

    private static File excel(String prefix) {
        // Rebuilds the path the export writes: the prefix, the date stamp from TimeFunc and .xls
        // under KasirToko/excel on external storage.
        return new File(Environment.getExternalStorageDirectory(), "KasirToko/excel/" + prefix + TimeFunc.getDateForFileName() + ".xls");
    }

    static int prices(String productUxid) {
        PriceDataSource ds = new PriceDataSource(app());
        ds.open();
        // Counts the price levels tied to one product; the delete tests use it to see the levels
        // go together with their product.
        int n = ds.listAllByProductUxid(productUxid).size();
        ds.close();
        return n;
    }

    // ---- M1 ------------------------------------------------------------------------------

    @Test
    public void m1_goodsAndServicesAreAddedSearchedEditedAndDeleted() {
        PosActivity a = pos();
        nav(a, R.id.nav_product);
        idle(1);

        // goods: product form, then the opening stock, then a price level
        assertEquals("Tambah", view(a, R.id.fab_add).getContentDescription());
        // The add button offers two entries, and the pick below chooses the goods form.
        view(a, R.id.fab_add).performClick();
        pick("Tambah Produk Barang");
        // The goods form has a weight field, but it stays hidden.
        assertFalse(dialog().findViewById(R.id.edtProductWeightGr).isShown());
        type(dialog(), R.id.edtProductName, "Sabun Mandi");
        type(dialog(), R.id.edtProductCode, "sb01");
        type(dialog(), R.id.edtProductBasePrice, "4000");
        type(dialog(), R.id.edtProductSalePrice, "5000");
        // Saving the product form opens the opening-stock form, and saving that opens the
        // price-level form, so the three positives that follow must come in exactly this order.
        positive(dialog());
        idle(1);
        type(dialog(), R.id.edtStock, "12");
        positive(dialog());
        idle(1);
        type(dialog(), R.id.edtPriceName, "Grosir 10");
        type(dialog(), R.id.edtPriceValue, "4500");
        positive(dialog());

        // The code was typed as "sb01" but is found as "SB01", because product codes are stored
        // upper-cased.
        Product goods = product("SB01");
        assertEquals("BARANG", goods.getType());
        assertEquals("Sabun Mandi", goods.getName());
        assertEquals(5000, goods.getSalePrice(), 0);
        assertEquals(12, goods.getStockAmount(), 0);
        // The single price level comes from the third form filled in above.
        assertEquals(1, prices(goods.getUxid()));

        // service: product form, then a price level
        view(a, R.id.fab_add).performClick();
        pick("Tambah Produk Jasa");
        type(dialog(), R.id.edtProductName, "Servis AC");
        type(dialog(), R.id.edtProductCode, "JS01");
        type(dialog(), R.id.edtProductSalePrice, "75000");
        positive(dialog());
        // The price-level form that follows the service form is dismissed, so the service is saved
        // with no price level.
        negative(dialog());
        assertEquals("JASA", product("JS01").getType());

        // search, then edit and delete the row found
        ((TextView) view(a, R.id.edtSearch)).setText("sabun");
        idle();
        AbsListView list = (AbsListView) view(a, R.id.listView);
        // The lower-case search text still matches the goods product, and the service is left out,
        // so one row of the two remains.
        assertEquals(1, list.getAdapter().getCount());
        row(list(a), 0);
        sheet(R.id.edit);
        type(dialog(), R.id.edtProductName, "Sabun Cair");
        positive(dialog());
        // Only the name changed; the product keeps its code SB01.
        assertEquals("Sabun Cair", product("SB01").getName());

        row(list(a), 0);
        sheet(R.id.delete);
        positive(dialog());
        assertNull(product("SB01"));
        // Deleting the product also deleted its price level, so the count drops from 1 to 0.
        assertEquals(0, prices(goods.getUxid()));
        // The adapter held before the delete is now empty, so the list refreshed in place with the
        // search text still applied.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void m1_editKeepsACategoryThatIsNotListed() {
        PosActivity a = pos();
        // The category is set only on the product and is never added as a category, so the edit
        // form's category choices do not contain it.
        seed("BR01", "Beras", "Sembako", 12000, 0);
        nav(a, R.id.nav_product);
        idle(1);
        row(list(a), 0);
        sheet(R.id.edit);
        // The edit is saved without any change, and the assert below checks that the unlisted
        // category name survived the save.
        positive(dialog());
        assertEquals("Sembako", product("BR01").getCategoryName());
    }

    // ---- M2 ------------------------------------------------------------------------------

    @Test
    public void m2_pictureFromTheGalleryIsStoredForTheProduct() throws Exception {
        PosActivity a = pos();
        seed("BR01", "Beras", "Umum", 12000, 0);
        nav(a, R.id.nav_product);
        idle(1);
        row(list(a), 0);
        sheet(R.id.add_picture);
        // The neutral button of the picture dialog starts a gallery pick, which is read back next
        // as an ACTION_GET_CONTENT intent.
        neutral(dialog());

        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app().getCacheDir(), "photo.png");
        // A real 400 by 300 PNG is written to the cache so that the returned URI points at a
        // readable image.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeds the file back as the pick result, as the gallery would return it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        String image = product("BR01").getImage();
        // The stored image value is a file name ending in .png, and that file exists under
        // KasirToko/images on external storage.
        assertTrue(image.endsWith(".png"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "KasirToko/images/" + image).isFile());
    }

    // ---- M4 ------------------------------------------------------------------------------

    @Test
    public void m4_productListIsSavedToExcelAndEmailed() throws Exception {
        PosActivity a = pos();
        seed("KP01", "Kopi Bubuk", "Umum", 3000, 0);
        nav(a, R.id.nav_product);
        idle(1);
        menu(a, R.id.menu_excel);
        // The file is written only after this dialog is confirmed.
        positive(dialog());

        File xls = excel("DATA_PRODUK_");
        Sheet sheet = xlsSheet(xls, "DATA PRODUK");
        // Data rows start at the fourth sheet row (index 3), with the code in the third column and
        // the name in the fourth.
        assertEquals("KP01", sheet.getRow(3).getCell(2).getStringCellValue());
        assertEquals("Kopi Bubuk", sheet.getRow(3).getCell(3).getStringCellValue());
        // The export also opens the written file with a view intent of the Excel MIME type.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());

        menu(a, R.id.menu_share);
        positive(dialog());
        // Sharing starts a chooser whose EXTRA_INTENT is a send intent, and its stream is the same
        // file the export wrote.
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Uri.fromFile(xls), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- M5 ------------------------------------------------------------------------------

    @Test
    public void m5_categoriesAreAddedRenamedAndDeleted() {
        PosActivity a = pos();
        nav(a, R.id.nav_category);
        assertEquals(1, count(a)); // the default category from the assets

        // the last category is kept
        row(list(a), 0);
        // With only one category left, the delete entry is refused with this toast.
        sheet(R.id.delete);
        assertEquals("Maaf tidak diperbolehkan menghapus kategori", ShadowToast.getTextOfLatestToast());

        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtCategoryName, "Minuman");
        positive(dialog());
        assertEquals(2, count(a));
        // The product is seeded with the upper-cased name because categories are stored
        // upper-case, as the rename check further down shows.
        seed("TEH1", "Teh Botol", "MINUMAN", 4000, 0);

        // renaming moves the products along
        row(list(a), 0);
        // The newly added category is at row 0, ahead of the default one.
        sheet(R.id.edit);
        type(dialog(), R.id.edtCategoryName, "Minuman Dingin");
        positive(dialog());
        // Renaming the category rewrites the category name on the products that held the old name.
        assertEquals("MINUMAN DINGIN", product("TEH1").getCategoryName());

        row(list(a), 0);
        sheet(R.id.delete);
        positive(dialog());
        CategoryDataSource ds = new CategoryDataSource(app());
        ds.open();
        assertFalse(ds.existsByName("MINUMAN DINGIN"));
        // Only the default category is left after the delete.
        assertEquals(1, ds.rowCount());
        ds.close();
    }

    // ---- M6 ------------------------------------------------------------------------------

    @Test
    public void m6_stockIsAddedAndReduced() {
        PosActivity a = pos();
        seed("GL01", "Gula", "Umum", 14000, 10);
        nav(a, R.id.nav_stock);
        idle(1);

        row(list(a), 0);
        sheet(R.id.plus);
        type(dialog(), R.id.edtStock, "5");
        positive(dialog());
        // The 10 seeded plus the 5 added gives 15.
        assertEquals(15, product("GL01").getStockAmount(), 0);

        row(list(a), 0);
        sheet(R.id.minus);
        type(dialog(), R.id.edtStock, "3");
        positive(dialog());
        Product p = product("GL01");
        // 15 minus 3 leaves 12, while the in and out totals keep the two sides apart: 10 plus 5
        // in, 3 out.
        assertEquals(12, p.getStockAmount(), 0);
        assertEquals(15, p.getStockIn(), 0);
        assertEquals(3, p.getStockOut(), 0);
    }

    // ---- M7 ------------------------------------------------------------------------------

    @Test
    public void m7_stockHistoryListsMovesAndDeletesAManualOne() {
        PosActivity a = pos();
        Product p = seed("MN01", "Minyak", "Umum", 16000, 8);
        nav(a, R.id.nav_stock);
        idle(1);
        row(list(a), 0);
        sheet(R.id.history);

        AbsListView history = (AbsListView) dialog().findViewById(R.id.listView);
        // Only the opening move written by seed exists.
        assertEquals(1, history.getAdapter().getCount());
        // The history dialog is kept in a variable because dialog() soon returns the delete
        // confirm instead.
        Dialog page = dialog();
        row(dialog(), 0);
        pick("Hapus");
        positive(dialog());

        // Deleting the only move reverses it, so the stock goes from 8 back to 0.
        assertEquals(0, product("MN01").getStockAmount(), 0);
        CartDataSource carts = new CartDataSource(app());
        carts.open();
        assertEquals(0, carts.listStockHistoryPart(p.getUxid(), 0).size());
        carts.close();
        // The history dialog still open underneath has refreshed to an empty list.
        assertEquals(0, ((AbsListView) page.findViewById(R.id.listView)).getAdapter().getCount());
    }

    // ---- M8 ------------------------------------------------------------------------------

    @Test
    public void m8_stockReportIsSavedToExcelAndEmailed() throws Exception {
        PosActivity a = pos();
        seed("TP01", "Tepung", "Umum", 9000, 7);
        nav(a, R.id.nav_stock);
        idle(1);
        menu(a, R.id.menu_excel);
        positive(dialog());

        File xls = excel("LAPORAN_STOK_");
        assertTrue(xls.isFile());
        assertTrue(sheetText(xlsSheet(xls, "DATA STOK")).contains("Tepung"));

        menu(a, R.id.menu_share);
        positive(dialog());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(a).getNextStartedActivity();
        // The export already queued a view intent that nothing has read, so the loop above skips
        // started activities until it reaches the chooser.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
    }

    // ---- M9 ------------------------------------------------------------------------------

    @Test
    public void m9_stockLimitListIsPaidAndFiltered() {
        PosActivity a = pos();
        seed("A1", "Air Mineral", "Umum", 3000, 2);
        seed("B1", "Biskuit", "Umum", 5000, 40);

        nav(a, R.id.nav_stock_limit); // not bought: the extras page opens
        // While the extra is not bought, the drawer entry opens the purchase page instead of the
        // list.
        assertTrue(screen(a) instanceof FragmentBuyExtra);

        // With the iapstocklimit setting true, the same drawer entry opens the stock-limit list.
        settings().saveBoolean("iapstocklimit", true);
        nav(a, R.id.nav_stock_limit);
        assertTrue(screen(a) instanceof FragmentStockLimit);
        ((TextView) view(a, R.id.edtLimit)).setText("5");
        // A limit of 5 keeps the product with 2 in stock and leaves out the one with 40, giving
        // one row.
        idle(1);
        assertEquals(1, count(a));
    }

    // ---- M10 -----------------------------------------------------------------------------

    @Test
    public void m10_stockUnderTheAlertLevelNotifies() {
        StoreConfig store = new StoreConfig();
        store.setStoreStockAlert(5);
        grantAll();
        // The store config, with alert level 5, is saved before pos(), so the activity starts with
        // it already in place.
        new AppConfigs(app()).saveString("store_config", store.getString());
        PosActivity a = pos();
        seed("SU01", "Susu", "Umum", 7000, 9);
        nav(a, R.id.nav_stock);
        idle(1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Stock 9 is above level 5, so opening the screen posts nothing.
        assertEquals(0, shadowOf(nm).size());

        row(list(a), 0);
        sheet(R.id.minus);
        type(dialog(), R.id.edtStock, "4");
        // 9 minus 4 leaves 5, equal to the level, and that is already enough to post a
        // notification titled with the product name.
        positive(dialog());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Susu", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stok Limit", n.extras.getString(Notification.EXTRA_TEXT));
    }

    // ---- M11 -----------------------------------------------------------------------------

    @Test
    public void m11_priceLevelsAreAddedEditedAndDeleted() {
        PosActivity a = pos();
        Product p = seed("RK01", "Rokok", "Umum", 25000, 0);
        nav(a, R.id.nav_price);
        menu(a, R.id.menu_add);
        // The add menu first lists the products; row 0 picks the seeded one, and only then does
        // the price form open.
        row(dialog(), 0);
        idle(1);
        type(dialog(), R.id.edtPriceName, "Grosir 10");
        type(dialog(), R.id.edtPriceValue, "24000");
        positive(dialog());
        assertEquals(1, count(a));

        row(list(a), 0);
        sheet(R.id.edit);
        // Grouped input such as "23,500" is parsed to 23500, and the name saved the first time is
        // kept.
        type(dialog(), R.id.edtPriceValue, "23,500");
        positive(dialog());
        PriceDataSource ds = new PriceDataSource(app());
        ds.open();
        Price price = ds.listAllByProductUxid(p.getUxid()).get(0);
        assertEquals("Grosir 10", price.getName());
        assertEquals(23500, price.getValue(), 0);
        ds.close();

        row(list(a), 0);
        sheet(R.id.delete);
        positive(dialog());
        assertEquals(0, prices(p.getUxid()));
    }

    // ---- M12 -----------------------------------------------------------------------------

    @Test
    public void m12_discountPackagesAreAddedEditedAndDeleted() {
        PosActivity a = pos();
        Product p = seed("SM01", "Sampo", "Umum", 20000, 0);
        nav(a, R.id.nav_discount);
        menu(a, R.id.menu_add);
        // As with price levels, the add menu first asks for the product.
        row(dialog(), 0);
        idle(1);
        type(dialog(), R.id.edtDiscountAmount, "3");
        type(dialog(), R.id.edtDiscountValue, "10");
        // Before anything is saved, the form shows a discounted price of 18,000 from the 20000
        // sale price, with 3 and 10 typed.
        assertEquals("18,000", ((TextView) dialog().findViewById(R.id.edtDiscountPrice)).getText().toString());
        positive(dialog());
        assertEquals(1, count(a));

        row(list(a), 0);
        sheet(R.id.edit);
        // Only the value changes in this edit, so the amount of 3 stays as it was.
        type(dialog(), R.id.edtDiscountValue, "2500");
        positive(dialog());
        DiscountDataSource ds = new DiscountDataSource(app());
        ds.open();
        Discount d = ds.listAllByProductUxid(p.getUxid()).get(0);
        assertEquals(3, d.getAmount(), 0);
        assertEquals(2500, d.getValue(), 0);
        ds.close();

        row(list(a), 0);
        sheet(R.id.delete);
        positive(dialog());
        ds.open();
        assertEquals(0, ds.listAllByProductUxid(p.getUxid()).size());
        ds.close();
    }

    // ---- M13 -----------------------------------------------------------------------------

    @Test
    public void m13_customersAreKeptAndContacted() {
        PosActivity a = pos();
        nav(a, R.id.nav_customer);
        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtCustomerRealname, "Ani");
        type(dialog(), R.id.edtCustomerCode, "C01");
        type(dialog(), R.id.edtCustomerPhone, "0812345");
        type(dialog(), R.id.edtCustomerEmail, "ani@mail.example");
        positive(dialog());
        assertEquals(1, count(a));

        menu(a, R.id.menu_add); // the code is taken
        type(dialog(), R.id.edtCustomerRealname, "Budi");
        type(dialog(), R.id.edtCustomerCode, "C01");
        positive(dialog());
        // The add form stays open after this refusal, so the negative below is what closes it.
        assertEquals("Kode customer sudah digunakan, silahkan gunakan kode yang lain", ShadowToast.getTextOfLatestToast());
        negative(dialog());

        row(list(a), 0);
        sheet(R.id.call);
        // The call entry starts an intent whose data is a tel: URI of the stored phone number.
        assertEquals("tel:0812345", shadowOf(a).getNextStartedActivity().getDataString());
        row(list(a), 0);
        sheet(R.id.email);
        // Email goes through a chooser; the inner intent carries the address as a one-element
        // array.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ani@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        row(list(a), 0);
        sheet(R.id.edit);
        type(dialog(), R.id.edtCustomerRealname, "Ani Wati");
        positive(dialog());
        row(list(a), 0);
        sheet(R.id.delete);
        CustomerDataSource ds = new CustomerDataSource(app());
        ds.open();
        // This read happens while the delete confirm is still open, so it shows the edit was saved
        // before the row is removed.
        assertEquals("Ani Wati", ds.listPart(0).get(0).getRealname());
        positive(dialog());
        assertEquals(0, ds.listPart(0).size());
        ds.close();
    }

    // ---- M14 -----------------------------------------------------------------------------

    @Test
    public void m14_suppliersAreKeptAndContacted() {
        PosActivity a = pos();
        nav(a, R.id.nav_supplier);
        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtSupplierRealname, "PT Sumber");
        type(dialog(), R.id.edtSupplierCode, "S01");
        type(dialog(), R.id.edtSupplierPhone, "0219999");
        positive(dialog());
        assertEquals(1, count(a));

        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtSupplierRealname, "CV Lain");
        type(dialog(), R.id.edtSupplierCode, "S01");
        positive(dialog());
        assertEquals("Kode supplier sudah digunakan, silahkan gunakan kode yang lain", ShadowToast.getTextOfLatestToast());
        negative(dialog());

        row(list(a), 0);
        sheet(R.id.sms);
        // The SMS entry passes the phone number in the "address" extra.
        assertEquals("0219999", shadowOf(a).getNextStartedActivity().getStringExtra("address"));

        row(list(a), 0);
        sheet(R.id.edit);
        type(dialog(), R.id.edtSupplierRealname, "PT Sumber Jaya");
        positive(dialog());
        SupplierDataSource ds = new SupplierDataSource(app());
        ds.open();
        assertEquals("PT Sumber Jaya", ds.listPart(0).get(0).getRealname());
        row(list(a), 0);
        sheet(R.id.delete);
        positive(dialog());
        assertEquals(0, ds.listPart(0).size());
        ds.close();
    }

    // ---- M15 -----------------------------------------------------------------------------

    @Test
    public void m15_operatorsGetRightsAndPasswords() {
        PosActivity a = pos();
        nav(a, R.id.nav_operator);
        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtOperatorRealname, "Citra");
        type(dialog(), R.id.edtOperatorUsername, "Citra");
        type(dialog(), R.id.edtOperatorPassword, "rahasia");
        ((android.widget.Switch) dialog().findViewById(R.id.swRightsStock)).setChecked(true);
        positive(dialog());

        OperatorDataSource ds = new OperatorDataSource(app());
        ds.open();
        // The username was typed as "Citra" and is found as "citra", because operator usernames
        // are stored lower-cased.
        Operator op = ds.infoByUsernameAndPassword("citra", "rahasia");
        assertEquals("Citra", op.getRealname());
        // Rights are stored as the strings "1" and "0"; only the stock switch was turned on.
        assertEquals("1", op.getRightsStock());
        assertEquals("0", op.getRightsBuy());

        row(list(a), 0);
        sheet(R.id.edit);
        ((android.widget.Switch) dialog().findViewById(R.id.swRightsBuy)).setChecked(true);
        positive(dialog());
        assertEquals("1", ds.infoByUxid(op.getUxid()).getRightsBuy());

        row(list(a), 0);
        sheet(R.id.edit_psw);
        type(dialog(), R.id.edtOperatorPassword, "baru123");
        positive(dialog());
        // Once the new password is saved, the old one no longer matches.
        assertFalse(ds.existsByUsernameAndPassword("citra", "rahasia"));
        assertTrue(ds.existsByUsernameAndPassword("citra", "baru123"));

        row(list(a), 0);
        sheet(R.id.delete);
        positive(dialog());
        assertFalse(ds.existsByUxid(op.getUxid()));
        ds.close();
    }

    @Test
    public void m15_rightsCancelledInTheEditAreNotSavedWithTheNextPassword() {
        PosActivity a = pos();
        nav(a, R.id.nav_operator);
        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtOperatorRealname, "Citra");
        type(dialog(), R.id.edtOperatorUsername, "Citra");
        type(dialog(), R.id.edtOperatorPassword, "rahasia");
        positive(dialog());

        row(list(a), 0);
        sheet(R.id.edit);
        ((android.widget.Switch) dialog().findViewById(R.id.swRightsBuy)).setChecked(true);
        // The buy switch is turned on and then cancelled with the negative button.
        negative(dialog());

        row(list(a), 0);
        sheet(R.id.edit_psw);
        type(dialog(), R.id.edtOperatorPassword, "baru123");
        positive(dialog());
        OperatorDataSource ds = new OperatorDataSource(app());
        ds.open();
        // The later password save must not carry the cancelled switch, so the buy right stays "0".
        assertEquals("0", ds.infoByUsernameAndPassword("citra", "baru123").getRightsBuy());
        ds.close();
    }

    // ---- M16 -----------------------------------------------------------------------------

    @Test
    public void m16_cashboxesAreAddedRenamedAndDeletedWithTheirCashflow() {
        PosActivity a = pos();
        nav(a, R.id.nav_cashbox);
        assertEquals(1, count(a)); // the default cashbox from the assets
        row(list(a), 0);
        sheet(R.id.delete);
        // The default cashbox cannot be deleted.
        assertEquals("Maaf tidak diperbolehkan menghapus cashbox ini", ShadowToast.getTextOfLatestToast());

        menu(a, R.id.menu_add);
        type(dialog(), R.id.edtCashboxName, "kas bank");
        positive(dialog());
        assertEquals(2, count(a));
        // The new box is at row 1, after the default one.
        row(list(a), 1);
        sheet(R.id.edit);
        type(dialog(), R.id.edtCashboxName, "Bank BRI");
        positive(dialog());

        CashboxDataSource boxes = new CashboxDataSource(app());
        boxes.open();
        Cashbox bank = boxes.listAll().get(1);
        // Cashbox names are stored upper-cased, like category names.
        assertEquals("BANK BRI", bank.getName());
        boxes.close();
        Cashflow flow = new Cashflow();
        flow.setCashboxUxid(bank.getUxid());
        CashflowDataSource flows = new CashflowDataSource(app());
        flows.open();
        // A cashflow row is tied to the new box so the delete can be seen removing it too.
        flows.save(flow);

        row(list(a), 1);
        sheet(R.id.delete);
        positive(dialog());
        assertEquals(1, count(a));
        // The box's cashflow is gone along with the box.
        assertEquals(0, flows.listPartByCashboxUxid(bank.getUxid(), 0).size());
        flows.close();
    }

    // ---- M17 -----------------------------------------------------------------------------

    @Test
    public void m17_productDetailTextIsSaved() {
        PosActivity a = pos();
        Product p = seed("DT01", "Detergen", "Umum", 11000, 0);
        // nothing in the program opens this form yet: it is opened as its callers would
        final boolean[] saved = {false};
        // The callback sets the flag only when the form saves, so the assert below proves the save
        // path ran.
        new ProductDetailForm(a).open(p.getUxid(), p.getDetail(), new ProductDetailForm.OnSave() {
            @Override
            public void onFinish() {
                saved[0] = true;
            }
        });
        type(dialog(), R.id.edtText, "Kemasan 1 kg, wangi lemon");
        positive(dialog());
        assertTrue(saved[0]);
        assertEquals("Kemasan 1 kg, wangi lemon", product("DT01").getDetail());
    }
}
