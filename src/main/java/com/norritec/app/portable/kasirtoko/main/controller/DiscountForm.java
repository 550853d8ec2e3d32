/*
 * Shows a modal form for creating or changing a discount package on one product, and writes the
 * result through DiscountDataSource. add fills the form from a Product and builds a new Discount
 * that holds a copy of the product's name, code, unit and prices. edit fills the form from an
 * existing Discount and updates that same object. In both, a text watcher on the value field keeps
 * a read-only preview price current. The save button stores the discount only when the value is
 * above zero, then calls the caller's OnDiscount callback and closes the dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.DiscountDataSource;
import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

public class DiscountForm {

    /**
     * Context the dialogs are built against; each save also uses it to open a DiscountDataSource.
     */
    Context mContext;
    AppSettings appSettings;

    /**
     * Callback run after a discount has been saved; it is not run on cancel, or when the value is
     * zero or below and the save is refused.
     */
    public interface OnDiscount {
        public void onFinish();
    }

    public DiscountForm(Context pContext) {
        mContext = pContext;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Opens the form for a new discount on product. The product fields are read-only, the amount
     * starts at 1 and the value at 0. The preview starts at the full sale price, so it agrees with
     * a value of 0 before anything is typed.
     */
    public void add(final Product product, final OnDiscount onDiscount) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Views are looked up in onBuildDone, after the builder has been given
                // frm_discount_form as its content, so findViewById can reach them.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(product.getName());
                // Disabled so the product details serve only as a label and cannot be changed from
                // this form.
                edtProductName.setEnabled(false);
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(product.getCode());
                edtProductCode.setEnabled(false);
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(product.getUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                edtProductSalePrice.setEnabled(false);
                final EditText edtDiscountAmount = (EditText) dialog.findViewById(R.id.edtDiscountAmount);
                edtDiscountAmount.setText("1");
                final EditText edtDiscountValue = (EditText) dialog.findViewById(R.id.edtDiscountValue);
                edtDiscountValue.setText("0");
                final EditText edtDiscountPrice = (EditText) dialog.findViewById(R.id.edtDiscountPrice);
                edtDiscountPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                edtDiscountPrice.setEnabled(false);

                // Recomputes the preview on every change to the value field. A value below 100 is
                // read as a percent of the sale price, and 100 or more as a fixed amount taken off
                // it. For example 20 takes the percent branch, 150 the fixed-amount branch, and 0
                // or a negative number shows the sale price unchanged.
                edtDiscountValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is trimmed before toDbl so that surrounding spaces do not
                        // affect the number that picks the branch.
                        String sValue = s.toString().trim();
                        double dblValue = StringFunc.toDbl(sValue);
                        if(dblValue<100d) { // Discount dalam % jika dblValue kecil 100%
                            if (dblValue > 0d) { // Diskon
                                // The percent goes through diBagi with 100, then diKali with the
                                // sale price, and that result goes to diKurangi against the sale
                                // price to give the shown price.
                                double percentageValue = StringFunc.diBagi(dblValue, 100);
                                double discountValue = StringFunc.diKali(percentageValue, product.getSalePrice());
                                double priceParam = StringFunc.diKurangi(product.getSalePrice(), discountValue);
                                edtDiscountPrice.setText(StringFunc.toStrUSD(priceParam));
                            }
                            else //Tanpa Diskon
                            {
                                edtDiscountPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                            }
                        }
                        else { // Discount dalam number jika dblValue 100 atau lebih
                            // In the fixed-amount branch the entered number goes straight to
                            // diKurangi with the sale price, with no percent step.
                            double priceParam = StringFunc.diKurangi(product.getSalePrice(), dblValue);
                            edtDiscountPrice.setText(StringFunc.toStrUSD(priceParam));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Saves only when the value parses above zero. Otherwise the click does nothing
                // and the dialog stays open with no message.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sDiscountAmount = edtDiscountAmount.getText().toString().trim();
                        String sDiscountValue = edtDiscountValue.getText().toString().trim();
                        double dValue = StringFunc.toDbl(sDiscountValue);
                        // Harus lebih besar dari 0
                        if(dValue>0) {
                            // The new Discount gets its own copy of the product's identifiers and
                            // its base and sale prices, all taken from the Product passed to add.
                            Discount discount = new Discount();
                            discount.setProductUxid(product.getUxid());
                            discount.setProductCode(product.getCode());
                            discount.setProductName(product.getName());
                            discount.setProductUnit(product.getUnit());
                            discount.setProductBasePrice(product.getBasePrice());
                            discount.setProductSalePrice(product.getSalePrice());
                            discount.setAmount(StringFunc.toDbl(sDiscountAmount));
                            discount.setValue(dValue);
                            // Expiry and timestamp both come from TimeFunc.getTimestamp at the
                            // moment of saving.
                            discount.setExpired(TimeFunc.getTimestamp());
                            discount.setTimestamp(TimeFunc.getTimestamp());
                            // Each save opens its own DiscountDataSource for this one write and
                            // closes it right after.
                            DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
                            discountDataSource.open();
                            discountDataSource.save(discount);
                            discountDataSource.close();
                            // The callback runs after save has returned and before the dialog is
                            // dismissed.
                            onDiscount.onFinish();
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
                // Focus goes to the amount field with select-all, so the first keystroke replaces
                // the default text instead of adding to it.
                edtDiscountAmount.setSelectAllOnFocus(true);
                edtDiscountAmount.requestFocus();
            }
        };
        builder.title("Tambah Paket Diskon").positiveAction("SIMPAN").negativeAction("BATAL")
                .contentView(R.layout.frm_discount_form);
        builder.build(mContext).show();
    }

    /**
     * Opens the same form for an existing discount. The product details come from the copy stored
     * in the Discount, not from a Product. Saving changes only the amount and the value on the
     * object that was passed in.
     */
    public void edit(final Discount discount, final OnDiscount onDiscount) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(discount.getProductName());
                edtProductName.setEnabled(false);
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(discount.getProductCode());
                edtProductCode.setEnabled(false);
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(discount.getProductUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(StringFunc.toStrUSD(discount.getProductSalePrice()));
                edtProductSalePrice.setEnabled(false);
                final EditText edtDiscountAmount = (EditText) dialog.findViewById(R.id.edtDiscountAmount);
                edtDiscountAmount.setText(StringFunc.toStr(discount.getAmount()));
                final EditText edtDiscountValue = (EditText) dialog.findViewById(R.id.edtDiscountValue);
                // The value is cleared here and filled in only after the watcher is attached.
                edtDiscountValue.setText("");
                // The preview price is never set directly in edit. It is filled when the watcher
                // fires as the value is set below.
                final EditText edtDiscountPrice = (EditText) dialog.findViewById(R.id.edtDiscountPrice);
                edtDiscountPrice.setEnabled(false);

                edtDiscountValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String sValue = s.toString().trim();
                        double dblValue = StringFunc.toDbl(sValue);
                        if(dblValue<100d) { // Discount dalam % jika dblValue kecil 100%
                            if (dblValue > 0d) { // Diskon
                                double percentageValue = StringFunc.diBagi(dblValue, 100);
                                double discountValue = StringFunc.diKali(percentageValue, discount.getProductSalePrice());
                                double priceParam = StringFunc.diKurangi(discount.getProductSalePrice(), discountValue);
                                edtDiscountPrice.setText(StringFunc.toStrUSD(priceParam));
                            }
                            else //Tanpa Diskon
                            {
                                edtDiscountPrice.setText(StringFunc.toStrUSD(discount.getProductSalePrice()));
                            }
                        }
                        else { // Discount dalam number jika dblValue 100 atau lebih
                            double priceParam = StringFunc.diKurangi(discount.getProductSalePrice(), dblValue);
                            edtDiscountPrice.setText(StringFunc.toStrUSD(priceParam));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // This is set after addTextChangedListener so the watcher runs and fills the
                // preview price. Setting it earlier would leave the preview empty until the user
                // typed.
                edtDiscountValue.setText(StringFunc.toStr(discount.getValue()));
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sDiscountAmount = edtDiscountAmount.getText().toString().trim();
                        String sDiscountValue = edtDiscountValue.getText().toString().trim();
                        double dValue = StringFunc.toDbl(sDiscountValue);
                        // Harus lebih besar dari 0
                        if(dValue>0) {
                            // The passed Discount is changed in place. Its product fields, expiry
                            // and timestamp keep their stored values, and the same save call is
                            // used as for a new discount.
                            discount.setAmount(StringFunc.toDbl(sDiscountAmount));
                            discount.setValue(dValue);
                            DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
                            discountDataSource.open();
                            discountDataSource.save(discount);
                            discountDataSource.close();
                            onDiscount.onFinish();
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
                edtDiscountAmount.setSelectAllOnFocus(true);
                edtDiscountAmount.requestFocus();
            }
        };
        builder.title("Edit Paket Diskon").positiveAction("SIMPAN").negativeAction("BATAL")
                .contentView(R.layout.frm_discount_form);
        builder.build(mContext).show();
    }
}
