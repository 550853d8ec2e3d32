/*
 * Shows a dialog with the details of one Trx record and lets the user copy its customer id and SN,
 * open a chat about it, ask the server for a fresh status, share it as text, or pass it to
 * TrxPrintForm. open stores the record in mTrx, and every listener reads mTrx when clicked, so a
 * successful status check that replaces mTrx changes what later copy, share and print actions use.
 * The status check POSTs the uxid, parses a JSON reply and redraws the SN, status text, colour and
 * buttons in place.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.ChatTrxActivity;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Trx;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class TrxPlnDetailViewForm {

    /**
     * Set while a status check request is in flight so repeated taps on the check button are
     * ignored; cleared in both onSuccess and onFailure.
     */
    boolean onCheck=false;

    Trx mTrx=new Trx();

    /**
     * Only set to true, by openFromChat, and not reset in this class, so once set, every later
     * open on the same instance also hides the chat button.
     */
    boolean openFromChat=false;

    Context mContext;
    Loading loading;

    AppSettings appSettings;

    public TrxPlnDetailViewForm(Context context) {
        mContext = context;

        loading = new Loading(mContext);
        appSettings=new AppSettings(mContext);
    }

    /**
     * Marks the form as opened from a chat screen, which hides the button that would open another
     * chat, then shows the dialog exactly as open does.
     */
    public void openFromChat(Trx trx) {
        openFromChat=true;
        open(trx);
    }

    public void open(Trx trx) {

        // The listeners below read this field at click time rather than the trx argument, so they
        // see the record returned by a later status check.
        mTrx=trx;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Both typefaces are loaded from asset files each time the dialog is built.
                Typeface typeBebas = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface typeMeBook = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                TextView txtName=(TextView)dialog.findViewById(R.id.txtName);
                txtName.setTypeface(typeBebas);
                txtName.setText(mTrx.getName());

                TextView txtDetail=(TextView)dialog.findViewById(R.id.txtDetail);
                txtDetail.setTypeface(typeMeBook);
                txtDetail.setText(mTrx.getDetail());

                TextView txtPrice=(TextView)dialog.findViewById(R.id.txtPrice);
                txtPrice.setTypeface(typeBebas);
                txtPrice.setText(StringFunc.toRupiah(mTrx.getPrice()));

                TextView txtTrxPhone=(TextView)dialog.findViewById(R.id.txtTrxPhone);
                txtTrxPhone.setText(mTrx.getPhone());

                TextView txtTrxIdcust=(TextView)dialog.findViewById(R.id.txtTrxIdcust);
                txtTrxIdcust.setText(mTrx.getIdcust());

                // Tapping the customer id copies it to the clipboard under the label "ID
                // Pelanggan" and confirms with a short toast.
                txtTrxIdcust.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("ID Pelanggan", mTrx.getIdcust());
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(mContext, "ID Pelanggan telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });

                final TextView txtTrxCallbackSn=(TextView)dialog.findViewById(R.id.txtTrxCallbackSn);

                // The SN may arrive as the literal text "null"; it is then shown as "-". The copy
                // listener repeats the same substitution so the clipboard also receives "-".
                String sn=mTrx.getCallbackSn();

                if(sn.equals("null")){
                    sn="-";
                }

                txtTrxCallbackSn.setText(sn);
                txtTrxCallbackSn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads mTrx again instead of reusing sn from above, so after a status
                        // check the freshly returned SN is the one copied.
                        String sn=mTrx.getCallbackSn();

                        if(sn.equals("null")){
                            sn="-";
                        }

                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("SN", sn);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(mContext, "SN telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });


                final TextView txtTrxStatusInfo=(TextView)dialog.findViewById(R.id.txtTrxStatusInfo);
                txtTrxStatusInfo.setText(mTrx.getStatusInfo());

                // Each of the four listed status codes picks a text colour; any other code keeps
                // the layout's colour. The reply handler of the status check repeats this mapping,
                // so a change here needs the same change there.
                if(mTrx.getStatusCode().equals("DP")){
                    txtTrxStatusInfo.setTextColor(Color.GRAY);
                }

                if(mTrx.getStatusCode().equals("PD")){
                    txtTrxStatusInfo.setTextColor(Color.BLUE);
                }

                if(mTrx.getStatusCode().equals("GG")){
                    txtTrxStatusInfo.setTextColor(Color.RED);
                }

                if(mTrx.getStatusCode().equals("OK")){
                    txtTrxStatusInfo.setTextColor(Color.BLACK);
                }

                final Button buttonTanya=(Button)dialog.findViewById(R.id.buttonTanya);
                buttonTanya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the chat screen for this transaction, identified only by the
                        // "trx_uxid" extra, without a transition animation.
                        Intent intent = new Intent(mContext, ChatTrxActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("trx_uxid", mTrx.getUxid());

                        mContext.startActivity(intent);
                    }
                });

                final Button buttonCheckStatus=(Button)dialog.findViewById(R.id.buttonCheckStatus);
                buttonCheckStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns at once while an earlier check is still pending, so one form
                        // runs at most one check request at a time.
                        if(onCheck){
                            return;
                        }
                        else {

                            onCheck=true;

                            // This local Loading shadows the field of the same name; it is shown
                            // in onStart and hidden in both outcome callbacks.
                            final Loading loading = new Loading(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();

                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);

                            RequestParams requestParams = new RequestParams();
                            requestParams.put("trx_uxid", mTrx.getUxid());

                            // The persistent cookie store lets this request carry cookies saved by
                            // earlier requests that used a PersistentCookieStore on this context.
                            client.post("https://kasir.example/outlet/trx/trx_check/", requestParams, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    // called before request is started
                                    loading.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    // called when response HTTP status is "200 OK"

                                    onCheck=false;
                                    loading.hide();

                                    String responseBody = new String(response);

                                    // The outer try covers parsing the body and reading "message";
                                    // the inner try covers "status" and "trx_info". A reply
                                    // without "status" still shows its message, while an
                                    // unparsable body or one without "message" shows nothing.
                                    // onCheck is already cleared before parsing, so the button
                                    // works again in every case.
                                    try {
                                        JSONObject jsonRootObject = new JSONObject(responseBody);
                                        try {
                                            String statusResult = jsonRootObject.getString("status");

                                            if(statusResult.equals("success")){
                                                String trxInfo = jsonRootObject.getString("trx_info");

                                                // The trx_info string is turned into a new Trx that
                                                // replaces mTrx, and the visible SN and status are
                                                // redrawn from it.
                                                Trx trx=new Trx(trxInfo);
                                                mTrx=trx;

                                                txtTrxCallbackSn.setText(mTrx.getCallbackSn().equals("null") ? "-" : mTrx.getCallbackSn());
                                                txtTrxStatusInfo.setText(mTrx.getStatusInfo());

                                                if(mTrx.getStatusCode().equals("DP")){
                                                    txtTrxStatusInfo.setTextColor(Color.GRAY);
                                                }

                                                if(mTrx.getStatusCode().equals("PD")){
                                                    txtTrxStatusInfo.setTextColor(Color.BLUE);
                                                }

                                                if(mTrx.getStatusCode().equals("GG")){
                                                    txtTrxStatusInfo.setTextColor(Color.RED);
                                                }

                                                if(mTrx.getStatusCode().equals("OK")){
                                                    txtTrxStatusInfo.setTextColor(Color.BLACK);
                                                }

                                                // Once the server reports complete status "1",
                                                // neither another check nor a chat question is
                                                // offered.
                                                if(mTrx.getCompleteStatus().equals("1")){
                                                    buttonCheckStatus.setVisibility(View.GONE);
                                                    buttonTanya.setVisibility(View.GONE);
                                                }
                                            }
                                        } catch (JSONException e) {
                                        }

                                        // The server's message is toasted whether the status was
                                        // "success" or not.
                                        String message=jsonRootObject.getString("message");

                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                    } catch (JSONException e) {
                                    }



                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // called when the request fails

                                    onCheck=false;
                                    loading.hide();

                                }

                                @Override
                                public void onRetry(int retryNo) {
                                    // called when request is retried
                                }
                            });
                        }
                    }
                });

                // For example, complete status "1" with code "OK" builds and shares the text;
                // complete "1" with "GG" only shows a refusal toast; any other complete status
                // shows a not-yet-finished toast.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mTrx.getCompleteStatus().equals("1")){
                            if(mTrx.getStatusCode().equals("GG")){
                                Toast.makeText(mContext, "Transaksi gagal tidak dapat dilakukan SHARE", Toast.LENGTH_LONG).show();
                            }
                            else {
                                shareTrx(mTrx);
                            }
                        }
                        else{
                            Toast.makeText(mContext, "Proses transaksi belum selesai. Belum dapat dilakukan SHARE", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Same gate as the share action, but a passing record opens TrxPrintForm with the
                // current mTrx.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mTrx.getCompleteStatus().equals("1")){
                            if(mTrx.getStatusCode().equals("GG")){
                                Toast.makeText(mContext, "Transaksi gagal tidak dapat disimpan ke PEMBUKUAN", Toast.LENGTH_LONG).show();
                            }
                            else {
                                TrxPrintForm trxPrintForm = new TrxPrintForm(mContext);
                                trxPrintForm.open(mTrx);
                            }
                        }
                        else{
                            Toast.makeText(mContext, "Proses transaksi belum selesai. Belum dapat disimpan ke PEMBUKUAN", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Initial visibility comes from the record passed to open: the check button is
                // hidden when it is already complete, and the chat button only for chat-opened
                // forms.
                if(mTrx.getCompleteStatus().equals("1")){
                    buttonCheckStatus.setVisibility(View.GONE);
                }

                if(openFromChat){
                    buttonTanya.setVisibility(View.GONE);
                }
            }
        };

        // The neutral action is labelled PEMBUKUAN and the positive one SHARE; their handlers are
        // set in onBuildDone above.
        builder.neutralAction("PEMBUKUAN").positiveAction("SHARE")
                .contentView(R.layout.otl_frm_trx_pln_detail_view_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

    /**
     * Builds a plain-text receipt and hands it to the system share chooser. The line width comes
     * from the "printDigit" setting, 32 when unset, and sizes both the separator and the date
     * line. The text is separator, date line, separator, SN, separator, each ending in a newline.
     * The parameter shadows the field, and the only caller passes that field.
     */
    private void shareTrx(Trx mTrx){
        int printDigit=appSettings.getInteger("printDigit", 32);

        String separatorLine = PrintUtils.doubleLine(printDigit)+"\n";
        String textTimestamp = PrintUtils.leftRight("TANGGAL", TimeFunc.getDateTime(mTrx.getTimestamp()), printDigit)+"\n";
        String textTrxSn = mTrx.getCallbackSn()+"\n";

        String message = separatorLine + textTimestamp +
                separatorLine + textTrxSn +
                separatorLine;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SN");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        mContext.startActivity(Intent.createChooser(shareIntent, "SHARE"));

    }
}
