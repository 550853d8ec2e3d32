/*
 * Shows a read-only dialog describing one product: its picture, name, sale price, unit and detail
 * text. The picture is loaded with Ion only when the product names an image that exists in the
 * app's images folder; otherwise the layout's own image stays. Both button listeners only dismiss,
 * and nothing is written. isOnline is a separate connectivity helper.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

public class ProductInfoForm {

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    public ProductInfoForm(Context context){
        this.mContext=context;
        loading=new Loading(mContext);
        appSettings=new AppSettings(mContext);
    }

    public void open(final Product product){
        Dialog.Builder builder=new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);

                // Both fonts are read from assets on every open, and createFromAsset throws a
                // RuntimeException if either file is missing.
                Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface tf_op = Typeface.createFromAsset(mContext.getAssets(), "MWaKomia.ttf");
                ImageView imageProduct=(ImageView)dialog.findViewById(R.id.imageProduct);

                if(!TextUtils.isEmpty(product.getImage())){
                    // This only reads the images folder and does not create it, so a missing
                    // folder just means no file is found.
                    AppDir appDir=new AppDir("KasirToko");
                    File imagesDir = appDir.dir("images");
                    File imgfile=new File(imagesDir,product.getImage());

                    if(imgfile.exists()) {
                        // The loading drawable shows while Ion decodes, and product_default
                        // replaces the image if decoding fails.
                        Ion.with(imageProduct).placeholder(R.drawable.loading)
                                .error(R.drawable.product_default)
                                .load(imgfile.getAbsolutePath());
                    }
                }

                TextView txtProductName=(TextView)dialog.findViewById(R.id.txtProductName);
                txtProductName.setText(product.getName());
                txtProductName.setTypeface(tf);

                TextView txtProductPrice=(TextView)dialog.findViewById(R.id.txtProductPrice);
                // The sale price is formatted by StringFunc.toStrUSD and uses the same font as the
                // name.
                txtProductPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                txtProductPrice.setTypeface(tf);

                TextView txtProductUnit=(TextView)dialog.findViewById(R.id.txtProductUnit);
                // The unit is shown after a slash, so a unit of pcs appears as /pcs and a null
                // unit as /null.
                txtProductUnit.setText("/"+product.getUnit());
                txtProductUnit.setTypeface(tf_op);

                TextView txtProductDetail=(TextView)dialog.findViewById(R.id.txtProductDetail);
                txtProductDetail.setText(product.getDetail());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }

        };

        // Only the content layout is set, with no title or action labels. It must contain
        // imageProduct, txtProductName, txtProductPrice, txtProductUnit and txtProductDetail.
        builder.contentView(R.layout.frm_product_view_form);
        Dialog dialog=builder.build(mContext);
        dialog.show();
    }

    /**
     * Returns true only when an active network exists and is connected or connecting.
     * getActiveNetworkInfo returns null when there is no default network, which gives false.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
