/*
 * Shows a dialog for one Ppob item with its name, code and two amounts formatted by
 * StringFunc.toRupiah, plus an ID field that can be typed or filled from either of two barcode
 * scan buttons. The field is prefilled with the last ID saved for that item's code. The positive
 * action saves the ID and posts a check request with the item's uxid, the ID and the stored
 * location. When the reply's status is "success", a PpobTrx is built from ppob_trx_info, shown in
 * PpobTrxDetailViewForm, and this dialog is closed. The instance-wide onCheck flag ignores further
 * taps while a check is pending.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Ppob;
import com.norritec.app.portable.kasirtoko.model.PpobTrx;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PpobDetailViewForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * True from a positive-button tap until that check request succeeds or fails; it lives on the
     * instance, so it also spans later open calls on the same object.
     */
    boolean onCheck = false;

    public PpobDetailViewForm(Context mContext){
        this.mContext = mContext;
        this.loading = new Loading(this.mContext);
        this.appSettings = new AppSettings(this.mContext);
    }

    /**
     * ppob must not be null; its name, code, amounts and uxid are read while the dialog is built
     * or checked.
     */
    public void open(final Ppob ppob){
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                final Typeface font_title_regular = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                final Typeface font_regular = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                final TextView txtName = (TextView)dialog.findViewById(R.id.txtName);
                txtName.setTypeface(font_title_regular);
                txtName.setText(ppob.getName());

                final TextView txtCode = (TextView)dialog.findViewById(R.id.txtCode);
                txtCode.setTypeface(font_regular);
                txtCode.setText(ppob.getCode());

                final TextView txtAdmin = (TextView)dialog.findViewById(R.id.txtAdmin);
                txtAdmin.setTypeface(font_title_regular);
                txtAdmin.setText(StringFunc.toRupiah(ppob.getAdmin()));

                final TextView txtFeeUser = (TextView)dialog.findViewById(R.id.txtFeeUser);
                txtFeeUser.setTypeface(font_title_regular);
                txtFeeUser.setText(StringFunc.toRupiah(ppob.getFeeUser()));

                final EditText edtIdpel = (EditText)dialog.findViewById(R.id.edtIdpel);
                // The key includes the item code, so each code remembers its own ID. For example,
                // code "A1" reads "last_ppob_idpel_A1", and an item never checked starts with an
                // empty field.
                edtIdpel.setText(appSettings.getString("last_ppob_idpel_"+ppob.getCode(), ""));

                ImageButton buttonScan1 = (ImageButton)dialog.findViewById(R.id.buttonScan1);
                buttonScan1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both scan buttons behave the same apart from the tag passed to open; a
                        // scanned value replaces the field text.
                        BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                        barcodeScanner.open("IdPelScan1", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtIdpel.setText(barcode);
                            }
                        });
                    }
                });
                ImageButton buttonScan2 = (ImageButton)dialog.findViewById(R.id.buttonScan2);
                buttonScan2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                        barcodeScanner.open("IdPelScan2", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtIdpel.setText(barcode);
                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When no location has been stored, "0" is sent for both coordinates.
                        String latitude = appSettings.getString("USER_LATITUDE", "0");
                        String longitude = appSettings.getString("USER_LONGITUDE", "0");

                        String ppob_uxid = ppob.getUxid();
                        final String ppob_idpel = edtIdpel.getText().toString().trim();
                        // An empty or space-only ID does nothing and shows no message.
                        if(!TextUtils.isEmpty(ppob_idpel)) {
                            // The ID is saved before the pending check test, so it is remembered
                            // even when the tap is ignored or the request fails.
                            appSettings.saveString("last_ppob_idpel_" + ppob.getCode(), ppob_idpel);

                            if (onCheck) return;
                            onCheck = true;
                            // A new Loading is made for each request and shown in onStart,
                            // separate from the one created in the constructor.
                            final Loading loading = new Loading(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);
                            RequestParams rp = new RequestParams();
                            rp.put("ppob_uxid", ppob_uxid);
                            rp.put("ppob_idpel", ppob_idpel);
                            rp.put("latitude", latitude);
                            rp.put("longitude", longitude);
                            client.post(
                                    "https://api.example/outlet/ppob/ppob_check/",
                                    rp,
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loading.show();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // The flag is cleared on every reply, so a failed or
                                            // rejected check can be retried.
                                            onCheck = false;

                                            loading.hide();
                                            String result = new String(response);
                                            try {
                                                JSONObject result_json = new JSONObject(result);
                                                // The inner try catches a missing status or
                                                // ppob_trx_info, or an exception raised while
                                                // building and opening the transaction view, and
                                                // still lets the message toast below run. Only a
                                                // body that is not JSON at all reaches the outer
                                                // catch.
                                                try {
                                                    String status = result_json.getString("status");
                                                    if(status.equals("success")){
                                                        String ppob_trx_info = result_json.getString("ppob_trx_info");
                                                        PpobTrx ppobTrx = new PpobTrx(ppob_trx_info);
                                                        PpobTrxDetailViewForm ppobTrxDetailViewForm = new PpobTrxDetailViewForm(mContext);
                                                        ppobTrxDetailViewForm.open(ppobTrx);

                                                        // The dialog closes only on success; on any other
                                                        // status it stays open for the ID to be edited.
                                                        dialog.dismiss();
                                                    }
                                                } catch (JSONException e) {}
                                                // Any message in the reply is shown whatever the
                                                // status was, including after a success.
                                                String message = result_json.optString("message", null);
                                                if (message != null) Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                                // A body that is not valid JSON gets the same toast
                                                // as a network failure.
                                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            onCheck = false;

                                            loading.hide();
                                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onRetry(int retryNo) {
                                            // called when request is retried
                                        }
                                    });
                        }
                    }
                });
                // The neutral button closes the dialog without sending anything, even while a
                // check is pending.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets typing replace a prefilled ID instead of appending
                // to it.
                edtIdpel.setSelectAllOnFocus(true);
                edtIdpel.requestFocus();
            }
        };
        // The neutral button label closes the dialog, and the positive button runs the check wired
        // above.
        builder.neutralAction("TUTUP")
                .positiveAction("CEK TAGIHAN")
                .contentView(R.layout.otl_frm_ppob_detail_view_form);
        builder.build(mContext).show();
    }
}
