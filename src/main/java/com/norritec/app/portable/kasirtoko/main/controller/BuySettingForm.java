/*
 * Edits two purchase settings stored in AppConfigs: the "buy_price_history" switch and the buy
 * number position text. On "SIMPAN" the switch value is always written. The number is written only
 * when the trimmed text differs from the value read when the dialog was built, and only then is
 * onSave called. "BATAL" calls onCancel and writes nothing.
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

public class BuySettingForm {
    Context mContext;
    AppConfigs appConfigs;
    public BuySettingForm(Context c){
        mContext = c;
        // One AppConfigs instance serves every open of this form, for both reading and writing.
        appConfigs = new AppConfigs(mContext);
    }

    public void open(final OnSetting onSetting){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


                final Switch swPriceHistory = (Switch)dialog.findViewById(R.id.swPriceHistory);
                // Reads false when the key has never been stored.
                boolean isPriceHistory = appConfigs.getBoolean("buy_price_history", false);
                swPriceHistory.setChecked(isPriceHistory);

                final EditText edtNumberPosition = (EditText)dialog.findViewById(R.id.edtNumberPosition);
                // Captured once when the dialog is built and used on save as the baseline for
                // detecting a change.
                final String number = appConfigs.getBuyNumberPosition();
                edtNumberPosition.setText(number);

                dialog.positiveActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        boolean pricePastMode = swPriceHistory.isChecked();
                        // Saved on every confirm whether or not it changed. Changing only the
                        // switch saves it but does not call onSave.
                        appConfigs.saveBoolean("buy_price_history", pricePastMode);

                        final String edtNumberPositionValue = edtNumberPosition.getText().toString().trim();
                        // Trimmed text is compared with the stored value. For example, stored "3"
                        // and typed "3 " compare equal, so nothing is written and onSave is not
                        // called.
                        if ( ! number.equals(edtNumberPositionValue) ){
                            appConfigs.setBuyNumberPosition(edtNumberPositionValue);
                            // onSave is called only when the number changed. Otherwise the dialog
                            // closes with no callback.
                            onSetting.onSave();
                        }

                        dialog.dismiss();

                    }
                });

                dialog.negativeActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // onCancel runs before dismiss, and neither setting is written.
                        onSetting.onCancel();

                        dialog.dismiss();

                    }
                });

            }
        };

        builder
            .title("Pengaturan Transaksi")
            .positiveAction("SIMPAN")
            .negativeAction("BATAL")
        .contentView(R.layout.frm_buy_setting_form);

        builder.build(mContext).show();
    }

    /**
     * onSave means the number position changed. onCancel means the user chose "BATAL".
     */
    public static interface OnSetting {
        void onSave();
        void onCancel();
    }
}
