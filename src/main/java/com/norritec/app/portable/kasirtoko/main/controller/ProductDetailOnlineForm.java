/*
 * Shows the same single-field dialog for editing a product's detail text: the positive action
 * saves the trimmed, non-empty text through a ProductDataSource, and the negative action
 * dismisses. The difference is order, because here OnSave.onFinish runs before the dialog is
 * dismissed, so the callback sees it still showing.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

public class ProductDetailOnlineForm {

    Context mContext;
    Loading loading;

    public interface OnSave{
        public void onFinish();
    }
    public ProductDetailOnlineForm(Context context){
        this.mContext=context;
        loading=new Loading(mContext);
    }

    public void open(final String productUxid, String productDetail,final OnSave onSave){
        Dialog.Builder builder=new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(-2,-2);
                // The frm_product_detail_form layout must hold an EditText with id edtText, or
                // this cast fails.
                final  EditText edtText=(EditText)dialog.findViewById(R.id.edtText);
                edtText.setText(productDetail);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimming first means input of only spaces counts as empty and is
                        // ignored, which leaves the dialog open.
                        String txtDetail=edtText.getText().toString().trim();
                        if(!TextUtils.isEmpty(txtDetail)){
                            // A new data source is opened for this one update and closed right
                            // after, so no connection outlives the click.
                            ProductDataSource ds=new ProductDataSource(mContext);
                            ds.open();
                            ds.updateDetail(productUxid,txtDetail);
                            ds.close();
                            onSave.onFinish();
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
            }
        };
        builder.title("Edit Detail Produk").positiveAction("SIMPAN").negativeAction("BATAL")
                .contentView(R.layout.frm_product_detail_form);

        Dialog dialog=builder.build(mContext);
        dialog.show();
    }

}
