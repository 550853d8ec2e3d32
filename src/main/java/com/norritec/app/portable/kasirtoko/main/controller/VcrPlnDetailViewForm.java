/*
 * Shows a dialog for buying one electricity voucher for a customer ID and posts the purchase to a
 * remote server. The constructor reads once from stored settings whether the PIN row is shown.
 * open() fills the dialog from the given voucher and wires its buttons: BUY sends the form and
 * handles the JSON reply, and EXPORT passes the voucher to VcrSaveForm. The onBuy flag is shared
 * by all dialogs from one instance, so only one purchase request is pending at a time.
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

public class VcrPlnDetailViewForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Set just before the request is posted and cleared when a reply or failure arrives, so
     * further BUY taps in the meantime send nothing.
     */
    boolean onBuy = false;
    boolean pinEnable = false;

    public VcrPlnDetailViewForm(Context context) {
        this.mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        // The PIN row is shown only when otl_info holds valid JSON whose otl_pin_enable is "1";
        // anything else leaves pinEnable false.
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
    }

    /**
     * The voucher is captured by the handlers directly and never replaced, because this dialog
     * offers no edit. The wiring runs in onBuildDone when builder.build() is called at the end of
     * this method.
     */
    public void open(final Vcr vcr) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                Typeface myFontBold = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface myFontFine = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                TextView txtName = (TextView) dialog.findViewById(R.id.txtName);
                txtName.setTypeface(myFontBold);
                txtName.setText(vcr.getOperator());

                TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
                txtDescription.setTypeface(myFontFine);
                txtDescription.setText(vcr.getDescription());

                TextView txtPrice = (TextView) dialog.findViewById(R.id.txtPrice);
                txtPrice.setTypeface(myFontBold);
                // The voucher's getPrice value is shown here, and the request identifies the
                // voucher only by its uxid, not by a price.
                txtPrice.setText(StringFunc.toRupiah(vcr.getPrice()));

                final EditText edtTrxPhone = (EditText) dialog.findViewById(R.id.edtTrxPhone);
                final String last_trx_pln_phone = appSettings.getString("last_trx_pln_phone", "");
                // The phone field always starts empty. The customer ID is the field prefilled from
                // the last purchase.
                edtTrxPhone.setText("");

                final EditText edtTrxIdcust = (EditText) dialog.findViewById(R.id.edtTrxIdcust);
                final String last_trx_pln_idcust = appSettings.getString("last_trx_pln_idcust", "");
                // The last customer ID that passed the empty check is put back, so a repeat
                // purchase for the same customer needs no typing.
                edtTrxIdcust.setText(last_trx_pln_idcust);

                final EditText edtTrxPin = (EditText) dialog.findViewById(R.id.edtTrxPin);
                final LinearLayout layTrxPin = (LinearLayout) dialog.findViewById(R.id.layTrxPin);
                if (pinEnable) {
                    layTrxPin.setVisibility(LinearLayout.VISIBLE);
                }

                final EditText edtTrxNo = (EditText) dialog.findViewById(R.id.edtTrxNo);
                // The count cannot be typed into and starts at 1; minus stops at 1 and plus has no
                // limit. The server reads it as "no".
                edtTrxNo.setEnabled(false);
                edtTrxNo.setText("1");

                ImageButton buttonMinus = (ImageButton) dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double trx_no = StringFunc.toDbl(edtTrxNo.getText().toString().trim());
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
                                // A picked contact's "+62" prefix becomes "0" and all characters
                                // but digits and dots are removed, for example "+62 812-345" gives
                                // "0812345". The result goes into the optional phone field.
                                contactNumber = contactNumber.replace("+62", "0");
                                // Keep only digits and dots
                                String num = contactNumber.replaceAll("[^\\d.]", "");
                                edtTrxPhone.setText(num);
                                edtTrxPhone.setSelection(edtTrxPhone.getText().length());
                            }
                        });
                    }
                });

                // Made visible only when the server replies with reference "double_trx", so the
                // user can raise the count and retry.
                final LinearLayout layTrxNo = (LinearLayout) dialog.findViewById(R.id.layTrxNo);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The location defaults to "0" when none is stored.
                        final String user_latitude = appSettings.getString("USER_LATITUDE", "0");
                        final String user_longitude = appSettings.getString("USER_LONGITUDE", "0");

                        String vcr_uxid = vcr.getUxid();
                        final String trx_phone = edtTrxPhone.getText().toString().trim();
                        final String trx_idcust = edtTrxIdcust.getText().toString().trim();
                        final String trx_pin = edtTrxPin.getText().toString().trim();
                        final String trx_no = edtTrxNo.getText().toString().trim();

                        // The customer ID is the required field here: when it is empty, BUY does
                        // nothing. The phone may be sent empty.
                        if (!TextUtils.isEmpty(trx_idcust)) {

                            // Saved before the onBuy check, so even an ignored second tap records
                            // the customer ID.
                            appSettings.saveString("last_trx_pln_idcust", trx_idcust);

                            Dfin dfin = new Dfin();
                            try {
                                // Only a non-empty uxid is passed through dfin.encrypt and
                                // Dfin.bytesToHex; every other parameter is sent as typed.
                                if (!TextUtils.isEmpty(vcr_uxid))
                                    vcr_uxid =  Dfin.bytesToHex(dfin.encrypt(vcr_uxid));
                            } catch (Exception e) {
                            }

                            if (onBuy) return;
                            onBuy = true;

                            // Each request gets its own spinner, shown in onStart and hidden in
                            // both outcome handlers.
                            final Loading loading = new Loading(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();

                            // The persistent cookie store lets the request carry cookies that
                            // earlier requests stored.
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);

                            RequestParams params = new RequestParams();
                            params.put("vcr_uxid", vcr_uxid);
                            params.put("phone", trx_phone);
                            params.put("idcust", trx_idcust);
                            params.put("pin", trx_pin);
                            params.put("no", trx_no);

                            params.put("latitude", user_latitude);
                            params.put("longitude", user_longitude);

                            client.post("https://api.example/outlet/trx/trx_pln/", params, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    loading.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // The guard is reset before parsing, so a body that cannot be
                                    // parsed still allows another try.
                                    onBuy = false;
                                    loading.hide();
                                    // Each key is handled in its own try block, so a missing key
                                    // skips only its step. A body that is not JSON shows a toast
                                    // that the reply was not recognised.
                                    String response = new String(responseBody);
                                    try {
                                        JSONObject object = new JSONObject(response);

                                        try {
                                            String status = object.getString("status");
                                            // Only a "success" status opens TrxPlnDetailViewForm
                                            // with the Trx built from trx_info and closes this
                                            // dialog. Other statuses keep it open.
                                            if (status.equals("success")) {
                                                String trx_info = object.getString("trx_info");
                                                Trx trx = new Trx(trx_info);
                                                new TrxPlnDetailViewForm(mContext).open(trx);
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                        try {
                                            // Any message from the server is toasted whatever the
                                            // status, alongside the receipt on success.
                                            String message = object.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        } catch (JSONException ignored) {
                                        }

                                        try {
                                            String reference = object.getString("reference");
                                            // Unlike the phone-credit form, this handler checks
                                            // only the "double_trx" reference, and no reference
                                            // removes the voucher locally.
                                            if (reference.equals("double_trx")) {
                                                layTrxNo.setVisibility(LinearLayout.VISIBLE);
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                    } catch (JSONException e) {
                                        Toast.makeText(mContext, "Respon server tidak dikenali, silahkan cek riwayat transaksi", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Connection failures reset the guard and spinner and show a
                                    // fixed toast; the body is not read.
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

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // EXPORT hands the unchanged voucher to VcrSaveForm and then closes this
                        // dialog.
                        new VcrSaveForm(mContext).open(vcr);

                        dialog.dismiss();
                    }
                });

                // Focus starts on the customer ID with its text selected, so typing replaces the
                // remembered value.
                edtTrxIdcust.setSelectAllOnFocus(true);
                edtTrxIdcust.requestFocus();

            }
        };

        // This dialog has only EXPORT and BUY buttons; it has no edit action and no close button
        // besides EXPORT.
        builder.neutralAction("EXPORT")
                .positiveAction("BELI").contentView(R.layout.otl_frm_vcr_pln_detail_view_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
