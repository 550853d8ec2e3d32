/*
 * Shows a dialog that edits the backup name stored under "dropbox_backup_name", which
 * DropboxFilesActivity uses as the archive prefix. Saving a non-empty name stores it, calls onSave
 * and closes the dialog; cancelling calls onCancel and closes it.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;

public class DropboxSettingForm {
    Context mContext;
    AppSettings appSettings;

    public DropboxSettingForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(final OnSetting onSetting) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2, -2);

                final EditText edtBackupName = (EditText) dialog.findViewById(R.id.edtBackupName);
                // The field is prefilled with the stored name, or "KasirToko" when none is saved,
                // the same default that backupData reads.
                edtBackupName.setText(appSettings.getString("dropbox_backup_name", "KasirToko"));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed, and inner spaces become underscores: " toko saya " is stored as
                        // "toko_saya". An empty or all-space entry keeps the dialog open and shows
                        // a toast.
                        String backupName = edtBackupName.getText().toString().trim().replace(" ", "_");

                        if (!TextUtils.isEmpty(backupName)) {
                            // The caller is notified once the name has been saved.
                            appSettings.saveString("dropbox_backup_name", backupName);
                            onSetting.onSave();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(mContext, "Silahkan isi nama backup", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is saved on cancel; the caller is told before the dialog closes.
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
                .contentView(R.layout.dropbox_setting_form);

        // The content layout and listeners are bound in onBuildDone, which runs during build, so
        // the dialog is ready when shown.
        Dialog dialog = builder.build(mContext);

        dialog.show();

    }

    public interface OnSetting {
        void onSave();

        void onCancel();
    }
}
