/*
 * Shows a password-protected dialog that, after a second confirmation, wipes the shop's stored
 * data. open() builds a SimpleDialog whose RESET button compares the typed password with the
 * stored admin_password setting. On a match a Confirm prompt appears, and only its Yes handler
 * clears the cart, transaction, cashflow, hutang, hutang-bayar, piutang and piutang-bayar stores,
 * resets app configs and products, and deletes the files in the excel and pdf folders. Each data
 * source is opened, cleared and closed in turn, so no two stores are held open at once.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;

public class ResetDataForm {
    Context mContext;
    /**
     * Created in the constructor and read each time the dialog is built, so a password saved after
     * construction is still picked up.
     */
    AppSettings appSettings;

    public ResetDataForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Builds and shows the dialog. Nothing is deleted until both the password check and the
     * confirmation pass. The dialog stays open after a wrong password or a No answer, so the user
     * can retry or cancel.
     */
    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);

                // Falls back to "admin" when no password has been saved, so a fresh install
                // accepts that value.
                final String account_password = appSettings.getString("admin_password", "admin");
                // The field is pre-filled only while the password is still the default, letting
                // the user reset without typing. A changed password leaves the field empty.
                if (account_password.equals("admin")) edtPassword.setText(account_password);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Surrounding spaces are trimmed before comparing, so " admin " matches
                        // "admin". An empty entry is ignored with no message.
                        String password = edtPassword.getText().toString().trim();
                        if (!TextUtils.isEmpty(password)) {
                            if(password.equals(account_password)){
                                new Confirm(mContext)
                                        .open("Seluruh data transaksi akan dikosongkan. Yakin ingin reset data ?", new Confirm.OnConfirm() {
                                            @Override
                                            public void onNo() {
                                            }

                                            @Override
                                            public void onYes() {
                                                // Each store follows the same open, empty, close
                                                // sequence. The calls run one after another on the
                                                // calling thread with no rollback, so if one throws,
                                                // earlier stores stay cleared and later ones are
                                                // untouched.
                                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                                cartDataSource.open();
                                                cartDataSource.empty();
                                                cartDataSource.close();

                                                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                                transactionDataSource.open();
                                                transactionDataSource.empty();
                                                transactionDataSource.close();

                                                // App configs are reset between the transaction and
                                                // cashflow clears, through reset() rather than a
                                                // data source's empty().
                                                new AppConfigs(mContext).reset();

                                                CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                                                cashflowDataSource.open();
                                                cashflowDataSource.empty();
                                                cashflowDataSource.close();

                                                HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                                                hutangDataSource.open();
                                                hutangDataSource.empty();
                                                hutangDataSource.close();

                                                HutangBayarDataSource hutangBayarDataSource = new HutangBayarDataSource(mContext);
                                                hutangBayarDataSource.open();
                                                hutangBayarDataSource.empty();
                                                hutangBayarDataSource.close();

                                                PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                                                piutangDataSource.open();
                                                piutangDataSource.empty();
                                                piutangDataSource.close();

                                                PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
                                                piutangBayarDataSource.open();
                                                piutangBayarDataSource.empty();
                                                piutangBayarDataSource.close();

                                                // Products go through reset() instead of empty(),
                                                // unlike every other data source above.
                                                ProductDataSource productDataSource = new ProductDataSource(mContext);
                                                productDataSource.open();
                                                productDataSource.reset();
                                                productDataSource.close();

                                                // Removes every file in the excel and pdf subfolders
                                                // of the KasirToko app directory after the database
                                                // work is done.
                                                AppDir appDir = new AppDir("KasirToko");
                                                appDir.emptyAllFileAtDir("excel");
                                                appDir.emptyAllFileAtDir("pdf");

                                                Toast.makeText(mContext, "Berhasil mereset data", Toast.LENGTH_LONG).show();

                                                // The password dialog closes only after all stores
                                                // and folders are cleared and the success toast is
                                                // shown.
                                                dialog.dismiss();
                                            }
                                        });
                            } else {
                                Toast.makeText(mContext, "Password admin tidak sesuai", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // BATAL closes the dialog without touching any data.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        ((SimpleDialog.Builder) builder)
                .title("Reset Data")
                .positiveAction("RESET")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_reset_data_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
