/*
 * Shows a purchase dialog for one Vcr voucher and posts the buy request to a remote endpoint. The
 * constructor reads the saved outlet info once to decide whether the PIN row is shown. open builds
 * the dialog, fills its views from the Vcr and the last used phone number, and wires the quantity,
 * contact, buy and export buttons. The buy handler saves the phone and sends the form fields with
 * AsyncHttpClient. The onBuy flag, shared by every dialog opened from the same instance, refuses a
 * second request until the first one answers. A successful reply hands a Trx to
 * TrxPulsaDetailViewForm, and the export button hands the Vcr to VcrSaveForm.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

public class VcrPulsaDetailViewForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Set just before a request is sent and cleared in both onSuccess and onFailure, so while it
     * is true further BELI clicks return without posting.
     */
    boolean onBuy=false;
    /**
     * Decided once in the constructor, so dialogs opened later from this instance do not see later
     * changes to the saved outlet info.
     */
    boolean pinEnable=false;
    public VcrPulsaDetailViewForm(Context context){
        mContext=context;
        loading=new Loading(mContext);
        appSettings=new AppSettings(mContext);
        // The empty default skips parsing and leaves pinEnable false. Only the exact string "1"
        // under otl_pin_enable turns it on; a missing key or malformed JSON throws JSONException,
        // which is swallowed, so the PIN row is not made visible.
        String lastOutletInfo=appSettings.getString("otl_info","");
        if(!TextUtils.isEmpty(lastOutletInfo)){
            try {
                JSONObject json = new JSONObject(lastOutletInfo);
                String pinEnableStr = json.getString("otl_pin_enable");
                if (pinEnableStr.equals("1")) {
                    pinEnable=true;
                }
            } catch (JSONException e) {
            }
        }
    }
    /**
     * Builds and shows the dialog for vcr. All view wiring happens in onBuildDone, which looks its
     * views up in the layout passed to contentView at the end of this method.
     */
    public void open(final Vcr vcr){
        Dialog.Builder builder =new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // Both fonts are loaded from the app assets each time a dialog is built, so these
                // asset files must be packaged with the app.
                Typeface txtFont = Typeface.createFromAsset(mContext.getAssets(),"BEBAS.ttf");
                Typeface txtFont2 = Typeface.createFromAsset(mContext.getAssets(),"MavenPro-Regular.ttf");

                    final TextView txtName = (TextView) dialog.findViewById(R.id.txtName);
                    txtName.setTypeface(txtFont);
                    txtName.setText(vcr.getOperator());

                    final TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
                    txtDescription.setTypeface(txtFont2);
                    txtDescription.setText(vcr.getDescription());

                    final TextView txtPrice = (TextView) dialog.findViewById(R.id.txtPrice);
                    txtPrice.setTypeface(txtFont);
                    txtPrice.setText(StringFunc.toRupiah(vcr.getPrice()));

                    final EditText edtTrxPhone = (EditText) dialog.findViewById(R.id.edtTrxPhone);
                    // Prefills the number saved by the last request that got past the empty-phone
                    // check; on first use this is empty.
                    String lastTrxPulsaPhone = appSettings.getString("last_trx_pulsa_phone","");
                    edtTrxPhone.setText(lastTrxPulsaPhone);

                    final EditText edtTrxPin = (EditText) dialog.findViewById(R.id.edtTrxPin);

                    final LinearLayout layTrxPin = (LinearLayout) dialog.findViewById(R.id.layTrxPin);
                    // The PIN field is read and sent on every request even when its row is not
                    // shown, in which case it normally carries whatever the user could not type,
                    // usually empty.
                    if (pinEnable) {
                        layTrxPin.setVisibility(View.VISIBLE);
                    }

                    final EditText edtTrxNo = (EditText) dialog.findViewById(R.id.edtTrxNo);
                    // Disabled so the quantity changes only through the minus and plus buttons; it
                    // starts at 1.
                    edtTrxNo.setEnabled(false);
                    edtTrxNo.setText("1");
                    final ImageButton buttonMinus = (ImageButton) dialog.findViewById(R.id.buttonMinus);
                    buttonMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double current = StringFunc.toDbl(edtTrxNo.getText().toString().trim());
                            // Keeps the quantity at 1 or more: "3" becomes 2, while "1" stays 1
                            // and the click does nothing.
                            if (current>1){
                                double newCurrent = current-1;
                                edtTrxNo.setText(StringFunc.toStr(newCurrent));
                            }
                        }
                    });
                    final ImageButton buttonPlus = (ImageButton) dialog.findViewById(R.id.buttonPlus);
                    buttonPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double current = StringFunc.toDbl(edtTrxNo.getText().toString().trim());
                            // No upper bound is applied, so each click adds one to whatever toDbl
                            // parsed.
                            double newCurrent = current+1;
                            edtTrxNo.setText(StringFunc.toStr(newCurrent));
                        }
                    });

                    final ImageButton buttonContact = (ImageButton) dialog.findViewById(R.id.buttonContact);
                    buttonContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ExplorerContact(mContext).open(new OnContactPick() {
                                @Override
                                public void onSelected(String name, String number) {
                                    // Turns a picked contact number into local digits: "+62
                                    // 812-3456" becomes "0 812-3456" after the prefix swap, then
                                    // "08123456" once everything but digits and dots is stripped.
                                    String trxPhone = number;
                                    trxPhone=trxPhone.replace("+62","0");
                                    trxPhone=trxPhone.replaceAll("[^\\d.]", "");
                                    edtTrxPhone.setText(trxPhone);
                                    // Moves the cursor to the end so further typing appends to the
                                    // picked number.
                                    edtTrxPhone.setSelection(edtTrxPhone.getText().length());
                                }
                            });
                        }
                    });

                    final LinearLayout layTrxNo = (LinearLayout) dialog.findViewById(R.id.layTrxNo);


                    dialog.positiveActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Falls back to "0" for both coordinates when no location has been
                            // saved, and these values are sent as they are.
                            final String otl_latitude = appSettings.getString("USER_LATITUDE","0");
                            final String otl_longitude = appSettings.getString("USER_LONGITUDE","0");

                            final String vcr_uxid = vcr.getUxid();
                            final String phone = edtTrxPhone.getText().toString().trim();
                            final String pin = edtTrxPin.getText().toString().trim();
                            final String no = edtTrxNo.getText().toString().trim();

                            // With an empty phone nothing is saved and no request is sent.
                            if (!TextUtils.isEmpty(phone)) {

                                // Saved before the onBuy check, so the number is stored even when
                                // this click is then ignored because a request is still pending.
                                appSettings.saveString("last_trx_pulsa_phone",phone);

                                Dfin dfin = new Dfin();
                                // Starts as the raw id and is replaced by the hex form of
                                // dfin.encrypt's output only when the id is non-empty and no
                                // exception occurs; if encrypt throws, the raw id is sent.
                                String vcr_uxid_enc = vcr_uxid;
                                try {
                                    if (!TextUtils.isEmpty(vcr_uxid)) {
                                        vcr_uxid_enc = Dfin.bytesToHex(dfin.encrypt(vcr_uxid));
                                    }
                                } catch (Exception e) {
                                }

                                // Stops a second POST while the first is still in flight; the flag
                                // is reset only by onSuccess or onFailure.
                                if (onBuy) {
                                    return;
                                }
                                onBuy = true;
                                // A fresh Loading per request, captured by the handler below, so
                                // each request shows and hides its own indicator.
                                final Loading loading = new Loading(mContext);
                                AsyncHttpClient client = new AsyncHttpClient();
                                // Cookies kept by the persistent store for this context are sent
                                // with the request and updated from the reply.
                                client.setCookieStore(new PersistentCookieStore(mContext));
                                RequestParams params = new RequestParams();

                                params.put("vcr_uxid", vcr_uxid_enc);
                                params.put("phone", phone);
                                params.put("pin", pin);
                                params.put("no", no);
                                params.put("latitude", otl_latitude);
                                params.put("longitude", otl_longitude);

                                String utl_api = "https://api.example/";
                                client.post(utl_api + "outlet/trx/trx_pulsa/", params,
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onStart() {
                                                loading.show();
                                            }

                                            @Override
                                            public void onRetry(int retryNo) {

                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                // Cleared before parsing so that even an unreadable
                                                // reply lets the user try again.
                                                onBuy = false;
                                                loading.hide();
                                                String response = new String(responseBody);
                                                try {
                                                    JSONObject json = new JSONObject(response);
                                                    try {
                                                        String status = json.getString("status");
                                                        // Only "success" opens the transaction view and
                                                        // closes this dialog. Any other status, or a missing
                                                        // status caught below, leaves the dialog open for
                                                        // another attempt.
                                                        if (status.equals("success")) {
                                                            String trx_info = json.getString("trx_info");
                                                            Trx trx = new Trx(trx_info);
                                                            new TrxPulsaDetailViewForm(mContext).open(trx);
                                                            dialog.dismiss();
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                    // Runs whether or not the status was success, so a
                                                    // server message is shown after a completed purchase
                                                    // as well as after a refused one.
                                                    try {
                                                        String message = json.getString("message");
                                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    } catch (JSONException e) {
                                                    }
                                                    // A missing "reference" reads as empty and changes nothing.
                                                    // This check stays last so it cannot skip the steps
                                                    // above. "double_trx" reveals the layTrxNo row.
                                                    String reference = json.optString("reference");
                                                    if (reference.equals("double_trx")) {
                                                        layTrxNo.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException e) {
                                                    // Reached only when the body is not a JSON object at
                                                    // all, since missing keys are caught by the inner
                                                    // handlers.
                                                    Toast.makeText(mContext, "Respon server tidak dikenali, silahkan cek riwayat transaksi", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                // Clears the flag and hides the indicator as in
                                                // onSuccess, so a failed connection does not block
                                                // the next click.
                                                onBuy = false;
                                                loading.hide();
                                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }


                        }
                    });

                    dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // Hands the same Vcr to the export form and closes this purchase
                            // dialog.
                            new VcrSaveForm(mContext).open(vcr);
                            dialog.dismiss();
                    }
                });
                // Focuses the phone field with select-all, so typing replaces the prefilled number
                // instead of appending to it.
                edtTrxPhone.setSelectAllOnFocus(true);
                edtTrxPhone.requestFocus();
            }
        };
        // The layout set here must contain every id looked up in onBuildDone. BELI triggers the
        // positive listener (buy), and EXPORT triggers the neutral one.
        builder.neutralAction("EXPORT").positiveAction("BELI").contentView(R.layout.otl_frm_vcr_pulsa_detail_view_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
