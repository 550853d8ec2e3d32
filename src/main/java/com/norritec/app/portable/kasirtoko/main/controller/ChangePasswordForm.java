/*
 * Shows a dialog that changes the admin password stored in AppSettings under "admin_password". The
 * stored value is read once when the dialog is built and compared with the old-password field when
 * the user presses save. A match overwrites the setting with the new value and closes the dialog.
 * A mismatch shows a message and keeps the dialog open for another try.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;

public class ChangePasswordForm {
    Context mContext;
    /**
     * Created once per form and used both to read and to write the password setting.
     */
    AppSettings appSettings;

    public ChangePasswordForm(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                /**
                 * view elements
                 */
                final EditText edtOldPassword = (EditText) dialog.findViewById(R.id.edtOldPassword);
                final EditText edtNewPassword = (EditText) dialog.findViewById(R.id.edtNewPassword);

                // Read once at build time. When no value is stored, the literal fallback is used,
                // so a fresh install compares against that default.
                final String account_password = appSettings.getString("admin_password", "admin");

                // Prefill the old password while the default one is still in use
                if(account_password.equals("admin")){
                    edtOldPassword.setText(account_password);
                }

                /**
                 * listener
                 */
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields are trimmed, so surrounding spaces never become part of the
                        // stored or compared password.
                        String oldPassword = edtOldPassword.getText().toString().trim();
                        String newPassword = edtNewPassword.getText().toString().trim();
                        // An empty new password makes the click do nothing, with no message shown.
                        if(!TextUtils.isEmpty(newPassword)){
                            // An exact, case-sensitive match against the value read when the
                            // dialog opened.
                            if(account_password.equals(oldPassword)){
                                // The dialog closes only after this save; the failure branch
                                // leaves it open.
                                appSettings.saveString("admin_password", newPassword);
                                Toast.makeText(ChangePasswordForm.this.mContext, "Password telah berhasil diubah", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            } else {
                                Toast.makeText(ChangePasswordForm.this.mContext, "Password lama tidak sesuai", Toast.LENGTH_LONG).show();
                            }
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

        builder.title("Ganti Password")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_change_password_form);

        builder.build(mContext).show();
    }
}
