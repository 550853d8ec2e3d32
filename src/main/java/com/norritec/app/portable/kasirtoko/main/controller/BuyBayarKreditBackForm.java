/*
 * Shows the shortfall still owed on a credit purchase in a dialog that a touch outside does not
 * close. `open` stores the transaction, builds the dialog with PRINT, STRUK and EMAIL buttons, and
 * forwards each button and the dismissal to the caller's `OnFinish` callbacks. The class saves
 * nothing itself, so the caller decides what each action does. The amount shown is the
 * transaction's cash back with its sign flipped.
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

public class BuyBayarKreditBackForm {

    Context mContext;
    /**
     * Holds the transaction given to `open`. `onBuildDone` reads it while the dialog is built, so
     * `open` assigns it before building.
     */
    Transaction mTransaction = new Transaction();

    public BuyBayarKreditBackForm(Context context) {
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
                txtLabelInfo.setText("Kekurangan Pembayaran");

                TextView txtValueInfo = (TextView) dialog.findViewById(R.id.txtValueInfo);
                // Cash back is negated so an underpayment reads as a positive sum. For example, a
                // cash back of -150000 is shown as 150000 under the shortfall label.
                txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack() * -1));

                // The handlers map the buttons to callbacks: neutral PRINT calls `onPrint`,
                // positive STRUK calls `onShare`, and negative EMAIL calls `onEmail`. None of them
                // calls `dismiss` here.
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

                // The dismiss listener runs on every dismissal, whatever caused it. That makes
                // `onClose` the single place for the caller to finish up.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinish.onClose();
                    }
                });
            }
        };

        // The labels are set on the builder before `build`, and `onBuildDone` then attaches the
        // click handlers to these same three buttons.
        builder.neutralAction("PRINT")
                .positiveAction("STRUK")
                .negativeAction("EMAIL")
                .contentView(R.layout.frm_buy_bayar_kredit_back_form);

        builder.build(mContext).show();
    }

    /**
     * Callbacks supplied by the caller. `onClose` comes from the dialog's dismissal; the other
     * three come from its buttons.
     */
    public interface OnFinish {
        void onClose();

        void onPrint();

        void onEmail();

        void onShare();
    }
}
