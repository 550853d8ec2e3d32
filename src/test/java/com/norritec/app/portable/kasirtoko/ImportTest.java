/*
 * Checks the import of products, customers and suppliers from other cashier apps. Each test first
 * writes those apps' SQLite files under external storage with otherApp. It then opens the matching
 * drawer screen and runs importFrom once per source app, and finally reads the results back
 * through the data sources. The files must exist before importFrom confirms the dialog, since the
 * import reads them then. The schema constants fix the column order that each row array must
 * follow. Repeated imports of the same source must leave the record count unchanged.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.MasterDataTest.*;
import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs I1-I3: products, customers and suppliers taken over from the other apps' SQLite files. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** Writes one of the other apps' database files, as that app leaves it on the storage. */
    private static void otherApp(String path, String create, Object[]... rows) {
        // The path is relative to the external storage root, so "POSMOB/table_product.db" lands in
        // a POSMOB folder there; mkdirs creates that folder when it is missing.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // If the file already held the table, the CREATE TABLE below would fail, so each path is
        // written once per test.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(create);
        // The table name is the third token after splitting on spaces and opening parentheses:
        // "CREATE TABLE table_product (_id ..." gives CREATE, TABLE, table_product. This works
        // only while every create string starts with exactly that prefix.
        String table = create.split("[ (]+")[2];
        for (Object[] row : rows) {
            StringBuilder marks = new StringBuilder();
            // One placeholder per value, so a row of 11 values gives eleven comma-separated
            // question marks; the values are bound, not written into the SQL text.
            for (int i = 0; i < row.length; i++) marks.append(i == 0 ? "?" : ",?");
            // The INSERT has no column list, so each row must give every column, the id included,
            // in table order.
            db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", row);
        }
        // Stores version 1 in the file's header before closing it.
        db.setVersion(1);
        db.close();
    }

    /**
     * Drives the import through the UI. The add button opens a chooser, "Import Dari " plus the
     * app label is picked by its text, and the dialog is confirmed. The latest toast must then
     * read "Import data selesai". The labels are the chooser's names, not the folder names used by
     * otherApp.
     */
    private static void importFrom(PosActivity a, String app) {
        view(a, R.id.fab_add).performClick();
        pick("Import Dari " + app);
        positive(dialog());
        assertEquals("Import data selesai", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shape used for the ManajemenToko and CASHIERPLUS files: 15 columns, with a base price,
     * separate grosir and retail sale prices, and one stock column.
     */
    private static final String MT_PRODUCT = "CREATE TABLE table_product (product_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "product_uxid TEXT, product_code TEXT, product_group TEXT, product_category TEXT, product_type TEXT, "
            + "product_picture TEXT, product_name TEXT, product_detail TEXT, product_unit TEXT, product_base_price REAL, "
            + "product_sale_price_grosir REAL, product_sale_price_retail REAL, product_stock REAL, product_value REAL)";
    /**
     * Shape shared by the POSMOB and NUNA_CASHIER files: 11 columns, no base price, and the
     * product name in name_short.
     */
    private static final String POSMOB_PRODUCT = "CREATE TABLE table_product (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uxid TEXT, code TEXT, _group TEXT, category TEXT, type TEXT, name_short TEXT, unit TEXT, "
            + "sale_price_grosir REAL, sale_price_retail REAL, stock REAL)";
    /**
     * ManajemenDagang shape: 18 columns with a single sale price, a weight, and stock split into
     * in, out and amount.
     */
    private static final String MD_PRODUCT = "CREATE TABLE table_product (product_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "product_uxid TEXT, product_code TEXT, product_category_uxid TEXT, product_category_name TEXT, product_type TEXT, "
            + "product_image_url TEXT, product_name TEXT, product_info TEXT, product_detail TEXT, product_unit TEXT, "
            + "product_weight REAL, product_base_price REAL, product_sale_price REAL, product_stock_in REAL, "
            + "product_stock_out REAL, product_stock_amount REAL, product_value REAL)";

    /**
     * Five sources with one product each, imported onto the product screen, followed by a repeat
     * import of ManajemenToko.
     */
    @Test
    public void i1_productsComeInWithTheirGrosirPriceAndStock() {
        PosActivity a = pos();
        otherApp("MANAJEMEN_TOKO/table_product.db", MT_PRODUCT,
                new Object[]{1, "MT-1", "MT01", "", "Sembako", "BARANG", "", "Beras MT", "karung", "kg", 9000, 10000, 11000, 20, 0});
        otherApp("POSMOB/table_product.db", POSMOB_PRODUCT,
                new Object[]{1, "PM-1", "PM01", "", "Minuman", "BARANG", "Teh POSMOB", "btl", 3000, 3500, 6});
        otherApp("NUNA_CASHIER/table_product.db", POSMOB_PRODUCT,
                new Object[]{1, "NU-1", "NU01", "", "Snack", "BARANG", "Keripik Nuna", "bks", 4000, 5000, 0});
        otherApp("CASHIERPLUS/table_product.db", MT_PRODUCT,
                new Object[]{1, "KT-1", "KT01", "", "Sabun", "BARANG", "", "Sabun KT", "", "pcs", 2000, 2500, 3000, 4, 0});
        otherApp("PointOfSale/database/product.db", MD_PRODUCT,
                new Object[]{1, "MD-1", "MD01", "CAT-1", "Bumbu", "BARANG", "", "Garam MD", "", "", "bks", 0.25, 1500, 2000, 0, 0, 12, 18000});
        // The import goes to whatever screen is open, so the product screen is opened before any
        // importFrom.
        nav(a, R.id.nav_product);
        idle(1);

        importFrom(a, "ManajemenToko");
        importFrom(a, "POSMOB");
        importFrom(a, "NunaCashier");
        importFrom(a, "KASIR TOKO");
        importFrom(a, "ManajemenDagang");
        // Five records, one per source, since no two rows share a code or uxid.
        assertEquals(5, count(a));

        Product mt = product("MT01");
        assertEquals("Beras MT", mt.getName());
        assertEquals("Sembako", mt.getCategoryName());
        // From the ManajemenToko shape, the retail column (11000) becomes the sale price and the
        // stock column (20) the stock amount. The grosir column is kept apart as a price entry.
        assertEquals(11000, mt.getSalePrice(), 0);
        assertEquals(20, mt.getStockAmount(), 0);
        PriceDataSource prices = new PriceDataSource(app());
        prices.open();
        // Prices are looked up by the source's uxid "MT-1", so imported products keep it; the
        // first entry is the grosir price 10000 named "Grosir".
        Price grosir = prices.listAllByProductUxid("MT-1").get(0);
        assertEquals("Grosir", grosir.getName());
        assertEquals(10000, grosir.getValue(), 0);
        // NU-1 came from the POSMOB shape with a grosir value of 4000 and gets exactly one price
        // entry.
        assertEquals(1, prices.listAllByProductUxid("NU-1").size());
        prices.close();

        Product posmob = product("PM01");
        assertEquals("Minuman", posmob.getCategoryName());
        // For the POSMOB shape the sale price is sale_price_retail (3500), not the grosir 3000.
        assertEquals(3500, posmob.getSalePrice(), 0);
        assertEquals(6, posmob.getStockAmount(), 0);
        // A source stock of 0 comes in as 0.
        assertEquals(0, product("NU01").getStockAmount(), 0);
        assertEquals(4, product("KT01").getStockAmount(), 0);
        Product md = product("MD01");
        assertEquals("Bumbu", md.getCategoryName());
        // The amount 12 comes from product_stock_amount and is also booked as stock in, although
        // the source's product_stock_in was 0.
        assertEquals(12, md.getStockAmount(), 0);
        assertEquals(12, md.getStockIn(), 0);
        // The source weight 0.25 comes in as 250, a factor of 1000.
        assertEquals(250, md.getWeight(), 0);

        // a second import updates the product but adds its stock only once
        importFrom(a, "ManajemenToko");
        // Still 20, not 40, after the second ManajemenToko import.
        assertEquals(20, product("MT01").getStockAmount(), 0);
        CartDataSource carts = new CartDataSource(app());
        carts.open();
        // Each product still has a single stock history entry with 0 as the second argument, so
        // the repeat import wrote none for MT-1.
        assertEquals(1, carts.listStockHistoryPart("MT-1", 0).size());
        assertEquals(1, carts.listStockHistoryPart("MD-1", 0).size());
        carts.close();
    }

    /**
     * A format template: %1$s becomes "customer" or "supplier" in both the table and column names.
     * It has 11 columns, with realname, phone and company, then five address lines.
     */
    private static final String MT_PERSON = "CREATE TABLE table_%1$s (%1$s_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "%1$s_uxid TEXT, %1$s_realname TEXT, %1$s_phone TEXT, %1$s_company TEXT, %1$s_address1 TEXT, "
            + "%1$s_address2 TEXT, %1$s_address3 TEXT, %1$s_address4 TEXT, %1$s_address5 TEXT, %1$s_timestamp INTEGER)";
    /**
     * The ManajemenDagang person shape: 12 columns, with name instead of realname and an extra
     * email column after phone.
     */
    private static final String MD_PERSON = "CREATE TABLE table_%1$s (%1$s_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "%1$s_uxid TEXT, %1$s_name TEXT, %1$s_phone TEXT, %1$s_email TEXT, %1$s_company TEXT, %1$s_address1 TEXT, "
            + "%1$s_address2 TEXT, %1$s_address3 TEXT, %1$s_address4 TEXT, %1$s_address5 TEXT, %1$s_timestamp INTEGER)";
    /**
     * The POSMOB customer shape puts phone after the two address columns, followed by profit and
     * value.
     */
    private static final String POSMOB_CUSTOMER = "CREATE TABLE table_customer (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uxid TEXT, name TEXT, company TEXT, address1 TEXT, address2 TEXT, phone TEXT, profit REAL, value REAL, timestamp INTEGER)";
    /**
     * Same as the customer shape without the profit column, 9 columns in all.
     */
    private static final String POSMOB_SUPPLIER = "CREATE TABLE table_supplier (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uxid TEXT, name TEXT, company TEXT, address1 TEXT, address2 TEXT, phone TEXT, value REAL, timestamp INTEGER)";

    /**
     * Five sources with POSMOB imported a second time; the count must still be 5.
     */
    @Test
    public void i2_customersComeInOnce() {
        PosActivity a = pos();
        otherApp("MANAJEMEN_TOKO/table_customer.db", String.format(MT_PERSON, "customer"),
                new Object[]{1, "C-MT", "Ani MT", "0811", "Toko Ani", "Jl. Satu", "", "", "", "", 1});
        otherApp("POSMOB/table_customer.db", POSMOB_CUSTOMER,
                new Object[]{1, "C-PM", "Budi POSMOB", "CV Budi", "Jl. Dua", "", "0812", 0, 0, 1});
        otherApp("NUNA_CASHIER/table_customer.db", POSMOB_CUSTOMER,
                new Object[]{1, "C-NU", "Cici Nuna", "", "Jl. Tiga", "", "0813", 0, 0, 1});
        otherApp("CASHIERPLUS/table_customer.db", String.format(MT_PERSON, "customer"),
                new Object[]{1, "C-KT", "Dedi KT", "0814", "", "Jl. Empat", "", "", "", "", 1});
        otherApp("PointOfSale/database/customer.db", String.format(MD_PERSON, "customer"),
                new Object[]{1, "C-MD", "Eka MD", "0815", "eka@mail.example", "", "Jl. Lima", "", "", "", "", 1});
        nav(a, R.id.nav_customer);

        importFrom(a, "ManajemenToko");
        importFrom(a, "POSMOB");
        importFrom(a, "NunaCashier");
        importFrom(a, "KASIR TOKO");
        importFrom(a, "ManajemenDagang");
        importFrom(a, "POSMOB");
        assertEquals(5, count(a));

        CustomerDataSource ds = new CustomerDataSource(app());
        ds.open();
        Customer budi = ds.infoByUxid("C-PM");
        // Fields are taken by column name, not position: POSMOB has phone "0812" after the
        // addresses and company "CV Budi" third, yet both land in the right fields.
        assertEquals("Budi POSMOB", budi.getRealname());
        assertEquals("0812", budi.getPhone());
        assertEquals("CV Budi", budi.getCompany());
        assertEquals("Jl. Satu", ds.infoByUxid("C-MT").getAddress1());
        assertEquals("0813", ds.infoByUxid("C-NU").getPhone());
        assertEquals("Dedi KT", ds.infoByUxid("C-KT").getRealname());
        // The email column exists only in the ManajemenDagang shape.
        assertEquals("eka@mail.example", ds.infoByUxid("C-MD").getEmail());
        ds.close();
    }

    /**
     * Four sources, with no CASHIERPLUS file and no KASIR TOKO import; ManajemenToko is imported
     * twice and the count stays 4.
     */
    @Test
    public void i3_suppliersComeInOnce() {
        PosActivity a = pos();
        otherApp("MANAJEMEN_TOKO/table_supplier.db", String.format(MT_PERSON, "supplier"),
                new Object[]{1, "S-MT", "PT MT", "0211", "", "Jl. Pabrik", "", "", "", "", 1});
        otherApp("POSMOB/table_supplier.db", POSMOB_SUPPLIER,
                new Object[]{1, "S-PM", "CV POSMOB", "CV Pos", "Jl. Gudang", "", "0212", 0, 1});
        otherApp("NUNA_CASHIER/table_supplier.db", POSMOB_SUPPLIER,
                new Object[]{1, "S-NU", "UD Nuna", "", "", "", "0213", 0, 1});
        otherApp("PointOfSale/database/supplier.db", String.format(MD_PERSON, "supplier"),
                new Object[]{1, "S-MD", "PT MD", "0214", "md@mail.example", "PT MD Tbk", "", "", "", "", "", 1});
        nav(a, R.id.nav_supplier);

        importFrom(a, "ManajemenToko");
        importFrom(a, "POSMOB");
        importFrom(a, "NunaCashier");
        importFrom(a, "ManajemenDagang");
        importFrom(a, "ManajemenToko");
        assertEquals(4, count(a));

        SupplierDataSource ds = new SupplierDataSource(app());
        ds.open();
        Supplier pm = ds.infoByUxid("S-PM");
        assertEquals("CV POSMOB", pm.getRealname());
        assertEquals("0212", pm.getPhone());
        assertEquals("0211", ds.infoByUxid("S-MT").getPhone());
        assertEquals("UD Nuna", ds.infoByUxid("S-NU").getRealname());
        // The company comes from the ManajemenDagang column "PT MD Tbk", distinct from its name
        // "PT MD".
        assertEquals("PT MD Tbk", ds.infoByUxid("S-MD").getCompany());
        ds.close();
    }
}
