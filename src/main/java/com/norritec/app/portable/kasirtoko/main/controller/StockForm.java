/*
 * Records a manual stock increase or decrease for a product as a Cart row with status "OK" and
 * type "PLUS" or "MINUS". The row is dated by a chosen day, and the product returned by the store
 * is passed on. plus and minus follow the same flow: load the logged-in operator from settings,
 * show the product name and unit read-only, let permitted operators pick a date, then on confirm
 * build the cart, write it with CartDataSource.addFast and call OnStock.onFinish. The chosen
 * timestamp lives in an instance field, so it carries over between dialogs opened from the same
 * StockForm. The two methods differ in how they treat a non-positive amount and in whether the
 * dialog can be cancelled.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

public class StockForm {
    Context mContext;
    /**
     * Starts as a default LoginDetail. It is replaced only when settings hold a saved login, so
     * with none saved the operator fields come from this default.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;

    public StockForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Set to today's date at construction and overwritten from cartTimestamp each time the
     * calendar button is pressed. They are used only to open the picker at that date.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Set when the StockForm is created, not when a dialog opens. Both plus and minus read and
     * update it, so a date picked in one dialog is the starting date of the next dialog from the
     * same instance.
     */
    int cartTimestamp = TimeFunc.getTimestamp();

    /**
     * Receives the product after a stock change. plus also calls it with the unchanged product
     * when the amount is not positive.
     */
    public interface OnStock {
        void onFinish(final Product product);
    }

    /**
     * Opens the add-stock dialog. A positive amount is stored as a "PLUS" cart; any other amount
     * closes the dialog without writing anything.
     */
    public void plus(final Product product, final OnStock onStock) {
        String key_login_detail = "login_detail";
        // The string "false" is the default that marks a missing saved login; any other value is
        // parsed into a new LoginDetail.
        String _login_detail = appSettings.getString(key_login_detail, "false");
        if (!_login_detail.equals("false")) loginDetail = new LoginDetail(_login_detail);

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Not cancelable, so the dialog closes only through its two buttons, and each path
                // through them calls dismiss.
                dialog.setCancelable(false);

                final EditText edtCartDate = (EditText) dialog.findViewById(R.id.edtCartDate);
                // The date field is disabled, so the date can only change through the calendar
                // picker, which updates cartTimestamp.
                edtCartDate.setText(TimeFunc.getDate(cartTimestamp));
                edtCartDate.setEnabled(false);
                final ImageButton buttonCalendar =
                        (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the day, month index and year of the currently
                        // chosen timestamp, not at today's date.
                        mDay = TimeFunc.getDayInt(cartTimestamp);
                        mMonth = TimeFunc.getMonthIdx(cartTimestamp);
                        mYear = TimeFunc.getYearInt(cartTimestamp);
                        MyDatePicker datePickerDialog = new MyDatePicker(mContext);
                        datePickerDialog.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int pYear, int pMonth, int pDay) {

                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                cartTimestamp = timestamp;
                                edtCartDate.setText(TimeFunc.getDate(cartTimestamp));
                            }
                        });
                    }
                });
                // When the operator's date-edit right is "0", the calendar is hidden and the cart
                // keeps the current cartTimestamp.
                if (loginDetail.getRightsDateEdit().equals("0"))
                    buttonCalendar.setVisibility(View.GONE);

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(product.getName());
                edtProductName.setEnabled(false);
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(product.getUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtStock = (EditText) dialog.findViewById(R.id.edtStock);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed amount must be above zero. For example, 5 records a cart of 5
                        // units, while 0 or -2 skip the write.
                        double amount = StringFunc.toDbl(edtStock.getText().toString().trim());
                        if (amount > 0) {
                            Cart cart = new Cart();
                            // The amount stays positive; the type string is what marks the
                            // direction of the stock change.
                            cart.setType("PLUS");

                            // Operator identity comes from the loaded login, so each stock change
                            // is tied to whoever is logged in.
                            cart.setOperatorUxid(loginDetail.getOperatorUxid());
                            cart.setOperatorUsername(loginDetail.getOperatorUsername());
                            cart.setOperatorRealname(loginDetail.getOperatorRealname());
                            cart.setProductType(product.getType());
                            cart.setProductUxid(product.getUxid());
                            cart.setProductName(product.getName());
                            cart.setProductCode(product.getCode());
                            cart.setProductUnit(product.getUnit());
                            // Product weight and prices are copied into the cart, so the row keeps
                            // the values that held when it was entered.
                            cart.setProductWeight(product.getWeight());
                            cart.setProductBasePrice(product.getBasePrice());
                            cart.setProductSalePrice(product.getSalePrice());
                            cart.setAmount(amount);
                            // The line totals are computed with StringFunc.diKali from each
                            // product value and the amount; this applies to weight, base value and
                            // sale value alike.
                            cart.setWeight(StringFunc.diKali(product.getWeight(), amount));
                            cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), amount));
                            cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), amount));
                            // Day, month, year, date text and timestamp all come from the same
                            // cartTimestamp, so they always describe one instant.
                            cart.setDay(TimeFunc.getDay(cartTimestamp));
                            cart.setMonth(TimeFunc.getMonth(cartTimestamp));
                            cart.setYear(TimeFunc.getYear(cartTimestamp));
                            cart.setDate(TimeFunc.getDateTime(cartTimestamp));
                            cart.setTimestamp(cartTimestamp);
                            cart.setStatus("OK");

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            // addFast stores the cart and returns a Product; that returned object,
                            // not the argument, is what reaches the callback.
                            Product finalProduct = cartDataSource.addFast(cart);
                            cartDataSource.close();

                            // The callback runs before the toast and the dismiss.
                            onStock.onFinish(finalProduct);

                            Toast.makeText(mContext, "Berhasil menambah stok", Toast.LENGTH_LONG).show();

                            dialog.dismiss();
                        } else {
                            // On a non-positive amount, the caller still gets a callback with the
                            // original product and the dialog closes.
                            onStock.onFinish(product);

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

                edtStock.requestFocus();
            }
        };
        builder.title("Tambah Stok Produk")
                .positiveAction("TAMBAH STOK")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_stock_form);
        builder.build(mContext).show();
    }

    /**
     * Opens the reduce-stock dialog with the same form as plus, writing a "MINUS" cart. Unlike
     * plus, the dialog stays cancelable, and a non-positive amount neither calls back nor closes
     * the dialog.
     */
    public void minus(final Product product, final OnStock onStock) {
        String key_login_detail = "login_detail";
        String _login_detail = appSettings.getString(key_login_detail, "false");
        if (!_login_detail.equals("false")) loginDetail = new LoginDetail(_login_detail);

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCartDate = (EditText) dialog.findViewById(R.id.edtCartDate);
                edtCartDate.setText(TimeFunc.getDate(cartTimestamp));
                edtCartDate.setEnabled(false);
                final ImageButton buttonCalendar =
                        (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDay = TimeFunc.getDayInt(cartTimestamp);
                        mMonth = TimeFunc.getMonthIdx(cartTimestamp);
                        mYear = TimeFunc.getYearInt(cartTimestamp);
                        MyDatePicker datePickerDialog = new MyDatePicker(mContext);
                        datePickerDialog.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int pYear, int pMonth, int pDay) {

                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                cartTimestamp = timestamp;
                                edtCartDate.setText(TimeFunc.getDate(cartTimestamp));
                            }
                        });
                    }
                });
                if (loginDetail.getRightsDateEdit().equals("0"))
                    buttonCalendar.setVisibility(View.GONE);

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(product.getName());
                edtProductName.setEnabled(false);
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(product.getUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtStock = (EditText) dialog.findViewById(R.id.edtStock);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double amount = StringFunc.toDbl(edtStock.getText().toString().trim());
                        // With zero or a negative amount nothing is saved, no callback runs and
                        // the dialog stays open for another try.
                        if (amount > 0) {
                            Cart cart = new Cart();
                            // The amount is still positive here; "MINUS" alone marks this row as a
                            // reduction.
                            cart.setType("MINUS");

                            cart.setOperatorUxid(loginDetail.getOperatorUxid());
                            cart.setOperatorUsername(loginDetail.getOperatorUsername());
                            cart.setOperatorRealname(loginDetail.getOperatorRealname());
                            cart.setProductType(product.getType());
                            cart.setProductUxid(product.getUxid());
                            cart.setProductName(product.getName());
                            cart.setProductCode(product.getCode());
                            cart.setProductUnit(product.getUnit());
                            cart.setProductWeight(product.getWeight());
                            cart.setProductBasePrice(product.getBasePrice());
                            cart.setProductSalePrice(product.getSalePrice());
                            cart.setAmount(amount);
                            cart.setWeight(StringFunc.diKali(product.getWeight(), amount));
                            cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), amount));
                            cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), amount));
                            cart.setDay(TimeFunc.getDay(cartTimestamp));
                            cart.setMonth(TimeFunc.getMonth(cartTimestamp));
                            cart.setYear(TimeFunc.getYear(cartTimestamp));
                            cart.setDate(TimeFunc.getDateTime(cartTimestamp));
                            cart.setTimestamp(cartTimestamp);
                            cart.setStatus("OK");

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            // The product returned by addFast after the reduction is what the
                            // callback receives.
                            Product finalProduct = cartDataSource.addFast(cart);
                            cartDataSource.close();

                            onStock.onFinish(finalProduct);

                            Toast.makeText(mContext, "Berhasil mengurangi stok", Toast.LENGTH_LONG).show();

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

                // The amount field gets focus at once, since it is the only editable input besides
                // the date picker.
                edtStock.requestFocus();
            }
        };
        builder.title("Kurangi Stok Produk")
                .positiveAction("KURANGI STOK")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_stock_form);
        builder.build(mContext).show();
    }
}
