/*
 * Android screen for configuring a network receipt printer and printing a sample receipt on it
 * through the ePOS2 Printer API. onCreate loads the saved target, model and language from
 * AppSettings into the fields, and every later edit writes back to AppSettings at once. The sample
 * button runs one sequence over the shared mPrinter: initializeObject creates it,
 * createReceiptData queues commands into its buffer, and printData connects, checks status and
 * sends. When sending starts, the button stays disabled until onPtrReceive reports the result and
 * disconnectPrinter tears the printer down on a worker thread. Any earlier failure drops the
 * printer with finalizeObject and re-enables the button at once.
 */
package com.norritec.app.portable.kasirtoko.lanprinter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.Log;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as its own click listener for the two buttons and as the ePOS2 ReceiveListener, so print
 * results come back to onPtrReceive.
 */
public class LanPrinterSetActivity extends Activity implements View.OnClickListener, ReceiveListener {

    /**
     * Set to this activity in onCreate and passed to every helper that needs a Context.
     */
    private Context mContext = null;
    private EditText mEditTarget = null;
    private Spinner mSpnSeries = null;
    private Spinner mSpnLang = null;
    /**
     * Holds the Printer only for one print attempt: created in initializeObject and set back to
     * null by finalizeObject, so it is null whenever no print is in progress.
     */
    private Printer mPrinter = null;
    /**
     * Built-in fallback target used only when PRINTER_LAN_TARGET_IP has never been saved;
     * afterwards it mirrors the edit box or the discovery result.
     */
    String mTargetIP = "TCP:192.168.192.168";
    /**
     * Spinner position and model constant are stored separately, though the lists below give each
     * item a constant equal to its position, so both defaults of 15 point at the
     * printerseries_u220 entry.
     */
    int mSpnDeviceSeries = 15;
    int mDeviceSeries = 15;
    int mSpnDeviceLang = 0;
    int mDeviceLang = 0;
    /**
     * Backing store for every setting read and written here; each listener saves immediately, so
     * there is no separate save step.
     */
    AppSettings appSettings;

    private static final int PERMISSION_REQUEST_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 102;
    private static final int PERMISSION_REQUEST_CONTACTS = 103;
    private static final int PERMISSION_REQUEST_LOCATION = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lan_printer_set_activit);

        mContext = this;

        // Reads the stored values before any view is built, so the spinners and edit box below
        // start from the saved state.
        appSettings = new AppSettings(mContext);
        mTargetIP = appSettings.getString("PRINTER_LAN_TARGET_IP", mTargetIP);
        mSpnDeviceSeries = appSettings.getInteger("PRINTER_LAN_SPN_DEVICE_SERIES", mSpnDeviceSeries);
        mDeviceSeries = appSettings.getInteger("PRINTER_LAN_DEVICE_SERIES", mDeviceSeries);
        mSpnDeviceLang = appSettings.getInteger("PRINTER_LAN_SPN_DEVICE_LANG", mSpnDeviceLang);
        mDeviceLang = appSettings.getInteger("PRINTER_LAN_DEVICE_LANG", mDeviceLang);

        Switch swEnableLanPrinter = (Switch) findViewById(R.id.swEnableLanPrinter);
        // The switch only records its state under swEnableLanPrinter; nothing in this class reads
        // that flag back.
        swEnableLanPrinter.setChecked(appSettings.getBoolean("swEnableLanPrinter", false));
        swEnableLanPrinter.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean isChecked) {
                appSettings.saveBoolean("swEnableLanPrinter", isChecked);
            }
        });

        // Both buttons share this activity's onClick, which tells them apart by view id.
        int[] ids = {
                R.id.btnDiscovery,
                R.id.btnSampleReceipt
        };
        for (int i = 0; i < ids.length; i++) {
            Button btn = (Button) findViewById(ids[i]);
            btn.setOnClickListener(this);
        }

        mSpnSeries = (Spinner) findViewById(R.id.spnModel);
        final ArrayAdapter<LanPrinterSpnModelsItem> seriesAdapter = new ArrayAdapter<LanPrinterSpnModelsItem>(this, android.R.layout.simple_spinner_item);
        seriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The second argument is the value handed to the Printer constructor as the series, so
        // item order and constants must stay in step with the default of 15 above.
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_m10), 0));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_m30), 1));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_p20), 2));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_p60), 3));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_p60ii), 4));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_p80), 5));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t20), 6));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t60), 7));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t70), 8));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t81), 9));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t82), 10));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t83), 11));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t88), 12));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t90), 13));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_t90kp), 14));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_u220), 15));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_u330), 16));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_l90), 17));
        seriesAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.printerseries_h6000), 18));
        mSpnSeries.setAdapter(seriesAdapter);
        // Restores the saved position; if a stored position were beyond the 19 entries, the
        // spinner would not receive a valid index.
        mSpnSeries.setSelection(mSpnDeviceSeries);
        mSpnSeries.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves both the position (for restoring the spinner) and the constant (for
                // building the Printer), keeping the two stored keys consistent on every
                // selection.
                LanPrinterSpnModelsItem item = ((LanPrinterSpnModelsItem)seriesAdapter.getItem(position));
                mDeviceSeries = item.getModelConstant();
                appSettings.saveInteger("PRINTER_LAN_SPN_DEVICE_SERIES", position);
                appSettings.saveInteger("PRINTER_LAN_DEVICE_SERIES", mDeviceSeries);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The language list follows the same pattern as the series list, with constants 0 to 6
        // equal to their positions.
        mSpnLang = (Spinner) findViewById(R.id.spnLang);
        final ArrayAdapter<LanPrinterSpnModelsItem> langAdapter = new ArrayAdapter<LanPrinterSpnModelsItem>(this, android.R.layout.simple_spinner_item);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_ank), 0));
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_japanese), 1));
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_chinese), 2));
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_taiwan), 3));
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_korean), 4));
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_thai), 5));
        langAdapter.add(new LanPrinterSpnModelsItem(getString(R.string.lang_southasia), 6));
        mSpnLang.setAdapter(langAdapter);
        // The initial selection is taken from mDeviceLang; with constants equal to positions, this
        // lands on the same entry as the stored position.
        mSpnLang.setSelection(mDeviceLang);
        mSpnLang.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LanPrinterSpnModelsItem item = ((LanPrinterSpnModelsItem)langAdapter.getItem(position));
                mDeviceLang = item.getModelConstant();
                appSettings.saveInteger("PRINTER_LAN_SPN_DEVICE_LANG", position);
                appSettings.saveInteger("PRINTER_LAN_DEVICE_LANG", mDeviceLang);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        try {
            // Configures SDK logging once per screen; a failure is only shown to the user and does
            // not stop the screen from loading.
            Log.setLogSettings(mContext, 0, 1, null, 0, 1, 0);
        }
        catch (Exception e) {
            LanPrinterShowMsg.showException(e, "setLogSettings", mContext);
        }

        mEditTarget = (EditText) findViewById(R.id.edtTarget);
        mEditTarget.setText(mTargetIP);
        // Only afterTextChanged does work: each keystroke saves the trimmed text, so the stored
        // target always follows the box without a confirm step.
        mEditTarget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                mTargetIP = mEditTarget.getText().toString().trim();
                appSettings.saveString("PRINTER_LAN_TARGET_IP", mTargetIP);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String target = null;

        if (data != null && resultCode == RESULT_OK) {
            target = data.getStringExtra(getString(R.string.title_target));
            if (target != null) {
                EditText edtTarget = (EditText) findViewById(R.id.edtTarget);
                // setText also fires the watcher above, which saves the trimmed text; the next two
                // lines then set and save the target exactly as returned.
                edtTarget.setText(target);

                mTargetIP = target;
                appSettings.saveString("PRINTER_LAN_TARGET_IP", mTargetIP);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSampleReceipt:
                // The button is disabled before printing so a second tap cannot start a parallel
                // job on the shared mPrinter; a false result re-enables it here, otherwise
                // onPtrReceive does.
                updateButtonState(false);

                if (!runPrintReceiptSequence()) {
                    updateButtonState(true);
                }
                break;
            case R.id.btnDiscovery:
                // Opens discovery for a result; the chosen target comes back through
                // onActivityResult.
                Intent intent = new Intent(this, LanPrinterDiscoveryActivity.class);
                startActivityForResult(intent, 0);
                break;
        }
    }

    /**
     * Runs the three steps in order and stops at the first failure; a true result means data was
     * sent and cleanup is left to onPtrReceive.
     */
    private boolean runPrintReceiptSequence() {
        if (!initializeObject()) {
            return false;
        }

        // On a failed build the half-filled buffer is cleared and the printer dropped so the next
        // attempt starts from a fresh object.
        if (!createReceiptData()) {
            finalizeObject();
            return false;
        }

        // printData has already disconnected on its own failures, so only the object is released
        // here.
        if (!printData()) {
            finalizeObject();
            return false;
        }

        return true;
    }

    /**
     * Fills the printer's command buffer with a fixed sample sale, formatted with the same store
     * headers, footers and width settings as a real receipt; nothing is sent until printData.
     */
    private boolean createReceiptData() {
        StringBuilder textData = new StringBuilder();
        Printer printer = mPrinter;
        if (printer == null) {
            return false;
        }

        try {

            // The raw drawerPulse bytes are queued first, ahead of alignment and all text.
            byte[] drawerPulse = {0x1b, 0x70, 0x30, 0x37, 0x79};
            printer.addCommand(drawerPulse);

            printer.addTextAlign(Printer.ALIGN_CENTER);

            // The logo is printed only when isPermissionGranted passes and
            // KasirToko/logo_struk.png exists under external storage; otherwise the receipt starts
            // straight with the headers.
            if(isPermissionGranted()) {
                File sd = new File( Environment.getExternalStorageDirectory(), "KasirToko");
                File image = new File(sd, "logo_struk.png");
                if(image.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    // Scales to a fixed 160 by 40 pixels whatever the source size, so a logo with
                    // a different aspect ratio is stretched.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 160, 40, true);

                    printer.addImage(bitmap,0,0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            1,
                            0,
                            0,
                            Printer.PARAM_DEFAULT,
                            2);
                    printer.addFeedLine(1);
                }
            }

            // printDigit, default 32, is the width argument passed to every PrintUtils call, so
            // all padding and rules follow this one setting.
            int printDigit = appSettings.getInteger("printDigit", 32);

            LoginDetail ld = new LoginDetail();
            // A stored value of "false" means no login detail, in which case the empty LoginDetail
            // supplies header fallbacks and the footnote.
            String storedLoginDetail = appSettings.getString("login_detail", "false");
            if (!storedLoginDetail.equals("false")) {
                ld = new LoginDetail(storedLoginDetail);
            }

            Transaction tmTrans = new Transaction();

            tmTrans.setNumber("0001");

            // Headers 1 to 3 fall back to the store name, address and phone only when the setting
            // is absent; a header saved as empty is skipped entirely.
            String printHeader1 = appSettings.getString("printHeader1", ld.getStoreName());
            if(!TextUtils.isEmpty(printHeader1))
                textData.append(PrintUtils.center(printHeader1, printDigit) + "\n");

            String printHeader2 = appSettings.getString("printHeader2", ld.getStoreAddress());
            if(!TextUtils.isEmpty(printHeader2))
                textData.append(PrintUtils.center(printHeader2, printDigit) + "\n");

            String printHeader3 = appSettings.getString("printHeader3", ld.getStorePhone());
            if(!TextUtils.isEmpty(printHeader3))
                textData.append(PrintUtils.center(printHeader3, printDigit) + "\n");

            String printHeader4 = appSettings.getString("printHeader4", "");
            if(!TextUtils.isEmpty(printHeader4))
                textData.append(PrintUtils.center(printHeader4, printDigit) + "\n");

            // Each section is flushed to the printer with addText and the builder emptied, so text
            // is queued in the order it appears on paper.
            printer.addText(textData.toString());
            textData.delete(0, textData.length());

            printer.addFeedLine(1);

            // ID and date come from whatever the new Transaction holds; only the number is set, to
            // 0001.
            textData.append(PrintUtils.leftRight("ID", tmTrans.getUxid(), printDigit) + "\n");
            textData.append(PrintUtils.leftRight("NOMOR", tmTrans.getNumber(), printDigit) + "\n");
            textData.append(PrintUtils.leftRight("Tanggal",  TimeFunc.getDateTime(tmTrans.getTimestamp()), printDigit) + "\n");
            textData.append(PrintUtils.doubleLine(printDigit) + "\n");

            printer.addText(textData.toString());
            textData.delete(0, textData.length());

            // One hard-coded line, 2 pcs at 80000 each, gives a sale value of 160000, matching the
            // total, 200000 cash and 40000 change set below.
            List<Cart> tmItems = new LinkedList<>();

            Cart tmItem1 = new Cart();
            tmItem1.setType("SELL");
            tmItem1.setProductUxid("32534654");
            tmItem1.setProductName("Baju Batik Pria XL");
            tmItem1.setProductCode("BBPXL");
            tmItem1.setProductBasePrice(80000);
            tmItem1.setProductSalePrice(80000);
            tmItem1.setProductType("BARANG");
            tmItem1.setProductUnit("pcs");
            tmItem1.setAmount(2);
            tmItem1.setBaseValue(160000);
            tmItem1.setSaleValue(160000);
            tmItems.add(tmItem1);

            tmTrans.setTotal(160000);
            tmTrans.setCashPay(200000);
            tmTrans.setCashBack(40000);
            tmTrans.setType("SELL");

            // When cart numbering is on, each item is prefixed with its 1-based index; for
            // example, index 0 prints "1. Baju Batik Pria XL".
            boolean enableCartNumberPrint = appSettings.getBoolean("swEnableCartNumber", false);

            if(tmItems.size() > 0) {

                double itemAmount = 0;
                for (int index=0; index < tmItems.size(); index++) {

                    Cart tmCart = tmItems.get(index);

                    String productNote = "";
                    if (!TextUtils.isEmpty(tmCart.getNote())) productNote = " " + tmCart.getNote();

                    String productDiscount = "";
                    if (!TextUtils.isEmpty(tmCart.getDiscountInfo())) productDiscount = " " + tmCart.getDiscountInfo();

                    // The spacer length matches the prefix: "9. " is three characters for index 8
                    // and "10. " is four for index 9; from index 99 on the prefix grows to five
                    // while the spacer stays at four.
                    String spacer = "";

                    if(enableCartNumberPrint) {

                        // indent the detail line past the item number
                        if(index>=9){
                            spacer = "    ";
                        } else {
                            spacer = "   ";
                        }

                        textData.append(PrintUtils.left(String.valueOf(index+1) + ". " + tmCart.getProductName() + productNote + productDiscount, printDigit) + "\n");
                    } else {
                        textData.append(PrintUtils.left(tmCart.getProductName() + productNote + productDiscount, printDigit) + "\n");
                    }

                    // The second line per item shows quantity, unit and unit price on the left and
                    // the line value on the right, for example 2 pcs X 80000 against 160000 in the
                    // formats of toStrIND and toRupiah.
                    textData.append(PrintUtils.leftRight(spacer +
                                    StringFunc.toStrIND(tmCart.getAmount(),2) + " " + tmCart.getProductUnit() +
                                    " X " + StringFunc.toRupiah(tmCart.getProductSalePrice()),
                            StringFunc.toRupiah(tmCart.getSaleValue()), printDigit) + "\n");

                    // Accumulates quantities across all items for the ITEM line; the sample's
                    // single item contributes 2.
                    itemAmount = StringFunc.diTambah(itemAmount,tmCart.getAmount());
                    printer.addText(textData.toString());
                    textData.delete(0, textData.length());
                }

                textData.append(PrintUtils.doubleLine(printDigit) + "\n");

                textData.append(PrintUtils.leftRight("ITEM",StringFunc.toStrIND(itemAmount,2), printDigit ) + "\n");

                // With tax, shipping or discount present, TOTAL shows getValue() and a later
                // JUMLAH TOTAL line shows getTotal(); otherwise TOTAL shows getTotal() directly
                // and no JUMLAH TOTAL line is printed.
                if(tmTrans.getTaxPercent() > 0 || tmTrans.getShippingCost() > 0 || tmTrans.getDiscountValue() > 0)
                    textData.append(PrintUtils.leftRight("TOTAL",StringFunc.toRupiah(tmTrans.getValue()), printDigit) + "\n");
                else
                    textData.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(tmTrans.getTotal()), printDigit) + "\n");

                // A discount value under 100 is labelled as a percentage, for example 10 prints
                // "DISKON 10%"; 100 or more prints a plain "DISKON"; both show getDiscountPrice().
                if(tmTrans.getDiscountValue() > 0) {
                    if(tmTrans.getDiscountValue() < 100) {
                        textData.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(tmTrans.getDiscountValue()) + "%",
                                StringFunc.toRupiah(tmTrans.getDiscountPrice()), printDigit) + "\n");
                    } else {
                        textData.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(tmTrans.getDiscountPrice()), printDigit) + "\n");
                    }
                }

                if(tmTrans.getTaxPercent() > 0) {
                    textData.append(PrintUtils.leftRight("PAJAK",
                            StringFunc.toRupiah(tmTrans.getTaxValue()), printDigit) + "\n");
                }

                if(tmTrans.getShippingCost() > 0) {
                    textData.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(tmTrans.getShippingCost()), printDigit) + "\n");
                }

                if(tmTrans.getTaxPercent() > 0 || tmTrans.getShippingCost() > 0 || tmTrans.getDiscountValue()> 0) {
                    textData.append(PrintUtils.doubleLine(printDigit) + "\n");
                    textData.append(PrintUtils.leftRight("JUMLAH TOTAL",StringFunc.toRupiah(tmTrans.getTotal()), printDigit) + "\n");
                }

                // Cash lines appear only for a positive payment; a negative cash back prints as
                // KEKURANGAN with its sign flipped, for example -5000 shows 5000, while the
                // sample's 40000 prints as KEMBALI.
                if(tmTrans.getCashPay() > 0) {
                    textData.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(tmTrans.getCashPay()), printDigit) + "\n");

                    if(tmTrans.getCashBack() >= 0)
                        textData.append(PrintUtils.leftRight("KEMBALI",StringFunc.toRupiah(tmTrans.getCashBack()), printDigit) + "\n");
                    else
                        textData.append(PrintUtils.leftRight("KEKURANGAN",StringFunc.toRupiah(tmTrans.getCashBack() * -1), printDigit) + "\n");
                }
            }

            printer.addText(textData.toString());
            textData.delete(0, textData.length());

            textData.append(PrintUtils.doubleLine(printDigit) + "\n");

            // The store footnote is centered unconditionally, unlike the four footers, which are
            // skipped when empty.
            textData.append(PrintUtils.center(ld.getStoreFootnote(), printDigit) + "\n");
            String printFooter1 = appSettings.getString("printFooter1", "");
            if(!TextUtils.isEmpty(printFooter1))
                textData.append(PrintUtils.center(printFooter1, printDigit) + "\n");

            String printFooter2 = appSettings.getString("printFooter2", "");
            if(!TextUtils.isEmpty(printFooter2))
                textData.append(PrintUtils.center(printFooter2, printDigit) + "\n");

            String printFooter3 = appSettings.getString("printFooter3", "");
            if(!TextUtils.isEmpty(printFooter3))
                textData.append(PrintUtils.center(printFooter3, printDigit) + "\n");

            String printFooter4 = appSettings.getString("printFooter4", "");
            if(!TextUtils.isEmpty(printFooter4))
                textData.append(PrintUtils.center(printFooter4, printDigit) + "\n");

            // Two blank centered lines add paper before the cut.
            textData.append(PrintUtils.center(" ", printDigit) + "\n");
            textData.append(PrintUtils.center(" ", printDigit) + "\n");

            printer.addText(textData.toString());
            textData.delete(0, textData.length());

            // Ends the buffer with a feed and cut, so the sample always finishes as a separate
            // slip.
            printer.addCut(Printer.CUT_FEED);
        }
        catch (Exception e) {
            // Any exception while building stops the build and reports failure, so
            // runPrintReceiptSequence clears the partly queued commands.
            LanPrinterShowMsg.showException(e, "", mContext);
            return false;
        }

        return true;
    }

    /**
     * Connects, then checks the returned status before sending; on every failure path after
     * connecting it disconnects itself, leaving only object release to the caller.
     */
    private boolean printData() {
        Printer printer = mPrinter;
        if (printer == null) {
            return false;
        }

        if (!connectPrinter()) {
            return false;
        }

        // The status read here feeds both the warnings box and the printable check below.
        PrinterStatusInfo status = printer.getStatus();

        dispPrinterWarnings(status);

        // When not printable, the message built by makeErrorMessage lists every matched condition,
        // and disconnect errors are ignored because the attempt has already failed.
        if (!isPrintable(status)) {
            LanPrinterShowMsg.showMsg(makeErrorMessage(status), mContext);
            try {
                printer.disconnect();
            }
            catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        try {
            // A successful call only hands the buffer over; the outcome is reported later through
            // onPtrReceive, which also owns the disconnect.
            printer.sendData(Printer.PARAM_DEFAULT);
        }
        catch (Exception e) {
            LanPrinterShowMsg.showException(e, "sendData", mContext);
            try {
                printer.disconnect();
            }
            catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        return true;
    }

    /**
     * Builds a new Printer from the current series and language, so changes in the spinners apply
     * from the next print onward.
     */
    private boolean initializeObject() {
        try {
            mPrinter = new Printer(mDeviceSeries, mDeviceLang, mContext);
        }
        catch (Exception e) {
            LanPrinterShowMsg.showException(e, "Printer", mContext);
            return false;
        }

        // Registering this activity routes the job result to onPtrReceive; finalizeObject removes
        // it again.
        mPrinter.setReceiveEventListener(this);

        return true;
    }

    /**
     * Clears queued commands, detaches the listener and drops the reference, so a later attempt
     * cannot reuse a stale buffer or receive callbacks for it.
     */
    private void finalizeObject() {
        if (mPrinter == null) {
            return;
        }

        mPrinter.clearCommandBuffer();

        mPrinter.setReceiveEventListener(null);

        mPrinter = null;
    }

    /**
     * Opens the connection and starts a transaction; a connect failure returns at once with
     * nothing to undo, while a beginTransaction failure closes the connection again before
     * returning false.
     */
    private boolean connectPrinter() {
        boolean ret = false;

        if (mPrinter == null) {
            return false;
        }

        try {
            // The target string comes straight from the edit box or discovery, as last saved; no
            // format check is made here.
            mPrinter.connect(mTargetIP, -2);
            ret = true;
        }
        catch (Exception e) {
            LanPrinterShowMsg.showException(e, "connect", mContext);
            return false;
        }

        try {
            mPrinter.beginTransaction();
        }
        catch (Exception e) {
            LanPrinterShowMsg.showException(e, "beginTransaction", mContext);
            ret = false;
        }

        // Only Epos2Exception is caught around this disconnect, and the result is false either
        // way.
        if (!ret) {
            try {
                mPrinter.disconnect();
            }
            catch (Epos2Exception e) {
                return false;
            }
        }

        return ret;
    }

    /**
     * Runs on the worker thread started in onPtrReceive, so errors are shown via runOnUiThread;
     * endTransaction and disconnect are each tried even if the other fails.
     */
    private void disconnectPrinter() {
        if (mPrinter == null) {
            return;
        }

        try {
            mPrinter.endTransaction();
        }
        catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    LanPrinterShowMsg.showException(e, "endTransaction", mContext);
                }
            });
        }

        try {
            mPrinter.disconnect();
        }
        catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    LanPrinterShowMsg.showException(e, "disconnect", mContext);
                }
            });
        }

        // Release happens after both calls whatever their outcome, so the printer is always
        // dropped at the end of a job.
        finalizeObject();
    }

    /**
     * Printing is allowed only with a non-null status that reports both a connection and online
     * state; other fields such as cover or paper do not block it here.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == 0) {
            return false;
        }
        else if (status.getOnline() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Appends one message per matched condition, so several problems combine into one string and a
     * fully healthy status yields an empty string.
     */
    private String makeErrorMessage(PrinterStatusInfo status) {
        String msg = "";

        if (status.getOnline() == 0) {
            msg += getString(R.string.handlingmsg_err_offline);
        }
        if (status.getConnection() == 0) {
            msg += getString(R.string.handlingmsg_err_no_response);
        }
        if (status.getCoverOpen() == 1) {
            msg += getString(R.string.handlingmsg_err_cover_open);
        }
        if (status.getPaper() == 2) {
            msg += getString(R.string.handlingmsg_err_receipt_end);
        }
        if (status.getPaperFeed() == 1 || status.getPanelSwitch() == 1) {
            msg += getString(R.string.handlingmsg_err_paper_feed);
        }
        // Error status 1 or 2 adds the autocutter and need-recover messages together, while 3 adds
        // the unrecoverable message.
        if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
            msg += getString(R.string.handlingmsg_err_autocutter);
            msg += getString(R.string.handlingmsg_err_need_recover);
        }
        if (status.getErrorStatus() == 3) {
            msg += getString(R.string.handlingmsg_err_unrecover);
        }
        // For error status 4 the auto-recover code picks the detail: 0 head, 1 motor and 2 battery
        // each follow the overheat text, and 3 reports wrong paper.
        if (status.getErrorStatus() == 4) {
            if (status.getAutoRecoverError() == 0) {
                msg += getString(R.string.handlingmsg_err_overheat);
                msg += getString(R.string.handlingmsg_err_head);
            }
            if (status.getAutoRecoverError() == 1) {
                msg += getString(R.string.handlingmsg_err_overheat);
                msg += getString(R.string.handlingmsg_err_motor);
            }
            if (status.getAutoRecoverError() == 2) {
                msg += getString(R.string.handlingmsg_err_overheat);
                msg += getString(R.string.handlingmsg_err_battery);
            }
            if (status.getAutoRecoverError() == 3) {
                msg += getString(R.string.handlingmsg_err_wrong_paper);
            }
        }
        // A battery level of 0 is reported as an error, whereas a level of 1 only produces a
        // warning in dispPrinterWarnings.
        if (status.getBatteryLevel() == 0) {
            msg += getString(R.string.handlingmsg_err_battery_real_end);
        }

        return msg;
    }

    /**
     * Shows near-end warnings for paper level 1 and battery level 1; a null status returns before
     * writing, so the previous text stays in the box.
     */
    private void dispPrinterWarnings(PrinterStatusInfo status) {
        EditText edtWarnings = (EditText) findViewById(R.id.edtWarnings);
        String warningsMsg = "";

        if (status == null) {
            return;
        }

        if (status.getPaper() == 1) {
            warningsMsg += getString(R.string.handlingmsg_warn_receipt_near_end);
        }

        if (status.getBatteryLevel() == 1) {
            warningsMsg += getString(R.string.handlingmsg_warn_battery_near_end);
        }

        // A status with no warnings writes an empty string, clearing warnings from an earlier job.
        edtWarnings.setText(warningsMsg);
    }

    /**
     * Only the sample receipt button is toggled; discovery stays usable while a job runs.
     */
    private void updateButtonState(boolean state) {
        Button btnReceipt = (Button) findViewById(R.id.btnSampleReceipt);
        btnReceipt.setEnabled(state);
    }

    /**
     * The printer result is shown on the UI thread. Disconnect and cleanup then run on a separate
     * thread so they stay off the UI thread, and the button is re-enabled once they finish.
     */
    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
        runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                LanPrinterShowMsg.showResult(code, makeErrorMessage(status), mContext);

                dispPrinterWarnings(status);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        disconnectPrinter();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButtonState(true);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Goes through PermissionChecker, so the result is true only for PERMISSION_GRANTED.
     */
    public static boolean checkPermission(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime permission checks apply from API level 23; below that, permissions granted at
     * install are assumed.
     */
    public static boolean areExplicitPermissionsRequired() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Gates the logo: on API 23 and above, it is true only if write storage, contacts, camera and
     * at least one location permission are all granted; missing any one returns false without
     * asking the user.
     */
    public boolean isPermissionGranted() {
        boolean isGranted = false;
        if (areExplicitPermissionsRequired()) {
            boolean permissionsGranted = checkPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!checkPermission(mContext, Manifest.permission.READ_CONTACTS)) {
                permissionsGranted = false;
            }

            if (!checkPermission(mContext, Manifest.permission.CAMERA)) {
                permissionsGranted = false;
            }

            // either location permission is enough
            if (ActivityCompat.checkSelfPermission(LanPrinterSetActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(LanPrinterSetActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                isGranted = permissionsGranted;
            }
        } else {
            // Older platforms skip the checks entirely and always allow reading the logo file.
            isGranted = true;
        }
        return isGranted;
    }
}
