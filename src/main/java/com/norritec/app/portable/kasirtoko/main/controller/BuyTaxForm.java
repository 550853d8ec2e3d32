/*
 * Shows a dialog to set a transaction's tax percentage, saves the transaction and returns the
 * saved record with its cart lines. open() keeps the given transaction, and onBuildDone prefills
 * the field and wires both buttons. When the entered value is zero or more, confirm writes it into
 * the transaction, saves via TransactionDataSource and reloads the cart rows by the saved uxid. It
 * then calls OnTax.onResponse and closes the dialog, while cancel only closes it.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;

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

public class BuyTaxForm {
    Context mContext;
    /**
     * Refers to the caller's own transaction after open(), so setTaxPercent changes the caller's
     * object as well as the saved copy.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Receives the transaction returned by the save call and the cart lines stored under its uxid.
     */
    public interface OnTax {
        void onResponse(Transaction mTransaction, LinkedList<Cart> mCartList);
    }
    public BuyTaxForm(Context context) {
        mContext = context;
    }

    public void open(Transaction init_transaction, final OnTax onTax)
    {
        mTransaction = init_transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);
                final EditText edtTransactionTaxPercent = (EditText) dialog.findViewById(R.id.edtTransactionTaxPercent);
                // A tax percent of zero or less counts as unset, so the field starts at 10; a
                // stored value such as 11 is shown as is.
                String tax = "10";
                if(mTransaction.getTaxPercent() > 0)
                {
                    tax = StringFunc.toStr(mTransaction.getTaxPercent());
                }
                edtTransactionTaxPercent.setText(tax);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is read as a plain number with no currency formatting. The
                        // value is written to the transaction after the check.
                        double taxPercent = StringFunc.toDbl(edtTransactionTaxPercent.getText().toString().trim());
                        // Zero is accepted, so tax can be cleared; a negative value leaves the
                        // transaction untouched and keeps the dialog open.
                        if(taxPercent >= 0)
                        {
                            mTransaction.setTaxPercent(taxPercent);
                            // UPDATE TRANSACTION / SAVE
                            TransactionDataSource transaction_data_source = new TransactionDataSource(mContext);
                            transaction_data_source.open();
                            Transaction mNewTransaction = transaction_data_source.save(mTransaction);
                            transaction_data_source.close();

                            // LIST CART
                            CartDataSource cart_data_source = new CartDataSource(mContext);
                            cart_data_source.open();
                            // Cart lines are looked up by the uxid of the saved record, not of the
                            // passed-in transaction.
                            LinkedList<Cart> mCartList = cart_data_source.listAllByTransactionUxid(mNewTransaction.getUxid());
                            cart_data_source.close();
                            // The callback runs before the dialog is dismissed.
                            onTax.onResponse(mNewTransaction,mCartList);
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

                // Selecting all on focus lets the user replace the prefilled percentage in one go.
                edtTransactionTaxPercent.setSelectAllOnFocus(true);
                edtTransactionTaxPercent.requestFocus();
            }
        };

        builder.title("Pajak").positiveAction("SIMPAN").negativeAction("BATAL");
        builder.contentView(R.layout.frm_tax_form).build(mContext).show();
    }
}
