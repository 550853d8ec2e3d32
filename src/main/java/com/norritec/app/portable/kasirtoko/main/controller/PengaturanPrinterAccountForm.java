/*
 * Shows a printer-settings dialog that loads stored values from AppSettings into three switches
 * and a set of text fields, then writes them back. The switches save on every toggle. The text
 * fields are saved only when the SIMPAN (positive) button is pressed. The BLUETOOTH and PRINTER
 * LAN buttons pass control to the caller through OnConfig and close the dialog without saving the
 * text fields. The first three receipt header lines fall back to store details from a LoginDetail
 * parsed from the "login_detail" setting. Setting keys match those used by
 * PengaturanPrinterOperatorForm, so both dialogs edit the same stored values.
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
 * Holds one Context and one AppSettings, both created in the constructor and captured by every
 * listener built in open(), so all reads and writes in a dialog go through the same settings
 * object.
 */
public class PengaturanPrinterAccountForm {
    /**
     * Used to create AppSettings, to show the OTG toast, and to build the dialog, so it must be a
     * Context that can host a dialog.
     */
    Context mContext;
    AppSettings appSettings;

    public PengaturanPrinterAccountForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Lets the caller run Bluetooth or LAN printer setup. Each method is called just before the
     * dialog is dismissed, and unsaved text-field edits are dropped on that path.
     */
    public interface OnConfig{
        void onBluetooth();
        void onLAN();
    }
    /**
     * Returns as soon as the dialog is shown. The caller sees results only through OnConfig or
     * through the values later read back from AppSettings.
     */
    public void open(final OnConfig onConfig){
        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Sizes the window to its content rather than filling the screen.
                dialog.layoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);



                // Starts from an empty LoginDetail so the header fallbacks below have an object to
                // read even when no login is stored.
                LoginDetail loginDetail = new LoginDetail();
                // "false" is the sentinel fallback for a missing key. Only a stored value other
                // than that string is parsed into a LoginDetail.
                String loginDetailStr = appSettings.getString("login_detail","false");
                if(!loginDetailStr.equals("false")){
                    loginDetail = new LoginDetail(loginDetailStr);
                }
                // Each switch writes its key as soon as it is toggled. The change is kept even if
                // the dialog is then closed through BLUETOOTH or PRINTER LAN instead of SIMPAN.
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
                        // The toast appears only when the switch is turned on. Turning it off
                        // saves silently.
                        if(checked){
                            Toast toast = Toast.makeText(mContext,"Anda harus menjalankan ulang aplikasi agar Usb OTG dapat terhubung",Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
                final Switch swEnableAutoBluetooth = (Switch) dialog.findViewById(R.id.swEnableAutoBluetooth);
                // Unlike the other two switches, this one falls back to on when the key has never
                // been stored.
                swEnableAutoBluetooth.setChecked(appSettings.getBoolean("swEnableAutoBluetooth",true));
                swEnableAutoBluetooth.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        appSettings.saveBoolean("swEnableAutoBluetooth",checked);
                    }
                });



                // Integer settings are shown as text via StringFunc.toStr and parsed back on save.
                // For example, with no stored "printDigit" the field shows 32.
                int printDigit = appSettings.getInteger("printDigit",32);
                final EditText edtPrinterLineDigit = (EditText) dialog.findViewById(R.id.edtPrinterLineDigit);
                edtPrinterLineDigit.setText(StringFunc.toStr(printDigit));
                // Declared final but read only here to fill the field. The save handler reads the
                // field text, not this variable.
                final int printStrukBottomMargin = appSettings.getInteger("printStrukOtgBottomMargin",14);
                final EditText edtPrinterStrukBottomMargin = (EditText) dialog.findViewById(R.id.edtPrinterStrukBottomMargin);
                edtPrinterStrukBottomMargin.setText(StringFunc.toStr(printStrukBottomMargin));
                // Headers 1–3 pass store name, address and phone as the getString fallback, so a
                // fresh install shows the store details. Header 4 falls back to an empty string.
                String headerStruk1 = appSettings.getString("printHeader1",loginDetail.getStoreName());
                final EditText edtPrinterHeader1 = (EditText) dialog.findViewById(R.id.edtPrinterHeader1);
                edtPrinterHeader1.setText(headerStruk1);
                String headerStruk2 = appSettings.getString("printHeader2",loginDetail.getStoreAddress());
                final EditText edtPrinterHeader2 = (EditText) dialog.findViewById(R.id.edtPrinterHeader2);
                edtPrinterHeader2.setText(headerStruk2);
                String headerStruk3 = appSettings.getString("printHeader3",loginDetail.getStorePhone());
                final EditText edtPrinterHeader3 = (EditText) dialog.findViewById(R.id.edtPrinterHeader3);
                edtPrinterHeader3.setText(headerStruk3);
                String headerStruk4 = appSettings.getString("printHeader4","");
                final EditText edtPrinterHeader4 = (EditText) dialog.findViewById(R.id.edtPrinterHeader4);
                edtPrinterHeader4.setText(headerStruk4);
                String footerStruk1 = appSettings.getString("printFooter1","");
                final EditText edtPrinterFooter1 = (EditText) dialog.findViewById(R.id.edtPrinterFooter1);
                edtPrinterFooter1.setText(footerStruk1);
                String footerStruk2 = appSettings.getString("printFooter2","");
                final EditText edtPrinterFooter2 = (EditText) dialog.findViewById(R.id.edtPrinterFooter2);
                edtPrinterFooter2.setText(footerStruk2);
                String footerStruk3 = appSettings.getString("printFooter3","");
                final EditText edtPrinterFooter3 = (EditText) dialog.findViewById(R.id.edtPrinterFooter3);
                edtPrinterFooter3.setText(footerStruk3);
                String footerStruk4 = appSettings.getString("printFooter4","");
                final EditText edtPrinterFooter4 = (EditText) dialog.findViewById(R.id.edtPrinterFooter4);
                edtPrinterFooter4.setText(footerStruk4);
                String bank1 = appSettings.getString("infoBank1","BCA 123456 a/n KASIR");
                final EditText edtInfoBank1 = (EditText) dialog.findViewById(R.id.edtInfoBank1);
                edtInfoBank1.setText(bank1);
                String bank2 = appSettings.getString("infoBank2","");
                final EditText edtInfoBank2 = (EditText) dialog.findViewById(R.id.edtInfoBank2);
                edtInfoBank2.setText(bank2);
                String bank3 = appSettings.getString("infoBank3","");
                final EditText edtInfoBank3 = (EditText) dialog.findViewById(R.id.edtInfoBank3);
                edtInfoBank3.setText(bank3);
                String bank4 = appSettings.getString("infoBank4","");
                final EditText edtInfoBank4 = (EditText) dialog.findViewById(R.id.edtInfoBank4);
                edtInfoBank4.setText(bank4);

                // Invoice width and margins are kept separately from the receipt ("struk") values
                // above. With nothing stored, they show 86, 1 and 14.
                int printDigitInvoice = appSettings.getInteger("printDigitInvoice",86);
                final EditText edtPrinterLineDigitInvoice = (EditText) dialog.findViewById(R.id.edtPrinterLineDigitInvoice);
                edtPrinterLineDigitInvoice.setText(StringFunc.toStr(printDigitInvoice));
                final int printInvoiceTopMargin = appSettings.getInteger("printInvoiceTopMargin",1);
                final EditText edtPrinterInvoiceTopMargin = (EditText) dialog.findViewById(R.id.edtPrinterInvoiceTopMargin);
                edtPrinterInvoiceTopMargin.setText(StringFunc.toStr(printInvoiceTopMargin));
                final int printInvoiceBottomMargin = appSettings.getInteger("printInvoiceBottomMargin",14);
                final EditText edtPrinterInvoiceBottomMargin = (EditText) dialog.findViewById(R.id.edtPrinterInvoiceBottomMargin);
                edtPrinterInvoiceBottomMargin.setText(StringFunc.toStr(printInvoiceBottomMargin));

                // With no stored "speedPrintOtg" the field shows 50.
                int printSpeedOtg = appSettings.getInteger("speedPrintOtg",50);
                final EditText edtSpeedPrintOtg = (EditText) dialog.findViewById(R.id.edtSpeedPrintOtg);
                edtSpeedPrintOtg.setText(StringFunc.toStr(printSpeedOtg));

                // Reads every text field, trims it, and writes it under the same key it was loaded
                // from. Numeric fields go through StringFunc.toInt first. No range or empty-input
                // check is made here, so whatever toInt yields for the typed text is what gets
                // stored.
                dialog.positiveActionClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int new_printDigit = StringFunc.toInt(edtPrinterLineDigit.getText().toString().trim());
                                appSettings.saveInteger("printDigit",new_printDigit);
                                int new_printStrukOtgBottomMargin = StringFunc.toInt(edtPrinterStrukBottomMargin.getText().toString().trim());
                                appSettings.saveInteger("printStrukOtgBottomMargin",new_printStrukOtgBottomMargin);
                                // Text values are trimmed before saving, so leading and trailing
                                // spaces typed in a header, footer or bank line are not kept.
                                String new_printHeader1 = edtPrinterHeader1.getText().toString().trim();
                                appSettings.saveString("printHeader1", new_printHeader1);
                                String new_printHeader2 = edtPrinterHeader2.getText().toString().trim();
                                appSettings.saveString("printHeader2", new_printHeader2);
                                String new_printHeader3 = edtPrinterHeader3.getText().toString().trim();
                                appSettings.saveString("printHeader3", new_printHeader3);
                                String new_printHeader4 = edtPrinterHeader4.getText().toString().trim();
                                appSettings.saveString("printHeader4", new_printHeader4);
                                String new_printFooter1 = edtPrinterFooter1.getText().toString().trim();
                                appSettings.saveString("printFooter1", new_printFooter1);
                                String new_printFooter2 = edtPrinterFooter2.getText().toString().trim();
                                appSettings.saveString("printFooter2", new_printFooter2);
                                String new_printFooter3 = edtPrinterFooter3.getText().toString().trim();
                                appSettings.saveString("printFooter3", new_printFooter3);
                                String new_printFooter4 = edtPrinterFooter4.getText().toString().trim();
                                appSettings.saveString("printFooter4", new_printFooter4);
                                String new_infoBank1 = edtInfoBank1.getText().toString().trim();
                                appSettings.saveString("infoBank1", new_infoBank1);
                                String new_infoBank2 = edtInfoBank2.getText().toString().trim();
                                appSettings.saveString("infoBank2", new_infoBank2);
                                String new_infoBank3 = edtInfoBank3.getText().toString().trim();
                                appSettings.saveString("infoBank3", new_infoBank3);
                                String new_infoBank4 = edtInfoBank4.getText().toString().trim();
                                appSettings.saveString("infoBank4", new_infoBank4);

                                // Invoice and speed values are saved after the text fields. A
                                // failure partway would leave the earlier keys already written.
                                int new_printDigitInvoice = StringFunc.toInt(edtPrinterLineDigitInvoice.getText().toString().trim());
                                appSettings.saveInteger("printDigitInvoice",new_printDigitInvoice);
                                int new_printInvoiceTopMargin = StringFunc.toInt(edtPrinterInvoiceTopMargin.getText().toString().trim());
                                appSettings.saveInteger("printInvoiceTopMargin",new_printInvoiceTopMargin);
                                int new_printInvoiceBottomMargin = StringFunc.toInt(edtPrinterInvoiceBottomMargin.getText().toString().trim());
                                appSettings.saveInteger("printInvoiceBottomMargin",new_printInvoiceBottomMargin);

                                int new_speedPrintOtg = StringFunc.toInt(edtSpeedPrintOtg.getText().toString().trim());
                                appSettings.saveInteger("speedPrintOtg",new_speedPrintOtg);

                                // Dismisses only after every key has been written, so the dialog
                                // stays open if any save throws.
                                dialog.dismiss();
                            }

                        }
                );
                // Calls onBluetooth first and then dismisses. Text-field edits are not saved on
                // this path.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onConfig.onBluetooth();
                        dialog.dismiss();
                    }
                });
                // Same as the Bluetooth button but calls onLAN.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onConfig.onLAN();
                        dialog.dismiss();
                    }
                });
                // Focuses the first numeric field with its text fully selected, so typing replaces
                // the old value instead of appending to it.
                edtPrinterLineDigit.setSelectAllOnFocus(true);
                edtPrinterLineDigit.requestFocus();
            }
        };



        // Button labels pair with the listeners above: SIMPAN with positive, BLUETOOTH with
        // negative, PRINTER LAN with neutral. The layout must contain every view id looked up in
        // onBuildDone.
        builder.title("Pengaturan Printer")
                .positiveAction("SIMPAN")
                .negativeAction("BLUETOOTH")
                .neutralAction("PRINTER LAN")
                .contentView(R.layout.frm_pengaturan_printer_account_form);
        // Builds the dialog against mContext and shows it. onBuildDone on the builder above
        // receives the built dialog.
        builder.build(mContext).show();
    }

}
