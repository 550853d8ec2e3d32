/*
 * Exports a Vcr into the local voucher list used for sales, letting the user edit its description
 * and sale price before it is saved through VcrDataSource. open stores the given Vcr, fills the
 * dialog from it, and on SIMPAN writes the edited fields back into that same object before saving
 * it, so the caller's Vcr is changed too.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.VcrDataSource;
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.StringFunc;

public class VcrSaveForm {
    Context mContext;
    /**
     * Replaced by the argument in open; the empty Vcr is used only if a view reads it before open.
     */
    Vcr mVcr = new Vcr();
    public VcrSaveForm(Context context){
        mContext = context;
    }
    public void open(Vcr vcr){
        mVcr = vcr;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtDescription = (com.norritec.mymaterial.widget.EditText) dialog.findViewById(R.id.edtDescription);
                edtDescription.setText(mVcr.getDescription());

                final EditText edtBasePrice = (com.norritec.mymaterial.widget.EditText) dialog.findViewById(R.id.edtBasePrice);
                edtBasePrice.setText(StringFunc.toStrUSD(mVcr.getPrice()));
                // The base price is shown for reference only; it is never read back or saved from
                // this field.
                edtBasePrice.setEnabled(false);

                final EditText edtSalePrice = (com.norritec.mymaterial.widget.EditText) dialog.findViewById(R.id.edtSalePrice);
                // The watcher is attached before setText, so the initial sale price also passes
                // through it.
                edtSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtSalePrice));
                edtSalePrice.setText(StringFunc.toStrUSD(mVcr.getSalePrice()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String description = edtDescription.getText().toString().trim();
                        // Parses the formatted text back into a number, the reverse of the
                        // toStrUSD formatting used to fill the field.
                        double salePrice = StringFunc.strUSDToDbl(edtSalePrice.getText().toString().trim());

                        mVcr.setDescription(description);
                        mVcr.setSalePrice(salePrice);

                        VcrDataSource vcrDataSource = new VcrDataSource(mContext);
                        // The data source is opened, used for a single save, and closed on each
                        // click, so no connection outlives the dialog.
                        vcrDataSource.open();
                        vcrDataSource.save(mVcr);
                        vcrDataSource.close();

                        Toast.makeText(mContext,"Berhasil menyimpan voucher ke menu Penjualan Voucher", Toast.LENGTH_LONG).show();

                        dialog.dismiss();
                    }
                });

                // BATAL closes the dialog without touching mVcr or the database.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The sale price field gets focus with its text selected, since this is the value
                // most likely to be edited.
                edtSalePrice.setSelectAllOnFocus(true);
                edtSalePrice.requestFocus();
            }
        };
        builder.title("Export Ke Penjualan Voucher").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.otl_frm_vcr_save_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
