/*
 * Asks for a name for the given transaction and saves it as a queued draft. On "SIMPAN" with a
 * non-blank name, the transaction's draft name and status are set, it is saved through
 * TransactionDataSource, and the cart lines stored under the saved record's uxid are read back
 * through CartDataSource. The saved transaction and those carts go to the OnDraft callback before
 * the dialog closes. A blank name leaves the dialog open with nothing saved, and "BATAL" closes it
 * without calling the callback.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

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

public class BuyDraftForm {

    Context mContext;
    Transaction mTransaction = new Transaction();
    LinkedList<Cart> mCartList = new LinkedList<Cart>();
    Loading loading;
    boolean onProcess = false;

    public BuyDraftForm(Context c){
        mContext = c;
        loading = new Loading(mContext);
    }


    /**
     * mTransaction becomes the caller's own object, so the draft name and "DRAFT" status set on
     * save are written into the instance that was passed in.
     */
    public void open(Transaction t,OnDraft draft){
        onProcess = false;
        mTransaction = t;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);
                // Pre-fills the field with any name the transaction already has, so saving again
                // without typing keeps that name.
                edtTransactionDraftName.setText(mTransaction.getDraftName());

                dialog.positiveActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is trimmed before the check below, so a name of only spaces
                        // counts as empty.
                        mTransaction.setDraftName(edtTransactionDraftName.getText().toString().trim());
                        // On an empty name the click does nothing else: nothing is saved, the
                        // callback is not called and the dialog stays open for another try.
                        if( !TextUtils.isEmpty(mTransaction.getDraftName()) ){
                            mTransaction.setStatus("DRAFT");

                            TransactionDataSource tDS = new TransactionDataSource(mContext);
                            tDS.open();
                            // The transaction returned by save, not mTransaction, supplies the
                            // uxid used for the cart lookup below.
                            Transaction t = tDS.save(mTransaction);
                            tDS.close();

                            CartDataSource cDS = new CartDataSource(mContext);
                            cDS.open();
                            // Carts are looked up by the saved record's uxid, so the callback gets
                            // exactly the lines stored under that transaction.
                            LinkedList<Cart> mCarts = cDS.listAllByTransactionUxid(t.getUxid());
                            cDS.close();

                            // The callback runs before dismiss, so the caller gets the saved
                            // transaction and its carts while the dialog is still showing.
                            draft.onResponse(t, mCarts);
                            dialog.dismiss();
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling leaves the draft name and status untouched, because they are
                        // only set in the save handler.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

            }
        };

        builder
            .title("Simpan Ke Antrian")
            .positiveAction("SIMPAN")
            .negativeAction("BATAL")
        .contentView(R.layout.frm_draft_form);

        builder.build(mContext).show();
    }

    /**
     * Receives the transaction after it has been saved as a draft, together with the cart lines
     * read back for it.
     */
    public static interface OnDraft {
        public void onResponse(Transaction t, LinkedList<Cart> mCartList);
    }
}
