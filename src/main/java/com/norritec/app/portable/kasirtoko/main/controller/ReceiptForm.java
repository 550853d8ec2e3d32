/*
 * Renders a finished transaction as a receipt dialog and hands it on for sharing. open stores the
 * transaction, reads the stored login, then builds the dialog. In onBuildDone it fills, in order,
 * the header text, the info rows, one view per cart line, the totals rows and the footnote, using
 * addRow for every label and value pair. SHARE writes the transaction and carts to AppSettings
 * before sending the message, so the receiver finds them already saved. TUTUP only dismisses, and
 * the dismiss listener reports onClose. mTransaction and loginDetail are fields kept between
 * calls, so the latest open decides what SHARE saves.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReceiptCartAdapter;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONArray;

import java.util.LinkedList;

/**
 * Digital receipt ("Nota Digital"): shows the transaction the way the printed receipt lays it
 * out (store header, number, date, lines, totals, cash paid and change, footnote) and shares it as
 * text through MainActivity (SHARE/TRANSACTION). OnStruk.onClose runs whenever the dialog is
 * dismissed.
 */
public class ReceiptForm {
    /**
     * Used for the settings, the dialog, the row views and the message sender.
     */
    Context mContext;
    AppSettings appSettings;
    /**
     * Starts as a default LoginDetail and is replaced only when a stored login exists. A later
     * open with no stored login keeps whatever an earlier open loaded.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Set by open and read later by the SHARE listener, so it must hold the transaction being
     * shown.
     */
    Transaction mTransaction = new Transaction();

    public ReceiptForm(Context context) {
        mContext = context;
        // AppSettings is created once here and reused for the login, the header lines and the
        // saved share data.
        appSettings = new AppSettings(mContext);
    }

    /**
     * carts and onStruk are final because the SHARE and dismiss listeners capture them.
     */
    public void open(Transaction transaction, final LinkedList<Cart> carts, final OnStruk onStruk) {
        mTransaction = transaction;

        // "false" marks a missing stored login; the default LoginDetail then supplies the header.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if (!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Full window width, with the height fitted to the receipt content.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // HEADER: the same printHeader settings the printed receipt uses, with the store
                // values as defaults. A saved empty string leaves its line out.
                StringBuilder header = new StringBuilder();
                // The array order is the line order. For example, values "X", "", "Y", "" produce
                // the text "X\nY".
                String[] headers = {
                        appSettings.getString("printHeader1", loginDetail.getStoreName()),
                        appSettings.getString("printHeader2", loginDetail.getStoreAddress()),
                        appSettings.getString("printHeader3", loginDetail.getStorePhone()),
                        appSettings.getString("printHeader4", "")};
                for (int i = 0; i < headers.length; i++) {
                    if (!TextUtils.isEmpty(headers[i])) {
                        // The newline goes only between kept lines, so the header never starts
                        // with or contains a blank line.
                        if (header.length() > 0) header.append("\n");
                        header.append(headers[i]);
                    }
                }
                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeader);
                txtHeader.setText(header.toString());

                // INFO
                LinearLayout layInfo = (LinearLayout) dialog.findViewById(R.id.layInfo);
                // Number, date and operator are always shown; customer, supplier and shipping code
                // are shown only when non-empty.
                addRow(layInfo, "NOMOR", mTransaction.getNumber());
                addRow(layInfo, "Tanggal", TimeFunc.getDateTime(mTransaction.getTimestamp()));
                addRow(layInfo, "Operator", mTransaction.getOperatorRealname());
                if (!TextUtils.isEmpty(mTransaction.getCustomerRealname())) {
                    addRow(layInfo, "Customer", mTransaction.getCustomerRealname());
                }
                if (!TextUtils.isEmpty(mTransaction.getSupplierRealname())) {
                    addRow(layInfo, "Supplier", mTransaction.getSupplierRealname());
                }
                if (!TextUtils.isEmpty(mTransaction.getShippingCode())) {
                    addRow(layInfo, "Resi", mTransaction.getShippingCode());
                }

                // CARTS: every row is built by the adapter and added in full, so the receipt
                // holds all lines rather than only the visible part of a list.
                LinearLayout layCarts = (LinearLayout) dialog.findViewById(R.id.layCarts);
                // The adapter is used only to create the line views. getView gets no view to
                // reuse, so each line gets its own view in layCarts.
                ReceiptCartAdapter receiptCartAdapter = new ReceiptCartAdapter(mContext, R.layout.a_receipt_cart_adapter, carts);
                // The amounts are added with StringFunc.diTambah. For example, amounts 2 and 1.5
                // give 3.5, shown with two decimals.
                double items = 0;
                for (int i = 0; i < receiptCartAdapter.getCount(); i++) {
                    layCarts.addView(receiptCartAdapter.getView(i, null, layCarts));
                    // ITEM totals the amounts, not the number of lines.
                    items = StringFunc.diTambah(items, receiptCartAdapter.getItem(i).getAmount());
                }

                // TOTALS, in the order of the printed receipt
                LinearLayout layTotals = (LinearLayout) dialog.findViewById(R.id.layTotals);
                addRow(layTotals, "ITEM", StringFunc.toStrIND(items, 2));
                // Any positive tax percent, shipping cost or discount value switches to the long
                // form. TOTAL then shows getValue, followed by the adjustment rows and JUMLAH
                // TOTAL with getTotal. Otherwise a single TOTAL row shows getTotal. For example,
                // tax alone gives TOTAL, PAJAK, JUMLAH TOTAL.
                boolean isAdjusted = mTransaction.getTaxPercent() > 0 || mTransaction.getShippingCost() > 0 || mTransaction.getDiscountValue() > 0;
                if (isAdjusted) {
                    addRow(layTotals, "TOTAL", StringFunc.toRupiah(mTransaction.getValue()));
                    if (mTransaction.getDiscountValue() > 0) {
                        // Below 100 the discount value is a percentage.
                        if (mTransaction.getDiscountValue() < 100) {
                            // A discount value of 10 shows "DISKON 10%", while a value of 5000 or
                            // exactly 100 shows plain "DISKON". Both show getDiscountPrice as the
                            // amount.
                            addRow(layTotals, "DISKON " + StringFunc.toStrIND(mTransaction.getDiscountValue()) + "%", StringFunc.toRupiah(mTransaction.getDiscountPrice()));
                        } else {
                            addRow(layTotals, "DISKON", StringFunc.toRupiah(mTransaction.getDiscountPrice()));
                        }
                    }
                    if (mTransaction.getTaxPercent() > 0) {
                        // The row is chosen by the tax percent but shows the tax value as the
                        // amount.
                        addRow(layTotals, "PAJAK", StringFunc.toRupiah(mTransaction.getTaxValue()));
                    }
                    if (mTransaction.getShippingCost() > 0) {
                        addRow(layTotals, "PENGIRIMAN", StringFunc.toRupiah(mTransaction.getShippingCost()));
                    }
                    addRow(layTotals, "JUMLAH TOTAL", StringFunc.toRupiah(mTransaction.getTotal()));
                } else {
                    addRow(layTotals, "TOTAL", StringFunc.toRupiah(mTransaction.getTotal()));
                }
                // Cash lines only for SELL and BUY paid in cash; returns never show them.
                if (mTransaction.getCashPay() > 0 &&
                        (mTransaction.getType().equals("SELL") || mTransaction.getType().equals("BUY"))) {
                    // TUNAI shows the cash paid. The next row shows the change, or the shortfall
                    // when the change is negative.
                    addRow(layTotals, "TUNAI", StringFunc.toRupiah(mTransaction.getCashPay()));
                    // A change of zero still shows KEMBALI. A change of -2000 shows KEKURANGAN
                    // with the amount 2000, because the sign is flipped before formatting.
                    if (mTransaction.getCashBack() >= 0) {
                        addRow(layTotals, "KEMBALI", StringFunc.toRupiah(mTransaction.getCashBack()));
                    } else {
                        addRow(layTotals, "KEKURANGAN", StringFunc.toRupiah(mTransaction.getCashBack() * -1));
                    }
                }

                // FOOTER
                TextView txtFootnote = (TextView) dialog.findViewById(R.id.txtFootnote);
                // The footnote comes straight from the login details, not from the print header
                // settings.
                txtFootnote.setText(loginDetail.getStoreFootnote());

                // SHARE does not dismiss the dialog, so sharing leaves the receipt open and
                // onClose does not run yet.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As the screens hand a transaction to MainActivity for PRINT/TRANSACTION.
                        appSettings.saveString("transaction", mTransaction.getString());

                        // Each cart is converted with toJSON into one element of the array, which
                        // is saved as a single string under "carts".
                        JSONArray jsCarts = new JSONArray();
                        for (int i = 0; i < carts.size(); i ++) {
                            jsCarts.put(carts.get(i).toJSON());
                        }
                        appSettings.saveString("carts", jsCarts.toString());

                        // The message carries only its type and name. The data it refers to is the
                        // "transaction" and "carts" strings saved just above.
                        AppMessage message = new AppMessage();
                        message.setType("SHARE");
                        message.setName("TRANSACTION");
                        AppMessageSender messageSender = new AppMessageSender(mContext);
                        messageSender.send(message);
                    }
                });

                // TUTUP only dismisses; the caller hears about it through the dismiss listener
                // below.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // onClose runs on every dismiss, whichever way the dialog closes.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onStruk.onClose();
                    }
                });
            }
        };

        // Sets the title, the SHARE and TUTUP labels and the layout that holds txtHeader, layInfo,
        // layCarts, layTotals and txtFootnote.
        builder.title("Nota Digital")
                .positiveAction("SHARE")
                .neutralAction("TUTUP")
                .contentView(R.layout.frm_receipt_form);

        builder.build(mContext).show();
    }

    /**
     * One line with the label on the left and the value on the right.
     */
    private void addRow(LinearLayout parent, String label, String value) {
        // Both texts get width 0 and weight 1, so the label and the value each take half the row
        // width, and the value is aligned to the end of its half.
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView txtLabel = new TextView(mContext);
        txtLabel.setText(label);
        txtLabel.setTextColor(Color.BLACK);
        row.addView(txtLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView txtValue = new TextView(mContext);
        txtValue.setText(value);
        txtValue.setTextColor(Color.BLACK);
        txtValue.setGravity(Gravity.END);
        row.addView(txtValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Rows are appended to the parent in call order, so the order of the addRow calls is the
        // order on screen.
        parent.addView(row);
    }

    /**
     * Callback told when the receipt dialog has been dismissed.
     */
    public interface OnStruk {
        void onClose();
    }
}
