/*
 * Shows a small dialog that asks for a name under which the current sale is parked as a draft.
 * Pressing SIMPAN with a non-blank name writes that name and the DRAFT status onto the given
 * transaction and saves it through TransactionDataSource. It then reloads the carts stored under
 * the saved transaction's uxid and hands both to the caller's OnDraft callback before closing.
 * BATAL closes the dialog without saving or calling back.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

import java.util.LinkedList;

public class SellDraftForm {

    Context mContext;
    /**
     * Holds the transaction being edited; open replaces it with the caller's object, so the name
     * and status changes land on that same object.
     */
    Transaction mTransaction = new Transaction();
    Loading loading;

    /**
     * Receives the saved transaction and the carts linked to it, and is called only after a save
     * with a non-blank name.
     */
    public interface OnDraft {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    public SellDraftForm(Context context) {
        mContext = context;
    }

    public void open(Transaction transaction, final OnDraft onDraft) {
        this.mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);
                // Prefills the field with any existing draft name, so reopening a parked sale
                // keeps its name.
                edtTransactionDraftName.setText(mTransaction.getDraftName());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTransaction.setDraftName(edtTransactionDraftName.getText().toString().trim());

                        // A blank or whitespace-only name stops here: nothing is saved, no
                        // callback fires and the dialog stays open. For example, "  " trims to an
                        // empty string.
                        if (!TextUtils.isEmpty(mTransaction.getDraftName())) {
                            mTransaction.setStatus("DRAFT");

                            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                            transactionDataSource.open();
                            // The returned transaction, not mTransaction, supplies the uxid for
                            // the cart lookup below, so the carts match what was stored.
                            Transaction transaction = transactionDataSource.save(mTransaction);
                            transactionDataSource.close();

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
                            cartDataSource.close();

                            // The callback runs before dismiss, with both data sources already
                            // closed.
                            onDraft.onResponse(transaction, carts);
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

            }
        };

        builder.title("Simpan Ke Antrian")
            .positiveAction("SIMPAN")
            .negativeAction("BATAL")
            .contentView(R.layout.frm_draft_form);

        builder.build(mContext).show();

    }
}
