/*
 * Shows one PPOB transaction in a material dialog and lets the user refresh its status, pay it, or
 * open a print form for it. The constructor reads a JSON setting once to decide whether a PIN
 * field may appear. open() then stores the transaction, builds the dialog, fills its text views
 * and wires three buttons. Refresh and pay each post the transaction uxid (pay also posts the PIN)
 * using persisted cookies; on a "success" status they replace mPpobTrx with the returned
 * transaction and reapply the same visibility rules. The onCheck and onBayar flags block a second
 * request of the same kind until the first answers.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.PpobTrx;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is shared by every open() call on the same object, so mPpobTrx and the two
 * request flags carry over between dialogs opened from one instance.
 */
public class PpobTrxDetailViewForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * True while a refresh request is outstanding; onSuccess and onFailure both clear it, so a new
     * refresh tap is accepted only after the previous response or failure arrives.
     */
    boolean onCheck = false;
    /**
     * Same guard as onCheck but for the payment request, kept separately so a refresh and a
     * payment may run at the same time.
     */
    boolean onBayar = false;
    /**
     * Transaction the dialog shows and acts on; replaced by the server copy after each successful
     * refresh or payment, so clipboard taps, later requests and printing read the latest data.
     */
    PpobTrx mPpobTrx = new PpobTrx();
    /**
     * Becomes true only when the stored setting parses and its otl_pin_enable value equals "1"; it
     * decides whether the PIN row appears for a payable transaction.
     */
    boolean pinEnable = false;
    public PpobTrxDetailViewForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
        // The empty default means no setting was saved, which skips parsing and leaves pinEnable
        // false.
        String pin_info = appSettings.getString("otl_info", "");
        if(!TextUtils.isEmpty(pin_info)){
            // Invalid JSON or a missing otl_pin_enable key throws JSONException, which is
            // swallowed, so the PIN row then stays hidden.
            try{
                JSONObject otlJson = new JSONObject(pin_info);
                if(otlJson.getString("otl_pin_enable").equals("1")){
                    pinEnable = true;
                }
            }catch (JSONException nodata){

            }
        }
    }

    /**
     * The passed transaction must return non-null values from getBayarStatus() and
     * getCompleteStatus(), since the visibility code below calls equals on them directly.
     */
    public void open(PpobTrx mPpobTrx_){
        mPpobTrx = mPpobTrx_;
        // The content layout is set on this builder before build(), and every findViewById below
        // expects ids from that layout.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                // Both typefaces are loaded from assets on each open; the first styles the name
                // and the two amount fields, the second styles the code.
                Typeface OpenSansMedium = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface MavenRegular = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                final TextView txtName = dialog.findViewById(R.id.txtName);
                txtName.setTypeface(OpenSansMedium);
                txtName.setText(mPpobTrx.getPpobName());

                final TextView txtCode = dialog.findViewById(R.id.txtCode);
                txtCode.setTypeface(MavenRegular);
                txtCode.setText(mPpobTrx.getPpobCode());

                final TextView txtIdpel = dialog.findViewById(R.id.txtIdpel);
                txtIdpel.setText(mPpobTrx.getIdpel());
                // The copy reads mPpobTrx at tap time rather than the text shown, so after a
                // refresh it copies the updated id.
                txtIdpel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("ID Pelanggan", mPpobTrx.getIdpel());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "ID Pelanggan telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });

                final TextView txtNmpel = dialog.findViewById(R.id.txtNmpel);
                txtNmpel.setText(mPpobTrx.getNmpel());

                final TextView txtIdtagihan = dialog.findViewById(R.id.txtIdtagihan);
                txtIdtagihan.setText(mPpobTrx.getIdtagihan());
                // Like the customer id, this copies the value held by the current mPpobTrx when
                // tapped.
                txtIdtagihan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("ID Tagihan", mPpobTrx.getIdtagihan());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "ID Tagihan telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });

                final TextView txtPeriode = dialog.findViewById(R.id.txtPeriode);
                txtPeriode.setText(mPpobTrx.getPeriode());

                final TextView txtTagihan = dialog.findViewById(R.id.txtTagihan);
                txtTagihan.setTypeface(OpenSansMedium);
                // Amounts pass through StringFunc.toRupiah here and again after each refresh or
                // payment, so the format stays the same.
                txtTagihan.setText(StringFunc.toRupiah(mPpobTrx.getTagihan()));

                final TextView txtAdmin = dialog.findViewById(R.id.txtAdmin);
                txtAdmin.setTypeface(OpenSansMedium);
                txtAdmin.setText(StringFunc.toRupiah(mPpobTrx.getAdmin()));

                final TextView txtStatusInfo = dialog.findViewById(R.id.txtStatusInfo);
                txtStatusInfo.setText(mPpobTrx.getBayarStatus());

                final LinearLayout layNmpel = dialog.findViewById(R.id.layNmpel);
                final LinearLayout layPeriode = dialog.findViewById(R.id.layPeriode);
                final LinearLayout layStatusInfo = dialog.findViewById(R.id.layStatusInfo);
                final LinearLayout layTrxPin = dialog.findViewById(R.id.layTrxPin);

                final EditText edtTrxPin = dialog.findViewById(R.id.edtTrxPin);
                final Button buttonRefresh = dialog.findViewById(R.id.buttonRefresh);
                final Button buttonBayar = dialog.findViewById(R.id.buttonBayar);
                final Button buttonPrint = dialog.findViewById(R.id.buttonPrint);

                // Refresh: a tap while onCheck is set returns at once, so at most one refresh
                // request runs; the flag is set before the request is built.
                View.OnClickListener onCheckListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onCheck){
                            return;
                        }else{
                            onCheck = true;
                        }
                        // A new Loading and client are made per tap; the persistent cookie store
                        // gives this request the cookies saved by earlier requests that used the
                        // same store.
                        final Loading loading = new Loading(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(persistentCookieStore);
                        RequestParams params = new RequestParams();
                        params.put("trx_uxid", mPpobTrx.getUxid());
                        client.post("https://app.example/outlet/ppob/ppob_trx_refresh/", params ,new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {                                
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Flag and spinner are reset before parsing, so even a malformed
                                // body lets the user refresh again.
                                onCheck = false;
                                loading.hide();
                                // The body is decoded with the platform default charset.
                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Inner try: a missing status or ppob_trx_info key skips the
                                    // view update but still lets the message toast below run.
                                    try{
                                        if(jsonObject.getString("status").equals("success")){
                                            // The transaction is rebuilt from the nested JSON
                                            // string and replaces mPpobTrx, which the copy
                                            // listeners, the pay request and the print form then
                                            // read.
                                            PpobTrx trxInfo = new PpobTrx(jsonObject.getString("ppob_trx_info"));
                                            mPpobTrx = trxInfo;
                                            txtIdpel.setText(mPpobTrx.getIdpel());
                                            txtNmpel.setText(mPpobTrx.getNmpel());
                                            txtIdtagihan.setText(mPpobTrx.getIdtagihan());
                                            txtPeriode.setText(mPpobTrx.getPeriode());
                                            txtTagihan.setText(StringFunc.toRupiah(mPpobTrx.getTagihan()));
                                            txtAdmin.setText(StringFunc.toRupiah(mPpobTrx.getAdmin()));
                                            txtStatusInfo.setText(mPpobTrx.getBayarStatus());
                                            // Rows for name and period are hidden when their value
                                            // is empty, so a transaction without a period shows no
                                            // empty period line.
                                            if(TextUtils.isEmpty(mPpobTrx.getNmpel())){
                                                layNmpel.setVisibility(View.GONE);
                                            }else{
                                                layNmpel.setVisibility(View.VISIBLE);
                                            }
                                            if(TextUtils.isEmpty(mPpobTrx.getPeriode())){
                                                layPeriode.setVisibility(View.GONE);
                                            }else{
                                                layPeriode.setVisibility(View.VISIBLE);
                                            }
                                            // Only a MENUNGGU transaction with a non-empty
                                            // idtagihan shows the pay button, and in that case the
                                            // PIN row follows pinEnable. Any other status shows
                                            // the status row and hides both pay button and PIN
                                            // row.
                                            if(mPpobTrx.getBayarStatus().equals("MENUNGGU")){
                                                layStatusInfo.setVisibility(View.GONE);
                                                if(TextUtils.isEmpty(mPpobTrx.getIdtagihan())){
                                                    buttonBayar.setVisibility(View.GONE);
                                                }else{
                                                    buttonBayar.setVisibility(View.VISIBLE);
                                                    if(pinEnable){
                                                        layTrxPin.setVisibility(View.VISIBLE);
                                                    }else{
                                                        layTrxPin.setVisibility(View.GONE);
                                                    }
                                                }
                                            }else{
                                                layStatusInfo.setVisibility(View.VISIBLE);
                                                buttonBayar.setVisibility(View.GONE);
                                                layTrxPin.setVisibility(View.GONE);
                                            }
                                            // Complete status "1" hides refresh, and print appears
                                            // only when the bayar status is also SUKSES; any other
                                            // complete status shows refresh and hides print.
                                            // Example: complete "0" with SUKSES gives refresh
                                            // visible, print hidden.
                                            if(mPpobTrx.getCompleteStatus().equals("1")){
                                                if(mPpobTrx.getBayarStatus().equals("SUKSES")){
                                                    buttonPrint.setVisibility(View.VISIBLE);
                                                }else{
                                                    buttonPrint.setVisibility(View.GONE);
                                                }
                                                buttonRefresh.setVisibility(View.GONE);
                                            }else{
                                                buttonPrint.setVisibility(View.GONE);
                                                buttonRefresh.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }catch (JSONException nodata){ }
                                    // The server message is shown whatever the status; if the key
                                    // is missing, the outer catch drops it and no toast appears.
                                    String msg = jsonObject.getString("message");
                                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                } catch (JSONException e1) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On a network or HTTP failure only the flag and spinner are
                                // reset; no message is shown and the views keep their last values.
                                onCheck = false;
                                loading.hide();
                                return;
                            }

                            @Override
                            public void onRetry(int retryNo) {                                
                            }
                        });
                    }
                };
                buttonRefresh.setOnClickListener(onCheckListener);
                // Payment: guarded by onBayar the same way refresh is guarded by onCheck, so
                // repeated taps send one request until it answers.
                View.OnClickListener onPayListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onBayar){
                            return;
                        }else{
                            onBayar = true;
                        }
                        // The PIN is read and trimmed even when the PIN row is hidden, so the
                        // request then carries whatever the field holds.
                        final String pin = edtTrxPin.getText().toString().trim();
                        final Loading loading = new Loading(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(persistentCookieStore);
                        RequestParams params = new RequestParams();
                        params.put("pin", pin);
                        // The uxid comes from the current mPpobTrx, so paying after a refresh uses
                        // the refreshed transaction.
                        params.put("trx_uxid", mPpobTrx.getUxid());
                        client.post("https://app.example/outlet/ppob/ppob_payment/", params ,new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {                                
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Reset first, as in refresh, so a bad body does not leave the pay
                                // button locked.
                                onBayar = false;
                                loading.hide();
                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Same view update as after a refresh; the two blocks and the
                                    // initial one at the end of onBuildDone must be changed
                                    // together to keep the buttons following one set of rules.
                                    try{
                                        if(jsonObject.getString("status").equals("success")){
                                            // After payment, the returned transaction usually
                                            // carries a new bayar status, which moves the dialog
                                            // out of the payable state through the rules below.
                                            PpobTrx trxInfo = new PpobTrx(jsonObject.getString("ppob_trx_info"));
                                            mPpobTrx = trxInfo;
                                            txtIdpel.setText(mPpobTrx.getIdpel());
                                            txtNmpel.setText(mPpobTrx.getNmpel());
                                            txtIdtagihan.setText(mPpobTrx.getIdtagihan());
                                            txtPeriode.setText(mPpobTrx.getPeriode());
                                            txtTagihan.setText(StringFunc.toRupiah(mPpobTrx.getTagihan()));
                                            txtAdmin.setText(StringFunc.toRupiah(mPpobTrx.getAdmin()));
                                            txtStatusInfo.setText(mPpobTrx.getBayarStatus());
                                            if(TextUtils.isEmpty(mPpobTrx.getNmpel())){
                                                layNmpel.setVisibility(View.GONE);
                                            }else{
                                                layNmpel.setVisibility(View.VISIBLE);
                                            }
                                            if(TextUtils.isEmpty(mPpobTrx.getPeriode())){
                                                layPeriode.setVisibility(View.GONE);
                                            }else{
                                                layPeriode.setVisibility(View.VISIBLE);
                                            }
                                            if(mPpobTrx.getBayarStatus().equals("MENUNGGU")){
                                                layStatusInfo.setVisibility(View.GONE);
                                                if(TextUtils.isEmpty(mPpobTrx.getIdtagihan())){
                                                    buttonBayar.setVisibility(View.GONE);
                                                }else{
                                                    buttonBayar.setVisibility(View.VISIBLE);
                                                    if(pinEnable){
                                                        layTrxPin.setVisibility(View.VISIBLE);
                                                    }else{
                                                        layTrxPin.setVisibility(View.GONE);
                                                    }
                                                }
                                            }else{
                                                layStatusInfo.setVisibility(View.VISIBLE);
                                                buttonBayar.setVisibility(View.GONE);
                                                layTrxPin.setVisibility(View.GONE);
                                            }
                                            if(mPpobTrx.getCompleteStatus().equals("1")){
                                                if(mPpobTrx.getBayarStatus().equals("SUKSES")){
                                                    buttonPrint.setVisibility(View.VISIBLE);
                                                }else{
                                                    buttonPrint.setVisibility(View.GONE);
                                                }
                                                buttonRefresh.setVisibility(View.GONE);
                                            }else{
                                                buttonPrint.setVisibility(View.GONE);
                                                buttonRefresh.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }catch (JSONException nodata){ }
                                    // The message toast runs for both success and other statuses,
                                    // after any view update.
                                    String msg = jsonObject.getString("message");
                                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                } catch (JSONException e1) {
                                    // Unlike refresh, an unparseable body or a missing message
                                    // here shows a fixed toast instead of staying silent.
                                    Toast.makeText(mContext, "Respon pembayaran tidak dikenali. Silakan refresh untuk cek status transaksi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Failure resets the flag without a message; the user can tap pay
                                // again, which posts the same uxid and PIN once more.
                                onBayar = false;
                                loading.hide();
                                return;
                            }

                            @Override
                            public void onRetry(int retryNo) {                                
                            }
                        });
                    }
                };
                buttonBayar.setOnClickListener(onPayListener);
                View.OnClickListener onPrintListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new print form is made per tap and is given the current mPpobTrx,
                        // which after a refresh or payment is the server copy.
                        PpobTrxPrintForm ppobTrxPrintForm = new PpobTrxPrintForm(mContext);
                        ppobTrxPrintForm.open(mPpobTrx);
                    }
                };
                buttonPrint.setOnClickListener(onPrintListener);

                // Initial visibility uses the same rules as the refresh and payment handlers,
                // applied to the transaction passed to open().
                if(TextUtils.isEmpty(mPpobTrx.getNmpel())){
                    layNmpel.setVisibility(View.GONE);
                }else{
                    layNmpel.setVisibility(View.VISIBLE);
                }
                if(TextUtils.isEmpty(mPpobTrx.getPeriode())){
                    layPeriode.setVisibility(View.GONE);
                }else{
                    layPeriode.setVisibility(View.VISIBLE);
                }
                // Example: a MENUNGGU transaction with an empty idtagihan hides the status row and
                // the pay button, and the PIN row keeps its layout default.
                if(mPpobTrx.getBayarStatus().equals("MENUNGGU")){                    
                    layStatusInfo.setVisibility(View.GONE);
                    if(TextUtils.isEmpty(mPpobTrx.getIdtagihan())){
                        buttonBayar.setVisibility(View.GONE);
                    }else{
                        buttonBayar.setVisibility(View.VISIBLE);
                        if(pinEnable){
                            layTrxPin.setVisibility(View.VISIBLE);
                        }else{
                            layTrxPin.setVisibility(View.GONE);
                        }
                    }
                }else{
                    layStatusInfo.setVisibility(View.VISIBLE);
                    buttonBayar.setVisibility(View.GONE);
                    layTrxPin.setVisibility(View.GONE);
                }
                // Example: complete "1" with SUKSES shows only print; complete "1" with any other
                // status shows neither print nor refresh.
                if(mPpobTrx.getCompleteStatus().equals("1")){
                    if(mPpobTrx.getBayarStatus().equals("SUKSES")){
                        buttonPrint.setVisibility(View.VISIBLE);
                    }else{
                        buttonPrint.setVisibility(View.GONE);
                    }
                    buttonRefresh.setVisibility(View.GONE);
                }else{
                    buttonPrint.setVisibility(View.GONE);
                    buttonRefresh.setVisibility(View.VISIBLE);
                }

            }
        };
        // The views looked up in onBuildDone come from this layout.
        builder.contentView(R.layout.otl_frm_ppob_trx_detail_view_form);
        // The dialog is held only in this local, and nothing in this class dismisses it; closing
        // it is left to the dialog itself.
        final Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
