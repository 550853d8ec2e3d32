/*
 * Opens a modal dialog that edits four stored backup settings: name, interval, auto switch and day
 * switch. Fields start from the stored values or from defaults. The save button validates the name
 * and interval, writes all four together, calls onSave and closes. Failed validation shows a toast
 * and keeps the dialog open with nothing saved. Cancel calls onCancel and closes.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

public class GoogleDriveSettingForm{

    Context mContext;
    AppSettings appSettings;

    public GoogleDriveSettingForm(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(final OnSetting onSetting){
        // The anonymous builder subclass wires the fields in onBuildDone, once the content view
        // has been built.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                // -2 is the wrap-content size for both width and height.
                dialog.layoutParams(-2,-2);

                final EditText edtBackupName = (EditText) dialog.findViewById(R.id.edtBackupName);
                // Defaults are "KasirToko", an interval of 50, auto on and day off, and they match
                // the default the activity reads for the name.
                edtBackupName.setText(appSettings.getString("configs_backup_name","KasirToko"));

                final EditText edtBackupInterval = (EditText) dialog.findViewById(R.id.edtBackupInterval);
                edtBackupInterval.setText(String.valueOf(appSettings.getInteger("configs_backup_interval",50)));

                final Switch swBackupAuto = (Switch) dialog.findViewById(R.id.swBackupAuto);
                swBackupAuto.setChecked(appSettings.getBoolean("configs_backup_auto",true));

                final Switch swBackupDay = (Switch) dialog.findViewById(R.id.swBackupDay);
                swBackupDay.setChecked(appSettings.getBoolean("configs_backup_day", false));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only space characters are removed, after trimming: " Kasir Toko " is
                        // saved as "KasirToko".
                        String name = edtBackupName.getText().toString().trim().replace(" ","");
                        int interval = StringFunc.toInt(edtBackupInterval.getText().toString().trim());

                        if(TextUtils.isEmpty(name)){
                            Toast.makeText(mContext, "Silahkan isi nama backup", Toast.LENGTH_LONG).show();
                        } else {
                            // An interval of 0 or below is rejected and nothing is written.
                            if(interval > 0) {
                                appSettings.saveString("configs_backup_name", name);
                                appSettings.saveInteger("configs_backup_interval", interval);
                                appSettings.saveBoolean("configs_backup_auto", swBackupAuto.isChecked());
                                appSettings.saveBoolean("configs_backup_day", swBackupDay.isChecked());

                                // onSave runs before dismiss, so the caller reloads with the new
                                // name already stored.
                                onSetting.onSave();
                                dialog.dismiss();
                            } else{
                                Toast.makeText(mContext, "Interval backup transaksi harus lebih besar dari nol", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is written on cancel; the stored values stay as they were.
                        onSetting.onCancel();
                        dialog.dismiss();
                    }
                });
                edtBackupName.requestFocus();
            }
        };

        builder.title("Pengaturan Backup")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.gdrive_setting_form);

        // The content layout and actions must be set on the builder before build, which then
        // inflates the dialog.
        builder.build(mContext).show();
    }


    public interface OnSetting{
        public void onSave();
        public void onCancel();
    }
}
