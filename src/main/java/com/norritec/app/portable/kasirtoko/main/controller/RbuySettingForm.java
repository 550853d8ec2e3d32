/*
 * Shows a small settings dialog for "RBUY" transactions with a price-history switch and a
 * number-position text field, both loaded from AppConfigs when the dialog is built. Saving always
 * stores the switch state. The number position is stored, and the caller's onSave is invoked, only
 * when the trimmed text differs from the loaded value. Cancelling calls onCancel without writing
 * anything.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;

public class RbuySettingForm {
    AppConfigs appConfigs;
    
    Context mContext;

    public RbuySettingForm(Context context){
        mContext = context;
        appConfigs = new AppConfigs(mContext);
    }

    public interface OnSetting{
        void onCancel();
        void onSave();
    }

    public void open(final OnSetting onSetting){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                final Switch swPriceHistory = (Switch) dialog.findViewById(R.id.swPriceHistory);
                // The switch is off when the key has never been saved.
                swPriceHistory.setChecked(appConfigs.getBoolean("rbuy_price_history",false));

                final EditText edtNumberPosition = (EditText) dialog.findViewById(R.id.edtNumberPosition);
                // Kept as the baseline for the change check on save.
                final String number = appConfigs.getRbuyNumberPosition();
                edtNumberPosition.setText(number);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Written on every save, even though a switch change alone does not
                        // trigger onSave.
                        appConfigs.saveBoolean("rbuy_price_history",swPriceHistory.isChecked());

                        String numberPost = edtNumberPosition.getText().toString().trim();
                        // Compares trimmed input with the loaded value. If "5" was loaded and " 5
                        // " is typed, the trimmed text is "5", so nothing is stored and onSave is
                        // not called.
                        if(!number.equals(numberPost)){
                            appConfigs.setRbuyNumberPosition(edtNumberPosition.getText().toString().trim());
                            onSetting.onSave();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSetting.onCancel();
                        dialog.dismiss();
                    }
                });
            }
        };

        builder.title("Pengaturan Transaksi")
        .positiveAction("SIMPAN")
        .negativeAction("BATAL")
        .contentView(R.layout.frm_rbuy_setting_form);

        builder.build(mContext).show();
    }
}
