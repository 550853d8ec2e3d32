/*
 * Shows a settings dialog with one switch that turns the image_product flag on or off. Each change
 * is saved at once, so the only button just closes the dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;

public class OperatorConfigForm {

    Context mContext;
    AppSettings appSettings;
    Loading loading;
    LoginDetail loginDetail = new LoginDetail();
    boolean onProcess = false;

    public OperatorConfigForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }

    public void open() {
        onProcess = false;
        // Reads a saved login record before building the dialog. The string "false" doubles as the
        // not-logged-in marker, and in that case the existing LoginDetail field is kept.
        final String str_login_detail = appSettings.getString("login_detail", "false");
        if (!str_login_detail.equals("false")) {
            loginDetail = new LoginDetail(str_login_detail);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                Switch swImage = (Switch) dialog.findViewById(R.id.swImageProduct);
                // Defaults to true when the key has never been saved. The checked state is set
                // before the listener is attached, so loading the stored value does not trigger a
                // save.
                swImage.setChecked(appSettings.getBoolean("image_product", true));
                swImage.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch buttonView, boolean isChecked) {
                        // Saved on every toggle, so closing the dialog in any way keeps the last
                        // position.
                        appSettings.saveBoolean("image_product", isChecked);
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Pengaturan Aplikasi")
                .negativeAction("TUTUP")
                .contentView(R.layout.frm_operator_config_form);
        builder.build(mContext).show();
    }


}
