/*
 * Shows dialogs to create or edit a named extra price level (Price) for a product. add() copies
 * the product's name, code, unit, base price and sale price into a new Price and prefills the name
 * and value. edit() shows the same layout filled from an existing Price and updates that object.
 * In both, SIMPAN parses the value and saves through PriceDataSource only when it is above zero,
 * then calls the OnPrice callback and dismisses; BATAL only dismisses.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

public class PriceForm {

    Context mContext;
    AppSettings appSettings;

    public PriceForm(Context _context){
        mContext = _context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Product fields are shown disabled for reference; only the price name and value can be
     * edited. The dialog is not cancelable, so it closes only through SIMPAN or BATAL.
     */
    public void add(final Product product, final OnPrice onPrice){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(false);

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(product.getName());
                edtProductName.setEnabled(false);
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(product.getCode());
                edtProductCode.setEnabled(false);
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(product.getUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtProductBasePrice = (EditText) dialog.findViewById(R.id.edtProductBasePrice);
                edtProductBasePrice.setText(StringFunc.toStrUSD(product.getBasePrice()));
                edtProductBasePrice.setEnabled(false);
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                edtProductSalePrice.setEnabled(false);

                final EditText edtPriceName = (EditText) dialog.findViewById(R.id.edtPriceName);
                // A new level defaults to the name "Grosir " (with a trailing space) and to the
                // product's sale price as its value. The name is trimmed on save.
                edtPriceName.setText("Grosir ");
                final EditText edtPriceValue = (EditText) dialog.findViewById(R.id.edtPriceValue);
                edtPriceValue.setText(StringFunc.toStrUSD(product.getSalePrice()));
                // The watcher is attached after setText, so the prefilled text stays as toStrUSD
                // produced it and the watcher reacts only to later edits.
                edtPriceValue.addTextChangedListener(new NumberUSDTextWatcher(edtPriceValue));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sPrice = edtPriceValue.getText().toString().trim();
                        // A value that parses to zero or less leaves the dialog open, with no save
                        // and no message.
                        double dPrice = StringFunc.toDbl(sPrice);
                        if(dPrice > 0){
                            // Product details are copied into the Price, so the level keeps them
                            // as they were when it was created.
                            Price price = new Price();
                            price.setProductUxid(product.getUxid());
                            price.setProductCode(product.getCode());
                            price.setProductName(product.getName());
                            price.setProductUnit(product.getUnit());
                            price.setProductBasePrice(product.getBasePrice());
                            price.setProductSalePrice(product.getSalePrice());
                            price.setName(edtPriceName.getText().toString().trim());
                            price.setValue(dPrice);

                            PriceDataSource priceDS = new PriceDataSource(mContext);
                            priceDS.open();
                            priceDS.save(price);
                            priceDS.close();

                            // onFinish runs only after a successful save, before dismiss; BATAL
                            // never calls it.
                            onPrice.onFinish();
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
                // Focus goes to the value with its text selected, so typing replaces the prefilled
                // price.
                edtPriceValue.setSelectAllOnFocus(true);
                edtPriceValue.requestFocus();
            }

        };

        builder.title("Tambah Level Harga")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_price_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Works on the passed Price object itself, so the caller's instance holds the new name and
     * value once saved. The read-only fields come from the copies stored in the Price, not from
     * the current product. Cancelable is left at the dialog's default here.
     */
    public void edit(final Price price, final OnPrice onPrice){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(price.getProductName());
                edtProductName.setEnabled(false);
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(price.getProductCode());
                edtProductCode.setEnabled(false);
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(price.getProductUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtProductBasePrice = (EditText) dialog.findViewById(R.id.edtProductBasePrice);
                edtProductBasePrice.setText(StringFunc.toStrUSD(price.getProductBasePrice()));
                edtProductBasePrice.setEnabled(false);
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(StringFunc.toStrUSD(price.getProductSalePrice()));
                edtProductSalePrice.setEnabled(false);

                final EditText edtPriceName = (EditText) dialog.findViewById(R.id.edtPriceName);
                edtPriceName.setText(price.getName());
                final EditText edtPriceValue = (EditText) dialog.findViewById(R.id.edtPriceValue);
                // Uses the same fill-then-watch order as add, so only user edits reach the
                // watcher.
                edtPriceValue.setText(StringFunc.toStrUSD(price.getValue()));
                edtPriceValue.addTextChangedListener(new NumberUSDTextWatcher(edtPriceValue));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sPrice = edtPriceValue.getText().toString().trim();
                        double dPrice = StringFunc.toDbl(sPrice);
                        // Same rule as add: a zero or negative value is ignored and the dialog
                        // stays open.
                        if(dPrice > 0){
                            // The object is changed before the save, so PriceDataSource.save
                            // receives the updated values.
                            price.setValue(dPrice);
                            price.setName(edtPriceName.getText().toString().trim());

                            PriceDataSource priceDS = new PriceDataSource(mContext);
                            priceDS.open();
                            priceDS.save(price);
                            priceDS.close();

                            onPrice.onFinish();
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
                edtPriceValue.setSelectAllOnFocus(true);
                edtPriceValue.requestFocus();
            }

        };

        builder.title("Edit Level Harga")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_price_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Fired once after a price is saved, letting the caller refresh whatever shows price levels.
     */
    public interface OnPrice {
        void onFinish();
    }
}
