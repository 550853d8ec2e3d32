/*
 * Shows one product in a modal dialog and reports the user's choice through an OnView callback.
 * open() builds the dialog, and its onBuildDone fills the views from the Product: the image from
 * the app's local images folder, then name, formatted sale price, unit, stock and detail text. It
 * also wires the two buttons. The positive button calls onBuy and the neutral button calls
 * onClose, and each then dismisses the dialog. The onProcess field links open() and the
 * positive-button listener so that one dialog leads to at most one onBuy.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProductViewForm
{
    /**
     * Supplies the font assets and the dialog's host, and is handed to Loading and AppSettings in
     * the constructor.
     */
    Context mContext;
    Loading loading;
    AppSettings appSettings;

    boolean onProcess = false;

    public interface OnView{
        void onBuy(Product product);
        void onClose();
    }

    public ProductViewForm(Context context){
        this.mContext = context;
        this.loading = new Loading(this.mContext);
        this.appSettings = new AppSettings(this.mContext);

    }

    /**
     * Each call builds and shows a new dialog. The product and callback are captured by the
     * listeners created below, so they must stay valid until the dialog is dismissed.
     */
    public void open(final Product product, final OnView onView){
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // Fonts are loaded from assets every time a dialog is built, so both font files
                // must be in the app's assets folder.
                Typeface mBold = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface mRegular = Typeface.createFromAsset(mContext.getAssets(), "MWaKomia.ttf");

                ImageView imageProduct = (ImageView)dialog.findViewById(R.id.imageProduct);
                // An image is loaded only when the product names a file and that file exists under
                // the images directory. Otherwise the ImageView keeps whatever the layout gives
                // it. Ion shows the loading drawable while decoding and product_default if
                // decoding fails.
                if (!TextUtils.isEmpty(product.getImage())) {
                    AppDir appDir = new AppDir("KasirToko");
                    File dirImages = appDir.dir("images");
                    File file = new File(dirImages, product.getImage());
                    if (file.exists()) {
                        Ion.with(imageProduct).placeholder(R.drawable.loading).error(R.drawable.product_default).load(file.getAbsolutePath());
                    }
                }

                final TextView txtProductName = (TextView)dialog.findViewById(R.id.txtProductName);
                txtProductName.setText(product.getName());
                txtProductName.setTypeface(mBold);

                TextView txtProductPrice = (TextView)dialog.findViewById(R.id.txtProductPrice);
                txtProductPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                txtProductPrice.setTypeface(mBold);

                TextView txtProductUnit = (TextView)dialog.findViewById(R.id.txtProductUnit);
                // The unit is prefixed with a slash so that it reads after the price, e.g. unit
                // "pcs" shows as "/pcs".
                txtProductUnit.setText("/"+product.getUnit());
                txtProductUnit.setTypeface(mRegular);

                LinearLayout layStock = (LinearLayout)dialog.findViewById(R.id.layStock);
                TextView txtStockLabel = (TextView)dialog.findViewById(R.id.txtStockLabel);
                TextView txtStock = (TextView)dialog.findViewById(R.id.txtStock);

                // The stock row is shown only for type "BARANG", and the stock amount is formatted
                // by StringFunc.toStr with 2 as its second argument. A null type throws
                // NullPointerException here, because equals is called on it.
                if (product.getType().equals("BARANG")) {
                    txtStock.setText(StringFunc.toStr(product.getStockAmount(), 2));
                    layStock.setVisibility(View.VISIBLE);
                } else {
                    layStock.setVisibility(View.GONE);
                }

                TextView txtProductDetail = (TextView)dialog.findViewById(R.id.txtProductDetail);
                txtProductDetail.setText(product.getDetail());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Blocks a second onBuy from repeated taps before the dialog closes.
                        // open() clears the flag, so it holds for the life of one dialog.
                        if (onProcess) return;
                        onProcess = true;

                        onView.onBuy(product);
                        dialog.dismiss();

                    }
                });
                // Closing leaves onProcess untouched, so nothing was bought and the flag only
                // matters to the positive button.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onView.onClose();
                        dialog.dismiss();
                    }
                });

            }
        };

        // The content layout must define every view id looked up in onBuildDone. findViewById
        // returns null for a missing id, and the calls that follow would then throw.
        builder.neutralAction("TUTUP").positiveAction("BELI").contentView(R.layout.frm_product_view_form);
        builder.build(mContext).show();
    }

    /**
     * Writes the bitmap to the given file as PNG; for PNG the quality value 100 has no effect. Any
     * failure is only printed, and the same File is returned either way, so the return value does
     * not show whether the write worked. The stream is closed in finally whether or not compress
     * succeeded.
     */
    private File saveBmpToFile(Bitmap bmp, File file) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Returns true only when there is an active network that is connected or connecting. With no
     * active network, getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
