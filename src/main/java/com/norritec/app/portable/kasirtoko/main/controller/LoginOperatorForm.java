/*
 * Shows a modal operator login dialog and checks the typed username and password against the
 * operator table. On a match it builds a LoginDetail from the operator's stored rights and the
 * saved store configuration, writes it to app settings under "login_detail", passes it to the
 * caller's OnLogin.onSuccess and closes the dialog. Cancelling the dialog calls onCancel instead.
 * Each call to open builds and shows a new dialog, and the static email check decides whether the
 * resolved store email is saved.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.UserEmailFetcher;

public class LoginOperatorForm {

    /**
     * Callback for the result of the dialog. onSuccess gets the fully filled detail after the
     * credentials match. Wrong credentials call neither method, because the dialog stays open.
     */
    public interface OnLogin {
        void onSuccess(LoginDetail loginDetail);
        void onCancel();
    }

    boolean onProcess = false;
    Context mContext;
    AppSettings appSettings;
    Loading loading;

    public LoginOperatorForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }

    /**
     * All listeners are attached inside onBuildDone, because the content views from the layout
     * exist only once the dialog has been built.
     */
    public void open(final OnLogin onLogin) {
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Sizes the dialog window to its content rather than a fixed width.
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);

                // Prefill with the last used username
                edtUsername.setText(appSettings.getString("operator_username", ""));
                // Clears any stored operator password each time the dialog is built, and the
                // success path clears it again, so only the username is remembered between logins.
                appSettings.saveString("operator_password", "");
                
                // Listener Button OK
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields are trimmed, so whitespace-only input counts as empty. In
                        // that case the click does nothing and shows no message.
                        String username = edtUsername.getText().toString().trim();
                        String password = edtPassword.getText().toString().trim();
                        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                            // Check database
                            OperatorDataSource operatorDataSource = new OperatorDataSource(mContext);
                            // The data source is opened before the two queries and closed at the
                            // end of this block on both the match and no-match paths.
                            operatorDataSource.open();
                            if(operatorDataSource.existsByUsernameAndPassword(username, password)){
                                // The device account email is the default store email, used only
                                // when no store config has been saved.
                                String email = UserEmailFetcher.getAccountEmail(mContext);
                                appSettings.saveString("operator_username", username);
                                appSettings.saveString("operator_password", "");
                                Operator operator = operatorDataSource.infoByUsernameAndPassword(username, password);
                                StoreConfig storeConfig = new StoreConfig();
                                // Init store config
                                AppConfigs appConfigs = new AppConfigs(mContext);
                                // The string "false" marks that no store config is stored. In that
                                // case storeConfig stays default-constructed and its getters
                                // supply the store fields below.
                                String storeConfigString = appConfigs.getString("store_config", "false");
                                if(!storeConfigString.equals("false")) {
                                    storeConfig = new StoreConfig(storeConfigString);
                                    email = storeConfig.getStoreEmail();
                                }
                                if(isValidEmail(email)){
                                    appSettings.saveString("user_store_email", email);
                                }
                                LoginDetail ld = new LoginDetail();
                                ld.setStoreEmail(email);
                                ld.setStoreCategory(storeConfig.getStoreCategory());
                                ld.setStoreType(storeConfig.getStoreType());
                                ld.setStoreOwner(storeConfig.getStoreOwner());
                                ld.setStoreName(storeConfig.getStoreName());
                                ld.setStorePhone(storeConfig.getStorePhone());
                                ld.setStoreCompany(storeConfig.getStoreCompany());
                                ld.setStoreAddress(storeConfig.getStoreAddress());
                                ld.setStoreAddress1(storeConfig.getStoreAddress1());
                                ld.setStoreAddress2(storeConfig.getStoreAddress2());
                                ld.setStoreAddress3(storeConfig.getStoreAddress3());
                                ld.setStoreAddress4(storeConfig.getStoreAddress4());
                                ld.setStoreAddress5(storeConfig.getStoreAddress5());
                                ld.setStoreFootnote(storeConfig.getStoreFootnote());
                                ld.setStoreMarkup(storeConfig.getStoreMarkup());
                                ld.setStoreStockAlert(storeConfig.getStoreStockAlert());
                                // Operator Data
                                ld.setOperatorUxid(operator.getUxid());
                                ld.setOperatorUsername(operator.getUsername());
                                ld.setOperatorRealname(operator.getRealname());
                                ld.setRightsSell(operator.getRightsSell());
                                ld.setRightsRsell(operator.getRightsRsell());
                                ld.setRightsBuy(operator.getRightsBuy());
                                ld.setRightsRbuy(operator.getRightsRbuy());
                                ld.setRightsCashin(operator.getRightsCashin());
                                ld.setRightsCashout(operator.getRightsCashout());
                                ld.setRightsProduct(operator.getRightsProduct());
                                ld.setRightsStock(operator.getRightsStock());
                                ld.setRightsCustomer(operator.getRightsCustomer());
                                ld.setRightsSupplier(operator.getRightsSupplier());
                                // The operator-management right is set to "0" whatever the stored
                                // operator has, so an operator login never carries that right.
                                ld.setRightsOperator("0");
                                ld.setRightsEdit(operator.getRightsEdit());
                                ld.setRightsDelete(operator.getRightsDelete());
                                ld.setRightsHutang(operator.getRightsHutang());
                                ld.setRightsPiutang(operator.getRightsPiutang());
                                ld.setRightsCashflow(operator.getRightsCashflow());
                                ld.setRightsReport(operator.getRightsReport());
                                ld.setRightsSellPriceEdit(operator.getRightsSellPriceEdit());
                                ld.setRightsDateEdit(operator.getRightsDateEdit());
                                ld.setRightsDiscount(operator.getRightsDiscount());
                                ld.setRightsPriceLevel(operator.getRightsPriceLevel());
                                ld.setType("operator");
                                // The boolean product-weight switch is stored in the detail as the
                                // string "1" or "0".
                                if(appSettings.getBoolean("sw_product_weight", false)){
                                    ld.setSwProductWeight("1");
                                } else {
                                    ld.setSwProductWeight("0");
                                }

                                // The detail is saved before the callback runs, so the callback
                                // can already read "login_detail" from settings. Dismissing
                                // afterwards does not fire the cancel listener, so onCancel is not
                                // also called.
                                appSettings.saveString("login_detail", ld.getString());
                                onLogin.onSuccess(ld);
                                dialog.dismiss();
                            } else {
                                // A failed match shows a long toast and leaves the dialog open for
                                // another try. The fields are not cleared.
                                Toast.makeText(mContext, "Username atau password tidak sesuai", Toast.LENGTH_LONG).show();
                            }
                            operatorDataSource.close();
                        }
                    }
                });

                // On cancel dialog
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Runs when the dialog is cancelled by the user, for example with the back
                        // key. It does not run on the programmatic dismiss after a successful
                        // login.
                        onLogin.onCancel();
                    }
                });

            }
        };
        // The layout must contain views with ids edtUsername and edtPassword. Otherwise the
        // lookups in onBuildDone return null, and filling in the username fails.
        builder.title("Login Operator/Karyawan").positiveAction("OK").contentView(R.layout.frm_login_operator_form);
        builder.build(mContext).show();
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
