/*
 * Shows a compact dialog for one cart line that changes only its quantity and note, with plus and
 * minus buttons for the quantity. Saving writes both values into the passed Cart and stores it
 * when the amount and the existing sale price are positive; the neutral action deletes the line
 * instead. Either way, the transaction's carts are listed, the transaction is refreshed, and both
 * are passed to OnEdit before the dialog closes. An onProcess flag, reset on each open, lets only
 * one save or delete run per dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class SellCartEtalaseEditForm {
    Context mContext;
    Cart mCart = new Cart();
    AppSettings appSettings;

    public SellCartEtalaseEditForm(Context context)
    {
        this.mContext = context;
        this.appSettings = new AppSettings(this.mContext);
    }

    /**
     * Set by the focus listener and the buttons, but the amount watcher does nothing with it.
     */
    boolean isAmountEdit = true;
    boolean onProcess = false;

    public void open (final Cart cart, final OnEdit onEdit)
    {
        this.mCart = cart;
        // Reset on each open so the same form instance can be used again after a previous save or
        // delete.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // The typeface is loaded from the app assets each time the dialog is built and is
                // applied only to the product name.
                Typeface bebasTypeFace = Typeface.createFromAsset(mContext.getAssets(),
                        "BEBAS.ttf");

                TextView txtProductName = (TextView) dialog.findViewById(R.id.txtProductName);
                txtProductName.setTypeface(bebasTypeFace);
                txtProductName.setText(mCart.getProductName());

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                edtCartAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isAmountEdit = true;
                        }
                    }
                });
                edtCartAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        if(isAmountEdit) {
                        }
                    }
                });

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());


                ImageButton buttonMinus = (ImageButton) dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isAmountEdit = false;

                                String sAmount = edtCartAmount.getText().toString().trim();
                                double dAmount = StringFunc.toDbl(sAmount);

                                // Minus acts only above 1, so 2 becomes 1 and 1 stays 1, while 1.5
                                // still drops to 0.5.
                                if(dAmount>1) {
                                    dAmount--;
                                    edtCartAmount.setText(StringFunc.toStr(dAmount));
                                }
                            }
                        }
                );

                ImageButton buttonPlus = (ImageButton) dialog.findViewById(R.id.buttonPlus);
                buttonPlus.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isAmountEdit = false;

                                String sAmount = edtCartAmount.getText().toString().trim();
                                double dAmount = StringFunc.toDbl(sAmount);

                                // Plus has no upper bound and adds 1 to whatever the text parses
                                // to.
                                dAmount++;
                                edtCartAmount.setText(StringFunc.toStr(dAmount));

                            }
                        }
                );


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onProcess)return;

                        // Only amount and note come from the form. The sale price is the cart's
                        // own, so a cart whose price is 0 cannot be saved here.
                        mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                        mCart.setNote(edtCartNote.getText().toString().trim());

                        // A zero or negative amount, which can only be typed by hand, returns
                        // silently and leaves the dialog open.
                        if(mCart.getAmount()>0 && mCart.getProductSalePrice()>0) {

                            onProcess = true;

                            CartDataSource source = new CartDataSource(mContext);
                            source.open();
                            source.save(mCart);

                            LinkedList<Cart> carts = source.listAllByTransactionUxid(mCart.getTransactionUxid());

                            source.close();

                            TransactionDataSource ds = new TransactionDataSource(mContext);
                            ds.open();
                            Transaction transaction = ds.refresh(ds.infoByUxid(mCart.getTransactionUxid()));
                            ds.close();

                            onEdit.onResponse(transaction, carts);

                            dialog.dismiss();
                        }
                    }
                });

                // The neutral action removes the item from the cart
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares onProcess with the save action, so once either has started the
                        // other returns at once. The delete runs with no confirmation step.
                        if(onProcess)return;

                        onProcess = true;

                        CartDataSource source = new CartDataSource(mContext);
                        source.open();
                        source.deleteByUxid(mCart.getUxid());

                        // Listed after the delete, so it holds only the carts that remain for this
                        // transaction, which may be none.
                        LinkedList<Cart> carts = source.listAllByTransactionUxid(mCart.getTransactionUxid());

                        source.close();

                        TransactionDataSource ds = new TransactionDataSource(mContext);
                        ds.open();
                        Transaction transaction = ds.refresh(ds.infoByUxid(mCart.getTransactionUxid()));
                        ds.close();

                        onEdit.onResponse(transaction, carts);

                        dialog.dismiss();
                    }
                });

                // Focus starts on the note with its text selected, so typing replaces the note.
                edtCartNote.setSelectAllOnFocus(true);
                edtCartNote.requestFocus();
            }
        };

        // No title is set; the positive action saves and the neutral action deletes, as wired
        // above.
        builder
                .positiveAction("SIMPAN")
                .neutralAction("HAPUS")
                .contentView(R.layout.frm_sell_cart_etalase_edit_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Receives the refreshed transaction and the carts left after a save or delete.
     */
    public interface OnEdit{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }
}
