/*
 * Shows a dialog for selling one phone-credit voucher and sends the purchase to a remote server.
 * The constructor reads stored settings once: whether a PIN row is shown, and the logged-in user's
 * edit rights. open() builds the dialog, fills it from the voucher and wires its buttons. BUY
 * posts the form with the library's async HTTP client and handles the JSON reply. EDIT hands the
 * voucher to VcrEditForm, and the caller hears of edits and deletions through OnView. The onBuy
 * flag is shared by all dialogs from one instance, so only one purchase request can be in flight
 * at a time.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.VcrDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Trx;
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.myexplorer.ExplorerContact;
import com.norritec.myexplorer.OnContactPick;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.Dfin;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class VcrJualPulsaDetailViewForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Set just before a purchase request is posted and cleared in both onSuccess and onFailure, so
     * extra taps on BUY while a reply is pending send nothing.
     */
    boolean onBuy = false;
    /**
     * Stays a default-constructed LoginDetail unless the constructor finds stored login details,
     * so getRightsEdit() is called on this default object when none are stored.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Read once in the constructor; it only decides whether the PIN row is made visible, and the
     * PIN field is sent with every request either way.
     */
    boolean pinEnable = false;
    /**
     * Replaced by open() and again by VcrEditForm's onSave, so the dialog's handlers always read
     * the latest voucher rather than the one first passed in.
     */
    Vcr mVcr = new Vcr();

    public VcrJualPulsaDetailViewForm(Context context) {
        this.mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        // The flag is true only when otl_info is valid JSON and its otl_pin_enable value is the
        // string "1". An empty setting, bad JSON or a missing key all leave it false, because the
        // exception is swallowed.
        String otl_info = appSettings.getString("otl_info", "");
        if (!TextUtils.isEmpty(otl_info)) {
            try {
                JSONObject otlObj = new JSONObject(otl_info);
                if (otlObj.getString("otl_pin_enable").equals("1")) {
                    pinEnable = true;
                }
            } catch (JSONException ignored) {
            }
        }

        // "false" is the value used when no login is stored. Any other stored string is handed to
        // the LoginDetail constructor.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }
    }

    /**
     * The builder subclass does its wiring in onBuildDone, which runs when builder.build() is
     * called at the end of this method. The button labels must therefore be set on the builder
     * before build(), and the listeners are attached to the dialog that build() creates.
     */
    public void open(final Vcr vcr, final OnView onView) {
        mVcr = vcr;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                Typeface myFontBold = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface myFontFine = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                TextView txtName = (TextView) dialog.findViewById(R.id.txtName);
                txtName.setTypeface(myFontBold);
                txtName.setText(mVcr.getOperator());

                TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
                txtDescription.setTypeface(myFontFine);
                txtDescription.setText(mVcr.getDescription());

                TextView txtPrice = (TextView) dialog.findViewById(R.id.txtPrice);
                txtPrice.setTypeface(myFontBold);
                txtPrice.setText(StringFunc.toRupiah(mVcr.getSalePrice()));

                final EditText edtTrxPhone = (EditText) dialog.findViewById(R.id.edtTrxPhone);
                // The phone field is filled with the number from the last purchase that passed the
                // empty-phone check, so a repeat sale to the same number needs no typing.
                final String last_trx_pulsa_phone = appSettings.getString("last_trx_pulsa_phone", "");
                edtTrxPhone.setText(last_trx_pulsa_phone);

                final EditText edtTrxPin = (EditText) dialog.findViewById(R.id.edtTrxPin);
                final LinearLayout layTrxPin = (LinearLayout) dialog.findViewById(R.id.layTrxPin);
                if (pinEnable) {
                    layTrxPin.setVisibility(LinearLayout.VISIBLE);
                }

                final EditText edtTrxNo = (EditText) dialog.findViewById(R.id.edtTrxNo);
                // The count field cannot be typed into and starts at "1", so only the minus and
                // plus buttons change it. The server reads it as "no" when it reports a double
                // transaction.
                edtTrxNo.setEnabled(false);
                edtTrxNo.setText("1");

                ImageButton buttonMinus = (ImageButton) dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double trx_no = StringFunc.toDbl(edtTrxNo.getText().toString().trim());
                        // The count never drops below 1: at "1", minus does nothing.
                        if (trx_no > 1) {
                            --trx_no;
                            edtTrxNo.setText(StringFunc.toStr(trx_no));
                        }
                    }
                });

                ImageButton buttonPlus = (ImageButton) dialog.findViewById(R.id.buttonPlus);
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double trx_no = StringFunc.toDbl(edtTrxNo.getText().toString().trim());
                        // Plus has no upper bound; the count is parsed with StringFunc.toDbl and
                        // written back with StringFunc.toStr each time.
                        ++trx_no;
                        edtTrxNo.setText(StringFunc.toStr(trx_no));
                    }
                });

                ImageButton buttonContact = (ImageButton) dialog.findViewById(R.id.buttonContact);
                buttonContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExplorerContact(mContext).open(new OnContactPick() {
                            @Override
                            public void onSelected(String name, String phone) {
                                String contactNumber = phone;
                                // Turns the country-code form into the local form and then strips
                                // everything but digits and dots. For example "+62 812-345"
                                // becomes "0 812-345" and then "0812345".
                                contactNumber = contactNumber.replace("+62", "0");
                                // Keep only digits and dots
                                String num = contactNumber.replaceAll("[^\\d.]", "");
                                edtTrxPhone.setText(num);
                                // Moves the cursor to the end of the inserted number.
                                edtTrxPhone.setSelection(edtTrxPhone.getText().length());
                            }
                        });
                    }
                });

                // This row is made visible only when the server replies with reference
                // "double_trx", so the user can raise the count and send again.
                final LinearLayout layTrxNo = (LinearLayout) dialog.findViewById(R.id.layTrxNo);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored coordinates default to "0" when no location has been saved,
                        // and they are sent as strings with every purchase.
                        final String user_latitude = appSettings.getString("USER_LATITUDE", "0");
                        final String user_longitude = appSettings.getString("USER_LONGITUDE", "0");

                        String vcr_srv_code = mVcr.getSrvCode();
                        String vcr_code = mVcr.getCode();
                        // The voucher's sale price is sent as the price, matching the price shown
                        // in the dialog.
                        String vcr_sale_price = StringFunc.toStr(mVcr.getSalePrice());

                        final String trx_phone = edtTrxPhone.getText().toString().trim();
                        final String trx_pin = edtTrxPin.getText().toString().trim();
                        final String trx_no = edtTrxNo.getText().toString().trim();

                        // An empty phone number makes BUY do nothing: no request, no message, and
                        // the dialog stays open.
                        if (!TextUtils.isEmpty(trx_phone)) {

                            // The phone is saved before the onBuy check, so a tap ignored by that
                            // check still updates the remembered number.
                            appSettings.saveString("last_trx_pulsa_phone", trx_phone);

                            Dfin dfin = new Dfin();
                            try {
                                // Only non-empty codes are passed through dfin.encrypt and
                                // Dfin.bytesToHex; the price, phone, PIN and count go as typed.
                                if (!TextUtils.isEmpty(vcr_srv_code))
                                    vcr_srv_code =  Dfin.bytesToHex(dfin.encrypt(vcr_srv_code));
                                if (!TextUtils.isEmpty(vcr_code))
                                    vcr_code =  Dfin.bytesToHex(dfin.encrypt(vcr_code));
                            } catch (Exception e) {
                            }

                            if (onBuy) return;
                            onBuy = true;

                            // A new Loading is made for each request; onStart shows it and both
                            // outcome handlers hide it.
                            final Loading loading = new Loading(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();

                            // The persistent cookie store lets the request carry cookies that
                            // earlier requests stored.
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);

                            RequestParams params = new RequestParams();
                            params.put("vcr_srv_code", vcr_srv_code);
                            params.put("vcr_code", vcr_code);
                            params.put("vcr_sale_price", vcr_sale_price);
                            params.put("phone", trx_phone);
                            params.put("pin", trx_pin);
                            params.put("no", trx_no);

                            params.put("latitude", user_latitude);
                            params.put("longitude", user_longitude);

                            client.post("https://api.example/outlet/trx/trx_pulsa_jual/", params, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    loading.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // The guard is cleared and the spinner hidden before the body
                                    // is parsed, so a failed parse still lets the user try again.
                                    onBuy = false;
                                    loading.hide();
                                    // Each key is read in its own try block, so a missing key
                                    // skips only its own step. A body that is not JSON shows a
                                    // toast that the reply could not be read.
                                    String response = new String(responseBody);
                                    try {
                                        JSONObject object = new JSONObject(response);

                                        try {
                                            String status = object.getString("status");
                                            // On "success", trx_info is turned into a Trx and
                                            // shown in TrxPulsaDetailViewForm, and only then is
                                            // this dialog closed. Any other status leaves the
                                            // dialog open for another try.
                                            if (status.equals("success")) {
                                                String trx_info = object.getString("trx_info");
                                                Trx trx = new Trx(trx_info);
                                                new TrxPulsaDetailViewForm(mContext).open(trx);
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                        try {
                                            // The server's message is toasted whatever the status,
                                            // so a successful sale shows both the receipt form and
                                            // this message.
                                            String message = object.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        } catch (JSONException ignored) {
                                        }

                                        try {
                                            String reference = object.getString("reference");
                                            if (reference.equals("double_trx")) {
                                                layTrxNo.setVisibility(LinearLayout.VISIBLE);
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                        try {
                                            String reference = object.getString("reference");
                                            // The server does not know this voucher, so its local
                                            // row is deleted and the caller is told through
                                            // onDelete. The dialog stays open.
                                            if (reference.equals("vcr_not_found")) {
                                                vcrDelete(mVcr.getUxid());
                                                onView.onDelete(mVcr);
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                    } catch (JSONException e) {
                                        Toast.makeText(mContext, "Respon server tidak dapat dibaca, status transaksi tidak diketahui", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // No body is read on failure; the guard and spinner are reset
                                    // so BUY can be tapped again.
                                    onBuy = false;
                                    loading.hide();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                }
                            });
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Edit rights are checked here as well as when the buttons are chosen.
                        // Without rights, EDIT only closes the dialog, although it is not added in
                        // that case.
                        if (loginDetail.getRightsEdit().equals("1")) {
                            new VcrEditForm(mContext).open(mVcr, new VcrEditForm.OnEdit() {
                                @Override
                                public void onSave(Vcr newVcr) {
                                    // The edited voucher replaces mVcr before the caller is told,
                                    // so a later BUY in this dialog would use the new codes and
                                    // price.
                                    mVcr = newVcr;
                                    onView.onUpdate(mVcr);
                                }

                                @Override
                                public void onDelete(Vcr delVcr) {
                                    // The caller is given mVcr, the voucher this dialog holds, not
                                    // the delVcr argument.
                                    onView.onDelete(mVcr);
                                }
                            });
                        }

                        // This dialog closes as soon as EDIT is tapped; VcrEditForm stays open on
                        // its own.
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus starts on the phone field with its text selected, so typing replaces the
                // remembered number.
                edtTrxPhone.setSelectAllOnFocus(true);
                edtTrxPhone.requestFocus();

            }
        };

        // EDIT is added only when getRightsEdit() returns "1"; both branches use the same layout,
        // CLOSE and BUY.
        if (loginDetail.getRightsEdit().equals("1")) {
            builder.neutralAction("TUTUP").negativeAction("EDIT")
                    .positiveAction("BELI").contentView(R.layout.otl_frm_vcr_pulsa_detail_view_form);

            Dialog dialog = builder.build(mContext);
            dialog.show();
        } else {
            builder.neutralAction("TUTUP")
                    .positiveAction("BELI").contentView(R.layout.otl_frm_vcr_pulsa_detail_view_form);

            Dialog dialog = builder.build(mContext);
            dialog.show();
        }

    }

    /**
     * Opens the local voucher store, deletes the row with this uxid and closes the store again
     * before returning.
     */
    private void vcrDelete(String sUxid) {
        VcrDataSource vcrDataSource = new VcrDataSource(mContext);
        vcrDataSource.open();
        vcrDataSource.deleteByUxid(sUxid);
        vcrDataSource.close();
    }

    /**
     * Implemented by the caller so its voucher list follows what this dialog does. onUpdate is
     * called after an edit is saved, and onDelete after the voucher is deleted locally or in
     * VcrEditForm.
     */
    public interface OnView {
        void onUpdate(Vcr updatedVcr);
        void onDelete(Vcr deletedVcr);
    }

}
