/*
 * Drives the sale screen of a Robolectric-hosted PosActivity through each entry of its share
 * popup, then checks the file, intent or receipt dialog that entry produces. sale() builds the
 * shared fixture: it starts MainActivity, reads the open sell transaction that is stored as a
 * string under "transaction_sell_open", puts a service product into its cart twice, saves it and
 * writes it back, then reopens the sell page. The tests then call openSale to read that
 * transaction's number back and build the expected file names from it. started and chosen drain
 * Robolectric's queue of started activities, so each intent can be taken only once. The static
 * controller in main is set by startMain and is torn down by quit after every test.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

/** Jobs E1-E8: the documents, exports and shares of a transaction. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * Set by startMain and cleared by stopMain. It is static because the static fixture helpers
     * start MainActivity through it.
     */
    static ActivityController<MainActivity> main;

    @After
    public void quit() {
        stopMain();
    }

    /** Closes the MainActivity that startMain started. */
    static void stopMain() {
        quitMain(main);
        main = null;
    }

    /** Starts the task root that does the printing and the exports. */
    static MainActivity startMain() {
        // Written before setup() runs, so the value is already in the settings when MainActivity
        // is created.
        settings().saveBoolean("open_tutorial", true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /**
     * The owner's sale screen holding two "Kopi Susu" at 15.000, as the product picker leaves
     * it, with MainActivity running behind it.
     */
    static PosActivity sale() {
        PosActivity a = pos();
        startMain();
        nav(a, R.id.nav_sell);
        idle(1);
        // Read only after the sell page has been opened and idled. The "" default applies when
        // nothing is stored under the key.
        Transaction t = new Transaction(new AppConfigs(app()).getString("transaction_sell_open", ""));
        t.setShippingEmail("pembeli@mail.example");
        Product p = new Product();
        p.setCode("KS01");
        p.setName("Kopi Susu");
        p.setUnit("gelas");
        p.setBasePrice(9000);
        p.setSalePrice(15000);
        ProductDataSource products = new ProductDataSource(app());
        products.open();
        // The product returned by saveJasa replaces p, so the cart gets the stored form of the
        // product.
        p = products.saveJasa(p);
        products.close();
        CartDataSource carts = new CartDataSource(app());
        carts.open();
        // Adding the product twice gives two units at 15000, which is where the 30.000 totals in
        // e1, e7 and e8 come from (2 × 15000 = 30000). The 30000 Excel cell in e5 has the same
        // source.
        carts.add(t, p);
        carts.add(t, p);
        carts.close();
        TransactionDataSource transactions = new TransactionDataSource(app());
        transactions.open();
        t = transactions.save(t);
        transactions.close();
        // The transaction returned by save is serialized back under the same key. This is the copy
        // that openSale later rebuilds, including its number.
        new AppConfigs(app()).saveString("transaction_sell_open", t.getString());
        // Navigating again, after the transaction was changed behind the page, makes the screen
        // show the filled cart.
        nav(a, R.id.nav_sell);
        idle(1);
        return a;
    }

    /**
     * Rebuilds the open transaction from settings on every call. Tests use its number for names
     * such as TRANSAKSI_<number>.pdf.
     */
    static Transaction openSale() {
        return new Transaction(new AppConfigs(app()).getString("transaction_sell_open", ""));
    }

    /** Picks an entry of the sale screen's share popup. */
    static void share(PosActivity a, String title) {
        a.findViewById(R.id.buttonShare).performClick();
        pick(title);
    }

    /** The next started activity with this action (earlier ones are skipped). */
    static Intent started(String action) {
        Intent i;
        // Each call removes an intent from the queue, so intents with other actions are consumed
        // and lost to later calls. The loop ends when the queue is empty.
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (action.equals(i.getAction())) return i;
        }
        fail("nothing started with " + action);
        // fail throws, so this return is only reached in form; the method must still return a
        // value.
        return null;
    }

    /** The texts a view shows, one a line. */
    static String texts(View view) {
        // Buttons and EditTexts extend TextView, so their text counts too. ViewGroups are walked
        // depth-first in child order, and any other view adds nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(texts(group.getChildAt(i)));
        }
        return text.toString();
    }

    /** The intent a chooser offers. */
    static Intent chosen() {
        // The chooser carries the real send intent in EXTRA_INTENT; this unwraps it.
        return started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void e1_invoicePdfOfTheSale() throws IOException {
        PosActivity a = sale();
        share(a, "Export Invoice PDF");

        File pdf = kasirToko("pdf/TRANSAKSI_" + openSale().getNumber() + ".pdf");
        String text = pdfText(pdf);
        assertTrue(text, text.contains("INVOICE"));
        assertTrue(text, text.contains("Kopi Susu"));
        // The PDF uses dot grouping for the two-unit total.
        assertTrue(text, text.contains("30.000"));
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI rather than a file path.
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void e2_invoicePdfByEmail() {
        PosActivity a = sale();
        share(a, "Kirim Email Invoice PDF");

        Intent email = chosen();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The shipping email set in sale() is the only recipient.
        assertArrayEquals(new String[]{"pembeli@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(attachment.getPath()).length() > 0);
        assertEquals("TRANSAKSI_" + openSale().getNumber() + ".pdf", new File(attachment.getPath()).getName());
    }

    @Test
    public void e3_offerLetterPdf() throws IOException {
        PosActivity a = sale();
        share(a, "Surat Penawaran PDF");

        // The offer letter's file name puts a P before the number. The email subject checked in e4
        // has no P.
        String text = pdfText(kasirToko("pdf/PENAWARAN_P" + openSale().getNumber() + ".pdf"));
        assertTrue(text, text.contains("PENAWARAN"));
        assertTrue(text, text.contains("Kopi Susu"));
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertEquals("PENAWARAN_P" + openSale().getNumber() + ".pdf", view.getData().getLastPathSegment());
    }

    @Test
    public void e4_offerLetterByEmail() throws IOException {
        PosActivity a = sale();
        share(a, "Email Surat Penawaran PDF");

        Intent email = chosen();
        assertArrayEquals(new String[]{"pembeli@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("PENAWARAN_" + openSale().getNumber(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(pdfText(new File(attachment.getPath())).contains("Kopi Susu"));
    }

    @Test
    public void e5_invoiceExcel() throws IOException {
        PosActivity a = sale();
        share(a, "Export Invoice Excel");

        Sheet sheet = xlsSheet(kasirToko("excel/TRANSAKSI_" + openSale().getNumber() + ".xls"), "TRANSAKSI");
        assertTrue(sheetText(sheet).contains("Kopi Susu"));
        // POI indexes rows and cells from zero, so this is the sixth cell of the twelfth row,
        // which holds the 30000 line total as a number.
        assertEquals(30000, sheet.getRow(11).getCell(5).getNumericCellValue(), 0);
        assertEquals("application/vnd.ms-excel", started(Intent.ACTION_VIEW).getType());
    }

    @Test
    public void e6_invoiceExcelByEmail() throws IOException {
        PosActivity a = sale();
        share(a, "Kirim Email Invoice Excel");

        Intent email = chosen();
        assertArrayEquals(new String[]{"pembeli@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(sheetText(xlsSheet(new File(attachment.getPath()), "TRANSAKSI")).contains("Kopi Susu"));
    }

    @Test
    public void e7_digitalReceiptIsShown() {
        PosActivity a = sale();
        share(a, "Nota Digital");

        String receipt = texts(dialog().findViewById(R.id.layReceipt));
        assertTrue(receipt, receipt.contains("Kopi Susu"));
        assertTrue(receipt, receipt.contains(openSale().getNumber()));
        assertTrue(receipt, receipt.contains("30.000"));
    }

    @Test
    public void e8_receiptSharedAsText() {
        PosActivity a = sale();
        share(a, "Nota Digital");
        // The receipt dialog's positive button sends the receipt as plain text through a chooser.
        positive(dialog());

        Intent text = chosen();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        String body = text.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Kopi Susu"));
        assertTrue(body, body.contains("30.000"));
    }
}
