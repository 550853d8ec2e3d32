/*
 * Edits one voucher in a dialog. The description and sale price fields start from the given Vcr;
 * SIMPAN writes them back and saves, HAPUS asks for confirmation and deletes, and TUTUP just
 * closes. Results reach the caller through OnEdit, and each database action opens a VcrDataSource,
 * does its work and closes it again.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.VcrDataSource;
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.StringFunc;

public class VcrEditForm {
    /**
     * Replaced by open, then by the object save returns, so callbacks and the delete prompt use
     * the latest saved voucher.
     */
    Vcr mVcr = new Vcr();
    Context mContext;

    public VcrEditForm(Context context) {
        mContext  = context;
    }

    /**
     * onEdit must be non-null, since both the save and delete paths call it without a check.
     */
    public void open(Vcr vcr, final OnEdit onEdit) {

        mVcr = vcr;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtDescription = (EditText) dialog.findViewById(R.id.edtDescription);
                edtDescription.setText(mVcr.getDescription());

                final EditText edtSalePrice = (EditText) dialog.findViewById(R.id.edtSalePrice);
                // The watcher is attached before setText, so the initial price passes through the
                // same formatting as typed input.
                edtSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtSalePrice));
                edtSalePrice.setText(StringFunc.toStrUSD(mVcr.getSalePrice()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String description          = edtDescription.getText().toString().trim();
                        // Parses the formatted field back with strUSDToDbl, the counterpart of the
                        // toStrUSD used to fill it.
                        double dSalePrice          = StringFunc.strUSDToDbl(edtSalePrice.getText().toString().trim());

                        mVcr.setDescription(description);
                        mVcr.setSalePrice(dSalePrice);

                        VcrDataSource vcrDataSource = new VcrDataSource(mContext);
                        vcrDataSource.open();
                        // The Vcr returned by save is what onSave receives, not the edited input
                        // object.
                        Vcr savedVcr = vcrDataSource.save(mVcr);
                        vcrDataSource.close();
                        mVcr = savedVcr;

                        // The caller is notified before the toast and the dismiss.
                        onEdit.onSave(mVcr);

                        Toast.makeText(mContext, "Berhasil menyimpan voucher", Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Confirm confirm = new Confirm(mContext);
                        confirm.open("Yakin ingin hapus voucher " + mVcr.getDescription() + " ?",
                            new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    VcrDataSource vcrDataSource = new VcrDataSource(mContext);
                                    vcrDataSource.open();
                                    // Delete runs only if a row with this uxid exists, yet
                                    // onDelete is called either way and the dialog closes.
                                    if (vcrDataSource.existsByUxid(mVcr.getUxid())) {
                                        vcrDataSource.deleteByUxid(mVcr.getUxid());
                                    }
                                    vcrDataSource.close();
                                    onEdit.onDelete(mVcr);
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNo() {
                                }
                            }
                        );

                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focusing the price with select-all lets the first keystroke replace the whole
                // value.
                edtSalePrice.setSelectAllOnFocus(true);
                edtSalePrice.requestFocus();

            }

        };

        builder.title("Edit Voucher").positiveAction("SIMPAN").negativeAction("HAPUS").neutralAction("TUTUP").contentView(R.layout.otl_frm_vcr_edit_form);

        Dialog dialog = builder.build(mContext);

        dialog.show();


    }

    /**
     * Callback for the dialog's outcome: onSave after a successful save, onDelete after a
     * confirmed delete. Closing with TUTUP calls neither.
     */
    public interface OnEdit {
        public void onSave(Vcr vcr);
        public void onDelete(Vcr vcr);
    }
}
