/*
 * Edits a transaction's discount in a small dialog: the field is prefilled, the text is parsed on
 * save, and the transaction is stored through TransactionDataSource. The saved transaction and its
 * cart rows are then passed to the caller's OnDiscount before the dialog closes, and cancel closes
 * it without saving.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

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

public class SellDiscountForm {

    /**
     * Replaced by open; the save handler writes the parsed discount into it before checking the
     * value.
     */
    Transaction mTransaction = new Transaction();

    Context mContext;

    public SellDiscountForm(Context context) {
        mContext = context;
    }

    public void open(Transaction transaction, final OnDiscount onDiscount) {
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                final EditText edtTransactionDiscountValue = (EditText) dialog.findViewById(R.id.edtTransactionDiscountValue);
                // Shows the current discount when it is above zero; zero or less prefills 5.
                edtTransactionDiscountValue.setText(mTransaction.getDiscountValue() > 0 ? StringFunc.toStr(mTransaction.getDiscountValue()) : "5");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The parsed value is set on the transaction before the check below, so it
                        // is already on the object when the check runs.
                        mTransaction.setDiscountValue(StringFunc.toDbl(
                                edtTransactionDiscountValue.getText().toString().trim()
                        ));

                        // Only a discount of zero or more is saved and passed on; a negative value
                        // leaves the dialog open with nothing written.
                        if (mTransaction.getDiscountValue() >= 0.0) {
                            TransactionDataSource transactionDS = new TransactionDataSource(mContext);
                            transactionDS.open();
                            // This local shadows the field and holds the transaction returned by
                            // save, whose uxid then selects the cart rows given to the callback.
                            Transaction mTransaction = transactionDS.save(SellDiscountForm.this.mTransaction);
                            transactionDS.close();

                            CartDataSource cartDS = new CartDataSource(mContext);
                            cartDS.open();
                            LinkedList<Cart> mCartLinkedList = cartDS.listAllByTransactionUxid(mTransaction.getUxid());
                            cartDS.close();

                            onDiscount.onResponse(mTransaction,mCartLinkedList);

                            dialog.dismiss();
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all the text on focus lets the user type over the prefilled value at
                // once.
                edtTransactionDiscountValue.setSelectAllOnFocus(true);
                edtTransactionDiscountValue.requestFocus();
            }
        };

        builder.title("Diskon")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_discount_transaction_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Receives the saved transaction and its cart rows after a successful save.
     */
    public interface OnDiscount {
        void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

}
