package com.norritec.app.portable.kasirtoko;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataBase;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataBase;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.TaskDataBase;
import com.norritec.app.portable.kasirtoko.database.TrackingDataBase;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.myutils.AppSettings;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import backend.Backend;

/**
 * What the tests share: permissions, the KasirToko folder, a login, the drawer, the dialogs, popups,
 * bottom sheets and lists, MainActivity's exit, the backend replacement, files, zips, PDFs and Excel
 * sheets, the stored records several tests start from and the readers of what the app stored.
 */
public final class TestSupport {

    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppSettings settings() {
        return new AppSettings(app());
    }

    /** Grants the permissions MainActivity asks for and makes the folders the databases live in. */
    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        new File(Environment.getExternalStorageDirectory(), "KasirToko/database").mkdirs();
        // These helpers fix their path in a static final field at first use, so it stays in the first
        // test's storage folder: give each test a fresh, existing file there.
        for (Class<?> c : new Class<?>[]{ProductDataBase.class, SupplierDataBase.class, TaskDataBase.class, TrackingDataBase.class}) {
            try {
                Field name = c.getDeclaredField("DATABASE_NAME");
                name.setAccessible(true);
                File db = new File((String) name.get(null));
                db.getParentFile().mkdirs();
                db.delete();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // FileProvider caches the roots it parsed, which point into the first test's storage folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the session an owner login stores. */
    public static void loginOwner() {
        LoginDetail d = new LoginDetail();
        d.setOperatorUxid("admin");
        d.setOperatorUsername("admin");
        d.setOperatorRealname("admin");
        d.setStoreName(new StoreConfig().getStoreName());
        d.setRightsAll("1");
        d.setType("account");
        settings().saveString("login_detail", d.getString());
    }

    /** Grants the permissions, logs the owner in and opens the hub. */
    public static PosActivity pos() {
        grantAll();
        loginOwner();
        PosActivity a = Robolectric.buildActivity(PosActivity.class).setup().get();
        idle();
        return a;
    }

    /** Picks a drawer entry as a user does. */
    public static void nav(PosActivity a, int itemId) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        a.onNavigationItemSelected(item);
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Clicks an action button of a com.norritec.mymaterial dialog: positive, negative or neutral. */
    public static void positive(Dialog d) {
        d.findViewById(com.norritec.mymaterial.R.id.mymaterial_dialog_positive).performClick();
        idle();
    }

    public static void negative(Dialog d) {
        d.findViewById(com.norritec.mymaterial.R.id.mymaterial_dialog_negative).performClick();
        idle();
    }

    public static void neutral(Dialog d) {
        d.findViewById(com.norritec.mymaterial.R.id.mymaterial_dialog_neutral).performClick();
        idle();
    }

    // ---- popups, bottom sheets and lists ----

    /** Picks the entry with this title from the popup menu (MyPopup) just shown. */
    public static void pick(String title) {
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter items = popup.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItem(i)));
            if (title.equals(titles.get(i))) {
                popup.performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + title + " in " + titles);
    }

    /** Clicks the item with this menu id in the latest BottomSheet. */
    public static void sheet(int itemId) {
        sheet(item -> item.getItemId() == itemId, "id " + itemId);
    }

    /** Clicks the item with this title in the latest BottomSheet. */
    public static void sheet(String title) {
        sheet(item -> title.equals(String.valueOf(item.getTitle())), title);
    }

    private static void sheet(Predicate<MenuItem> match, String what) {
        AbsListView items = findList(dialog().getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof MenuItem && match.test((MenuItem) item)) {
                row(items, i);
                return;
            }
        }
        throw new AssertionError("no sheet item " + what);
    }

    /** The first list or grid in a view tree. */
    public static AbsListView findList(View v) {
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps row n of a list. */
    public static void row(AdapterView<?> list, int n) {
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
        idle();
    }

    /**
     * Taps row n of the list (R.id.listView) in a dialog, a picker: the form a pick leads to opens a
     * moment later, so a second passes.
     */
    public static void row(Dialog d, int n) {
        row((AdapterView<?>) d.findViewById(R.id.listView), n);
        idle(1);
    }

    // ---- MainActivity, the backend replacement, waiting ----

    /** Closes MainActivity as the user's exit does, so UDP and the HTTP server close. */
    public static void quitMain(ActivityController<MainActivity> main) {
        if (main == null) return;
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        if (dialog() != null && dialog().isShowing()) positive(dialog());
    }

    /** Other programs on this machine may hold the port for a while (their own server tests). */
    public static void waitUntilFree(int port) throws Exception {
        for (int i = 0; i < 180; i++) {
            try {
                new ServerSocket(port).close();
                return;
            } catch (IOException busy) {
                Thread.sleep(1000);
            }
        }
    }

    /** Runs the main looper until done holds (work on other threads or other processes included). */
    public static void await(Callable<Boolean> done) throws Exception {
        RuntimeException last = null;
        for (int i = 0; i < 200; i++) {
            idle();
            try {
                if (done.call()) return;
            } catch (RuntimeException e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out", last);
    }

    /** Tests against the backend replacement (stubs/backend): started once per class, emptied before each test. */
    public abstract static class WithBackend {
        @BeforeClass
        public static void startBackend() throws Exception {
            Backend.start();
        }

        @AfterClass
        public static void stopBackend() {
            Backend.stop();
        }

        @Before
        public void freshBackend() throws Exception {
            Backend.reset();
        }
    }

    /** Collects the AppMessages sent while a test runs. */
    public static List<AppMessage> listen() {
        final List<AppMessage> messages = new ArrayList<>();
        new AppMessageReceiver(app()).open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage message) {
                messages.add(message);
            }
        });
        return messages;
    }

    // ---- files ----

    public static File kasirToko(String path) {
        return new File(Environment.getExternalStorageDirectory(), "KasirToko/" + path);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    public static String read(File file) throws IOException {
        return new String(bytes(new FileInputStream(file)), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The files of a folder as a zip of it holds them: name to content (ISO-8859-1, so any bytes compare). */
    public static Map<String, String> files(File dir) throws IOException {
        Map<String, String> files = new TreeMap<>();
        for (File f : dir.listFiles()) {
            files.put(f.getName(), new String(bytes(new FileInputStream(f)), StandardCharsets.ISO_8859_1));
        }
        return files;
    }

    /** A flat zip of name/text pairs, as the app makes it. */
    public static byte[] zip(String... nameText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < nameText.length; i += 2) {
            out.putNextEntry(new ZipEntry(nameText[i]));
            out.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        out.close();
        return bytes.toByteArray();
    }

    /** The entries of a zip: name to content (read as ISO-8859-1, so any bytes compare). */
    public static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            entries.put(e.getName(), new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
        }
        return entries;
    }

    /** The text of every page of a PDF. */
    public static String pdfText(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, p)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    /** The sheet with this name of an .xls file. */
    public static Sheet xlsSheet(File xls, String name) throws IOException {
        try (FileInputStream in = new FileInputStream(xls)) {
            Sheet sheet = new HSSFWorkbook(in).getSheet(name);
            if (sheet == null) throw new AssertionError("no sheet " + name + " in " + xls);
            return sheet;
        }
    }

    /** The cells of a sheet: '|' after each cell, a line a row. */
    public static String sheetText(Sheet sheet) {
        StringBuilder text = new StringBuilder();
        for (Row row : sheet) {
            for (Cell cell : row) text.append(cell.toString()).append('|');
            text.append('\n');
        }
        return text.toString();
    }

    // ---- stored records ----

    /** A goods product ("BARANG", unit pcs) with an opening stock. */
    public static Product goods(String code, String name, double base, double sale, double stock) {
        Product p = new Product();
        p.setCode(code);
        p.setName(name);
        p.setUnit("pcs");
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

    public static Customer customer(String code, String name) {
        Customer c = new Customer();
        c.setCode(code);
        c.setRealname(name);
        CustomerDataSource ds = new CustomerDataSource(app());
        ds.open();
        Customer saved = ds.save(c);
        ds.close();
        return saved;
    }

    public static Supplier supplier(String code, String name) {
        Supplier s = new Supplier();
        s.setCode(code);
        s.setRealname(name);
        SupplierDataSource ds = new SupplierDataSource(app());
        ds.open();
        Supplier saved = ds.save(s);
        ds.close();
        return saved;
    }

    public static Cashbox cashbox(String name) {
        Cashbox c = new Cashbox();
        c.setName(name);
        CashboxDataSource ds = new CashboxDataSource(app());
        ds.open();
        Cashbox saved = ds.save(c);
        ds.close();
        return saved;
    }

    // ---- what the app stored ----

    /** The stored transaction, or null. */
    public static Transaction stored(String uxid) {
        TransactionDataSource ds = new TransactionDataSource(app());
        ds.open();
        Transaction t = ds.existsByUxid(uxid) ? ds.infoByUxid(uxid) : null;
        ds.close();
        return t;
    }

    public static LinkedList<Cart> carts(String transactionUxid) {
        CartDataSource ds = new CartDataSource(app());
        ds.open();
        LinkedList<Cart> c = ds.listAllByTransactionUxid(transactionUxid);
        ds.close();
        return c;
    }

    /** The stored product with this code, or null. */
    public static Product product(String code) {
        ProductDataSource ds = new ProductDataSource(app());
        ds.open();
        Product p = ds.existsByCode(code) ? ds.infoByCode(code) : null;
        ds.close();
        return p;
    }

    /** The cash-flow rows, newest first, as the screen lists them. */
    public static LinkedList<Cashflow> cashflows() {
        CashflowDataSource ds = new CashflowDataSource(app());
        ds.open();
        LinkedList<Cashflow> list = ds.listPart(0);
        ds.close();
        return list;
    }

    /** The cash-flow row of a transaction or a payment, or null. */
    public static Cashflow cashflow(String referenceUxid) {
        for (Cashflow c : cashflows()) if (c.getReferenceUxid().equals(referenceUxid)) return c;
        return null;
    }
}
