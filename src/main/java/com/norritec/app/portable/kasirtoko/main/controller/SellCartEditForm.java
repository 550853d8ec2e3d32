/*
 * Shows a dialog that edits one cart line of a sale (quantity, unit sale price, line total, name
 * and note), saves it, and hands the refreshed transaction and its carts back through OnEdit. Text
 * watchers link the amount, price and total fields so that each recomputes another. Shared boolean
 * flags, set on focus, decide which watchers are active, so a setText made by code does not bounce
 * back into the field that caused it. Edits are written into the Cart passed to open and checked
 * against the sell-loss setting and for a positive amount and price. The cart is then saved
 * through CartDataSource and the transaction refreshed through TransactionDataSource. Login rights
 * and the product type can lock price editing, while pickers for price level, customer price
 * history and a scanned note feed values into the fields.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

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

public class SellCartEditForm {
    Context mContext;
    /**
     * Replaced by the cart passed to open, and every listener reads and writes this same object,
     * so edits land on the caller's Cart instance.
     */
    Cart mCart = new Cart();
    AppSettings appSettings;

    /**
     * Default used when no login_detail setting is stored; open replaces it with one parsed from
     * the stored JSON.
     */
    LoginDetail loginDetail = new LoginDetail();

    public SellCartEditForm(Context context)
    {
        this.mContext = context;
        this.appSettings = new AppSettings(this.mContext);
    }

    /**
     * Edit-mode flags. Starting all true keeps both the price and total watchers idle while
     * onBuildDone fills the fields. Focus on amount or price enables the price watcher
     * (isTotalEdit false) and idles the total watcher (isSatuanEdit true); focus on total does the
     * reverse. isAmountEdit is set but no listener here reads it.
     */
    boolean isAmountEdit = true;
    boolean isSatuanEdit = true;
    boolean isTotalEdit = true;
    /**
     * Becomes true once the price or total text differs from the value captured when that field
     * gained focus; a save then moves the cart's change flag from "0" to "1".
     */
    boolean isOnChange = false;
    String oldPriceValue = "";
    String oldTotalValue = "";

    /**
     * Set just before the OK action saves, so later taps on OK return at once.
     */
    boolean onProcess = false;

    public void open (final Cart cart, final OnEdit onEdit)
    {
        // The default "false" marks that no login detail is stored, in which case the default
        // LoginDetail above stays in use.
        String loginDetailJson = this.appSettings.getString("login_detail", "false");
        if(!loginDetailJson.equals("false"))this.loginDetail = new LoginDetail(loginDetailJson);

        this.mCart = cart;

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
                // Registered before the recalculating watcher below, so on each change the
                // formatter runs first and the custom watcher reads the formatted text.
                edtCartProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductSalePrice));
                edtCartProductSalePrice.setText(StringFunc.toStrUSD(mCart.getProductSalePrice()));

                final EditText edtCartProductTotalPrice = (EditText) dialog.findViewById(R.id.edtCartProductTotalPrice);
                edtCartProductTotalPrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductTotalPrice));
                // No recalculating watcher is attached yet and the flags start all true, so
                // setting the initial values recomputes nothing.
                edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getSaleValue()));

                edtCartAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Amount mode enables the price watcher and idles the total watcher, so
                        // the total written by the amount watcher does not feed back into the
                        // price.
                        if (hasFocus) {
                            isAmountEdit = true;
                            isSatuanEdit = true;
                            isTotalEdit = false;
                        }
                    }
                });
                // Added after the initial amount setText, so filling the form does not run it.
                edtCartAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Reads the field rather than s. The amount is stored on the cart before
                        // getSaleValue is read, so the total shown reflects the new quantity.
                        String sAmount = edtCartAmount.getText().toString().trim();
                        double dAmount = StringFunc.toDbl(sAmount);

                        if(dAmount > 0) {
                            mCart.setAmount(dAmount);
                            edtCartProductTotalPrice.setText(StringFunc.toStrUSD(mCart.getSaleValue()));
                        }else{
                            // An amount of 0 or less stores 0 and shows "0" as the total, which
                            // the total watcher ignores while amount mode is active.
                            mCart.setAmount(0);
                            edtCartProductTotalPrice.setText("0");
                        }


                    }
                });
                edtCartProductSalePrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Price mode uses the same watcher flags as amount mode and captures the
                        // current text, so later edits can be told apart from the starting value.
                        if (hasFocus) {
                            isAmountEdit = false;
                            isSatuanEdit = true;
                            isTotalEdit = false;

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

                        // Skipped in total mode, because the total watcher writes this field and
                        // must not trigger a recompute of the total it came from.
                        if(!isTotalEdit) {
                            String sHarga = edtCartProductSalePrice.getText().toString().trim();
                            // Comparing with the text captured on focus means that re-typing the
                            // same value leaves isOnChange false.
                            if(!oldPriceValue.equals(sHarga))isOnChange = true;
                            double dHarga = StringFunc.strUSDToDbl(sHarga);

                            // The price is stored only when both price and amount are positive;
                            // otherwise the total shows "0" and the cart keeps its previous price.
                            if (dHarga > 0 && mCart.getAmount()>0) {
                                mCart.setProductSalePrice(dHarga);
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
                        // Total mode enables the total watcher and idles the price watcher, so the
                        // price written back does not recompute the total.
                        if (hasFocus) {
                            isAmountEdit = false;
                            isSatuanEdit = false;
                            isTotalEdit = true;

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
                        // Active only in total mode; in amount or price mode the total is written
                        // by code and must not rewrite the price.
                        if(!isSatuanEdit) {
                            String sHarga = edtCartProductTotalPrice.getText().toString().trim();
                            if(!oldTotalValue.equals(sHarga))isOnChange = true;
                            double dHarga = StringFunc.strUSDToDbl(sHarga);

                            if (dHarga > 0 && mCart.getAmount()>0) {
                                // Unit price derived from the entered total, rounded down
                                dHarga = StringFunc.diBagi(dHarga, mCart.getAmount());

                                // Example: if diBagi returns 3333.33 for a total of 10,000 over
                                // amount 3, floor stores 3333, so amount times price is 9,999
                                // rather than the typed total.
                                dHarga = Math.floor(dHarga);
                                mCart.setProductSalePrice(dHarga);
                                // Writing the price text does not recompute the total, because the
                                // price watcher is idle while isTotalEdit is true.
                                edtCartProductSalePrice.setText(StringFunc.toStrUSD(mCart.getProductSalePrice()));
                            } else {
                                // A non-positive total or amount shows "0" without changing the
                                // cart's stored price, but the save step reads the price from this
                                // field, not from the cart.
                                edtCartProductSalePrice.setText("0");
                            }
                        }
                    }
                });

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                ImageButton buttonPriceLevel = (ImageButton) dialog.findViewById(R.id.buttonPriceLevel);
                buttonPriceLevel.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chosen level's value is written into the price field. The
                                // total is recomputed only if the flags at that moment have the
                                // price watcher active, that is, in amount or price mode.
                                PriceSelectModal priceSelectModal = new PriceSelectModal(mContext);
                                priceSelectModal.open(cart.getProductUxid(),
                                        new PriceSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Price selectedItem) {

                                                edtCartProductSalePrice.setText(StringFunc.toStrUSD(selectedItem.getValue()));

                                            }
                                        });
                            }
                        }
                );

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                                barcodeScanner.open("sellCartNote",
                                        new BarcodeScanner.OnScan() {
                                            @Override
                                            public void onComplete(String value) {
                                                // A scanned value replaces the whole note.
                                                edtCartNote.setText(value);
                                            }
                                        });
                            }
                        }
                );

                // A rights value of "0" locks the name, price and total; amount and note stay
                // editable.
                if(loginDetail.getRightsSellPriceEdit().equals("0")) {
                    edtCartProductName.setEnabled(false);
                    edtCartProductSalePrice.setEnabled(false);
                    edtCartProductTotalPrice.setEnabled(false);
                }

                // For BAYAR_PIUTANG items the price, total and price-level picker are locked; the
                // name stays editable unless the rights check above disabled it.
                if(mCart.getProductType().equals("BAYAR_PIUTANG")) {
                    edtCartProductSalePrice.setEnabled(false);
                    edtCartProductTotalPrice.setEnabled(false);
                    buttonPriceLevel.setEnabled(false);
                }

                final ImageButton buttonCartHistory = (ImageButton) dialog.findViewById(R.id.buttonCartHistory);
                buttonCartHistory.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CartHistoryCustomerSelectModal cartHistoryCustomerSelectModal = new CartHistoryCustomerSelectModal(mContext);
                                cartHistoryCustomerSelectModal.open(mCart.getProductUxid(),
                                        mCart.getCustomerUxid(),
                                        new CartHistoryCustomerSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Cart selectedItem) {
                                                // Applied only when the rights value is exactly "1".
                                                // Switching to price mode and capturing the old text
                                                // before setText makes the price watcher recompute
                                                // the total, and sets isOnChange if the historical
                                                // price differs.
                                                if(loginDetail.getRightsSellPriceEdit().equals("1")) {
                                                    isAmountEdit = false;
                                                    isSatuanEdit = true;
                                                    isTotalEdit = false;

                                                    oldPriceValue = edtCartProductSalePrice.getText().toString().trim();
                                                    edtCartProductSalePrice.setText(StringFunc.toStrUSD(selectedItem.getProductSalePrice()));
                                                }
                                            }
                                        });
                            }
                        }
                );
                // TextUtils.isEmpty covers both a null and an empty customer uxid, so the history
                // button shows only when the sale has a customer.
                if(TextUtils.isEmpty(mCart.getCustomerUxid()))buttonCartHistory.setVisibility(View.GONE);


                edtCartAmount.setOnKeyListener(
                        new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Only the key-down of Enter is handled; other keys, and the
                                // key-up of Enter, fall through to return false.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_ENTER:
                                            // Enter saves the same way as OK, but without the
                                            // onProcess guard.
                                            double sSalePrice = StringFunc.strUSDToDbl(edtCartProductSalePrice.getText().toString().trim());

                                            if (mCart.getChange().equals("0") && isOnChange) {
                                                mCart.setChange("1");
                                            }
                                            mCart.setProductName(edtCartProductName.getText().toString().trim());
                                            mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                                            mCart.setProductSalePrice(sSalePrice);
                                            mCart.setNote(edtCartNote.getText().toString().trim());

                                            boolean sellLossEnable = appSettings.getBoolean("sw_sell_loss_enable", false);
                                            // Same loss rule as the OK action: unless
                                            // sw_sell_loss_enable is on, a price below the base
                                            // price only shows a toast.
                                            if (!sellLossEnable && mCart.getProductSalePrice() < mCart.getProductBasePrice()) {
                                                Toast.makeText(mContext, "Harga jual tidak boleh kurang dari harga beli", Toast.LENGTH_LONG).show();
                                                return true;
                                            }

                                            if (mCart.getAmount() > 0 && mCart.getProductSalePrice() > 0) {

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
                                            // Returned even when validation blocks the save, so
                                            // the field's default Enter handling never runs.
                                            return true;
                                    }
                                }
                                return false;
                            }

                        }
                );
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onProcess)return;

                        // The price is taken from the field text, not from the cart, so whatever
                        // the field shows at that moment is what gets saved.
                        double sSalePrice = StringFunc.strUSDToDbl(edtCartProductSalePrice.getText().toString().trim());

                        // change only moves from "0" to "1"; any other existing value is left as
                        // it is.
                        if(mCart.getChange().equals("0") && isOnChange){
                            mCart.setChange("1");
                        }
                        // These values are written onto the caller's Cart before validation, so a
                        // rejected save still leaves them on that object even though nothing is
                        // stored.
                        mCart.setProductName(edtCartProductName.getText().toString().trim());
                        mCart.setAmount(StringFunc.toDbl(edtCartAmount.getText().toString().trim()));
                        mCart.setProductSalePrice(sSalePrice);
                        mCart.setNote(edtCartNote.getText().toString().trim());

                        // sw_sell_loss_enable defaults to false, so unless it is enabled a price
                        // below the base price shows a toast and keeps the dialog open.
                        boolean sellLossEnable = appSettings.getBoolean("sw_sell_loss_enable", false);

                        if(!sellLossEnable && mCart.getProductSalePrice()<mCart.getProductBasePrice()){
                            Toast.makeText(mContext, "Harga jual tidak boleh kurang dari harga beli", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A zero amount or price returns with no message and leaves the dialog
                        // open.
                        if(mCart.getAmount()>0 && mCart.getProductSalePrice()>0) {

                            onProcess = true;

                            CartDataSource source = new CartDataSource(mContext);
                            source.open();
                            source.save(mCart);

                            // Listed after the save, so the list includes the edited line. The
                            // transaction is then refreshed from storage, and both are passed to
                            // OnEdit before the dialog closes.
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

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes without saving, but amount and price changes already made by the
                        // watchers remain on the caller's Cart.
                        dialog.dismiss();
                    }
                });

                // Focusing the amount last puts the form in amount mode, which activates the price
                // watcher; select-all lets the first keystroke replace the quantity.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };

        builder.title("Edit Belanja")
                .positiveAction("OK")
                .neutralAction("TUTUP")
                .contentView(R.layout.frm_sell_cart_edit_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Receives the transaction as refreshed by TransactionDataSource and every cart of that
     * transaction read after the save.
     */
    public interface OnEdit{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }
}
