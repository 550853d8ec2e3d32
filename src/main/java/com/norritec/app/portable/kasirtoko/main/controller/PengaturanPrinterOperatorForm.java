/*
 * Shows a smaller printer-settings dialog with the three switches and only the numeric printer
 * fields: receipt width and bottom margin, invoice width and margins, and OTG speed. Switches save
 * on each toggle, while numeric fields are written only when SIMPAN is pressed. BLUETOOTH and
 * PRINTER LAN call the caller's OnConfig and close without saving the numbers. Setting keys and
 * fallbacks match PengaturanPrinterAccountForm, so a value changed in either dialog appears in the
 * other.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

/**
 * Creates its Context and AppSettings once in the constructor. Every listener in open() reads and
 * writes through that same settings object.
 */
public class PengaturanPrinterOperatorForm {
    Context mContext;
    AppSettings appSettings;

    public PengaturanPrinterOperatorForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Lets the caller start Bluetooth or LAN printer setup. The dialog is dismissed right after
     * the callback, without saving the numeric fields.
     */
    public interface OnConfig{
        void onBluetooth();
        void onLAN();
    }
    /**
     * Returns once the dialog is shown. Results reach the caller only through OnConfig or the
     * stored settings.
     */
    public void open(final OnConfig onConfig){
        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);



                LoginDetail loginDetail = new LoginDetail();
                String loginDetailStr = appSettings.getString("login_detail","false");
                if(!loginDetailStr.equals("false")){
                    loginDetail = new LoginDetail(loginDetailStr);
                }
                // Switch changes are written immediately, so they persist whichever button later
                // closes the dialog.
                final Switch swEnableCartNumber = (Switch) dialog.findViewById(R.id.swEnableCartNumber);
                swEnableCartNumber.setChecked(appSettings.getBoolean("swEnableCartNumber",false));
                swEnableCartNumber.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        appSettings.saveBoolean("swEnableCartNumber",checked);
                    }
                });
                final Switch swEnableAutoOtg = (Switch) dialog.findViewById(R.id.swEnableAutoOTG);
                swEnableAutoOtg.setChecked(appSettings.getBoolean("swEnableAutoOTG",false));
                swEnableAutoOtg.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        appSettings.saveBoolean("swEnableAutoOTG",checked);
                        // The toast is shown only when the switch is turned on.
                        if(checked){
                            Toast toast = Toast.makeText(mContext,"Anda harus menjalankan ulang aplikasi agar Usb OTG dapat terhubung",Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
                final Switch swEnableAutoBluetooth = (Switch) dialog.findViewById(R.id.swEnableAutoBluetooth);
                // Falls back to on when no value has been stored, unlike the other two switches.
                swEnableAutoBluetooth.setChecked(appSettings.getBoolean("swEnableAutoBluetooth",true));
                swEnableAutoBluetooth.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        appSettings.saveBoolean("swEnableAutoBluetooth",checked);
                    }
                });


                // Values are shown as text and parsed back on save. With nothing stored, the
                // fields show 32, 14, 86, 1, 14 and 50.
                int printDigit = appSettings.getInteger("printDigit",32);
                final EditText edtPrinterLineDigit = (EditText) dialog.findViewById(R.id.edtPrinterLineDigit);
                edtPrinterLineDigit.setText(StringFunc.toStr(printDigit));
                final int printStrukBottomMargin = appSettings.getInteger("printStrukOtgBottomMargin",14);
                final EditText edtPrinterStrukBottomMargin = (EditText) dialog.findViewById(R.id.edtPrinterStrukBottomMargin);
                edtPrinterStrukBottomMargin.setText(StringFunc.toStr(printStrukBottomMargin));

                int printDigitInvoice = appSettings.getInteger("printDigitInvoice",86);
                final EditText edtPrinterLineDigitInvoice = (EditText) dialog.findViewById(R.id.edtPrinterLineDigitInvoice);
                edtPrinterLineDigitInvoice.setText(StringFunc.toStr(printDigitInvoice));
                final int printInvoiceTopMargin = appSettings.getInteger("printInvoiceTopMargin",1);
                final EditText edtPrinterInvoiceTopMargin = (EditText) dialog.findViewById(R.id.edtPrinterInvoiceTopMargin);
                edtPrinterInvoiceTopMargin.setText(StringFunc.toStr(printInvoiceTopMargin));
                final int printInvoiceBottomMargin = appSettings.getInteger("printInvoiceBottomMargin",14);
                final EditText edtPrinterInvoiceBottomMargin = (EditText) dialog.findViewById(R.id.edtPrinterInvoiceBottomMargin);
                edtPrinterInvoiceBottomMargin.setText(StringFunc.toStr(printInvoiceBottomMargin));

                int printSpeedOtg = appSettings.getInteger("speedPrintOtg",50);
                final EditText edtSpeedPrintOtg = (EditText) dialog.findViewById(R.id.edtSpeedPrintOtg);
                edtSpeedPrintOtg.setText(StringFunc.toStr(printSpeedOtg));

                // Parses each trimmed field with StringFunc.toInt and stores the result under the
                // key it was loaded from. No validation is done here, so empty or non-numeric text
                // is stored as whatever toInt returns.
                dialog.positiveActionClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int new_printDigit = StringFunc.toInt(edtPrinterLineDigit.getText().toString().trim());
                                appSettings.saveInteger("printDigit",new_printDigit);
                                int new_printStrukOtgBottomMargin = StringFunc.toInt(edtPrinterStrukBottomMargin.getText().toString().trim());
                                appSettings.saveInteger("printStrukOtgBottomMargin",new_printStrukOtgBottomMargin);


                                int new_printDigitInvoice = StringFunc.toInt(edtPrinterLineDigitInvoice.getText().toString().trim());
                                appSettings.saveInteger("printDigitInvoice",new_printDigitInvoice);
                                int new_printInvoiceTopMargin = StringFunc.toInt(edtPrinterInvoiceTopMargin.getText().toString().trim());
                                appSettings.saveInteger("printInvoiceTopMargin",new_printInvoiceTopMargin);
                                int new_printInvoiceBottomMargin = StringFunc.toInt(edtPrinterInvoiceBottomMargin.getText().toString().trim());
                                appSettings.saveInteger("printInvoiceBottomMargin",new_printInvoiceBottomMargin);

                                int new_speedPrintOtg = StringFunc.toInt(edtSpeedPrintOtg.getText().toString().trim());
                                appSettings.saveInteger("speedPrintOtg",new_speedPrintOtg);

                                // Dismisses only after all six integers have been written.
                                dialog.dismiss();
                            }

                        }
                );
                // Calls onBluetooth before dismissing and discards unsaved edits to the numeric
                // fields.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onConfig.onBluetooth();
                        dialog.dismiss();
                    }
                });
                // Calls onLAN before dismissing and discards unsaved edits to the numeric fields.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onConfig.onLAN();
                        dialog.dismiss();
                    }
                });
                // Starts with the line-width field focused and its text selected, so typing
                // replaces the old number.
                edtPrinterLineDigit.setSelectAllOnFocus(true);
                edtPrinterLineDigit.requestFocus();
            }
        };



        // Uses its own layout, which needs only the switch and numeric-field ids looked up above.
        // Each button label pairs with the matching listener.
        builder.title("Pengaturan Printer")
                .positiveAction("SIMPAN")
                .negativeAction("BLUETOOTH")
                .neutralAction("PRINTER LAN")
                .contentView(R.layout.frm_pengaturan_printer_operator_form);
        // Builds the dialog against mContext and shows it. The view lookups run in onBuildDone on
        // the built dialog.
        builder.build(mContext).show();
    }

}
