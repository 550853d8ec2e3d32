/*
 * Shows a dialog for editing one line of a return cart, with linked quantity, unit price and total
 * fields, a note field and a price-list picker. Focus listeners set isSatuanEdit and isTotalEdit,
 * and those flags decide which text watcher recomputes the other field. That way an update written
 * into one field never echoes back through that field's own watcher. Every watcher writes straight
 * into mCart, which is the very object the caller passed in. Saving, by Enter in the quantity
 * field or by OK, copies all fields into the cart and stores it. It then reloads the transaction's
 * cart lines and the refreshed transaction, hands both to OnEdit and closes the dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myzxingscan.BarcodeScanner;

import java.util.LinkedList;

public class RsellCartEditForm {

    /**
     * Cart being edited. open replaces this initial instance with the caller's cart, so every
     * change below lands in the caller's object even before a save.
     */
    Cart mCart = new Cart();
    /**
     * User rights, replaced in open from the "login_detail" setting when one is stored. Its
     * price-edit right decides whether name, price and total can be edited.
     */
    LoginDetail loginDetail = new LoginDetail();
    boolean isAmountEdit = true;
    /**
     * When false, the total watcher turns a typed total into a unit price. Only focusing the total
     * field sets it to false; focusing quantity or price sets it back to true.
     */
    boolean isSatuanEdit = true;
    /**
     * When false, the price watcher recomputes the total. It is true only while the total field
     * was the last to gain focus, which keeps the price watcher quiet while the total watcher
     * writes the price.
     */
    boolean isTotalEdit = true;
    /**
     * Set once the price or total text differs from the snapshot taken when that field gained
     * focus. At save it turns a cart change flag of "0" into "1".
     */
    boolean isOnChange = false;
    /**
     * Price and total text captured when their field gains focus, so merely refocusing a field
     * does not count as a change.
     */
    String oldPriceValue = "";
    String oldTotalValue = "";
    /**
     * Set once a save starts from the OK button and cleared when the form is opened again, so
     * repeated taps cannot save the line twice.
     */
    boolean onProcess = false;


    Context mContext;
    AppSettings appSettings;

    /**
     * Keeps the context for the dialog, data sources and pickers, plus the settings from which
     * each open reads the login detail.
     */
    public RsellCartEditForm(Context c) {
        mContext = c;
        appSettings = new AppSettings(c);
    }

    /**
     * Receives the transaction, read again after the save, together with every cart line stored
     * under its uxid.
     */
    public interface OnEdit {
        void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    /**
     * Builds and shows the edit dialog for cart. Nothing is stored unless quantity and unit price
     * are both above zero; otherwise the dialog simply stays open.
     */
    public void open(final Cart cart, final OnEdit onEdit) {

        // A stored value of "false" means no login detail was saved, and loginDetail then keeps
        // whatever it already held.
        String sLoginDetail = appSettings.getString("login_detail", "false");
        if(!sLoginDetail.equals("false")) loginDetail = new LoginDetail(sLoginDetail);

        mCart = cart;
        // Re-arms the OK button for this opening of the form.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductSalePrice = (EditText) dialog.findViewById(R.id.edtCartProductSalePrice);
                // The currency watcher is attached before the initial text is set. The recomputing
                // watchers are only added further down, so these initial setText calls do not run
                // them or touch the cart.
                edtCartProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductSalePrice));
                edtCartProductSalePrice.setText(StringFunc.toStrUSD(mCart.getProductSalePrice()));

                final EditText edtCartProductTotalPrice = (EditText) dialog.findViewById(R.id.edtCartProductTotalPrice);
                edtCartProductTotalPrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductTotalPrice));
                edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getSaleValue()));

                // Focusing quantity leaves isSatuanEdit true, so the total the quantity watcher
                // writes is not turned back into a price.
                edtCartAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            isAmountEdit = true;
                            isSatuanEdit = true;
                            isTotalEdit = false;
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
                        String amountText = edtCartAmount.getText().toString().trim();
                        double amount = StringFunc.toDbl(amountText);
                        if (amount > 0) {
                            mCart.setAmount(amount);
                            edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getSaleValue()));
                        } else {
                            mCart.setAmount(0d);
                            edtCartProductTotalPrice.setText("0");
                        }
                    }
                });

                edtCartProductSalePrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            isAmountEdit = false;
                            isSatuanEdit = true;
                            isTotalEdit = false;
                            // Snapshot for the isOnChange comparison in the price watcher.
                            oldPriceValue = edtCartProductSalePrice.getText().toString().trim();
                        }
                    }
                });

                edtCartProductSalePrice.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(!isTotalEdit) {
                            String priceText = edtCartProductSalePrice.getText().toString().trim();
                            if(!oldPriceValue.equals(priceText)) isOnChange = true;
                            double price = StringFunc.strUSDToDbl(priceText);
                            // Needs a positive quantity as well. Otherwise the total shows "0"
                            // while the cart keeps its previous price.
                            if (price > 0 && mCart.getAmount() > 0) {
                                mCart.setProductSalePrice(price);
                                edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getSaleValue()));
                            } else {
                                edtCartProductTotalPrice.setText("0");
                            }
                        }
                    }
                });

                edtCartProductTotalPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            isAmountEdit = false;
                            isSatuanEdit = false;
                            isTotalEdit = true;
                            // Snapshot for the isOnChange comparison in the total watcher.
                            oldTotalValue = edtCartProductTotalPrice.getText().toString().trim();
                        }
                    }
                });

                edtCartProductTotalPrice.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(!isSatuanEdit) {
                            String edtTotal = edtCartProductTotalPrice.getText().toString().trim();
                            if(!oldTotalValue.equals(edtTotal)) isOnChange = true;
                            double total = StringFunc.strUSDToDbl(edtTotal);
                            if (total > 0 && mCart.getAmount() > 0) {
                                double newPrice = StringFunc.diBagi(total, mCart.getAmount());
                                // The price from diBagi(total, quantity) is rounded down to a
                                // whole number, so a result of 3333.33 is stored and shown as
                                // 3333.
                                newPrice = Math.floor(newPrice);
                                mCart.setProductSalePrice(newPrice);
                                // This does not loop back: isTotalEdit is true while the total
                                // field has focus, so the price watcher ignores this setText.
                                edtCartProductSalePrice.setText(StringFunc.toStrUSD(mCart.getProductSalePrice()));
                            } else {
                                edtCartProductSalePrice.setText("0");
                            }
                        }
                    }
                });

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                ImageButton buttonPriceLevel = (ImageButton) dialog.findViewById(R.id.buttonPriceLevel);
                buttonPriceLevel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        (new PriceSelectModal(mContext)).open(cart.getProductUxid(), new PriceSelectModal.OnSelect() {
                            @Override
                            public void onClick(Price price) {
                                // The picked price passes through the price watcher and so updates
                                // the cart and total, unless the total field holds focus. In that
                                // case the cart price is taken from this field only at save.
                                edtCartProductSalePrice.setText(StringFunc.toStrUSD(price.getValue()));
                            }
                        });
                    }
                });

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        (new BarcodeScanner(mContext)).open("rsellCartNote", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcodeValue) {
                                edtCartNote.setText(barcodeValue);
                            }
                        });
                    }
                });

                // A price-edit right of "0" disables name, price and total, leaving quantity and
                // note editable.
                if(loginDetail.getRightsSellPriceEdit().equals("0")) {
                    edtCartProductName.setEnabled(false);
                    edtCartProductSalePrice.setEnabled(false);
                    edtCartProductTotalPrice.setEnabled(false);
                }

                edtCartAmount.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Only key-down is handled, so one Enter press saves at most once. Every
                        // other key returns false and is typed normally.
                        if(event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER: {
                                String priceText = edtCartProductSalePrice.getText().toString().trim();
                                double price = StringFunc.strUSDToDbl(priceText);
                                // The change flag only moves from "0" to "1" here, never back.
                                if(mCart.getChange().equals("0") && isOnChange) mCart.setChange("1");
                                mCart.setProductName(edtCartProductName.getText().toString().trim());
                                mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                                mCart.setProductSalePrice(price);
                                mCart.setNote(edtCartNote.getText().toString().trim());
                                // Same save steps as the OK button. When quantity or price is not
                                // positive nothing is stored and the dialog stays open, yet the
                                // Enter key is still consumed.
                                if(mCart.getAmount() > 0 && mCart.getProductSalePrice() > 0) {
                                    CartDataSource cartDataSource = new CartDataSource(mContext);
                                    cartDataSource.open();
                                    cartDataSource.save(mCart);
                                    // The list is read after the save so it contains this line's
                                    // new values. Each data source is closed before the next one
                                    // is opened.
                                    LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(mCart.getTransactionUxid());
                                    cartDataSource.close();

                                    TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                    transactionDataSource.open();
                                    // The transaction is looked up by uxid only after the cart
                                    // line is stored, then passed through refresh before being
                                    // handed to the caller.
                                    Transaction transaction = transactionDataSource.refresh(transactionDataSource.infoByUxid(mCart.getTransactionUxid()));
                                    transactionDataSource.close();

                                    onEdit.onResponse(transaction, cartLinkedList);
                                    dialog.dismiss();
                                }
                                return true;
                            }

                            default:
                                return false;
                        }
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignores taps once a save has started, until open is called again.
                        if(onProcess) return;


                        String priceText = edtCartProductSalePrice.getText().toString().trim();
                        double price = StringFunc.strUSDToDbl(priceText);
                        if(mCart.getChange().equals("0") && isOnChange) mCart.setChange("1");
                        mCart.setProductName(edtCartProductName.getText().toString().trim());
                        mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                        mCart.setProductSalePrice(price);
                        mCart.setNote(edtCartNote.getText().toString().trim());
                        if(mCart.getAmount() > 0 && mCart.getProductSalePrice() > 0) {
                            // Set only after the inputs pass the check, so an invalid entry can be
                            // corrected and OK tapped again.
                            onProcess = true;

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            cartDataSource.save(mCart);
                            LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(mCart.getTransactionUxid());
                            cartDataSource.close();

                            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                            transactionDataSource.open();
                            Transaction transaction = transactionDataSource.refresh(transactionDataSource.infoByUxid(mCart.getTransactionUxid()));
                            transactionDataSource.close();

                            // The callback runs while the dialog is still showing; dismiss follows
                            // it.
                            onEdit.onResponse(transaction, cartLinkedList);

                            dialog.dismiss();

                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });


                // Starting in the quantity field runs its focus listener, which sets the flags for
                // quantity editing before any typing.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();

            }

        };

        builder.title("Edit Retur").positiveAction("OK").neutralAction("TUTUP").contentView(R.layout.frm_sell_cart_edit_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

}
