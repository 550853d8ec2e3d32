/*
 * Robolectric tests that drive the point-of-sale screens through printer setup, printing, the
 * receipt and store logos and the signature pad, then check the saved settings and what reached
 * each printer. Bluetooth output is read by putting a larger pipe into the shadow RFCOMM socket
 * that the running main activity holds. USB output is polled from the shadow connection's outgoing
 * stream while the main looper is advanced. LAN and P25 output are read from the job lists
 * recorded on Printer and Bluetooth. Several helpers read private fields by name through
 * reflection, so renaming those fields breaks these tests rather than the app.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.DocumentTest.*;
import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.epson.epos2.printer.Printer;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.lanprinter.LanPrinterDiscoveryActivity;
import com.norritec.app.portable.kasirtoko.lanprinter.LanPrinterSetActivity;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.SignaturePadActivity;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.otg.USBPort;
import com.norritec.mybroadcast.AppMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import RT.BluetoothPrint.Bluetooth;

/**
 * Jobs PR1-PR11 (PR10 with M3, from the product screen) and L1-L3: the printers, their settings,
 * what reaches them, the receipt logo, the store logo and the signature.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * The address that choosePrinter saves, and that pr1 gives the bonded device, so a pick in the
     * picker can be compared with it.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * Printed bytes are decoded with this charset before text is searched, and expected strings
     * are encoded with it before they are passed to otgPrinted, so both sides use the same byte
     * form.
     */
    static final Charset GBK = Charset.forName("GBK");
    /**
     * A byte sequence that the tests search for in the output. pr5 expects Bluetooth output to
     * begin with it, l1 expects the logo right after it, and pr4 waits for it on USB.
     */
    static final byte[] DRAWER = {0x1B, 0x70, 0x30, 0x37, 0x79};
    /**
     * A byte sequence that pr4 waits for and expects to come after the item text.
     */
    static final byte[] CUT = {0x1D, 0x56, 0x41, 0x00};
    /**
     * Wall-clock bound for otgPrinted. If an expected part never arrives, the loop returns what it
     * has after 15 s and the caller's assertions fail.
     */
    static final long OTG_LIMIT_MS = 15000;

    /**
     * Runs stopMain after every test.
     */
    @After
    public void quit() {
        stopMain();
    }

    /**
     * Uses getDeclaredField on the runtime class of owner, so only fields declared on that exact
     * class are found, not inherited ones. A missing field or a denied access becomes an
     * AssertionError, so the test fails instead of throwing a checked exception.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A Bluetooth printer chosen in the picker, as PR1 saves it. */
    static void choosePrinter(String name) {
        // Both keys are written together. pr11 shows that printing with no printer set gives a
        // toast instead.
        settings().saveString("printerName", name);
        settings().saveString("printerAddress", MAC);
    }

    /**
     * What MainActivity writes to the KT printer's RFCOMM socket: it connects on the first print
     * and sends 1.5 s later. The socket's own pipe holds 1 KB, so a larger one is put in.
     */
    static byte[] ktPrinted() throws IOException {
        // The field is read at call time, so after a reconnect the newer socket is used. It is
        // null until the first print has connected.
        BluetoothSocket socket = (BluetoothSocket) field(main.get(), "mBluetoothKTSocket");
        assertNotNull("no RFCOMM socket to the printer", socket);
        // The capacity is 1 << 20 = 1,048,576 bytes, enough for a receipt with a raster logo. The
        // pipe must be in place before idle(2) runs the delayed send, or the bytes go to the old
        // stream.
        PipedInputStream sink = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
        idle(2);
        // available() is read once after the send has run, and whatever is in the pipe at that
        // moment is returned.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    /**
     * Returns false when bytes is shorter than prefix. An empty prefix always matches.
     */
    static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (bytes[i] != prefix[i]) return false;
        return true;
    }

    /**
     * A plain forward search that returns the first offset. For example, indexOf({1,2,3}, {2,3})
     * gives 1 and indexOf({1,2,3}, {3,1}) gives -1. An empty part matches at 0.
     */
    static int indexOf(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** An ESC/POS printer on USB: one printer-class interface with a bulk OUT endpoint. */
    static UsbDevice usbPrinter() {
        // Bit 7 of the endpoint address is clear, which in USB marks an OUT endpoint. It is a bulk
        // endpoint with a 64-byte packet size.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{printer});
        // The serial reader answers "1", the same serial that is passed to the builder.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0005, 0, 0, 0, "EPSON", "LX-310",
                "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Plugs the USB printer in while MainActivity runs with swEnableAutoOTG. */
    static InputStream plugInOtgPrinter() {
        // The device is added with permission already granted, so the attach broadcast leads
        // straight to a connection with no permission prompt.
        UsbDevice device = usbPrinter();
        UsbManager usb = (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the attach receiver on the main looper. Only after this are mUsbPort and its
        // mConnection filled.
        idle();
        USBPort port = (USBPort) field(main.get(), "mUsbPort");
        UsbDeviceConnection connection = (UsbDeviceConnection) field(port, "mConnection");
        assertNotNull("the OTG printer did not connect", connection);
        // The shadow stream collects every byte the app sends to the device. otgPrinted drains it.
        return shadowOf(connection).getOutgoingDataStream();
    }

    /**
     * Runs the delayed lines and collects what reaches the USB printer until every part expected is
     * in it, for at most OTG_LIMIT_MS of real time (the USB writer is a thread of its own).
     */
    static byte[] otgPrinted(InputStream usbOut, byte[]... expected) throws IOException, InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The loop ends as soon as every expected part is present, so a fast print returns early
        // instead of waiting out the full limit.
        long deadline = System.currentTimeMillis() + OTG_LIMIT_MS;
        while (!containsAll(bytes.toByteArray(), expected) && System.currentTimeMillis() < deadline) {
            // Each round moves the main looper 100 ms forward, so the delayed print steps run. The
            // 5 ms of real sleep gives the writer thread time to push bytes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
            // Drains whatever has arrived. read may return fewer bytes than asked for, so only its
            // count is appended.
            while (usbOut.available() > 0) {
                byte[] buffer = new byte[usbOut.available()];
                bytes.write(buffer, 0, usbOut.read(buffer));
            }
        }
        return bytes.toByteArray();
    }

    static boolean containsAll(byte[] bytes, byte[]... parts) {
        // Each part is searched across the whole array, so parts may come in any order and may
        // overlap. With no parts it returns true.
        for (byte[] part : parts) if (indexOf(bytes, part) < 0) return false;
        return true;
    }

    /** A picture file the gallery hands back: black on white, width x height. */
    static Uri galleryPicture(int width, int height) throws IOException {
        // The left half is black and the right half white. It is saved as a lossless PNG under a
        // fixed name in the cache dir, so each call overwrites the previous picture.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        android.graphics.Paint black = new android.graphics.Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width / 2f, height, black);
        File file = new File(app().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Answers the gallery that a form opened with a picture. */
    static void pickFromGallery(Activity a, Uri picture) {
        // Takes the next activity that was started for a result and checks that it is a content
        // picker. It then hands back RESULT_OK with the picture's URI and lets the form process
        // the result.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    @Test
    public void pr1_chooseAndResetTheBluetoothPrinter() {
        PosActivity a = pos();
        BluetoothDevice kt = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(kt).setName("KT-58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(kt));
        settings().saveBoolean("swEnableLanPrinter", true);

        nav(a, R.id.nav_printer);
        negative(dialog());
        row(dialog(), 0);
        assertEquals("KT-58", settings().getString("printerName", ""));
        assertEquals(MAC, settings().getString("printerAddress", ""));
        assertFalse(settings().getBoolean("swEnableLanPrinter", true));

        // A second pass with two negative presses clears the address. The default "x" makes sure a
        // missing key fails rather than passes as empty.
        nav(a, R.id.nav_printer);
        negative(dialog());
        negative(dialog());
        assertEquals("", settings().getString("printerAddress", "x"));
    }

    @Test
    public void pr2_printerAndLayoutSettings() {
        PosActivity a = pos();
        nav(a, R.id.nav_printer);
        type(dialog(), R.id.edtPrinterLineDigit, "48");
        type(dialog(), R.id.edtPrinterHeader1, "TOKO MAJU");
        type(dialog(), R.id.edtPrinterFooter1, "Terima kasih");
        type(dialog(), R.id.edtInfoBank1, "BRI 999 a/n MAJU");
        type(dialog(), R.id.edtSpeedPrintOtg, "20");
        dialog().findViewById(R.id.swEnableAutoOTG).performClick();
        positive(dialog());

        assertEquals(48, settings().getInteger("printDigit", 0));
        assertEquals("TOKO MAJU", settings().getString("printHeader1", ""));
        assertEquals("Terima kasih", settings().getString("printFooter1", ""));
        assertEquals("BRI 999 a/n MAJU", settings().getString("infoBank1", ""));
        assertEquals(20, settings().getInteger("speedPrintOtg", 0));
        assertTrue(settings().getBoolean("swEnableAutoOTG", false));

        // an operator's printer form saves too
        LoginDetail operator = new LoginDetail(settings().getString("login_detail", "false"));
        operator.setType("operator");
        settings().saveString("login_detail", operator.getString());
        nav(Robolectric.buildActivity(PosActivity.class).setup().get(), R.id.nav_printer);
        type(dialog(), R.id.edtPrinterLineDigit, "40");
        assertEquals(View.VISIBLE, dialog().findViewById(com.norritec.mymaterial.R.id.mymaterial_dialog_positive).getVisibility());
        positive(dialog());
        assertEquals(40, settings().getInteger("printDigit", 0));
    }

    @Test
    public void pr3_lanPrinterIsSetUpAndPrintsATestReceipt() {
        PosActivity a = pos();
        nav(a, R.id.nav_printer);
        neutral(dialog());
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(LanPrinterSetActivity.class.getName(), open.getComponent().getClassName());
        LanPrinterSetActivity lan = Robolectric.buildActivity(LanPrinterSetActivity.class, open).setup().get();
        lan.findViewById(R.id.swEnableLanPrinter).performClick();

        lan.findViewById(R.id.btnDiscovery).performClick();
        Intent discover = shadowOf(lan).getNextStartedActivityForResult().intent;
        LanPrinterDiscoveryActivity discovery = Robolectric.buildActivity(LanPrinterDiscoveryActivity.class, discover).setup().get();
        ((EditText) discovery.findViewById(R.id.edtDiscoveryTarget)).setText("TCP:127.0.0.1");
        discovery.findViewById(R.id.btnDiscoveryOk).performClick();
        shadowOf(lan).receiveResult(discover, shadowOf(discovery).getResultCode(), shadowOf(discovery).getResultIntent());
        assertEquals("TCP:127.0.0.1", ((EditText) lan.findViewById(R.id.edtTarget)).getText().toString());

        // The sample receipt must add exactly one job, containing the sample item and a cut. It
        // must also store the switch and the target under their keys.
        int jobs = Printer.printedJobs().size();
        lan.findViewById(R.id.btnSampleReceipt).performClick();
        idle();
        assertEquals(jobs + 1, Printer.printedJobs().size());
        String receipt = Printer.lastPrinted().toString();
        assertTrue(receipt, receipt.contains("Baju Batik Pria XL"));
        assertTrue(receipt, receipt.contains("addCut(1)"));
        assertTrue(settings().getBoolean("swEnableLanPrinter", false));
        assertEquals("TCP:127.0.0.1", settings().getString("PRINTER_LAN_TARGET_IP", ""));
    }

    @Test
    public void pr4_otgPrinterConnectsWhenPluggedIn() throws Exception {
        settings().saveBoolean("swEnableAutoOTG", true);
        PosActivity a = sale();
        InputStream usb = plugInOtgPrinter();
        assertEquals("Terkoneksi printer OTG", ShadowToast.getTextOfLatestToast());

        share(a, "Print Struk");
        byte[] printed = otgPrinted(usb, DRAWER, "Kopi Susu".getBytes(GBK), CUT);
        String text = new String(printed, GBK);
        assertTrue(startsWith(printed, new byte[]{0x1B, 0x40}));
        assertTrue(indexOf(printed, DRAWER) >= 0);
        assertTrue(text, text.contains("Kopi Susu"));
        assertTrue(indexOf(printed, CUT) > text.indexOf("Kopi Susu"));
    }

    @Test
    public void pr4_otgPrinterIsNotAskedForAgainWhenPermissionIsDenied() throws Exception {
        settings().saveBoolean("swEnableAutoOTG", true);
        sale();
        // counts the permission requests the system would show as a prompt
        UsbManager usb = (UsbManager) field(main.get(), "mUsbManager");
        Object service = field(usb, "mService");
        int[] asked = {0};
        ReflectionHelpers.setField(usb, "mService", Proxy.newProxyInstance(IUsbManager.class.getClassLoader(),
                new Class<?>[]{IUsbManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestDevicePermission")) asked[0]++;
                    return method.invoke(service, args);
                }));
        UsbDevice device = usbPrinter();
        // The device is added without permission, so the attach broadcast must lead to exactly one
        // request.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertEquals(1, asked[0]);

        // the user denies it
        app().sendBroadcast(new Intent("com.norritec.app.portable.kasirtoko.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals(1, asked[0]);
    }

    @Test
    public void pr5_receiptOnTheBluetoothPrinter() throws IOException {
        choosePrinter("KT-58");
        settings().saveString("printHeader1", "TOKO MAJU");
        PosActivity a = sale();
        share(a, "Print Struk");

        byte[] printed = ktPrinted();
        assertTrue(startsWith(printed, DRAWER));
        String text = new String(printed, GBK);
        assertTrue(text, text.contains("TOKO MAJU"));
        assertTrue(text, text.contains("Kopi Susu"));
        assertTrue(text, text.contains("NOMOR"));
        assertTrue(text, text.contains(openSale().getNumber()));
        assertTrue(text, text.contains("30.000"));
    }

    @Test
    public void pr5_receiptReachesTheBluetoothPrinterAgainAfterTheLinkDrops() throws IOException {
        choosePrinter("KT-58");
        PosActivity a = sale();
        share(a, "Print Struk");
        assertTrue(startsWith(ktPrinted(), DRAWER));

        // the printer is switched off: writing to the socket fails
        BluetoothSocket dead = (BluetoothSocket) field(main.get(), "mBluetoothKTSocket");
        // An unconnected PipedOutputStream throws IOException on write, which stands for the
        // printer being off. That print fails.
        shadowOf(dead).setOutputStream(new PipedOutputStream());
        share(a, "Print Struk");

        // the next receipt connects again and reaches the printer
        share(a, "Print Struk");
        String text = new String(ktPrinted(), GBK);
        assertTrue(text, text.contains("Kopi Susu"));
    }

    @Test
    public void pr5_receiptFollowsTheLanSettingAndTheP25Name() {
        choosePrinter("P25-BlueBamboo");
        PosActivity a = sale();
        int p25Jobs = Bluetooth.printedJobs().size();
        share(a, "Print Struk");
        assertEquals(p25Jobs + 1, Bluetooth.printedJobs().size());
        String p25 = new String(Bluetooth.printedJobs().get(p25Jobs), GBK);
        assertTrue(p25, p25.contains("Kopi Susu"));

        settings().saveBoolean("swEnableLanPrinter", true);
        settings().saveString("PRINTER_LAN_TARGET_IP", "TCP:127.0.0.1");
        int lanJobs = Printer.printedJobs().size();
        share(a, "Print Struk");
        idle();
        assertEquals(lanJobs + 1, Printer.printedJobs().size());
        List<String> lan = Printer.lastPrinted();
        assertEquals("addCommand(1b 70 30 37 79)", lan.get(0));
        assertTrue(lan.toString(), lan.toString().contains("Kopi Susu"));
        assertEquals(p25Jobs + 1, Bluetooth.printedJobs().size());
    }

    @Test
    public void pr6_invoiceOnTheDotMatrixPrinter() throws Exception {
        settings().saveBoolean("swEnableAutoOTG", true);
        PosActivity a = sale();
        InputStream usb = plugInOtgPrinter();
        share(a, "Print Invoice");
        positive(dialog());

        String text = new String(otgPrinted(usb, "INVOICE".getBytes(GBK), "Kopi Susu".getBytes(GBK),
                "--Contoh Invoice--".getBytes(GBK)), GBK);
        assertTrue(text, text.contains("INVOICE"));
        assertTrue(text, text.contains("Kopi Susu"));
        assertTrue(text, text.contains("--Contoh Invoice--"));
    }

    @Test
    public void pr7_deliveryNoteOnTheDotMatrixPrinter() throws Exception {
        settings().saveBoolean("swEnableAutoOTG", true);
        PosActivity a = sale();
        InputStream usb = plugInOtgPrinter();
        share(a, "Print Surat Jalan");
        positive(dialog());

        String text = new String(otgPrinted(usb, "SURAT JALAN".getBytes(GBK), "Kopi Susu".getBytes(GBK)), GBK);
        assertTrue(text, text.contains("SURAT JALAN"));
        assertTrue(text, text.contains("Kopi Susu"));
    }

    @Test
    public void pr8_shippingLabel() throws IOException {
        // The shipping name and address are saved on the open sale and written back under
        // transaction_sell_open. Reopening the sell page then loads them, so the label shows both
        // sides of the address block.
        choosePrinter("KT-58");
        PosActivity a = sale();
        Transaction t = openSale();
        t.setShippingRealname("Budi Santoso");
        t.setShippingAddress1("Jl. Melati 7");
        TransactionDataSource transactions = new TransactionDataSource(app());
        transactions.open();
        new AppConfigs(app()).saveString("transaction_sell_open", transactions.save(t).getString());
        transactions.close();
        nav(a, R.id.nav_sell);
        idle(1);
        share(a, "Print Alamat");

        String text = new String(ktPrinted(), GBK);
        assertTrue(text, text.contains("KEPADA"));
        assertTrue(text, text.contains("Budi Santoso"));
        assertTrue(text, text.contains("Jl. Melati 7"));
        assertTrue(text, text.contains("PENGIRIM"));
    }

    @Test
    public void pr9_stockListOnTheP25Printer() {
        choosePrinter("P25-BlueBamboo");
        settings().saveBoolean("iapstocklimit", true);
        PosActivity a = pos();
        startMain();
        Product p = new Product();
        p.setCode("GL01");
        p.setName("Gula Pasir");
        ProductDataSource products = new ProductDataSource(app());
        products.open();
        products.saveBarang(p);
        products.close();
        nav(a, R.id.nav_stock_limit);
        idle(1);
        int jobs = Bluetooth.printedJobs().size();
        a.getFragmentManager().findFragmentById(R.id.content).onOptionsItemSelected(new RoboMenuItem(R.id.menu_print));
        positive(dialog());

        assertEquals(jobs + 1, Bluetooth.printedJobs().size());
        String text = new String(Bluetooth.printedJobs().get(jobs), GBK);
        assertTrue(text, text.contains("DATA STOK"));
        assertTrue(text, text.contains("1. Gula Pasir"));
    }

    @Test
    public void m3_pr10_productBarcodeFromTheProductScreenOnTheP25Printer() {
        choosePrinter("P25-BlueBamboo");
        List<AppMessage> sent = listen();
        PosActivity a = pos();
        startMain();
        goods("8991234", "Kopi", 2000, 3000, 0);
        nav(a, R.id.nav_product);
        idle(1);
        int jobs = Bluetooth.printedJobs().size();
        row((AbsListView) a.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.listView), 0);
        sheet(R.id.print_barcode);

        AppMessage m = sent.get(sent.size() - 1);
        assertEquals("PRINT", m.getType());
        assertEquals("BARCODE", m.getName());
        assertEquals("8991234", m.getValue());
        byte[] printed = Bluetooth.printedJobs().get(jobs);
        assertTrue(startsWith(printed, new byte[]{0x1D, 0x6B, 0x02, 0x0D, '8', '9', '9', '1', '2', '3', '4'}));
    }

    @Test
    public void pr11_buyAPrinterWhenNoneIsSet() {
        PosActivity a = sale();
        share(a, "Print Alamat");
        assertEquals("Printer belum di set di pengaturan printer", ShadowToast.getTextOfLatestToast());
        idle(2);
        neutral(dialog());

        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("printer@store.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Beli Printer KasirToko", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void l1_receiptLogoGoesAheadOfTheReceipt() throws IOException {
        choosePrinter("KT-58");
        PosActivity a = sale();
        nav(a, R.id.nav_logo_struk);
        negative(dialog());
        pickFromGallery(a, galleryPicture(800, 200));

        Bitmap png = BitmapFactory.decodeFile(kasirToko("logo_struk.png").getAbsolutePath());
        assertEquals(400, png.getWidth());
        assertEquals(100, png.getHeight());
        assertTrue(kasirToko("logo_struk.bmp").exists());

        share(a, "Print Struk");
        byte[] printed = ktPrinted();
        // GS v 0: 384 dots (48 bytes) by 96 rows, after the drawer pulse and before the text
        int logo = indexOf(printed, new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0, 96, 0});
        assertEquals(DRAWER.length, logo);
        assertTrue(new String(printed, GBK).indexOf("Kopi Susu") > logo + 48 * 96);
    }

    @Test
    public void l2_storeLogoForPdfs() throws IOException {
        PosActivity a = pos();
        nav(a, R.id.nav_logo_toko);
        negative(dialog());
        pickFromGallery(a, galleryPicture(300, 300));

        Bitmap logo = BitmapFactory.decodeFile(kasirToko("logo.png").getAbsolutePath());
        assertEquals(200, logo.getWidth());
        assertEquals(200, logo.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void l3_signatureIsDrawnAndSaved() throws IOException {
        PosActivity a = pos();
        nav(a, R.id.nav_signature);
        Intent open = shadowOf(a).getNextStartedActivity();
        SignaturePadActivity pad = Robolectric.buildActivity(SignaturePadActivity.class, open).setup().get();
        SignaturePad signature = (SignaturePad) pad.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 30, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, 60, 0));
        // This button saves the signature and finishes the pad. The point (60, 40) is a vertex of
        // the stroke, so a non-zero alpha there proves the saved PNG holds the drawing.
        pad.findViewById(R.id.getsign).performClick();

        assertTrue(pad.isFinishing());
        byte[] png = bytes(new FileInputStream(kasirToko("signature.png")));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotEquals(0, Color.alpha(saved.getPixel(60, 40)));
    }
}
