/*
 * Shows a dialog for editing the free-text note of a sale. SIMPAN trims the entered text, stores
 * it on the given transaction and saves the transaction. It then reloads the carts by the saved
 * uxid, passes both to the OnNote callback and closes; BATAL only closes. Unlike the draft dialog,
 * an empty note is accepted and saved.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

import java.util.LinkedList;

public class SellNoteForm {
    Transaction mTransaction = new Transaction();
    Context mContext;

    /**
     * Gets the saved transaction together with the carts stored under its uxid after each SIMPAN.
     */
    public interface OnNote {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    public SellNoteForm(Context context) {
        mContext = context;
    }

    public void edit(Transaction transaction, final OnNote onNote) {
        // The note is written onto this caller-owned object before saving, so the caller's
        // reference shows the new note even before the callback runs.
        this.mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionNote = (EditText) dialog.findViewById(R.id.edtTransactionNote);
                // Starts from the current note, so an edit changes it instead of retyping it.
                edtTransactionNote.setText(mTransaction.getNote());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There is no emptiness check here: clearing the field and saving stores
                        // an empty note.
                        mTransaction.setNote(edtTransactionNote.getText().toString().trim());

                        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                        transactionDataSource.open();
                        Transaction transaction = transactionDataSource.save(mTransaction);
                        transactionDataSource.close();

                        CartDataSource cartDataSource = new CartDataSource(mContext);
                        cartDataSource.open();
                        // Looked up with the uxid of the transaction returned by save, so the list
                        // reflects the saved row.
                        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
                        cartDataSource.close();

                        onNote.onResponse(transaction, carts);
                        dialog.dismiss();
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // Selecting all text on focus and then taking focus lets the user overwrite the
                // old note by typing straight away.
                edtTransactionNote.setSelectAllOnFocus(true);
                edtTransactionNote.requestFocus();

            }
        };

        builder.title("Edit Catatan")
            .positiveAction("SIMPAN")
            .negativeAction("BATAL")
            .contentView(R.layout.frm_sell_note_form);

        builder.build(mContext).show();

    }

}
