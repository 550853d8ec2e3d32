/*
 * Shows the change owed to the buyer after a cash purchase in a dialog that a touch outside does
 * not close. `open` stores the transaction, builds the dialog with PRINT, STRUK and EMAIL buttons,
 * and forwards each button and the dismissal to the caller's `OnFinish` callbacks. Nothing is
 * saved here; the caller decides what each action does. Unlike the credit variant, the cash back
 * is shown with its sign unchanged.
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
import com.norritec.myutils.StringFunc;

public class BuyBayarTunaiBackForm {

    Context mContext;
    /**
     * Holds the transaction given to `open`. It is assigned before building because `onBuildDone`
     * reads it.
     */
    Transaction mTransaction = new Transaction();

    public BuyBayarTunaiBackForm(Context context) {
        this.mContext = context;
    }

    public void open(Transaction Transaction, final OnFinish onFinish) {
        this.mTransaction = Transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtLabelInfo = (TextView) dialog.findViewById(R.id.txtLabelInfo);
                txtLabelInfo.setText("Uang Kembali");

                TextView txtValueInfo = (TextView) dialog.findViewById(R.id.txtValueInfo);
                // Cash back is shown as stored. For example, a cash back of 20000 appears as 20000
                // under the change label.
                txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack()));

                // The handlers map the buttons to callbacks: neutral PRINT calls `onPrint`,
                // positive STRUK calls `onShare`, and negative EMAIL calls `onEmail`. None of them
                // dismisses the dialog here.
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

                // `onClose` is tied to dismissal, so it runs however the dialog closes. The caller
                // can rely on it as the final step.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinish.onClose();
                    }
                });
            }
        };

        // These labels name the three buttons that `onBuildDone` wires to callbacks.
        builder.neutralAction("PRINT")
                .positiveAction("STRUK")
                .negativeAction("EMAIL")
                .contentView(R.layout.frm_buy_bayar_tunai_back_form);

        builder.build(mContext).show();
    }

    /**
     * Callbacks supplied by the caller. `onClose` comes from dismissal; the other three come from
     * the dialog's buttons.
     */
    public interface OnFinish {
        void onClose();

        void onPrint();

        void onEmail();

        void onShare();
    }
}
