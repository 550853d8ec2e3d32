/*
 * Edits two "RSELL" settings in a small dialog: a price-history switch and a number position text.
 * Both start from the values stored in AppConfigs. Saving always stores the switch state, but
 * writes the number and calls onSave only when the trimmed text differs from the value loaded at
 * opening. Cancelling calls onCancel and closes without writing anything.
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

public class RsellSettingForm {

    Context mContext;
    AppConfigs appConfigs ;
    public RsellSettingForm(Context context){
	mContext = context;
	appConfigs = new AppConfigs(mContext);
    }
    public void open(final OnSetting onSetting){
	SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
		final Switch swPriceHistory = (Switch)dialog.findViewById(R.id.swPriceHistory);
		boolean rsellPriceHistory =
                    appConfigs.getBoolean("rsell_price_history",false);
		swPriceHistory.setChecked(rsellPriceHistory);
		final EditText edtNumberPosition = (EditText)dialog.findViewById(R.id.edtNumberPosition);
		// Kept as the baseline for the change check on save.
		final String number = appConfigs.getRsellNumberPosition();
		edtNumberPosition.setText(number);

		dialog.positiveActionClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			// Stored on every save, even when unchanged, and without triggering onSave on its own.
			appConfigs.saveBoolean("rsell_price_history",swPriceHistory.isChecked());
			String newNum = edtNumberPosition.getText().toString().trim();
			// Comparison uses trimmed input: loaded "3" and typed " 3 " count as unchanged, so
			// nothing is written and onSave is skipped.
			if (!number.equals(newNum)) {
			    appConfigs.setRsellNumberPosition(
					edtNumberPosition.getText().toString().trim());
			    onSetting.onSave();
			}
			dialog.dismiss();
		    }
		});

		dialog.negativeActionClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			onSetting.onCancel();
			dialog.dismiss();
		    }
		});
            }
        };
	builder.title("Pengaturan Transaksi").positiveAction("SIMPAN").
            negativeAction("BATAL").contentView(R.layout.frm_rsell_setting_form);
	builder.build(mContext).show();
    }

    public interface OnSetting{
	void onSave();

	void onCancel();
    }
}
