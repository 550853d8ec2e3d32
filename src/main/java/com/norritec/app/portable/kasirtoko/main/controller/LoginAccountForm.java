/*
 * Shows the store-owner login dialog and checks the entered password against the stored
 * admin_password. On a match it builds an owner LoginDetail with full rights from the saved
 * StoreConfig, stores it under "login_detail" in AppSettings and passes it to onSuccess;
 * cancelling the dialog calls onCancel. isValidEmail decides whether the resolved email is also
 * saved on its own.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.UserEmailFetcher;

public class LoginAccountForm {
    Context mContext;

    /**
     * Reused across opens: if no store_config is saved, the store fields come from this empty
     * instance or from one loaded in an earlier open.
     */
    StoreConfig storeConfig = new StoreConfig();
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;
    AppConfigs appConfigs;

    public interface OnLogin{
        void onSuccess(LoginDetail mLoginDetail);
        void onCancel();
    }

    public LoginAccountForm(Context mContext){
        this.mContext = mContext;
        appSettings = new AppSettings(this.mContext);
        appConfigs = new AppConfigs(this.mContext);
    }

    public void open(OnLogin listener){
        final OnLogin onLogin = listener;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
                edtPassword.setText("");

                // When no admin_password is saved, "admin" is used as the password.
                final String account_password = appSettings.getString("admin_password", "admin");

                // While the password is still "admin", the field is pre-filled with it and the
                // info panel is shown.
                if (account_password.equals("admin")) {
                    edtPassword.setText(account_password);
                    LinearLayout layInfo = (LinearLayout) dialog.findViewById(R.id.layInfo);
                    layInfo.setVisibility(View.VISIBLE);
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pwd = edtPassword.getText().toString().trim();
                        // An empty entry is ignored; a wrong one shows a toast and keeps the
                        // dialog open.
                        if (!TextUtils.isEmpty(pwd)) {
                            if (pwd.equals(account_password)) {
                                // The device account email is only a fallback; when a store_config
                                // exists, its store email replaces it, even if that email is
                                // blank.
                                String userEmail = UserEmailFetcher.getAccountEmail(mContext);

                                // Keeps the accepted password under a separate key in AppSettings.
                                appSettings.saveString("account_password_temp", pwd);

                                String store_config = appConfigs.getString("store_config", "false");
                                if (!store_config.equals("false")) {
                                    storeConfig = new StoreConfig(store_config);
                                    userEmail = storeConfig.getStoreEmail();
                                }

                                loginDetail = new LoginDetail();
                                // Only a well-formed email goes into "user_store_email", yet the
                                // LoginDetail gets the value either way.
                                if (isValidEmail(userEmail)){
                                    appSettings.saveString("user_store_email", userEmail);
                                }
                                loginDetail.setStoreEmail(userEmail);
                                loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                                loginDetail.setStoreType(storeConfig.getStoreType());
                                loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                                loginDetail.setStoreName(storeConfig.getStoreName());
                                loginDetail.setStorePhone(storeConfig.getStorePhone());
                                loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                                loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                                loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                                loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                                loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                                loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                                loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                                loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                                loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                                loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                                loginDetail.setOperatorUxid("admin");
                                loginDetail.setOperatorUsername("admin");
                                // The owner name becomes the operator's real name; with no owner
                                // set, "admin" is used.
                                if (!TextUtils.isEmpty(storeConfig.getStoreOwner())) {
                                    loginDetail.setOperatorRealname(storeConfig.getStoreOwner());
                                } else {
                                    loginDetail.setOperatorRealname("admin");
                                }
                                loginDetail.setRightsAll("1");
                                loginDetail.setType("account");
                                // The boolean switch is turned into the "1"/"0" string form the
                                // LoginDetail field holds.
                                if (appSettings.getBoolean("sw_product_weight", false)) {
                                    loginDetail.setSwProductWeight("1");
                                } else {
                                    loginDetail.setSwProductWeight("0");
                                }
                                // HutangForm and other readers of "login_detail" pick up this
                                // owner login on their next open.
                                appSettings.saveString("login_detail", loginDetail.getString());

                                // Success is reported before the dialog is dismissed.
                                onLogin.onSuccess(loginDetail);
                                dialog.dismiss();
                            } else {
                                Toast.makeText(mContext, "Password tidak sesuai", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Only a cancel of the dialog reaches onCancel; a wrong password keeps the dialog
                // open without calling either callback.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        onLogin.onCancel();
                    }
                });
            }
        };
        builder.title("Login Pemilik Toko")
                .positiveAction("OK")
                .contentView(R.layout.frm_login_account_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }


    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
