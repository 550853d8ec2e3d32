/*
 * Shows a dialog titled "Edit Retur" for editing one cart line, then saves it and returns the
 * refreshed transaction and its cart lines to the caller. open keeps the given Cart and fills the
 * form from its name, amount, unit and base price. It wires the OK button and the Enter key on the
 * amount field to matching save steps: copy the fields into the Cart, flag a price change, require
 * a positive amount and price, save through CartDataSource, re-read the transaction's carts and
 * the transaction, call OnEdit, then dismiss. TUTUP closes the dialog without saving.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class RbuyCartEditForm {
    Context mContext;
    AppSettings appSettings;
    Cart mCart = new Cart();
    LoginDetail loginDetail = new LoginDetail();
    boolean onProcess = false;


    /**
     * Receives the transaction read again after the save, plus every cart line stored under that
     * transaction, so the caller gets data that already includes the edit.
     */
    public interface OnEdit {
        void onResponse(Transaction transaction, LinkedList<Cart> listCart);
    }

    public RbuyCartEditForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(Cart cart, final OnEdit onEdit) {
        // Login details are parsed only when something is stored; the "false" default means
        // nothing is stored, and the current loginDetail is kept.
        String loginDetailJson = appSettings.getString("login_detail", "false");
        if (!loginDetailJson.equals("false")) {
            loginDetail = new LoginDetail(loginDetailJson);
        }
        // A reference is stored, not a copy, so every setter below changes the same Cart instance
        // the caller passed in.
        mCart = cart;
        onProcess = false;
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductBasePrice = (EditText) dialog.findViewById(R.id.edtCartProductBasePrice);
                edtCartProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductBasePrice));
                // The watcher is attached before setText, so the initial price goes through the
                // same formatting as typed input.
                edtCartProductBasePrice.setText(StringFunc.toStrUSD(mCart.getProductBasePrice()));
                // Enter on the amount field saves without pressing OK. Only key-down events act,
                // so the key-up of the same press falls through and returns false.
                edtCartAmount.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if(event.getAction()==KeyEvent.ACTION_DOWN){
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_ENTER:

                                    // The price field holds formatted text, so it is parsed back
                                    // to a number with strUSDToDbl before it is compared.
                                    double basePrice = StringFunc.strUSDToDbl(edtCartProductBasePrice.getText().toString().trim());
                                    // The two comparisons together mean "differs from the stored
                                    // price". For example, a stored 5000 and an entered 4500 set
                                    // change to "1". An unchanged 5000 leaves the flag as it
                                    // already was and never resets it.
                                    if(basePrice < mCart.getProductBasePrice() || basePrice > mCart.getProductBasePrice()) {
                                        mCart.setChange("1");
                                    }

                                    // Fields are copied into the Cart before validation, so even
                                    // rejected input, such as amount 0, leaves the caller's Cart
                                    // holding the typed values.
                                    mCart.setProductName(edtCartProductName.getText().toString().trim());
                                    mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                                    mCart.setProductBasePrice(basePrice);

                                    // Both amount and price must be above zero. Otherwise nothing
                                    // is saved and the dialog stays open, but the key is still
                                    // consumed by the return of true.
                                    if(mCart.getAmount()>0 && mCart.getProductBasePrice()>0) {
                                        CartDataSource cartDataSource = new CartDataSource(mContext);
                                        cartDataSource.open();
                                        // Saving comes first so that the cart list and the
                                        // transaction read next already reflect this edit.
                                        cartDataSource.save(mCart);
                                        LinkedList<Cart> listCart = cartDataSource.listAllByTransactionUxid(mCart.getTransactionUxid());
                                        cartDataSource.close();

                                        TransactionDataSource transactionDs = new TransactionDataSource(mContext);
                                        transactionDs.open();
                                        Transaction mRcvyTransaction = transactionDs.refresh(transactionDs.infoByUxid(mCart.getTransactionUxid()));
                                        transactionDs.close();

                                        onEdit.onResponse(mRcvyTransaction, listCart);
                                        dialog.dismiss();
                                    }

                                    return true;
                                default:
                                    return false;
                            }
                        } else {
                            return false;
                        }
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Ignores further OK taps once a save has started. The flag is cleared
                        // when the form is opened again.
                        if(onProcess) {
                            return;
                        }

                        double basePrice = StringFunc.strUSDToDbl(edtCartProductBasePrice.getText().toString().trim());
                        if(basePrice < mCart.getProductBasePrice() || basePrice > mCart.getProductBasePrice()) {
                            mCart.setChange("1");
                        }

                        mCart.setProductName(edtCartProductName.getText().toString().trim());
                        mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                        mCart.setProductBasePrice(basePrice);

                        // Rejected input leaves onProcess false, so the user can correct the
                        // fields and tap OK again.
                        if(mCart.getAmount()>0 && mCart.getProductBasePrice()>0) {
                            onProcess=true;
                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            cartDataSource.save(mCart);
                            LinkedList<Cart> listCart = cartDataSource.listAllByTransactionUxid(mCart.getTransactionUxid());
                            cartDataSource.close();

                            TransactionDataSource transactionDs = new TransactionDataSource(mContext);
                            transactionDs.open();
                            Transaction mRcvyTransaction = transactionDs.refresh(transactionDs.infoByUxid(mCart.getTransactionUxid()));
                            transactionDs.close();

                            onEdit.onResponse(mRcvyTransaction, listCart);
                            dialog.dismiss();
                        }
                    }
                });
                // TUTUP writes nothing to the database. Typed changes reach the Cart only through
                // OK or Enter.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The amount field gets focus with its text selected, so typing replaces the old
                // amount at once.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();

            }
        };

        builder.title("Edit Retur")
                .positiveAction("OK")
                .neutralAction("TUTUP")
                .contentView(R.layout.frm_rbuy_cart_edit_form);
        builder.build(mContext).show();
    }
}
