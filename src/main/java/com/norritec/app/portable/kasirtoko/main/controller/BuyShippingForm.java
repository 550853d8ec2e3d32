/*
 * Shows a modal dialog for entering a transaction's shipping cost, then saves the transaction and
 * hands the saved record plus its cart lines back to the caller. edit() stores the given
 * transaction in mTransaction, and onBuildDone fills the dialog from it and wires both buttons. On
 * confirm, the cost is parsed from the currency-formatted field and written into mTransaction.
 * When it is zero or more, the transaction is saved through TransactionDataSource and the cart
 * rows are reloaded by the saved record's uxid. OnShipping.onResponse then fires and the dialog
 * closes, while cancel closes it without any callback.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class BuyShippingForm {
    Context mContext;
    /**
     * Holds the same object the caller passed to edit(), not a copy, so the confirm handler's
     * setShippingCost changes the caller's transaction directly.
     */
    Transaction mTransaction = new Transaction();
    LinkedList<Cart> mCartList = new LinkedList<>();
    boolean onProcess = false;
    Loading loading;
    AppSettings appSettings;
    /**
     * Receives the transaction as returned by the save call and the cart lines listed under that
     * saved record's uxid.
     */
    public interface OnShipping {
        void onResponse(Transaction mTransaction, LinkedList<Cart> mCartList);
    }
    public BuyShippingForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void edit(Transaction init_transaction, final OnShipping onShipping) {
        onProcess = false;
        mTransaction = init_transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);
                TextView txtTransactionWeight = (TextView) dialog.findViewById(R.id.txtTransactionWeight);
                // Weight is shown with two decimals and a gram suffix and is disabled, so it is
                // display-only here.
                txtTransactionWeight.setText(StringFunc.toStr(mTransaction.getWeight(),2) + " gr");
                txtTransactionWeight.setEnabled(false);

                final EditText edtTransactionShippingCost = (EditText) dialog.findViewById(R.id.edtTransactionShippingCost);
                // A stored cost of zero or less is treated as unset, so such a transaction is
                // offered 10000 as the starting value; any positive stored cost is shown instead.
                String shipping = "10000";
                if(mTransaction.getShippingCost() > 0) {
                    shipping = StringFunc.toStr(mTransaction.getShippingCost());
                }
                // The watcher is attached before setText, so it also receives the initial
                // prefilled value.
                edtTransactionShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionShippingCost));
                edtTransactionShippingCost.setText(StringFunc.toStrUSD(shipping));

                // Weight
                LinearLayout layTransactionWeight = (LinearLayout) dialog.findViewById(R.id.layTransactionWeight);
                // The weight row appears only when the sw_product_weight setting is true; a
                // missing setting counts as false and hides it.
                if(appSettings.getBoolean("sw_product_weight",false)) {
                    layTransactionWeight.setVisibility(View.VISIBLE);
                } else {
                    layTransactionWeight.setVisibility(View.GONE);
                }
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The parsed cost is stored before the check, so a negative result stays
                        // on the transaction even though nothing is saved and the dialog stays
                        // open.
                        mTransaction.setShippingCost(StringFunc.strUSDToDbl(edtTransactionShippingCost.getText().toString().trim()));
                        if(mTransaction.getShippingCost() >= 0) {
                            // UPDATE TRANSACTION / SAVE
                            TransactionDataSource transaction_data_source = new TransactionDataSource(mContext);
                            transaction_data_source.open();
                            // From here on the object returned by save is used rather than
                            // mTransaction, and its uxid keys the cart lookup.
                            Transaction mNewTransaction = transaction_data_source.save(mTransaction);
                            transaction_data_source.close();

                            // LIST CART
                            CartDataSource cart_data_source = new CartDataSource(mContext);
                            cart_data_source.open();
                            // This local list shadows the mCartList field, which this method
                            // leaves as it was.
                            LinkedList<Cart> mCartList = cart_data_source.listAllByTransactionUxid(mNewTransaction.getUxid());
                            cart_data_source.close();
                            // Show value
                            onShipping.onResponse(mNewTransaction,mCartList);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the user type straight over the prefilled cost.
                edtTransactionShippingCost.setSelectAllOnFocus(true);
                edtTransactionShippingCost.requestFocus();
            }
        };

        builder.title("Pengiriman").positiveAction("SIMPAN").negativeAction("BATAL");
        // onBuildDone looks up its views by id in this layout, so every id it uses must exist in
        // frm_buy_shipping_form.
        builder.contentView(R.layout.frm_buy_shipping_form).build(mContext).show();
    }
}
