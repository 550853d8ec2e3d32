/*
 * Shows a dialog for the tax percent of a transaction, then saves it and passes the stored
 * transaction and its carts to the OnTax callback. open stores the caller's transaction in
 * mTransaction and sets up the field in onBuildDone. The save button writes the percent into that
 * object, saves it through TransactionDataSource, and reads the carts for the saved uxid through
 * CartDataSource before dismissing.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class SellTaxForm {
    Context mContext;
    /**
     * Replaced by the argument on each open call, so the caller's Transaction object is the one
     * changed.
     */
    Transaction mTransaction = new Transaction();

    public SellTaxForm(Context context) {
        mContext = context;
    }

    /**
     * Called once per accepted save, with the saved transaction and its carts; it is not called on
     * cancel or on a negative percent.
     */
    public interface OnTax {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public void open(final Transaction transaction, final OnTax onTax) {
        mTransaction = transaction;
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionTaxPercent = (EditText) dialog.findViewById(R.id.edtTransactionTaxPercent);
                // A stored percent of zero or less shows as 10, so saving a 0% transaction without
                // editing stores 10. A stored 12.5 is shown as StringFunc.toStr formats it.
                String _taxPercent = "10";
                if (mTransaction.getTaxPercent() > 0)
                    _taxPercent = StringFunc.toStr(mTransaction.getTaxPercent());
                edtTransactionTaxPercent.setText(_taxPercent);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double taxPercent = StringFunc.toDbl(
                                edtTransactionTaxPercent.getText().toString().trim());

                        // A negative percent is ignored and the dialog stays open. Because the
                        // percent is set only inside this branch, the transaction object is left
                        // unchanged in that case.
                        if (taxPercent >= 0) {
                            mTransaction.setTaxPercent(taxPercent);
                            TransactionDataSource dataSource = new TransactionDataSource(mContext);
                            dataSource.open();
                            Transaction savedTransaction = dataSource.save(mTransaction);
                            dataSource.close();

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            // Carts are read by the uxid of the object that save returned, after
                            // the save has finished.
                            LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(
                                    savedTransaction.getUxid());
                            cartDataSource.close();

                            onTax.onResponse(savedTransaction, cartList);

                            dialog.dismiss();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Select-all on focus lets the first keystroke replace the shown default.
                edtTransactionTaxPercent.setSelectAllOnFocus(true);
                edtTransactionTaxPercent.requestFocus();
            }
        };

        builder.title("Pajak")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_tax_form);
        builder.build(mContext).show();
    }
}
