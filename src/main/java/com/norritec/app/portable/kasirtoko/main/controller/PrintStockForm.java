/*
 * Asks for a start and end number, then prints a numbered stock list of products filtered by the
 * given stock limit and, if one is chosen, by category. Pressing PRINT queries ProductDataSource
 * and builds text sized for a 32-character printer line. The text is saved in AppSettings under
 * PRINT_DATA, and then an AppMessage of type PRINT and name DATA is sent so a receiver can print
 * it. The dialog stays open after printing, so the user can print further ranges, and only the
 * TUTUP button closes it.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class PrintStockForm {
    Context mContext;
    /**
     * The line width in characters that PrintUtils uses to center and pad text; the 32 '='
     * separator exactly fills it.
     */
    int printDigit = 32;

    public PrintStockForm(Context context) {
        this.mContext = context;
    }

    public void open(final String chooseCategory, final int stockLimit) {
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtPrintStart = (EditText) dialog.findViewById(R.id.edtPrintStart);
                // The defaults 1 and 30 offer the first block of thirty products as the range.
                edtPrintStart.setText("1");

                final EditText edtPrintEnd = (EditText) dialog.findViewById(R.id.edtPrintEnd);
                edtPrintEnd.setText("30");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int printStart = StringFunc.toInt(edtPrintStart.getText().toString().trim());
                        int printEnd = StringFunc.toInt(edtPrintEnd.getText().toString().trim());

                        ProductDataSource productDataSource = new ProductDataSource(mContext);
                        productDataSource.open();
                        // This empty list is replaced in both branches below.
                        LinkedList<Product> products = new LinkedList<Product>();
                        // TextUtils.isEmpty is true for null as well as "", so either value
                        // selects the query without a category filter.
                        if (!TextUtils.isEmpty(chooseCategory)) {
                            products = productDataSource.listBarangByCategoryLimitStartEnd(stockLimit, chooseCategory, printStart, printEnd);
                        } else {
                            products = productDataSource.listBarangByLimitStartEnd(stockLimit, printStart, printEnd);
                        }
                        productDataSource.close();

                        StringBuilder dataBuilder = new StringBuilder();
                        dataBuilder.append(PrintUtils.center("DATA STOK", printDigit) + "\n");
                        dataBuilder.append(PrintUtils.center("================================", printDigit) + "\n");
                        for (int ii=0;ii<products.size();ii++) {
                            Product row = products.get(ii);
                            // Numbering continues from the typed start rather than from 1; with a
                            // start of 31, the first product prints as "31. " followed by its
                            // name. The query has already used printStart, so the increment below
                            // only affects these labels.
                            String prodName = StringFunc.toStr(printStart) + ". " + row.getName();
                            dataBuilder.append(prodName+"\n");
                            // Each product takes two lines: its numbered name, then "Stok" and the
                            // amount spread across the line by leftRightDash.
                            dataBuilder.append(PrintUtils.leftRightDash("Stok", StringFunc.toStr(row.getStockAmount(), 2), printDigit)+"\n");
                            printStart++;
                        }
                        dataBuilder.append(PrintUtils.center("================================", printDigit) + "\n");
                        // Blank lines feed the paper past the tear bar
                        dataBuilder.append(PrintUtils.center(" ", printDigit)+"\n");
                        dataBuilder.append(PrintUtils.center(" ", printDigit)+"\n");
                        dataBuilder.append(PrintUtils.center(" ", printDigit)+"\n");
                        dataBuilder.append(PrintUtils.center(" ", printDigit)+"\n");

                        AppSettings appSettings = new AppSettings(mContext);
                        // Saved before the message is sent, because the message carries only a
                        // type and a name, and the receiver has to read the text from this
                        // setting.
                        appSettings.saveString("PRINT_DATA", dataBuilder.toString());

                        AppMessage msg = new AppMessage();
                        msg.setType("PRINT");
                        msg.setName("DATA");
                        AppMessageSender msgSender = new AppMessageSender(mContext);
                        msgSender.send(msg);
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Selecting all on focus lets typed digits replace the default "1" instead of
                // being appended to it.
                edtPrintStart.setSelectAllOnFocus(true);
                edtPrintStart.requestFocus();
            }
        };
        // PRINT runs the positive listener above, and TUTUP runs the negative one, which dismisses
        // the dialog.
        builder.title("Print Stok").positiveAction("PRINT").negativeAction("TUTUP");
        builder.contentView(R.layout.frm_print_stock_form);
        builder.build(mContext).show();
    }
}
