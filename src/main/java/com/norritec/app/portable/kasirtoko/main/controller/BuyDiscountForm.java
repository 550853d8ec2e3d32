/*
 * Edits one transaction's discount in a small dialog, then saves the transaction and returns it
 * with its cart rows through OnDiscount. open stores the given Transaction in mTransaction, and
 * the save button writes the parsed discount into it, saves it and loads its carts. The cancel
 * button closes the dialog without saving.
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

public class BuyDiscountForm {
    Context mContext;
    /**
     * Set to the transaction passed to open. Java assigns the reference, so the discount is
     * written into the caller's own object.
     */
    Transaction mTransaction = new Transaction();

    public BuyDiscountForm(Context context) {
        this.mContext = context;
    }

    public void open(Transaction trans, final OnDiscount onDiscount) {
        this.mTransaction = trans;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // -2 for both dimensions is Android's WRAP_CONTENT value, so the dialog fits its
                // content.
                dialog.layoutParams(-2, -2);
                final EditText edtTransactionDiscountValue = (EditText) dialog.findViewById(R.id.edtTransactionDiscountValue);
                // A positive stored discount is shown as it is. A discount of zero or less
                // prefills "5".
                edtTransactionDiscountValue.setText((mTransaction.getDiscountValue() > 0)?StringFunc.toStr(mTransaction.getDiscountValue()):"5");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is parsed with StringFunc.toDbl. Only a result of zero or more
                        // is saved; otherwise nothing is stored and the dialog stays open.
                        mTransaction.setDiscountValue(StringFunc.toDbl(edtTransactionDiscountValue.getText().toString().trim()));

                        if (mTransaction.getDiscountValue() >= 0) {
                            TransactionDataSource dao = new TransactionDataSource(mContext);
                            dao.open();
                            // The transaction returned by save supplies the uxid used to load its
                            // carts, and it is also what the callback receives.
                            Transaction trans = dao.save(mTransaction);
                            dao.close();

                            CartDataSource dao2 = new CartDataSource(mContext);
                            dao2.open();
                            LinkedList<Cart> carts = dao2.listAllByTransactionUxid(trans.getUxid());
                            dao2.close();

                            // The caller gets the saved transaction and its carts before the
                            // dialog is dismissed.
                            onDiscount.onResponse(trans, carts);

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

                // Selecting all on focus, then focusing the field, means typing replaces the
                // prefilled discount.
                edtTransactionDiscountValue.setSelectAllOnFocus(true);
                edtTransactionDiscountValue.requestFocus();
            }
        };
        builder.title("Diskon").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.frm_discount_transaction_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    public interface OnDiscount {
        void onResponse(Transaction trans, LinkedList<Cart> carts);
    }

}
