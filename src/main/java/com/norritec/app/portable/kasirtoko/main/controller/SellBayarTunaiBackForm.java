/*
 * Shows the change amount after a cash payment and turns each button into an OnFinish callback.
 * The dialog prints, shares and emails nothing itself; every listener forwards to the caller.
 * Touching outside does not cancel it, and onClose runs whenever it is dismissed, so the caller
 * can finish its own flow there.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.StringFunc;

public class SellBayarTunaiBackForm {

    Context mContext;
    Transaction mTransaction = new Transaction();

    public SellBayarTunaiBackForm(Context context) {
        this.mContext = context;
    }

    /**
     * The transaction is only read for its cash-back amount; the five click listeners just forward
     * to onFinish and do not dismiss the dialog.
     */
    public void open(Transaction transaction, final SellBayarTunaiBackForm.OnFinish onFinish) {
        this.mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // Keeps an outside touch from closing the dialog and setting off onClose by
                // accident.
                dialog.setCanceledOnTouchOutside(false);

                TextView txtLabelInfo = (TextView) dialog.findViewById(R.id.txtLabelInfo);
                    txtLabelInfo.setText("Uang Kembali");
                TextView txtValueInfo = (TextView) dialog.findViewById(R.id.txtValueInfo);
                    // Shows the change from getCashBack in the same formatting used for amounts
                    // elsewhere.
                    txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack()));

                Button buttonPrintInvoice = (Button) dialog.findViewById(R.id.buttonPrintInvoice);
                    buttonPrintInvoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onFinish.onPrintInvoice();
                        }
                    });
                Button buttonPrintSuratJalan = (Button) dialog.findViewById(R.id.buttonPrintSuratJalan);
                buttonPrintSuratJalan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onPrintSuratJalan();
                    }
                });
                // The neutral PRINT action maps to onPrint, apart from the invoice and
                // delivery-note buttons above.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onPrint();
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onShare();
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onEmail();
                    }
                });

                // Runs on every dismissal, whatever closed the dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinish.onClose();
                    }
                });


            }
        };

        builder.neutralAction("PRINT")
                .positiveAction("SHARE")
                .negativeAction("EMAIL")
                .contentView(R.layout.frm_sell_bayar_tunai_back_form);

        builder.build(mContext).show();
    }

    /**
     * All six methods must be implemented; each matches one button or the dialog's dismissal.
     */
    public interface OnFinish {
        void onPrintInvoice();
        void onPrintSuratJalan();
        void onPrint();
        void onShare();
        void onEmail();
        void onClose();
    }
}
