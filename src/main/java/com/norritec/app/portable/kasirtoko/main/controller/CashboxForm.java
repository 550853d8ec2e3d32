/*
 * Provides two dialogs, add and edit, that share one layout to create or rename a cashbox. Both
 * force the name to upper case and ignore a name that is blank after trimming. A non-blank name is
 * saved through CashboxDataSource, then the caller's OnCashbox.onFinish runs, then the dialog
 * closes.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

public class CashboxForm {
    boolean onProcess = false;

    Context mContext;
    Loading loading;

    public CashboxForm(Context ctx) {
        mContext = ctx;
        loading = new Loading(mContext);
    }

    /**
     * Saves a new Cashbox that has only its name set; the caller learns of the save only through
     * onFinish.
     */
    public void add(final OnCashbox onCashbox) {
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtCashboxName = (EditText) dialog.findViewById(R.id.edtCashboxName);
                // The AllCaps filter upper-cases typed text, and the save path upper-cases it
                // again, so any text set into the field is covered as well.
                edtCashboxName.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                edtCashboxName.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimming comes first, so "  kas " becomes "KAS", and an all-space entry
                        // counts as empty and leaves the dialog open.
                        String cashboxName = edtCashboxName.getText().toString().trim().toUpperCase();
                        if(!TextUtils.isEmpty(cashboxName)) {
                            Cashbox cashbox = new Cashbox();
                            cashbox.setName(cashboxName);

                            CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                            cashboxDataSource.open();
                            cashboxDataSource.save(cashbox);
                            cashboxDataSource.close();

                            // onFinish runs before dismiss, so the caller's refresh happens while
                            // the dialog is still showing.
                            onCashbox.onFinish();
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
        builder.title("Tambah Cashbox")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_cashbox_form);
        builder.build(mContext).show();
    }

    /**
     * cashbox must not be null. On save its name is changed on the passed object itself before it
     * is written back, so the caller's instance shows the new name.
     */
    public void edit(final Cashbox cashbox, final OnCashbox onCashbox) {
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtCashboxName = (EditText) dialog.findViewById(R.id.edtCashboxName);
                edtCashboxName.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                // Prefills the current name; the AllCaps filter does not touch text set with
                // setText.
                edtCashboxName.setText(cashbox.getName());


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cashboxName = edtCashboxName.getText().toString().trim().toUpperCase();
                        if(!TextUtils.isEmpty(cashboxName)) {
                            cashbox.setName(cashboxName);

                            CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                            cashboxDataSource.open();
                            cashboxDataSource.save(cashbox);
                            cashboxDataSource.close();

                            onCashbox.onFinish();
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
        builder.title("Edit Cashbox")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_cashbox_form);
        builder.build(mContext).show();
    }

    /**
     * Callback fired after a successful add or edit save; it is not fired when the dialog is
     * cancelled.
     */
    public interface OnCashbox {
        void onFinish();
    }
}
