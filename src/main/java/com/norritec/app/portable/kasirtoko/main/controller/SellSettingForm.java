/*
 * Shows the transaction settings dialog, which edits two values kept in AppConfigs: whether sell
 * price history is on, and the sell number position text. SIMPAN always stores the switch. It
 * stores the number position and calls onSave only when the trimmed text differs from the value
 * read when the dialog opened. BATAL calls onCancel, and both buttons close the dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;

public class SellSettingForm {
    Context mContext;
    AppConfigs appConfigs;

    public SellSettingForm(Context context) {
        this.mContext = context;
        this.appConfigs = new AppConfigs(mContext);
    }

    /**
     * onSave fires only when the number position changes, so a change to the price history switch
     * alone reaches the caller through neither callback.
     */
    public interface OnSetting {
        void onSave();
        void onCancel();
    }

    public void open(final OnSetting onSetting) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

                final Switch swPriceHistory = (Switch)dialog.findViewById(R.id.swPriceHistory);
                // Defaults to off when the key has never been stored.
                boolean sellPriceHistory = appConfigs.getBoolean("sell_price_history", false);
                swPriceHistory.setChecked(sellPriceHistory);

                final EditText edtNumberPosition = (EditText)dialog.findViewById(R.id.edtNumberPosition);
                // Kept as the baseline for the change check when SIMPAN is pressed.
                final String numberPosition = appConfigs.getSellNumberPosition();
                edtNumberPosition.setText(numberPosition);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appConfigs.saveBoolean("sell_price_history", swPriceHistory.isChecked());
                        String newNumberPosition = edtNumberPosition.getText().toString().trim();
                        // The comparison uses the trimmed new text. For example, if the stored
                        // value is "5" and the field holds " 5 ", nothing is rewritten and onSave
                        // is skipped.
                        if (!numberPosition.equals(newNumberPosition)) {
                            appConfigs.setSellNumberPosition(edtNumberPosition.getText().toString().trim());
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
            .contentView(R.layout.frm_sell_setting_form);

        builder.build(mContext).show();
    }


}
