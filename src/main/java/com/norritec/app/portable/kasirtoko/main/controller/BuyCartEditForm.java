/*
 * Shows a dialog for editing one line of a purchase cart: product name, quantity, total cost,
 * note, and the product's sale price. Typing a quantity recomputes the total from the cart's base
 * value, and a changed total derives a floored unit base price shown in a disabled field. A
 * history button opens a supplier price picker that rewrites both prices. Confirming with OK, or
 * Enter in the quantity field, saves the cart, reloads the transaction through refresh, may update
 * the product sale price, and passes the transaction and its cart list to OnEdit before
 * dismissing.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class BuyCartEditForm {

    Context mContext;
    /**
     * Replaced by the argument of open, so every watcher and listener below mutates the caller's
     * own Cart object, not a copy.
     */
    Cart mCart = new Cart();
    Transaction mTransaction = new Transaction();

    /**
     * Source of the stored "login_detail" string read each time open runs.
     */
    AppSettings appSettings;

    /**
     * Stays an empty LoginDetail unless the stored setting holds something other than "false".
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Guards the OK button; set only after validation passes and reset only by open.
     */
    boolean onProcess = false;

    public BuyCartEditForm(Context context) {
        this.mContext = context;

        appSettings = new AppSettings(mContext);
    }

    /**
     * Binds the dialog to the given cart and shows it. The cart's product uxid is looked up when
     * the view is built, because that product's sale price fills the sale price field.
     */
    public void open(Cart cart, final OnEdit onEdit) {
        String sLoginDetail = appSettings.getString("login_detail", "false");
        if ( ! sLoginDetail.equals("false")) loginDetail = new LoginDetail(sLoginDetail);

        mCart = cart;
        onProcess = false;
        // Marks the cart changed on every open, so the later price comparison in the save paths
        // can only set the same "1" again.
        mCart.setChange("1");

        // Views exist only once the dialog is built, so all lookups and listener wiring happen in
        // onBuildDone.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                final TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductBasePrice = (EditText) dialog.findViewById(R.id.edtCartProductBasePrice);
                // The formatting watcher is attached before setText, so the initial value passes
                // through it as well.
                edtCartProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductBasePrice));
                edtCartProductBasePrice.setText(StringFunc.toStrUSD(mCart.getProductBasePrice()));
                // The unit price is never typed directly; it only comes from the total watcher or
                // from a history pick.
                edtCartProductBasePrice.setEnabled(false);

                final EditText edtCartProductTotalPrice = (EditText) dialog.findViewById(R.id.edtCartProductTotalPrice);
                edtCartProductTotalPrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductTotalPrice));
                edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getBaseValue()));

                // Read from the database once per build; its sale price is the field's starting
                // value.
                Product product = getProductInfo(mCart.getProductUxid());
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));
                edtProductSalePrice.setText(StringFunc.toStrUSD(product.getSalePrice()));

                // Registered after the fields are filled, so the initial setText calls above do
                // not trigger this recalculation.
                edtCartAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String amount = edtCartAmount.getText().toString().trim();
                        double cartAmount = StringFunc.toDbl(amount);
                        // For example, typing "3" sets the amount to 3 and shows the cart's base
                        // value as the total. An empty, zero or unparsable entry sets the amount
                        // to 0 and the total to "0".
                        if (cartAmount > 0) {
                            mCart.setAmount(cartAmount);
                            // Setting the total text fires the total watcher below, which then
                            // re-derives the unit price from this new total.
                            edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getBaseValue()));
                        } else {
                            mCart.setAmount(0.0);
                            edtCartProductTotalPrice.setText("0");
                        }
                    }

                });

                // Derives the unit price as total divided by amount, rounded down. For example, a
                // total of 10000 with amount 3 gives 3333.33, stored as 3333, so 3 × 3333 no
                // longer equals the typed total.
                edtCartProductTotalPrice.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String value = edtCartProductTotalPrice.getText().toString().trim();
                        double dValue = StringFunc.strUSDToDbl(value);
                        if (dValue > 0 && mCart.getAmount() > 0) {
                            double mBasePrice = StringFunc.diBagi(dValue, mCart.getAmount());
                            mCart.setProductBasePrice(Math.floor(mBasePrice));

                            edtCartProductBasePrice.setText(StringFunc.toStrUSD(mCart.getProductBasePrice()));
                        } else {
                            // Only the field shows "0" here; the cart's stored base price keeps
                            // its previous value until a save reads the field.
                            edtCartProductBasePrice.setText("0");
                        }
                    }

                });

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                ImageButton buttonCartHistory = (ImageButton) dialog.findViewById(R.id.buttonCartHistory);
                buttonCartHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a supplier on the cart, the picker is also filtered by that
                        // supplier; otherwise it is filtered by product only.
                        if ( ! TextUtils.isEmpty(mCart.getSupplierUxid())) {
                            new CartHistorySupplierSelectModal(mContext).open(
                                    mCart.getProductUxid(),
                                    mCart.getSupplierUxid(),
                                    new CartHistorySupplierSelectModal.OnSelect() {
                                @Override
                                public void onClick(Cart cart) {
                                    // A pick is ignored while the amount is 0. Otherwise the total
                                    // becomes picked price × amount. The total watcher then floors
                                    // total ÷ amount, and the next lines restore the exact picked
                                    // price.
                                    if (mCart.getAmount() > 0.0) {
                                        double dTotalPrice = StringFunc.diKali(cart.getProductBasePrice(), mCart.getAmount());
                                        edtCartProductTotalPrice.setText(StringFunc.toStrUSD(dTotalPrice));

                                        edtCartProductBasePrice.setText(StringFunc.toStrUSD(cart.getProductBasePrice()));
                                        mCart.setProductBasePrice(cart.getProductBasePrice());
                                    }
                                }
                            });
                        } else {
                            // Same handling as the supplier branch; only the picker's filter
                            // differs.
                            new CartHistorySupplierSelectModal(mContext).open(
                                    mCart.getProductUxid(),
                                    new CartHistorySupplierSelectModal.OnSelect() {
                                @Override
                                public void onClick(Cart cart) {
                                    if (mCart.getAmount() > 0.0) {
                                        double dTotalPrice = StringFunc.diKali(cart.getProductBasePrice(), mCart.getAmount());
                                        edtCartProductTotalPrice.setText(StringFunc.toStrUSD(dTotalPrice));

                                        edtCartProductBasePrice.setText(StringFunc.toStrUSD(cart.getProductBasePrice()));
                                        mCart.setProductBasePrice(cart.getProductBasePrice());
                                    }
                                }
                            });
                        }
                    }
                });

                // Lets Enter in the quantity field save exactly as OK does, but without checking
                // or setting onProcess.
                edtCartAmount.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down of Enter is consumed, even when validation fails;
                        // every other key returns false and is handled normally.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            String checkProductPrice = edtCartProductBasePrice.getText().toString().trim();

                            double dProductPrice = StringFunc.strUSDToDbl(checkProductPrice);

                            // Any difference between the shown unit price and the cart's stored
                            // price marks the cart changed again.
                            if (dProductPrice < mCart.getProductBasePrice() || dProductPrice > mCart.getProductBasePrice()) {
                                mCart.setChange("1");
                            }

                            mCart.setProductName(edtCartProductName.getText().toString().trim());

                            String amount = edtCartAmount.getText().toString().trim();
                            mCart.setAmount(StringFunc.toDbl(amount));

                            // The saved unit price is whatever the disabled field shows, whether
                            // it was derived from the total or picked from history.
                            mCart.setProductBasePrice(dProductPrice);
                            mCart.setNote(edtCartNote.getText().toString().trim());

                            // Nothing is saved and the dialog stays open unless both amount and
                            // unit price are positive.
                            if (mCart.getAmount() > 0 && mCart.getProductBasePrice() > 0) {
                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                cartDataSource.save(mCart);
                                // Reloaded after the save, so the list given to the callback
                                // contains this edit along with the transaction's other carts.
                                LinkedList<Cart> listCart = cartDataSource.listAllByTransactionUxid(mCart.getTransactionUxid());
                                cartDataSource.close();

                                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                transactionDataSource.open();
                                Transaction transaction = transactionDataSource.infoByUxid(mCart.getTransactionUxid());
                                // The callback receives the object returned by refresh, not the
                                // one returned by the plain lookup.
                                transaction = transactionDataSource.refresh(transaction);
                                transactionDataSource.close();

                                double dSalePrice = StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim());
                                // The product's sale price is written only when the field parses
                                // to a positive value; empty or zero leaves the product unchanged.
                                if (dSalePrice > 0) {
                                    ProductDataSource productDataSource = new ProductDataSource(mContext);
                                    productDataSource.open();
                                    productDataSource.updateSalePrice(mCart.getProductUxid(), dSalePrice);
                                    productDataSource.close();
                                }

                                // The callback runs before the dismiss, while the dialog is still
                                // showing.
                                onEdit.onResponse(transaction, listCart);

                                dialog.dismiss();
                            }

                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onProcess is cleared only when the form is opened again, so after one
                        // successful save later OK taps do nothing.
                        if ( onProcess ) return;
                        // Reads and applies the fields in the same order as the Enter handler, so
                        // both paths store identical values.
                        String checkProductPrice = edtCartProductBasePrice.getText().toString().trim();
                        double dProductPrice = StringFunc.strUSDToDbl(checkProductPrice);

                        if (dProductPrice < mCart.getProductBasePrice() || dProductPrice > mCart.getProductBasePrice()) {
                            mCart.setChange("1");
                        }

                        mCart.setProductName(edtCartProductName.getText().toString().trim());

                        String amount = edtCartAmount.getText().toString().trim();
                        mCart.setAmount(StringFunc.toDbl(amount));

                        mCart.setProductBasePrice(dProductPrice);
                        mCart.setNote(edtCartNote.getText().toString().trim());

                        if (mCart.getAmount() > 0 && mCart.getProductBasePrice() > 0) {
                            // Set only once the input is valid, so a rejected tap can be retried
                            // after the fields are corrected.
                            onProcess = true;
                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            cartDataSource.save(mCart);
                            LinkedList<Cart> listCart = cartDataSource.listAllByTransactionUxid(mCart.getTransactionUxid());
                            cartDataSource.close();

                            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                            transactionDataSource.open();
                            Transaction transaction = transactionDataSource.infoByUxid(mCart.getTransactionUxid());
                            transaction = transactionDataSource.refresh(transaction);
                            transactionDataSource.close();

                            double dSalePrice = StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim());
                            if (dSalePrice > 0) {
                                ProductDataSource productDataSource = new ProductDataSource(mContext);
                                productDataSource.open();
                                productDataSource.updateSalePrice(mCart.getProductUxid(), dSalePrice);
                                productDataSource.close();
                            }

                            onEdit.onResponse(transaction, listCart);

                            dialog.dismiss();
                        }
                    }
                });

                // Closes without saving, but amount and base price changes already made by the
                // watchers remain on the caller's Cart object.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // With select-all on focus, a new quantity typed in the field replaces the old one
                // instead of being appended to it.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };

        builder.title("Edit Belanja")
                .positiveAction("OK")
                .neutralAction("TUTUP")
                .contentView(R.layout.frm_buy_cart_edit_form);

        builder.build(mContext).show();
    }

    /**
     * Opens and closes its own data source for a single lookup by uxid.
     */
    private Product getProductInfo(String mUxid) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        Product product = productDataSource.infoByUxid(mUxid);
        productDataSource.close();
        return product;
    }

    /**
     * Receives the refreshed transaction and all of its carts after a successful save.
     */
    public interface OnEdit {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }
}
