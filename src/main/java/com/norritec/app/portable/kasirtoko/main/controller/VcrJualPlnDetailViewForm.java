/*
 * Shows a purchase dialog for a single PLN voucher, sends the buy request to the server and acts
 * on the reply. The constructor reads stored settings once: the PIN flag from the otl_info JSON
 * and the login detail. open() builds the dialog, and its buttons read the input fields and mVcr.
 * The BELI handler posts the encrypted voucher codes and the customer inputs. The response handler
 * then opens a transaction detail view on success, shows the server message, reveals the count row
 * on a duplicate, or deletes the local voucher when the server no longer knows it. Edits and
 * deletions reach the caller through OnView, and the onBuy flag is shared between the click
 * handler and the response callbacks.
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

/**
 * The constructor must run before open(), because open() relies on the pinEnable and loginDetail
 * values it loads.
 */
public class VcrJualPlnDetailViewForm {

    Context mContext;
    /**
     * Set to true just before the POST and cleared in both onSuccess and onFailure; while it is
     * true, further BELI taps return without sending a request.
     */
    boolean onBuy=false;
    /**
     * Kept as a default instance when no login_detail preference is stored; open() calls
     * getRightsEdit on it either way.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Becomes true only when otl_info holds otl_pin_enable equal to "1", and it controls only
     * whether the PIN row is shown; the PIN field is still read and sent.
     */
    boolean pinEnable=false;
    /**
     * Replaced on every open() call and again when the edit form saves, so the callbacks always
     * read the latest voucher.
     */
    Vcr mVcr = new Vcr();
    Loading loading;
    AppSettings appSettings;

    public VcrJualPlnDetailViewForm(Context context) {
        this.mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
        // An empty or missing otl_info skips parsing; malformed JSON or a missing otl_pin_enable
        // key throws JSONException, which is swallowed and leaves pinEnable false.
        String otlInfo = appSettings.getString("otl_info","");
        if (!TextUtils.isEmpty(otlInfo)){
            try {
                JSONObject jObj = new JSONObject(otlInfo);
                String otlPinEnable = jObj.getString("otl_pin_enable");
                if (otlPinEnable.equals("1")){
                    pinEnable=true;
                }
            } catch (JSONException e) {

            }
        }
        // "false" is used as the not-stored default, so only a stored value other than the literal
        // "false" rebuilds loginDetail.
        String loginDetailPref = appSettings.getString("login_detail", "false");
        if (!loginDetailPref.equals("false")) {
            loginDetail = new LoginDetail(loginDetailPref);
        }
    }

    /**
     * The vcr is stored in mVcr before the dialog is built, because every listener created below
     * reads mVcr when it fires, not when it is created.
     */
    public void open(Vcr vcr, final OnView onView) {

        mVcr = vcr;

        // onBuildDone runs once the builder has inflated the content view, which is why all
        // findViewById lookups and listener wiring happen here.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface typeFace3 = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                TextView txtName = (TextView) dialog.findViewById(R.id.txtName);
                txtName.setTypeface(typeFace);
                txtName.setText(mVcr.getOperator());

                TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
                txtDescription.setTypeface(typeFace3);
                txtDescription.setText(mVcr.getDescription());

                TextView txtPrice = (TextView) dialog.findViewById(R.id.txtPrice);
                txtPrice.setTypeface(typeFace);
                txtPrice.setText(StringFunc.toRupiah(mVcr.getSalePrice()));

                final EditText edtTrxPhone = (EditText) dialog.findViewById(R.id.edtTrxPhone);
                String lastPhonePref = appSettings.getString("last_trx_pln_phone","");
                // The phone field always starts empty, while the customer id is prefilled with the
                // one saved by the last submitted purchase.
                edtTrxPhone.setText("");

                final EditText edtTrxIdcust = (EditText) dialog.findViewById(R.id.edtTrxIdcust);
                String lastIdcustPref = appSettings.getString("last_trx_pln_idcust","");
                edtTrxIdcust.setText(lastIdcustPref);

                final EditText edtTrxPin = (EditText) dialog.findViewById(R.id.edtTrxPin);
                LinearLayout layTrxPin =  (LinearLayout) dialog.findViewById(R.id.layTrxPin);
                // The PIN row is only ever made visible here, so when pinEnable is false its
                // visibility is whatever the layout declares.
                if (pinEnable) {
                    layTrxPin.setVisibility(View.VISIBLE);
                }

                final EditText edtTrxNo = (EditText) dialog.findViewById(R.id.edtTrxNo);
                // The field is disabled so the count changes only through the minus and plus
                // buttons, starting from 1.
                edtTrxNo.setEnabled(false);
                edtTrxNo.setText("1");
                ImageButton buttonMinus = (ImageButton) dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double num = StringFunc.toDbl(edtTrxNo.getText().toString().trim());
                        // The count never drops below 1: "2" becomes 1, while "1" stays 1.
                        if (num>1) {
                            edtTrxNo.setText(StringFunc.toStr(num-1));
                        }
                    }
                });

                ImageButton buttonPlus = (ImageButton) dialog.findViewById(R.id.buttonPlus);
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // There is no upper bound, so each tap adds one.
                        double num = StringFunc.toDbl(edtTrxNo.getText().toString().trim())+1;
                        edtTrxNo.setText(StringFunc.toStr(num));
                    }
                });

                ImageButton buttonContact = (ImageButton) dialog.findViewById(R.id.buttonContact);
                buttonContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ExplorerContact(mContext).open(new OnContactPick() {
                            @Override
                            public void onSelected(String name, String phone) {
                                // Turns an international number into local form and then strips
                                // every character except digits and dots; for example, "+62
                                // 812-345" becomes "0 812-345" and then "0812345".
                                phone = phone.replace("+62", "0");
                                phone = phone.replaceAll("[^\\d.]", "");
                                edtTrxPhone.setText(phone);
                                edtTrxPhone.setSelection(edtTrxPhone.getText().length());
                            }
                        });
                    }
                });

                // Stays as the layout declares until the server answers with reference double_trx.
                final LinearLayout layTrxNo = (LinearLayout) dialog.findViewById(R.id.layTrxNo);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Coordinates come from preferences and default to "0" when none are
                        // stored.
                        String trxLatitude = appSettings.getString("USER_LATITUDE","0");
                        String trxLongitude = appSettings.getString("USER_LONGITUDE","0");

                        String trxVcrSrvCode = mVcr.getSrvCode();
                        String trxVcrCode = mVcr.getCode();
                        String trxVcrSalePrice = StringFunc.toStr(mVcr.getSalePrice());
                        String trxPhone = edtTrxPhone.getText().toString().trim();
                        String trxPin = edtTrxPin.getText().toString().trim();
                        String trxIdcust= edtTrxIdcust.getText().toString().trim();
                        String trxNo= edtTrxNo.getText().toString().trim();
                        // With an empty customer id the tap does nothing: there is no request and
                        // no message, and the dialog stays open.
                        if (!TextUtils.isEmpty(trxIdcust)) {
                            appSettings.saveString("last_trx_pln_idcust",trxIdcust);

                            // Non-empty service and voucher codes are encrypted and hex-encoded
                            // before sending, while empty codes are sent as they are.
                            Dfin dfin = new Dfin();
                            try {
                                if (!TextUtils.isEmpty(trxVcrSrvCode)) {
                                    trxVcrSrvCode = Dfin.bytesToHex(dfin.encrypt(trxVcrSrvCode));
                                }
                                if (!TextUtils.isEmpty(trxVcrCode)) {
                                    trxVcrCode = Dfin.bytesToHex(dfin.encrypt(trxVcrCode));
                                }
                            } catch (Exception e) {

                            }

                            // The guard comes after the customer id is saved and the codes are
                            // encrypted, so a repeated tap still updates last_trx_pln_idcust but
                            // sends no second request.
                            if (onBuy) return;
                            onBuy = true;

                            // This local Loading, not the field, is the one shown in onStart and
                            // hidden in both outcome callbacks.
                            final Loading loading = new Loading(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();
                            // A persistent cookie store keeps cookies across app runs, so the
                            // request carries any session cookies already stored.
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);
                            RequestParams rp = new RequestParams();
                            rp.put("vcr_srv_code", trxVcrSrvCode);
                            rp.put("vcr_code", trxVcrCode);
                            rp.put("vcr_sale_price", trxVcrSalePrice);
                            rp.put("phone", trxPhone);
                            rp.put("idcust", trxIdcust);
                            rp.put("pin", trxPin);
                            rp.put("no", trxNo);
                            rp.put("latitude", trxLatitude);
                            rp.put("longitude", trxLongitude);
                            client.post(
                                    "https://kasir.example/outlet/trx/trx_pln_jual/",
                                    rp,
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loading.show();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // The flag is cleared before parsing so the user can
                                            // tap BELI again whatever the reply contains.
                                            onBuy = false;
                                            loading.hide();
                                            String response = new String(responseBody);
                                            try {
                                                JSONObject jObj = new JSONObject(response);

                                                try {
                                                    // Each key is read in its own try block, so a
                                                    // missing key skips only that step. For example, a
                                                    // reply with status "failed", a message and
                                                    // reference "double_trx" toasts the message, shows
                                                    // the count row and keeps the dialog open.
                                                    String status = jObj.getString("status");
                                                    if (status.equals("success")) {
                                                        String trxInfoStr = jObj.getString("trx_info");
                                                        Trx mTrx = new Trx(trxInfoStr);

                                                        TrxPlnDetailViewForm plnDetailViewForm = new TrxPlnDetailViewForm(mContext);
                                                        // The transaction detail is built from the trx_info
                                                        // JSON string in the reply.
                                                        plnDetailViewForm.open(mTrx);

                                                        // The dialog closes only on a success status; every
                                                        // other reply leaves it open for another attempt.
                                                        dialog.dismiss();
                                                    }
                                                } catch (JSONException e) {

                                                }

                                                try {
                                                    String message = jObj.getString("message");
                                                    // The server's message is shown whenever present,
                                                    // including after a success.
                                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                } catch (JSONException e) {

                                                }

                                                try {
                                                    String reference = jObj.getString("reference");
                                                    if (reference.equals("double_trx")) {
                                                        // On a duplicate transaction the count row appears,
                                                        // so the user can raise the count with the plus
                                                        // button and send again.
                                                        layTrxNo.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException e) {

                                                }

                                                try {
                                                    String reference = jObj.getString("reference");
                                                    if (reference.equals("vcr_not_found")) {
                                                        // When the server does not know the voucher, the
                                                        // local row is deleted by its uxid and the caller is
                                                        // told; the dialog itself stays open.
                                                        vcrDelete(mVcr.getUxid());
                                                        onView.onDelete(mVcr);
                                                    }
                                                } catch (JSONException e) {

                                                }

                                            } catch (JSONException e) {
                                                // Reached when the body is not valid JSON at all, so
                                                // it is unknown whether the purchase went through.
                                                Toast.makeText(mContext, "Respon server tidak dapat dibaca, status transaksi tidak diketahui", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // AsyncHttpClient calls this for network errors and
                                            // non-success HTTP statuses; the flag and the loading
                                            // view are reset here as well, so the user can retry.
                                            onBuy = false;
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

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The rights check is repeated even though the EDIT button is added only
                        // for rights "1"; the dialog is dismissed in both cases, and the edit form
                        // opens as its own dialog.
                        if (loginDetail.getRightsEdit().equals("1")) {
                            VcrEditForm vcrEdit = new VcrEditForm(mContext);
                            vcrEdit.open(mVcr, new VcrEditForm.OnEdit() {
                                @Override
                                public void onSave(Vcr vcrSaved) {
                                    // The saved voucher replaces mVcr before being passed on, so
                                    // the caller receives the edited copy.
                                    mVcr = vcrSaved;
                                    onView.onUpdate(mVcr);
                                }

                                @Override
                                public void onDelete(Vcr vcrDeleted) {
                                    // The caller receives mVcr, the voucher this dialog was opened
                                    // with, rather than the object the edit form passed back.
                                    onView.onDelete(mVcr);
                                }
                            });
                        }
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focusing the customer id with select-all lets the user overwrite the prefilled
                // number by typing straight away.
                edtTrxIdcust.setSelectAllOnFocus(true);
                edtTrxIdcust.requestFocus();

            }

        };

        // The two branches differ only in whether the EDIT (negative) button is added; both use
        // the same layout and the same onBuildDone wiring.
        if (loginDetail.getRightsEdit().equals("1")) {
            builder.neutralAction("TUTUP")
                    .negativeAction("EDIT")
                    .positiveAction("BELI")
                    .contentView(R.layout.otl_frm_vcr_pln_detail_view_form);
            Dialog dialog = builder.build(mContext);
            dialog.show();
        } else {
            builder.neutralAction("TUTUP")
                    .positiveAction("BELI")
                    .contentView(R.layout.otl_frm_vcr_pln_detail_view_form);

            Dialog dialog = builder.build(mContext);
            dialog.show();
        }

    }

    /**
     * Opens a data source for this single delete and closes it right after, so no connection is
     * held between calls.
     */
    private void vcrDelete(String vcrUxid) {
        VcrDataSource vcrDS = new VcrDataSource(mContext);
        vcrDS.open();
        vcrDS.deleteByUxid(vcrUxid);
        vcrDS.close();
    }

    /**
     * onUpdate fires after the edit form saves; onDelete fires after a delete in the edit form or
     * when the server reports vcr_not_found.
     */
    public interface OnView {
        public void onUpdate(Vcr vcr);
        public void onDelete(Vcr vcr);
    }

}
