package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.text.TextUtils;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.otg.ESC_POS_EPSON_ANDROID;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.app.portable.kasirtoko.utils.BMPFile;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds a sales receipt from values stored in AppSettings and prints it either over a Bluetooth
 * socket or through the OTG ESC/POS driver.
 */
public class MainActivity extends Activity
{
    AppSettings appSettings;

    /**
     * When false, a print request triggers a reconnect and a single delayed retry instead of
     * printing.
     */
    boolean isKTPrinterReady = false;
    private BluetoothSocket mBluetoothKTSocket = null;
    private ESC_POS_EPSON_ANDROID mEscPos;
    OutputStream mOutputKTStream = null;

    /**
     * Prints the stored transaction to the Bluetooth KT printer as one text block. Only the cash
     * drawer pulse and an optional logo are sent ahead of it.
     */
    public void transactionPrintKT()
    {
        // Line width passed to every PrintUtils layout call, default 32.
        int digit = appSettings.getInteger("printDigit", 32);

        /* Default atau Kosong */
        LoginDetail loginDetail = new LoginDetail();
        Transaction transaction = new Transaction();

        /* Load dari settings */
        String strLoginDetail = appSettings.getString("login_detail", "false");
        // "false" is the marker for no saved login, in which case the empty default LoginDetail
        // supplies the store fields.
        if (!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        // The default is the serialized empty transaction, so the constructor always gets a string
        // in the same form.
        String strTransaction = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(strTransaction);


        /* Memulai transaksi print [BEGIN] */
        if(isKTPrinterReady)
        {
            StringBuilder stringBuilder = new StringBuilder();

            /* Header Text Brand/store */
            String headerText1 = appSettings.getString("printHeader1", loginDetail.getStoreName());
            // Headers 1 to 3 default to the store name, address and phone. Any that end up empty
            // are left out here.
            if(!TextUtils.isEmpty(headerText1)) stringBuilder.append(PrintUtils.center(headerText1, digit) + "\n");

            String headerText2 = appSettings.getString("printHeader2", loginDetail.getStoreAddress());
            if(!TextUtils.isEmpty(headerText2)) stringBuilder.append(PrintUtils.center(headerText2, digit) + "\n");

            String headerText3 = appSettings.getString("printHeader3", loginDetail.getStorePhone());
            if(!TextUtils.isEmpty(headerText3)) stringBuilder.append(PrintUtils.center(headerText3, digit) + "\n");

            String headerText4 = appSettings.getString("printHeader4", "");
            if(!TextUtils.isEmpty(headerText4)) stringBuilder.append(PrintUtils.center(headerText4, digit) + "\n");

            /* Transaction detail */
            stringBuilder.append(PrintUtils.leftRight("ID", transaction.getUxid(), digit) + "\n");
            stringBuilder.append(PrintUtils.leftRight("NOMOR", transaction.getNumber(), digit) + "\n");
            stringBuilder.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), digit) + "\n");
            stringBuilder.append(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), digit) + "\n");
            if(!TextUtils.isEmpty(transaction.getCustomerRealname())) stringBuilder.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), digit) + "\n");
            if(!TextUtils.isEmpty(transaction.getSupplierRealname())) stringBuilder.append(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), digit) + "\n");
            if(!TextUtils.isEmpty(transaction.getShippingCode()))     stringBuilder.append(PrintUtils.leftRight("Resi", transaction.getShippingCode(), digit) + "\n");

            stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");

            /* List transaction carts */
            List<Cart> listCarts = new LinkedList<Cart>();
            JSONArray objCarts;
            try
            {
                String carts_array = appSettings.getString("carts", "[]");
                objCarts = new JSONArray(carts_array);

                // If parsing throws partway, carts already added stay in the list and the receipt
                // prints them. If the array itself fails to parse, the list is empty.
                listCarts.clear();
                if(objCarts.length() > 0)
                {
                    for (int i = 0; i < objCarts.length(); i++)  {
                        String cartString = objCarts.getString(i);
                        listCarts.add(new Cart(cartString));
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            boolean swEnableCartNumber = appSettings.getBoolean("swEnableCartNumber", false);

            // With no carts, the item, total, discount, tax, shipping and payment rows are all
            // skipped. Only the header, transaction detail and footer print.
            if(listCarts.size() > 0)
            {
                double totalItem = 0;

                for(int no = 0; no < listCarts.size(); no++)
                {
                    Cart cart = listCarts.get(no);

                    /* Menampilkan Nama Item (Produk/Servis) (untuk barang) */
                    String SpaceNote = "";
                    String SpaceDisc = "";
                    // The note and discount info follow the name, each after one space. Empty ones
                    // add nothing.
                    if (!TextUtils.isEmpty(cart.getNote()))         { SpaceNote = " " + cart.getNote(); }
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) { SpaceDisc = " " + cart.getDiscountInfo(); }

                    String ss = "";
                    if(swEnableCartNumber)
                    {
                        // The indent lines the amount row up under the item name. "1. " to "9. "
                        // is three characters and "10. " to "99. " is four. From item 100 the
                        // prefix grows to five while the indent stays four.
                        if(no >= 9)  ss = "    ";
                        else         ss = "   ";

                        /* Menampilkan Nama Item (barang) */
                        stringBuilder.append(String.valueOf(no + 1) + ". " + cart.getProductName() + SpaceNote + SpaceDisc + "\n");
                    } else {
                        /* Menampilkan Nama Item (barang) */
                        stringBuilder.append(cart.getProductName() + SpaceNote + SpaceDisc + "\n");
                    }

                    /* Menampilkan harga Jual per produk/servis (PELANGGAN) */
                    if(cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                    {
                        // Only SELL and RSELL carts use the sale price and sale value, and BUY and
                        // RBUY use the base price and value. Any other type prints the name line
                        // only.
                        stringBuilder.append(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()), StringFunc.toRupiah(cart.getSaleValue()), digit) + "\n");
                    }

                    /* Menampilkan harga beli per produk/servis (SUPPLIER) */
                    if(cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                    {
                        stringBuilder.append(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()), StringFunc.toRupiah(cart.getBaseValue()), digit) + "\n");
                    }

                    /* Menghitung jumlah item */
                    totalItem = StringFunc.diTambah(totalItem,cart.getAmount());
                }

                stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");

                /* Menampilkan jumlah item */
                stringBuilder.append(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(totalItem, 2), digit) + "\n");

                /* Menampilkan total */
                if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
                {
                    stringBuilder.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), digit) + "\n");
                } else {
                    stringBuilder.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit) + "\n");
                }

                /* Menampilkan Diskon */
                if(transaction.getDiscountValue() > 0)
                {
                    // A discount below 100 is printed as a percentage label, for example "DISKON
                    // 10%". A discount of 100 or more gets a plain "DISKON" label. Both show
                    // getDiscountPrice as the amount.
                    if(transaction.getDiscountValue() < 100) {
                        stringBuilder.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%", StringFunc.toRupiah(transaction.getDiscountPrice()), digit) + "\n");
                    } else {
                        stringBuilder.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), digit) + "\n");
                    }
                }

                /* Menampilkan Tax/Pajak */
                if(transaction.getTaxPercent() > 0) {
                    stringBuilder.append(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), digit) + "\n");
                }

                /* Menampilkan Ongkos Kirim */
                if(transaction.getShippingCost() > 0) {
                    stringBuilder.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), digit) + "\n");
                }

                // Same condition as the TOTAL choice above, so the second total appears only when
                // TOTAL showed getValue.
                if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
                {
                    stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");
                    stringBuilder.append(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit) + "\n");
                }

                /* Menampilkan Bayar */
                if(transaction.getCashPay() > 0 && (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) )
                {
                    /* Menampilkan Total bayar Konsumen (Setor uang) */
                    stringBuilder.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), digit) + "\n");

                    /* Menampilkan Bayar kembali Konsumen (jika bayar lebih) */
                    if(transaction.getCashBack() >= 0) {
                        stringBuilder.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), digit) + "\n");
                    } else {
                        // A negative cash-back means the customer paid too little. It is printed
                        // as a positive shortfall, so -5000 becomes KEKURANGAN 5000. The payment
                        // block appears only for SELL and BUY with cash paid above zero, never for
                        // RSELL or RBUY.
                        stringBuilder.append(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah(transaction.getCashBack() * (-1)), digit) + "\n");
                    }
                }
            }

            stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");
            // The store footnote is always printed, even when empty, while the four footer lines
            // are skipped when empty.
            stringBuilder.append(PrintUtils.center(loginDetail.getStoreFootnote(), digit) + "\n");

            String footerText1 = appSettings.getString("printFooter1", "");
            if(!TextUtils.isEmpty(footerText1)) stringBuilder.append(PrintUtils.center(footerText1, digit) + "\n");

            String footerText2 = appSettings.getString("printFooter2", "");
            if(!TextUtils.isEmpty(footerText2)) stringBuilder.append(PrintUtils.center(footerText2, digit) + "\n");

            String footerText3 = appSettings.getString("printFooter3", "");
            if(!TextUtils.isEmpty(footerText3)) stringBuilder.append(PrintUtils.center(footerText3, digit) + "\n");

            String footerText4 = appSettings.getString("printFooter4", "");
            if(!TextUtils.isEmpty(footerText4)) stringBuilder.append(PrintUtils.center(footerText4, digit) + "\n");

            // Three blank centered lines end the text. This path sends no cut command.
            stringBuilder.append(PrintUtils.center(" ", digit) + "\n");
            stringBuilder.append(PrintUtils.center(" ", digit) + "\n");
            stringBuilder.append(PrintUtils.center(" ", digit) + "\n");

            /* Sending to KT Printer */
            try{
                // Send order is drawer pulse, optional logo, then the text encoded as GBK, then
                // flush. An IOException at any step is only logged, skips the rest and is not
                // retried.
                mOutputKTStream = mBluetoothKTSocket.getOutputStream();

                /* ESC p: pulse to open the cash drawer */
                byte[] a_InitPrinter = new byte[5];
                a_InitPrinter[0] = 0x1B;
                a_InitPrinter[1] = 0x70;
                a_InitPrinter[2] = 0x30;
                a_InitPrinter[3] = 0x37;
                a_InitPrinter[4] = 0x79;
                // Sent before the logo and text, so the drawer opens even if a later write fails.
                mOutputKTStream.write(a_InitPrinter);

                /* Check if Logo Struk is exists and send to bluetooth KT Printer */
                if(logoStrukExists()) {
                    // The logo is written only when the logo file exists and its bytes have been
                    // loaded.
                    if(BMPFile.writeByte != null) {
                        mOutputKTStream.write(BMPFile.writeByte); // then send logo to printer
                    }
                }

                /* Send text to KT Printer */
                mOutputKTStream.write(stringBuilder.toString().getBytes("GBK"));
                mOutputKTStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            /* reconnect to KT Printer */
            connectKTPrinter();

            // Retries exactly once, 1500 ms after starting the reconnect. If the printer is still
            // not ready then, nothing prints and no further retry is made. The retry reads the
            // settings again, so it prints whatever is stored at that moment.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isKTPrinterReady) {
                        transactionPrintKT();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Prints the stored transaction on the OTG printer line by line. Each line is timed by
     * speedPrintOtg, and the paper is cut after the last line.
     */
    public void transactionPrintOtg()
    {
        /* Retrieve prints Digit */
        int digit = appSettings.getInteger("printDigit", 32);

        /* Default atau Kosong */
        LoginDetail loginDetail = new LoginDetail();
        Transaction transaction = new Transaction();

        /* Load dari settings */
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        String strTransaction = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(strTransaction);

        /* -------------------------------------------------------------------------------------- */
        /* Menampilkan Struk Penjualan */
        List<String> blockPrinter = new LinkedList<>();

        /* Header Text Brand/store */
        blockPrinter.add(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()), digit));
        // Unlike the Bluetooth path, headers 1 to 3 are added even when empty, giving a blank
        // centered line each. Only header 4 is skipped when empty.
        blockPrinter.add(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()), digit));
        blockPrinter.add(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()), digit));
        String headerText = appSettings.getString("printHeader4", "");
        if(!TextUtils.isEmpty(headerText))  blockPrinter.add(PrintUtils.center(headerText, digit));

        /* Transaction detail */
        blockPrinter.add(PrintUtils.leftRight("ID", transaction.getUxid(), digit));
        blockPrinter.add(PrintUtils.leftRight("NOMOR", transaction.getNumber(), digit));
        blockPrinter.add(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), digit));
        blockPrinter.add(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), digit));
        if(!TextUtils.isEmpty(transaction.getCustomerRealname()))     blockPrinter.add(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), digit));
        if(!TextUtils.isEmpty(transaction.getSupplierRealname()))     blockPrinter.add(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), digit));
        if(!TextUtils.isEmpty(transaction.getShippingCode()))     blockPrinter.add(PrintUtils.leftRight("Resi", transaction.getShippingCode(), digit));

        blockPrinter.add(PrintUtils.doubleLine(digit));

        /* List transaction carts */
        List<Cart> listCarts = new LinkedList<>();
        JSONArray objCarts;
        try
        {
            String carts_array = appSettings.getString("carts", "[]");
            objCarts = new JSONArray(carts_array);

            listCarts.clear();
            if(objCarts.length() > 0)
            {
                for (int i = 0; i < objCarts.length(); i++)  {
                    String cartString = objCarts.getString(i);
                    listCarts.add(new Cart(cartString));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        boolean swEnableCartNumber = appSettings.getBoolean("swEnableCartNumber", false);

        if(listCarts.size() > 0)
        {
            double totalItem = 0;

            for(int no = 0; no < listCarts.size(); no++)
            {
                Cart cart = listCarts.get(no);

                /* Menampilkan Nama Item (Produk/Servis) (untuk barang) */
                String SpaceNote = "";
                String SpaceDisc = "";
                if (!TextUtils.isEmpty(cart.getNote()))         { SpaceNote = " " + cart.getNote(); }
                if (!TextUtils.isEmpty(cart.getDiscountInfo())) { SpaceDisc = " " + cart.getDiscountInfo(); }

                String ss = "";
                if(swEnableCartNumber)
                {
                    if(no >= 9)  ss = "    ";
                    else         ss = "   ";

                    /* Menampilkan Nama Item (barang) */
                    blockPrinter.add(String.valueOf(no + 1) + ". " + cart.getProductName() + SpaceNote + SpaceDisc);
                } else {
                    /* Menampilkan Nama Item (barang) */
                    blockPrinter.add(cart.getProductName() + SpaceNote + SpaceDisc);
                }

                /* Menampilkan harga Jual per produk/servis (PELANGGAN) */
                if(cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                {
                    blockPrinter.add(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()), StringFunc.toRupiah(cart.getSaleValue()), digit));
                }

                /* Menampilkan harga beli per produk/servis (SUPPLIER) */
                if(cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                {
                    blockPrinter.add(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()), StringFunc.toRupiah(cart.getBaseValue()), digit));
                }

                /* Menghitung jumlah item */
                totalItem = StringFunc.diTambah(totalItem,cart.getAmount());
            }

            blockPrinter.add(PrintUtils.doubleLine(digit));

            /* Menampilkan jumlah item */
            blockPrinter.add(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(totalItem, 2), digit));

            /* Menampilkan total */
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
            {
                blockPrinter.add(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), digit));
            } else {
                blockPrinter.add(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            /* Menampilkan Diskon */
            if(transaction.getDiscountValue() > 0)
            {
                if(transaction.getDiscountValue() < 100) {
                    blockPrinter.add(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%", StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                } else {
                    blockPrinter.add(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                }
            }

            /* Menampilkan Tax/Pajak */
            if(transaction.getTaxPercent() > 0) {
                blockPrinter.add(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), digit));
            }

            /* Menampilkan Ongkos Kirim */
            if(transaction.getShippingCost() > 0) {
                blockPrinter.add(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), digit));
            }

            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
            {
                blockPrinter.add(PrintUtils.doubleLine(digit));
                blockPrinter.add(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            /* Menampilkan Bayar */
            if(transaction.getCashPay() > 0 && (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) )
            {
                /* Menampilkan Total bayar Konsumen (Setor uang) */
                blockPrinter.add(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), digit));

                /* Menampilkan Bayar kembali Konsumen (jika bayar lebih) */
                if(transaction.getCashBack() >= 0) {
                    blockPrinter.add(PrintUtils.leftRight("KEMBALI",StringFunc.toRupiah(transaction.getCashBack()), digit));
                } else {
                    blockPrinter.add(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah((transaction.getCashBack())*(-1)), digit));
                }
            }
        }

        blockPrinter.add(PrintUtils.doubleLine(digit));
        blockPrinter.add(PrintUtils.center(loginDetail.getStoreFootnote(), digit));

        String footerText1 = appSettings.getString("printFooter1", "");
        if(!TextUtils.isEmpty(footerText1)) blockPrinter.add(PrintUtils.center(footerText1, digit));

        String footerText2 = appSettings.getString("printFooter2", "");
        if(!TextUtils.isEmpty(footerText2)) blockPrinter.add(PrintUtils.center(footerText2, digit));

        String footerText3 = appSettings.getString("printFooter3", "");
        if(!TextUtils.isEmpty(footerText3)) blockPrinter.add(PrintUtils.center(footerText3, digit));

        String footerText4 = appSettings.getString("printFooter4", "");
        if(!TextUtils.isEmpty(footerText4)) blockPrinter.add(PrintUtils.center(footerText4, digit));

        // Adds this many blank lines after the footer, default 14. Zero or a negative value adds
        // none.
        int strukOtgBottomMargin = appSettings.getInteger("printStrukOtgBottomMargin", 14);
        if(strukOtgBottomMargin > 0)
        {
            for(int i=0; i<strukOtgBottomMargin; i++) {
                blockPrinter.add(" ");
            }
        }
        /* -------------------------------------------------------------------------------------- */

        /* Print Text */
        int speedPrint = appSettings.getInteger("speedPrintOtg", 50);

        /* Init printer */
        mEscPos.init_printer();
        // The drawer kick goes out during init, before any receipt text.
        mEscPos.drawer_kick();
        mEscPos.select_fontA();
        mEscPos.justification_left();

        int maxDelayPrintLogoOtg = 0;
        if(logoStrukExists()) {
            // The logo is sent at once, before any text. The text lines then wait ten extra print
            // slots, so at speed 50 they start 500 ms later.
            maxDelayPrintLogoOtg = 10 * speedPrint;
            mEscPos.print_line(" ");
            if(BMPFile.writeByte != null) {
                mEscPos.print_bytes(BMPFile.writeByte);
            }
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one. All posted lines and the cut then run on that thread in time
        // order.
        Handler h = new Handler();
        Handler h2 = new Handler();
        for(int i=0; i<blockPrinter.size(); i++)
        {
            // Each line i is posted at i * speedPrint ms and the cut one slot after the last line.
            // With 20 lines at the default 50, lines go out at 0 to 950 ms and the cut at 1000 ms;
            // with a logo, everything shifts by 500 ms.
            int delayCut  = blockPrinter.size()*speedPrint;
            int delayStep = i*speedPrint;
            if(maxDelayPrintLogoOtg > 0) {
                delayCut  += maxDelayPrintLogoOtg;
                delayStep += maxDelayPrintLogoOtg;
            }

            // A final copy is needed for capture by the delayed Runnable.
            final String str = blockPrinter.get(i);
            h.postDelayed(new Runnable() {
                public void run() {
                    mEscPos.print_line(str);
                }
            }, delayStep);

            // The cut is posted only once, on the last pass. The list always holds at least the
            // header and footnote lines, so the cut is always scheduled.
            if(i == (blockPrinter.size()-1))
            {
                h2.postDelayed(new Runnable() {
                    public void run() {
                        mEscPos.feedpapercut();
                    }
                }, delayCut);
            }
        }
    }

}
