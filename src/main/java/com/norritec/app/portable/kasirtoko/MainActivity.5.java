package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;
import com.norritec.app.portable.kasirtoko.bluebamboo.util.BlueBambooPrinter;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity{
    boolean isKTPrinterReady = false;
    /**
     * The standard Bluetooth Serial Port Profile UUID, which the printer's RFCOMM channel is
     * looked up by.
     */
    private static final UUID SPP_UUID_KT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice mBluetoothKTDevice = null;
    private BluetoothSocket mBluetoothKTSocket = null;
    private BluetoothAdapter mBluetoothKTAdapter = null;
    AppSettings appSettings;
    Context mContext;

    /**
     * Resets readiness first, so a failed or skipped attempt always leaves isKTPrinterReady false.
     * With no saved printerAddress it does nothing more.
     */
    private void connectKTPrinter() {
        isKTPrinterReady = false;
        if(mBluetoothKTAdapter == null)
            mBluetoothKTAdapter = BluetoothAdapter.getDefaultAdapter();

        //ADDRESS
        String printerAddress = this.appSettings.getString("printerAddress", "");

        //CONNECT PRINTER
        if(!TextUtils.isEmpty(printerAddress)){
            if(!mBluetoothKTAdapter.isEnabled()) mBluetoothKTAdapter.enable();

            try {
                mBluetoothKTDevice = mBluetoothKTAdapter.getRemoteDevice(printerAddress);
                                mBluetoothKTSocket = mBluetoothKTDevice.createRfcommSocketToServiceRecord(SPP_UUID_KT);
                // Blocks until the link is up or fails. The flag becomes true only after this
                // returns without an IOException.
                mBluetoothKTSocket.connect();
                isKTPrinterReady = true;
            } catch (IOException e) {
                isKTPrinterReady = false;
                e.printStackTrace();
            }
        }
    }

    private byte[] toByte(String text){
        return BlueBambooPrinter.printfont(text, (byte) 1, (byte) 0x30, (byte) 26, (byte) 0);
    }

    /**
     * Builds a plain-text receipt from the saved login details, transaction and cart, then offers
     * it through a share chooser. Nothing is shared when the cart list is empty or its first entry
     * cannot be parsed.
     */
    public void transactionShare(){
        int charLength = this.appSettings.getInteger("printDigit", 32);
        LoginDetail loginDetail = new LoginDetail();
        String loginDetailStr = this.appSettings.getString("login_detail", "false");
        // "false" marks a missing login, in which case the default LoginDetail supplies the store
        // header fields.
        if(!loginDetailStr.equals("false")) loginDetail = new LoginDetail(loginDetailStr);
        String storeName = loginDetail.getStoreName();
        String storeAddress = loginDetail.getStoreAddress();
        String storePhone = loginDetail.getStorePhone();

        Transaction transaction = new Transaction();
        // A missing "transaction" key falls back to a freshly serialized Transaction, so a blank
        // one is parsed rather than null.
        String trxString = this.appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(trxString);

        //HEADER
        String printStr = PrintUtils.center(storeName, charLength) + "\n";
        printStr+= PrintUtils.center(storeAddress, charLength) + "\n";
        printStr+= PrintUtils.center(storePhone, charLength) + "\n";
        printStr+= PrintUtils.leftRight("NOMOR", transaction.getNumber(), charLength) + "\n";

        //SHIPPING CODE
        if(!TextUtils.isEmpty(transaction.getShippingCode()))
            printStr+= PrintUtils.leftRight("Resi", transaction.getShippingCode(), charLength) + "\n";



        printStr+= PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), charLength) + "\n";

        //CUSTOMER
        if(!TextUtils.isEmpty(transaction.getCustomerRealname()))
            printStr+= PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), charLength) + "\n";

        //SUPPLIER
        if(!TextUtils.isEmpty(transaction.getSupplierRealname()))
            printStr+= PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), charLength) + "\n";



        printStr+= PrintUtils.doubleLine(charLength) + "\n";

        LinkedList<Cart> orders = new LinkedList<>();
        // Carts are added one by one, so a JSONException partway through keeps the carts parsed
        // before the bad entry.
        try {
            String cartsString = this.appSettings.getString("carts", "[]");
            JSONArray cartsJson = new JSONArray(cartsString);
            orders.clear();
            if(cartsJson.length() > 0){
                for (int cc = 0; cc < cartsJson.length(); cc++){
                    String cartStr = cartsJson.getString(cc);
                    Cart cart = new Cart(cartStr);
                    orders.add(cart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean isEnableNoItems = this.appSettings.getBoolean("swEnableCartNumber", false);

        //CARTS
        if(orders.size() > 0){
            double items = 0;
            for (int cc = 0; cc < orders.size(); cc++){
                Cart cart = orders.get(cc);
                String cartNote = "";
                String cartDiscount = "";
                if(!TextUtils.isEmpty(cart.getNote())) cartNote = " " + cart.getNote();
                if(!TextUtils.isEmpty(cart.getDiscountInfo())) cartDiscount = " " + cart.getDiscountInfo();
                String extraStrSpace = "";
                if(isEnableNoItems){
                    // The indent matches the width of the "N. " prefix so quantity lines sit under
                    // the product name. For example, item 9 gives "9. " (3 chars) and item 10
                    // gives "10. " (4 chars).
                    if(cc >= 9)
                        extraStrSpace = "    ";
                    else
                        extraStrSpace = "   ";

                    printStr+= String.valueOf(cc + 1) + ". " + cart.getProductName() + cartNote + cartDiscount + "\n";
                }else{
                    printStr+= cart.getProductName() + cartNote + cartDiscount + "\n";
                }
                // Sales and sale returns are priced at the sale price, purchases and purchase
                // returns at the base price. Any other type gets no price line.
                if((cart.getType().equals("SELL") || cart.getType().equals("RSELL"))){
                    printStr+= PrintUtils.leftRight(extraStrSpace + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()), StringFunc.toRupiah(cart.getSaleValue()), charLength) + "\n";
                }
                if((cart.getType().equals("BUY") || cart.getType().equals("RBUY")))
                    printStr+= PrintUtils.leftRight(extraStrSpace + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()), StringFunc.toRupiah(cart.getBaseValue()), charLength) + "\n";

                // This sums quantities, not lines: 2.5 kg plus 3 pcs prints ITEM 5,5.
                items = StringFunc.diTambah(items, cart.getAmount());
            }

            //FOOTER ITEMS
            printStr+= PrintUtils.doubleLine(charLength) + "\n";
            printStr+= PrintUtils.leftRight("ITEM", StringFunc.toStrIND(items, 2), charLength) + "\n";
            // The pre-adjustment value is printed only when a discount, tax or shipping changes
            // it. Otherwise a single TOTAL line shows getTotal().
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                printStr+= PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), charLength) + "\n";
                if(transaction.getDiscountValue() > 0)
                    printStr += (transaction.getDiscountValue() < 100 ? PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%", StringFunc.toRupiah(transaction.getDiscountPrice()), charLength) : PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), charLength)) + "\n";
                if(transaction.getTaxPercent() > 0)
                    printStr += PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), charLength) + "\n";
                if(transaction.getShippingCost() > 0)
                    printStr += PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), charLength) + "\n";
            }


            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                printStr += PrintUtils.doubleLine(charLength) + "\n";
                printStr += PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), charLength) + "\n";
            }else{
                printStr += PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), charLength) + "\n";
            }


            // Cash paid and change appear only for plain SELL or BUY with positive cash paid and
            // positive change.
            if(transaction.getCashPay() > 0 && (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) && transaction.getCashBack() > 0){
                printStr+= PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), charLength) + "\n";
                //CASHBACK or MINCAP
                if(transaction.getCashBack() >= 0)
                    printStr+= PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), charLength) + "\n";
                else
                    printStr+= PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah(transaction.getCashBack()), charLength) + "\n";
            }


            printStr+= PrintUtils.doubleLine(charLength) + "\n";


            //FOOTER
            printStr+= PrintUtils.center(" ", charLength) + "\n";

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "NOTA");
            sendIntent.putExtra(Intent.EXTRA_TEXT, printStr);
            mContext.startActivity(Intent.createChooser(sendIntent, "SHARE"));
        }



    }

    /**
     * Writes TRANSAKSI_<number>.xls under KasirToko/excel; for example, number T001 gives
     * TRANSAKSI_T001.xls. The file is then opened in a viewer if the save succeeds.
     */
    private void transactionExcel(){
        Transaction transaction = new Transaction();
        String trxString = this.appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(trxString);

        String filename = "TRANSAKSI_" + transaction.getNumber() + ".xls";

        AppDir appDir = new AppDir("KasirToko");
        // mkdir creates a single level, so the root must exist before the excel folder is made.
        if(!appDir.rootDir().exists()) appDir.rootDir().mkdir();
        if(!appDir.dir("excel").exists()) appDir.dir("excel").mkdir();

        File path = appDir.dir("excel");
        File file = new File(path, filename);

        if (transactionSaveExcel(file)) {
            Toast.makeText(mContext, "File excel telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            if (Build.VERSION.SDK_INT >= 26) {
                // This authority must match the FileProvider declared for the app, or
                // getUriForFile throws.
                String authority = mContext.getApplicationContext().getPackageName() + ".provider";
                Uri uri = FileProvider.getUriForFile(mContext, authority, file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(0x04000000);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                // With no spreadsheet viewer installed, the exception is ignored. The file stays
                // saved and the toast has already shown its path.
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }else{
                Uri uri = Uri.fromFile(file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(0x04000000);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }

        }
    }

    /**
     * Saves the same spreadsheet, then offers an email with it attached, addressed to the
     * transaction's shipping email.
     */
    private void transactionEmailExcel(){
        Transaction transaction = new Transaction();
        String trxString = this.appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(trxString);

        String filename = "TRANSAKSI_" + transaction.getNumber() + ".xls";

        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists()) appDir.rootDir().mkdir();
        if(!appDir.dir("excel").exists()) appDir.dir("excel").mkdir();

        File path = appDir.dir("excel");
        File file = new File(path, filename);

        if (transactionSaveExcel(file)) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            // A single recipient; EXTRA_EMAIL expects an array.
            String to[] = {transaction.getShippingEmail()};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TRANSAKSI_" + transaction.getNumber());
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Detail transaksi ada pada attachment");
            startActivity(Intent.createChooser(emailIntent, "Kirim email..."));
        }
    }


}
