package com.norritec.app.portable.kasirtoko;

import RT.BluetoothPrint.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;
import com.norritec.app.portable.kasirtoko.bluebamboo.util.BlueBambooPrinter;
import com.norritec.app.portable.kasirtoko.main.controller.BuyPrinterForm;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.otg.ESC_POS_EPSON_ANDROID;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.app.portable.kasirtoko.rongta.PrinterItem;
import com.norritec.app.portable.kasirtoko.rongta.PrinterSelectPage;
import com.norritec.app.portable.kasirtoko.utils.BMPFile;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {

    Context mContext;
    private BluetoothAdapter mBtAdapter;
    private BluetoothSocket mBluetoothKTSocket = null;
    OutputStream mOutputKTStream = null;
    boolean isKTPrinterReady = false;
    boolean otgPrinterConnected = false;
    private ESC_POS_EPSON_ANDROID mEscPos;
    AppSettings appSettings;

    private void setPrinter() {
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
        PrinterSelectPage printerSelectPage = new PrinterSelectPage(mContext);
        printerSelectPage.open(new PrinterSelectPage.OnSelect() {
            @Override
            public void onClick(PrinterItem item) {
                appSettings.saveString("printerName", item.getName());
                appSettings.saveString("printerAddress", item.getAddress());
                Toast.makeText(mContext, "Printer telah diset menggunakan " + item.getName(), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onReset() {
                // Empty strings mean "no printer". The print paths test the address with
                // TextUtils.isEmpty, so after a reset they show the not-set message.
                appSettings.saveString("printerName", "");
                appSettings.saveString("printerAddress", "");
            }
        });
    }

    public void printBarcode(String code) {
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        boolean connected = false;
        String address = appSettings.getString("printerAddress", "");
        if (!TextUtils.isEmpty(address)) {
            // enable() returns immediately while the radio turns on in the background. OpenPrinter
            // can therefore fail on the first attempt right after the adapter was off.
            if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
            connected = Bluetooth.OpenPrinter(address);
            if (!connected) {
                Toast.makeText(mContext, Bluetooth.ErrorMessage, Toast.LENGTH_LONG).show();
                Bluetooth.close();
            }
        } else {
            Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
        }
        if (connected) {
            String printerName = appSettings.getString("printerName", "");
            // Barcodes are printed only for names containing "P25". Any other printer is still
            // opened and then closed, with nothing printed.
            if (printerName.contains("P25")) {
                byte[] command = {0x1D, 0x6B, 0x02, 0x0D};
                // getBytes() uses the platform default charset.
                byte[] barcode = code.getBytes();
                byte[] urCode = new byte[command.length + barcode.length];
                System.arraycopy(command, 0, urCode, 0, command.length);
                System.arraycopy(barcode, 0, urCode, command.length, barcode.length);
                Bluetooth.printByteData(urCode);
                // feed two blank lines after the barcode
                byte[] fallingCommand = BlueBambooPrinter.printfont("\n\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0);
                Bluetooth.printByteData(fallingCommand);
            } else {
                Toast.makeText(mContext, "Print barcode hanya support untuk printer merk Bluebamboo P25", Toast.LENGTH_LONG).show();
            }
            Bluetooth.close();
        }
    }

    public void printData() {
        String data = appSettings.getString("PRINT_DATA", "");
        boolean swEnableLanPrinter = appSettings.getBoolean("swEnableLanPrinter", false);
        // Routing order is fixed: the LAN setting wins over OTG, and OTG wins over the saved
        // Bluetooth printer.
        if (swEnableLanPrinter) {
            lanPrintData(data);
        } else {
            if (otgPrinterConnected) {
                printDataOtg(data);
            } else {
                if (!TextUtils.isEmpty(appSettings.getString("printerAddress",""))) {
                    // With a printer saved but empty PRINT_DATA, nothing is printed and no message
                    // is shown.
                    if (!TextUtils.isEmpty(data)) {
                        String printerNAme = appSettings.getString("printerName", "");
                        // Only names containing "P25" get the P25 path; every other name,
                        // including unmatched ones, uses the KT path. "KT" is checked first, so a
                        // name containing both "KT" and "P25" goes to printDataKT.
                        if (printerNAme.contains("KT")) {
                            printDataKT(data);
                        } else if (printerNAme.contains("KasirToko")) {
                            printDataKT(data);
                        } else if (printerNAme.contains("P25")) {
                            printDataP25(data);
                        } else if (printerNAme.contains("RPP")) {
                            printDataKT(data);
                        } else {
                            printDataKT(data);
                        }
                    }
                } else {
                    Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
                    // The BuyPrinterForm opens 2 s after the toast, so the message is visible
                    // before the form appears.
                    new Handler().postDelayed(new Runnable() { @Override public void run() {
                            BuyPrinterForm buyPrinterForm = new BuyPrinterForm(mContext); buyPrinterForm.open();
                    }},2000);
                }
            }
        }
    }

    public void printDataP25(final String data) {
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        boolean connected = false;
        String address = appSettings.getString("printerAddress", "");
        if (!TextUtils.isEmpty(address)) {
            if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
            connected = Bluetooth.OpenPrinter(address);
            if (!connected) {
                Toast.makeText(mContext, Bluetooth.ErrorMessage, Toast.LENGTH_LONG).show();
                Bluetooth.close();
            }
        } else {
            Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
        }
        if (connected) {
            byte[] request = toByte(data);
            Bluetooth.printByteData(request);
            Bluetooth.close();
        }
    }

    public void printDataKT(final String data) {
        if (isKTPrinterReady) {
            try {
                mOutputKTStream = mBluetoothKTSocket.getOutputStream();

                if (logoStrukExists()) {
                    if (BMPFile.writeByte != null)
                        mOutputKTStream.write(BMPFile.writeByte);
                }

                // Receipt text is sent GBK-encoded. The logo bytes, when present, go out first on
                // the same stream.
                mOutputKTStream.write(data.getBytes("GBK"));
                mOutputKTStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            connectKTPrinter();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only one retry is made, 1500 ms after connectKTPrinter. If the printer is
                    // still not ready by then, the data is dropped without any message to the
                    // user.
                    if (isKTPrinterReady) printDataKT(data);
                }
            }, 1500);

        }
    }

    public void printDataOtg(final String data) {
        int tick = appSettings.getInteger("speedPrintOtg", 50);

        int a = 0;
        mEscPos.init_printer();
        mEscPos.select_fontA();
        mEscPos.justification_left();

        boolean isLogoExists = logoStrukExists();

        if (isLogoExists) {
            a = (tick * 10);
            mEscPos.print_line(" ");
            if (BMPFile.writeByte != null) {
                mEscPos.print_bytes(BMPFile.writeByte);
            }
        }

        // The no-argument Handler binds to the calling thread's Looper. This method, printData and
        // printDataKT must therefore run on a thread that has one, normally the UI thread.
        Handler handler = new Handler();
        // The receipt text is queued after the logo bytes. With the default tick of 50 and a logo,
        // a is 500 and delay is 550. Without a logo, delay is 50.
        final int delay = a > 0 ? tick + a : tick;

        handler.postDelayed(new Runnable() { @Override public void run() {
            mEscPos.print_line(data);
        }}, delay);

        int bottomMargin = appSettings.getInteger("printStrukOtgBottomMargin", 14);
        if (bottomMargin > 0) {
            for (int j = 0; j < bottomMargin; j++) {
                // Feed steps fall at tick intervals after the text. With delay 550, tick 50 and a
                // margin of 14, they run at 600, 650 … 1250. The last step prints a space instead
                // of a bare linefeed. A margin of 0 or less posts no feed at all.
                int k = (j+1)*tick + delay;
                if ((j+1) == bottomMargin) {
                    handler.postDelayed(new Runnable() { @Override public void run() {
                        mEscPos.print_line(" ");
                    }}, k);
                } else {
                    handler.postDelayed(new Runnable() { @Override public void run() {
                        mEscPos.print_linefeed();
                    }}, k);
                }
            }
        }

    }

    public void printStruk() {
        boolean swEnableLanPrinter = appSettings.getBoolean("swEnableLanPrinter", false);
        if (swEnableLanPrinter) {
            lanPrintStruk();
        } else {
            // Unlike the other print paths, this one never calls getDefaultAdapter. If mBtAdapter
            // has not been set elsewhere, only the OTG printer is considered. A disabled adapter
            // is not switched on here either; it falls back to OTG.
            if (mBtAdapter == null) {
                if (otgPrinterConnected) {
                    transactionPrintOtg();
                } else {
                    Toast.makeText(mContext, "Tidak terkoneksi ke Printer", Toast.LENGTH_LONG).show();
                }
            } else if (mBtAdapter.isEnabled()) {
                if (!TextUtils.isEmpty(appSettings.getString("printerAddress",""))) {
                    String printerNAme = appSettings.getString("printerName", "");
                    if (printerNAme.contains("KT")) {
                        transactionPrintKT();
                    } else if (printerNAme.contains("KasirToko")) {
                        transactionPrintKT();
                    } else if (printerNAme.contains("P25")) {
                        transactionPrintP25();
                    } else if (printerNAme.contains("RPP")) {
                        transactionPrintKT();
                    } else {
                        transactionPrintKT();
                    }
                } else {
                    if (otgPrinterConnected) {
                        transactionPrintOtg();
                    } else {
                        Toast.makeText(mContext, "Tidak terkoneksi ke Printer", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (otgPrinterConnected) {
                transactionPrintOtg();
            } else {
                Toast.makeText(mContext, "Tidak terkoneksi ke Printer", Toast.LENGTH_LONG).show();
            }

        }
    }

    public void transactionPrintP25() {
        // Width is in characters per line and defaults to 32. It drives every center, leftRight
        // and doubleLine call below.
        int width = appSettings.getInteger("printDigit", 32);

        LoginDetail loginDetail = new LoginDetail();
        // The literal "false" marks a missing login. In that case the default LoginDetail supplies
        // the store name, address, phone and footnote.
        String userDetail = appSettings.getString("login_detail", "false");
        if (!userDetail.equals("false")) {
            loginDetail = new LoginDetail(userDetail);
        }

        String siTransaction = appSettings.getString("transaction", (new Transaction()).getString());
        Transaction transaction = new Transaction(siTransaction);

        boolean connected = false;
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }

        String address = appSettings.getString("printerAddress", "");
        if (!TextUtils.isEmpty(address)) {
            if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
            connected = Bluetooth.OpenPrinter(address);
            if (!connected) {
                Toast.makeText(mContext, Bluetooth.ErrorMessage, Toast.LENGTH_LONG).show();
                // The connection is closed on failure as well, before any later OpenPrinter call.
                Bluetooth.close();
            }
        } else {
            Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
        }

        if (connected) {
            StringBuilder data = new StringBuilder();

            // The store value is used only when the printHeader key is absent. A saved empty
            // string suppresses the line.
            String header1 = appSettings.getString("printHeader1", loginDetail.getStoreName());
            if (!TextUtils.isEmpty(header1)) data.append(PrintUtils.center(header1, width) + "\n");

            String header2 = appSettings.getString("printHeader2", loginDetail.getStoreAddress());
            if (!TextUtils.isEmpty(header2)) data.append(PrintUtils.center(header2, width) + "\n");

            String header3 = appSettings.getString("printHeader3", loginDetail.getStorePhone());
            if (!TextUtils.isEmpty(header3)) data.append(PrintUtils.center(header3, width) + "\n");

            String header4 = appSettings.getString("printHeader4", "");
            if (!TextUtils.isEmpty(header4)) data.append(PrintUtils.center(header4, width) + "\n");

            data.append(PrintUtils.leftRight("ID", transaction.getUxid(), width) + "\n");
            data.append(PrintUtils.leftRight("NOMOR", transaction.getNumber(), width) + "\n");
            data.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), width) + "\n");
            data.append(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), width) + "\n");
            if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
                data.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), width) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getSupplierRealname())) {
                data.append(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), width) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getShippingCode())) {
                data.append(PrintUtils.leftRight("Resi", transaction.getShippingCode(), width) + "\n");
            }
            data.append(PrintUtils.doubleLine(width) + "\n");
            LinkedList<Cart> carts = new LinkedList<>();
            // If parsing stops on a JSONException, the carts read so far are kept. The header and
            // footer still print even when the list is empty.
            try {
                String siCarts = appSettings.getString("carts", "[]");
                JSONArray dCart = new JSONArray(siCarts);
                carts.clear();
                if (dCart.length() > 0) {
                    for (int i = 0; i < dCart.length(); i++) {
                        String siCart = dCart.getString(i);
                        Cart cart = new Cart(siCart);
                        carts.add(cart);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean swCounter = appSettings.getBoolean("swEnableCartNumber",false);

            if (carts.size() > 0) {
                double QTY = 0;
                for (int i = 0; i < carts.size(); i++) {
                    Cart row = carts.get(i);
                    String prodName = "";
                    if (!TextUtils.isEmpty(row.getNote())) prodName = " " + row.getNote();
                    String discTxt = "";
                    if (!TextUtils.isEmpty(row.getDiscountInfo())) discTxt = " " + row.getDiscountInfo();

                    String seqNo = "";
                    if (swCounter) {
                        // The indent matches the width of the number prefix. "1. " to "9. " are 3
                        // characters and "10. " onward are 4, so the quantity line sits under the
                        // product name.
                        if (i >= 9) {
                            seqNo = "    ";
                        } else {
                            seqNo = "   ";
                        }
                        prodName = String.valueOf((i+1)) + ". " + row.getProductName() + prodName + discTxt;
                        data.append(prodName + "\n");
                    } else {
                        prodName = row.getProductName() + prodName + discTxt;
                        data.append(prodName + "\n");
                    }

                    // Rows of any other type print only their name line, but their amount is still
                    // added to QTY.
                    if (row.getType().equals("SELL") || row.getType().equals("RSELL")) {
                        String qtyPart = seqNo + StringFunc.toStrIND(row.getAmount(), 2) + " " + row.getProductUnit() + " X " +
                                StringFunc.toRupiah(row.getProductSalePrice());
                        data.append(PrintUtils.leftRight(qtyPart, StringFunc.toRupiah(row.getSaleValue()), width) + "\n");
                    }
                    if (row.getType().equals("BUY") || row.getType().equals("RBUY")) {
                        String qtyPart = seqNo + StringFunc.toStrIND(row.getAmount(), 2) + " " + row.getProductUnit() + " X " +
                                StringFunc.toRupiah(row.getProductBasePrice());
                        data.append(PrintUtils.leftRight(qtyPart, StringFunc.toRupiah(row.getBaseValue()), width) + "\n");
                    }
                    // ITEM totals the amounts, not the number of rows. For example, rows of 2 and
                    // 1.5 give 3.5.
                    QTY = StringFunc.diTambah(QTY, row.getAmount());
                }
                data.append(PrintUtils.doubleLine(width) + "\n");
                data.append(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(QTY, 2), width) + "\n");

                // When a discount, tax or shipping applies, TOTAL shows getValue and JUMLAH TOTAL
                // below shows getTotal. Otherwise getTotal alone is printed as TOTAL.
                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    data.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), width) + "\n");
                } else {
                    data.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), width) + "\n");
                }

                if (transaction.getDiscountValue() > 0) {
                    // A discount value below 100 is shown as a percentage, so 10 gives "DISKON
                    // 10%". From 100 up it is shown as a plain amount. Either way the printed
                    // figure is getDiscountPrice.
                    if (transaction.getDiscountValue() < 100) {
                        data.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%",
                                StringFunc.toRupiah(transaction.getDiscountPrice()), width) + "\n");
                    } else {
                        data.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), width) + "\n");
                    }
                }

                if (transaction.getTaxPercent() > 0) {
                    data.append(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), width) + "\n");
                }

                if (transaction.getShippingCost() > 0) {
                    data.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), width) + "\n");
                }

                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    data.append(PrintUtils.doubleLine(width) + "\n");
                    data.append(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), width) + "\n");
                }

                // Cash lines print only for SELL and BUY with a positive cash payment; return
                // types never show TUNAI or KEMBALI.
                if (transaction.getCashPay() > 0 &&
                        (transaction.getType().equals("SELL") || transaction.getType().equals("BUY"))) {
                    data.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), width) + "\n");
                }

                if (transaction.getCashPay() > 0 &&
                        (transaction.getType().equals("SELL") || transaction.getType().equals("BUY"))) {
                    // A negative cashback is printed as KEKURANGAN with the sign flipped, so -2000
                    // prints as 2000.
                    if (transaction.getCashBack() >= 0) {
                        data.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), width) + "\n");
                    } else {
                        data.append(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah((transaction.getCashBack() * -1)), width) + "\n");
                    }
                }
            }
            data.append(PrintUtils.doubleLine(width) + "\n");

            data.append(PrintUtils.center(loginDetail.getStoreFootnote(), width) + "\n");

            String footer1 = appSettings.getString("printFooter1","");
            if (!TextUtils.isEmpty(footer1)) {
                data.append(PrintUtils.center(footer1, width) + "\n");
            }

            String footer2 = appSettings.getString("printFooter2","");
            if (!TextUtils.isEmpty(footer2)) {
                data.append(PrintUtils.center(footer2, width) + "\n");
            }

            String footer3 = appSettings.getString("printFooter3","");
            if (!TextUtils.isEmpty(footer3)) {
                data.append(PrintUtils.center(footer3, width) + "\n");
            }

            String footer4 = appSettings.getString("printFooter4","");
            if (!TextUtils.isEmpty(footer4)) {
                data.append(PrintUtils.center(footer4, width) + "\n");
            }

            // Three blank lines feed the paper so the footer clears the tear edge.
            data.append(PrintUtils.center(" ", width) + "\n");
            data.append(PrintUtils.center(" ", width) + "\n");
            data.append(PrintUtils.center(" ", width) + "\n");

            byte[] request = toByte(data.toString());

            Bluetooth.printByteData(request);
            data.delete(0, data.length());
            Bluetooth.close(); //Closing bluetooth and device
        }
    }
}
