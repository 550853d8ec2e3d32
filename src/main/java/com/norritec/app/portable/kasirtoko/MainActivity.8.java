package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.norritec.app.portable.kasirtoko.lanprinter.LanPrinterShowMsg;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.io.File;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {

    AppSettings appSettings;
    Context mContext;

    //PRINTING - LAN
    private Printer mPrinter = null;
    String mTargetIP = "TCP:192.168.192.168";
    int mDeviceSeries = 15;
    int mDeviceLang = 0;


    public Bitmap getResizedBitmap(Bitmap image) {
        int maxWidth = 384;

        double w = image.getWidth();
        double h = image.getHeight();

        double x = w / h;

        double targetWidth = image.getWidth();
        double targetHeight = image.getHeight();

        if (targetWidth > maxWidth) {
            targetWidth = maxWidth;
            targetHeight = (double) targetWidth / x;
        }

        return Bitmap.createScaledBitmap(image, (int) targetWidth, (int) targetHeight, true);
    }

    private void downloadDB(final String ipAddress) {
        logoutApp();

        new Confirm(mContext).open("Terima transfer DATABASE?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                String urlImage = "http://" + ipAddress + ":7575/db.zip";
                DownloaderDB downloaderDB =new DownloaderDB(mContext);
                downloaderDB.execute(urlImage);

            }

            @Override
            public void onNo() {
            }
        });
    }

    private void downloadIMG(final String ipAddress) {
        logoutApp();

        new Confirm(mContext).open("Terima transfer data GAMBAR?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                String urlImage = "http://" + ipAddress + ":7575/img.zip";
                DownloaderIMG downloaderIMG =new DownloaderIMG(mContext);
                downloaderIMG.execute(urlImage);

            }

            @Override
            public void onNo() {
            }
        });
    }

    private void logoutApp() {
        AppMessage appMessage = new AppMessage();
        appMessage.setType("APP_CMD");
        appMessage.setName("LOGOUT");
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(appMessage);
    }


    ////////////////////
    //  PRINTING LAN  //
    ////////////////////
    private boolean lanPrintData(String dataText) {
        mTargetIP = appSettings.getString("PRINTER_LAN_TARGET_IP", mTargetIP);
        mDeviceSeries = appSettings.getInteger("PRINTER_LAN_DEVICE_SERIES", mDeviceSeries);
        mDeviceLang = appSettings.getInteger("PRINTER_LAN_DEVICE_LANG", mDeviceLang);

        if (!lanInitializeObject()) {
            return false;
        }

        if (!lanCreateDataText(dataText)) {
            lanFinalizeObject();
            return false;
        }

        if (!lanPrintDo()) {
            lanFinalizeObject();
            return false;
        }

        return true;
    }

    private boolean lanPrintStruk() {
        mTargetIP = appSettings.getString("PRINTER_LAN_TARGET_IP", mTargetIP);
        mDeviceSeries = appSettings.getInteger("PRINTER_LAN_DEVICE_SERIES", mDeviceSeries);
        mDeviceLang = appSettings.getInteger("PRINTER_LAN_DEVICE_LANG", mDeviceLang);

        if (!lanInitializeObject()) {
            return false;
        }

        if (!lanCreateStrukText()) {
            lanFinalizeObject();
            return false;
        }

        if (!lanPrintDo()) {
            lanFinalizeObject();
            return false;
        }

        return true;
    }

    private boolean lanInitializeObject() {
        try {
            mPrinter = new Printer(mDeviceSeries, mDeviceLang, mContext);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "Printer", mContext);
            return false;
        }

        mPrinter.setReceiveEventListener(new ReceiveListener() {
            @Override
            public void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                lanDisconnectPrinter();
                            }
                        }).start();
                    }
                });
            }
        });

        return true;
    }

    private boolean lanCreateDataText(String dataText) {
        StringBuilder textData = new StringBuilder();

        if (mPrinter == null) {
            return false;
        }

        try {
            // Alignment
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);

            //LOGO
            if (isPermissionGranted()) {
                File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
                File imagePath = new File(dir, "logo_struk.png");
                if (imagePath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                    //Scale image
                    bitmap = Bitmap.createScaledBitmap(bitmap, 160, 40, true);
                    mPrinter.addImage(bitmap, 0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            1,
                            0,
                            0,
                            Printer.PARAM_DEFAULT, 2);
                    mPrinter.addFeedLine(1);
                }
            }

            // Print Data
            textData.append(dataText + "\n");
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            // Footer
            mPrinter.addFeedLine(4);

            // Cut
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "", mContext);
            return false;
        }

        return true;
    }

    private boolean lanCreateStrukText() {
        StringBuilder textData = new StringBuilder();
        if (mPrinter == null) {
            return false;
        }

        int printDigit = 32;

        try {
            // ESC p: pulse command sent ahead of the receipt
            byte[] printModeFont = new byte[5];
            printModeFont[0] = 0x1B;
            printModeFont[1] = 0x70;
            printModeFont[2] = 0x30;
            printModeFont[3] = 0x37;
            printModeFont[4] = 0x79;
            mPrinter.addCommand(printModeFont);

            // Alignment
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);

            if (isPermissionGranted()) {
                File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
                File imagePath = new File(dir, "logo_struk.png");
                if (imagePath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                    //Scale image
                    bitmap = Bitmap.createScaledBitmap(bitmap, 160, 40, true);
                    mPrinter.addImage(bitmap, 0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            1,
                            0,
                            0,
                            Printer.PARAM_DEFAULT, 2);
                    mPrinter.addFeedLine(1);
                }
            }

            printDigit = appSettings.getInteger("printDigit", 32);

            LoginDetail loginDetail = new LoginDetail();
            String loginDetailStr = appSettings.getString("login_detail", "false");
            if (!loginDetailStr.equals("false")) {
                loginDetail = new LoginDetail(loginDetailStr);
            }

            Transaction tempTransaction = new Transaction();
            String transactionStr = appSettings.getString("transaction",tempTransaction.getString());
            Transaction transaction = new Transaction(transactionStr);

            String printHeader = appSettings.getString("printHeader1", loginDetail.getStoreName());
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printHeader2", loginDetail.getStoreAddress());
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printHeader3", loginDetail.getStorePhone());
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printHeader4", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            textData.append(PrintUtils.leftRight("ID", transaction.getUxid(), printDigit) + "\n");
            textData.append(PrintUtils.leftRight("NOMOR", transaction.getNumber(), printDigit) + "\n");

            textData.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()) , printDigit) + "\n");
            textData.append(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), printDigit) + "\n");
            if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
                textData.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), printDigit) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getSupplierRealname())) {
                textData.append(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), printDigit) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getShippingCode())) {
                textData.append(PrintUtils.leftRight("Resi", transaction.getShippingCode(), printDigit) + "\n");
            }
            textData.append(PrintUtils.doubleLine(printDigit) + "\n");

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            //CARTS
            LinkedList<Cart> cartList = new LinkedList<>();
            try {
                String cartJsonString = appSettings.getString("carts", "[]");
                JSONArray jsonArray = new JSONArray(cartJsonString);
                cartList.clear();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String cartString = jsonArray.getString(i);
                        Cart cart = new Cart(cartString);
                        cartList.add(cart);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            boolean swEnableCartNumber = appSettings.getBoolean("swEnableCartNumber", false);
            if (cartList.size() > 0) {
                double qtyTotal = 0;
                for (int i = 0; i < cartList.size(); i++) {
                    Cart cart = cartList.get(i);
                    String note = "";
                    String discInfo = "";
                    String number = "";
                    if (!TextUtils.isEmpty(cart.getNote())) {
                        note = " " + cart.getNote();
                    }
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) {
                        discInfo = " " + cart.getDiscountInfo();
                    }

                    if (swEnableCartNumber) {
                        number = "   ";
                        if (i >= 9) {
                            number = "    ";
                        }
                        textData.append(PrintUtils.left(String.valueOf(i + 1) + ". " + cart.getProductName() + note + discInfo, printDigit) + "\n");


                    } else {
                        textData.append(PrintUtils.left(cart.getProductName() + note + discInfo, printDigit) + "\n");
                    }

                    if (cart.getType().equals("SELL") || (cart.getType().equals("RSELL"))) {
                        String text = number + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice());

                        textData.append(PrintUtils.leftRight(text, StringFunc.toRupiah(cart.getSaleValue()), printDigit) + "\n");

                    }

                    if (cart.getType().equals("BUY") || (cart.getType().equals("RBUY"))) {
                        String text = number + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice());

                        textData.append(PrintUtils.leftRight(text, StringFunc.toRupiah(cart.getBaseValue()), printDigit) + "\n");
                    }

                    qtyTotal = StringFunc.diTambah(qtyTotal, cart.getAmount());

                    mPrinter.addText(textData.toString());
                    textData.delete(0, textData.length());

                }
                textData.append(PrintUtils.doubleLine(printDigit) + "\n");

                textData.append(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(qtyTotal, 2), printDigit) + "\n");


                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    textData.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), printDigit) + "\n");
                } else {
                    textData.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), printDigit) + "\n");
                }

                if (transaction.getDiscountValue() > 0) {
                    if(transaction.getDiscountValue() < 100) {
                        textData.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue())+"%", StringFunc.toRupiah(transaction.getDiscountPrice()), printDigit) + "\n");
                    } else {
                        textData.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), printDigit) + "\n");

                    }

                }

                if (transaction.getTaxPercent() > 0) {
                    textData.append(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), printDigit) + "\n");
                }

                if (transaction.getShippingCost() > 0) {
                    textData.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), printDigit) + "\n");
                }

                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    textData.append(PrintUtils.doubleLine(printDigit) + "\n");
                    textData.append(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), printDigit) + "\n");
                }

                if (transaction.getCashPay() > 0) {
                    if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) {

                        textData.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), printDigit) + "\n");

                        if (transaction.getCashBack() >= 0) {
                            textData.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), printDigit) + "\n");
                        } else {
                            textData.append(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah(-1 * transaction.getCashBack()), printDigit) + "\n");
                        }
                    }
                }
            }

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            textData.append(PrintUtils.doubleLine(printDigit) + "\n");
            textData.append(PrintUtils.center(loginDetail.getStoreFootnote(), printDigit) + "\n");

            printHeader = appSettings.getString("printFooter1", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printFooter2", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printFooter3", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printFooter4", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            textData.append(PrintUtils.center(" ", printDigit) + "\n");
            textData.append(PrintUtils.center(" ", printDigit) + "\n");

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            // Cut
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "", mContext);
            return false;
        }

        return true;
    }


    private boolean lanPrintDo() {
        if (mPrinter == null) {
            return false;
        }

        if (!lanConnectPrinter()) {
            return false;
        }

        PrinterStatusInfo status = mPrinter.getStatus();

        if (!lanIsPrintable(status)) {
            LanPrinterShowMsg.showMsg(lanMakeErrorMessage(status), mContext);
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        try {
            mPrinter.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "sendData", mContext);
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        return true;
    }

    private void lanFinalizeObject() {
        if (mPrinter == null) {
            return;
        }

        mPrinter.clearCommandBuffer();
        mPrinter.setReceiveEventListener(null);
        mPrinter = null;
    }

    private boolean lanConnectPrinter() {
        if (mPrinter == null) {
            return false;
        }

        try {
            mPrinter.connect(mTargetIP, Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "connect", mContext);
            return false;
        }

        boolean isBeginTransaction = false;

        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "beginTransaction", mContext);
            isBeginTransaction = false;
        }

        if (!isBeginTransaction) {
            try {
                mPrinter.disconnect();
            } catch (Epos2Exception e) {
                return false;
            }
        }

        return true;
    }

    private void lanDisconnectPrinter() {
        if (mPrinter == null) {
            return;
        }

        try {
            mPrinter.endTransaction();
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    LanPrinterShowMsg.showException(e, "endTransaction", mContext);
                }
            });
        }

        try {
            mPrinter.disconnect();
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    LanPrinterShowMsg.showException(e, "disconnect", mContext);
                }
            });
        }

        lanFinalizeObject();
    }

    private boolean lanIsPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }


}
