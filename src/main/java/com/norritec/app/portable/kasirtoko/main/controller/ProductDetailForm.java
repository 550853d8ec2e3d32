/*
 * Shows a modal dialog with one text field prefilled with a product's current detail text. The
 * positive action trims the input and, if anything is left, writes it to that product through a
 * ProductDataSource that is opened and closed around the single update. It then dismisses the
 * dialog and calls the caller's OnSave. The negative action only dismisses. isOnline is a separate
 * helper that reports whether a network is connected or connecting.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

public class ProductDetailForm {

    Context mContext;
    Loading loading;

    public interface OnSave{
        public void onFinish();
    }
    public ProductDetailForm(Context context){
        this.mContext=context;
        loading=new Loading(mContext);
    }

    /**
     * productUxid selects the product row to update. onSave is called without a null check after a
     * successful save, so callers must pass one.
     */
    public void open(final String productUxid, String productDetail,final OnSave onSave){
        Dialog.Builder builder=new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Passes -2, the value of Android's WRAP_CONTENT, for both width and height.
                dialog.layoutParams(-2,-2);
                final  EditText edtText=(EditText)dialog.findViewById(R.id.edtText);
                edtText.setText(productDetail);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String txtDetail=edtText.getText().toString().trim();
                        // Empty or whitespace-only input does nothing: there is no write and no
                        // callback, and the dialog stays open.
                        if(!TextUtils.isEmpty(txtDetail)){
                            ProductDataSource ds=new ProductDataSource(mContext);
                            ds.open();
                            ds.updateDetail(productUxid,txtDetail);
                            ds.close();
                            // Dismissing before onFinish means the callback runs with the dialog
                            // already closed.
                            dialog.dismiss();
                            onSave.onFinish();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Edit Detail Produk").positiveAction("SIMPAN").negativeAction("BATAL")
                .contentView(R.layout.frm_product_detail_form);

        Dialog dialog=builder.build(mContext);
        dialog.show();
    }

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
