/*
 * Shows a dialog where the user views and changes the shipping contact, address and cost of a sale
 * transaction, then saves it and reports the stored transaction with its cart lines. edit stores
 * the caller's transaction in mTransaction and fills the form from it in onBuildDone. The save
 * button writes the trimmed field values back into that same object and saves it through
 * TransactionDataSource. It then reads the carts for the saved transaction's uxid through
 * CartDataSource and hands both to the OnShipping callback. A status of "OK" changes the form: the
 * weight and cost rows are hidden and the cost field does not take focus.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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

public class SellShippingForm {
    Context mContext;
    Loading loading;
    /**
     * Replaced by the argument on every edit call, so the save handler changes the caller's own
     * Transaction object, not a copy.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Read only for the "sw_product_weight" switch that decides whether the weight row is shown.
     */
    AppSettings appSettings;

    public SellShippingForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Called once for each accepted save, with the object returned by save and the carts found for
     * its uxid. It is not called on cancel, on clear, or when the cost is negative.
     */
    public interface OnShipping {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * Opens the shipping dialog for the given transaction. All field lookups, initial values and
     * button handlers are set up in onBuildDone on the built dialog, so the handlers close over
     * those views and over mTransaction.
     */
    public void edit(final Transaction transaction, final OnShipping onShipping) {
        mTransaction = transaction;
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionShippingCode = (EditText)dialog.findViewById(R.id.edtTransactionShippingCode);
                // Each field starts from the transaction's current value, so reopening the form
                // shows what was last saved.
                edtTransactionShippingCode.setText(mTransaction.getShippingCode());
                final EditText edtTransactionShippingRealname = (EditText)dialog.findViewById(R.id.edtTransactionShippingRealname);
                edtTransactionShippingRealname.setText(mTransaction.getShippingRealname());
                final EditText edtTransactionShippingPhone = (EditText)dialog.findViewById(R.id.edtTransactionShippingPhone);
                edtTransactionShippingPhone.setText(mTransaction.getShippingPhone());
                final EditText edtTransactionShippingCompany = (EditText)dialog.findViewById(R.id.edtTransactionShippingCompany);
                edtTransactionShippingCompany.setText(mTransaction.getShippingCompany());
                final EditText edtTransactionShippingEmail = (EditText)dialog.findViewById(R.id.edtTransactionShippingEmail);
                edtTransactionShippingEmail.setText(mTransaction.getShippingEmail());
                final EditText edtTransactionShippingAddress1 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress1);
                edtTransactionShippingAddress1.setText(mTransaction.getShippingAddress1());
                final EditText edtTransactionShippingAddress2 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress2);
                edtTransactionShippingAddress2.setText(mTransaction.getShippingAddress2());
                final EditText edtTransactionShippingAddress3 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress3);
                edtTransactionShippingAddress3.setText(mTransaction.getShippingAddress3());
                final EditText edtTransactionShippingAddress4 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress4);
                edtTransactionShippingAddress4.setText(mTransaction.getShippingAddress4());
                final EditText edtTransactionShippingAddress5 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress5);
                edtTransactionShippingAddress5.setText(mTransaction.getShippingAddress5());

                final TextView txtTransactionWeight = (TextView) dialog.findViewById(R.id.txtTransactionWeight);
                // Weight comes from the transaction and is only displayed; the save handler never
                // writes it back.
                final double _weight = mTransaction.getWeight();
                txtTransactionWeight.setText(StringFunc.toStr(_weight, 2) + " gr");
                txtTransactionWeight.setEnabled(false);
                final EditText edtTransactionShippingCost = (EditText)dialog.findViewById(R.id.edtTransactionShippingCost);
                // A stored cost of zero or less shows as 10000, except that a zero cost is kept
                // for status "OK". Saving a new transaction without touching the field therefore
                // stores 10000, not 0.
                String _shippingCost = "10000";
                // Example: a cost of 2500 under any status shows 2500. A cost of 0 with status
                // "OK" shows 0, while a cost of 0 with any other status shows 10000.
                if (mTransaction.getShippingCost() > 0
                        || (mTransaction.getStatus().equals("OK") && mTransaction.getShippingCost() == 0))
                    _shippingCost = StringFunc.toStr(mTransaction.getShippingCost());
                // The watcher is attached before setText, so the initial value also passes through
                // the USD number formatting.
                edtTransactionShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionShippingCost));
                edtTransactionShippingCost.setText(StringFunc.toStrUSD(_shippingCost));

                LinearLayout layTransactionWeight = (LinearLayout) dialog.findViewById(R.id.layTransactionWeight);
                // The weight row appears only when the setting is true; if the setting is missing,
                // it defaults to false and the row is hidden.
                boolean sw_product_weight = appSettings.getBoolean("sw_product_weight", false);
                if (sw_product_weight) layTransactionWeight.setVisibility(View.VISIBLE);
                else layTransactionWeight.setVisibility(View.GONE);

                // For "OK" transactions, both rows are hidden even when the weight setting is on.
                // The hidden cost field still holds its value, and that value is saved again on
                // SIMPAN.
                if (mTransaction.getStatus().equals("OK")) {
                    layTransactionWeight.setVisibility(View.GONE);
                    final LinearLayout layTransactionShippingCost = (LinearLayout) dialog.findViewById(R.id.layTransactionShippingCost);
                    layTransactionShippingCost.setVisibility(View.GONE);
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every text field is trimmed before it is stored, so a blank field stores
                        // an empty string.
                        mTransaction.setShippingCode(edtTransactionShippingCode.getText().toString().trim());
                        mTransaction.setShippingRealname(edtTransactionShippingRealname.getText().toString().trim());
                        mTransaction.setShippingPhone(edtTransactionShippingPhone.getText().toString().trim());
                        mTransaction.setShippingCompany(edtTransactionShippingCompany.getText().toString().trim());
                        mTransaction.setShippingEmail(edtTransactionShippingEmail.getText().toString().trim());
                        mTransaction.setShippingAddress1(edtTransactionShippingAddress1.getText().toString().trim());
                        mTransaction.setShippingAddress2(edtTransactionShippingAddress2.getText().toString().trim());
                        mTransaction.setShippingAddress3(edtTransactionShippingAddress3.getText().toString().trim());
                        mTransaction.setShippingAddress4(edtTransactionShippingAddress4.getText().toString().trim());
                        mTransaction.setShippingAddress5(edtTransactionShippingAddress5.getText().toString().trim());
                        // The cost field holds USD-formatted text, so it is parsed with
                        // strUSDToDbl rather than a plain number parse.
                        mTransaction.setShippingCost(
                                StringFunc.strUSDToDbl(edtTransactionShippingCost.getText().toString().trim()));

                        // With a negative cost nothing is saved, the callback is skipped and the
                        // dialog stays open. The field values above have already been written into
                        // mTransaction, so the caller's object holds them anyway.
                        if (mTransaction.getShippingCost() >= 0) {
                            TransactionDataSource dataSource = new TransactionDataSource(mContext);
                            dataSource.open();
                            // Everything after this point uses the object returned by save, not
                            // mTransaction.
                            Transaction savedTransaction = dataSource.save(mTransaction);
                            dataSource.close();

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            // Carts are looked up only after the save, by the uxid of the saved
                            // transaction, so the list matches the stored record.
                            LinkedList<Cart> ckList = cartDataSource.listAllByTransactionUxid(
                                    savedTransaction.getUxid());
                            cartDataSource.close();

                            // The callback runs before dismiss, so the caller gets the data while
                            // the dialog is still on screen.
                            onShipping.onResponse(savedTransaction, ckList);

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
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear empties only the contact and address fields and leaves the cost as
                        // it is. Nothing is saved until SIMPAN is pressed.
                        edtTransactionShippingCode.setText("");
                        edtTransactionShippingRealname.setText("");
                        edtTransactionShippingPhone.setText("");
                        edtTransactionShippingCompany.setText("");
                        edtTransactionShippingEmail.setText("");
                        edtTransactionShippingAddress1.setText("");
                        edtTransactionShippingAddress2.setText("");
                        edtTransactionShippingAddress3.setText("");
                        edtTransactionShippingAddress4.setText("");
                        edtTransactionShippingAddress5.setText("");
                    }
                });

                // For transactions not in "OK" status, the cost field gets focus with select-all,
                // so typing replaces the default 10000 at once.
                if (!mTransaction.getStatus().equals("OK")) {
                    edtTransactionShippingCost.setSelectAllOnFocus(true);
                    edtTransactionShippingCost.requestFocus();
                }
            }
        };
        // The positive action runs the save handler, the negative action closes without saving,
        // and the neutral action clears the fields.
        builder.title("Pengiriman")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .neutralAction("BERSIHKAN")
                .contentView(R.layout.frm_sell_shipping_form);
        builder.build(mContext).show();
    }
}
