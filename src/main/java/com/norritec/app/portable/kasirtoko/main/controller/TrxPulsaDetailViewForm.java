/*
 * Shows one transaction in a dialog. It fills text views from a Trx and wires click handlers for
 * copying the phone number and SN, opening the chat screen, re-checking status on the server, and
 * the SHARE and PEMBUKUAN actions. The caller creates the form with a Context, then calls open or
 * openFromChat. A successful status check replaces the shared mTrx field, so every handler reads
 * mTrx at click time instead of the Trx first passed in. shareTrx builds a plain-text summary
 * whose line width comes from the printDigit setting and hands it to the system chooser.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.app.Activity;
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

public class TrxPulsaDetailViewForm {

    /**
     * Guards against overlapping status checks: it is set before the request is posted and cleared
     * in both onSuccess and onFailure, so a second tap while a check is pending returns at once.
     */
    boolean onCheck     = false;
    /**
     * Holds the transaction on show; replaced by open and again by each successful status check,
     * and read by every click handler when it fires.
     */
    Trx mTrx            = new Trx();
    Context mContext;
    Loading loading;
    AppSettings _as;
    /**
     * Set only by openFromChat and never reset, so every later open on the same instance also
     * hides the ask button.
     */
    boolean openFromChat = false;

    public TrxPulsaDetailViewForm(Context context) {
        mContext    = context;
        loading     = new Loading(mContext);
        _as         = new AppSettings(mContext);
    }

    public void openFromChat(Trx trx) {
        // The flag must be set before open, because onBuildDone reads it when deciding whether to
        // hide buttonTanya.
        openFromChat = true;
        open(trx);
    }

    public void open(Trx trx) {

        mTrx = trx;

        // All view setup runs in onBuildDone on the dialog it receives; that dialog's content
        // layout is set on the builder below, before build is called.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                // Both typefaces are loaded from the app assets again each time a dialog is built.
                Typeface bebas          = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface MavenPro       = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                TextView txtName      = (TextView) dialog.findViewById(R.id.txtName);
                txtName.setTypeface(bebas);
                txtName.setText(mTrx.getName());

                TextView txtDetail    = (TextView) dialog.findViewById(R.id.txtDetail);
                txtDetail.setTypeface(MavenPro);
                txtDetail.setText(mTrx.getDetail());

                TextView txtPrice       = (TextView) dialog.findViewById(R.id.txtPrice);
                txtPrice.setTypeface(bebas);
                txtPrice.setText(StringFunc.toRupiah(mTrx.getPrice()));

                TextView txtTrxPhone = (TextView) dialog.findViewById(R.id.txtTrxPhone);
                txtTrxPhone.setText(mTrx.getPhone());

                txtTrxPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Puts the phone number on the system clipboard under a label and confirms
                        // with a short toast.
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Activity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Nomor HP", mTrx.getPhone());
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(mContext,"Nomor HP telah dicopy ke clipboard",Toast.LENGTH_SHORT).show();

                    }
                });

                final TextView txtTrxCallbackSn = (TextView) dialog.findViewById(R.id.txtTrxCallbackSn);
                String ssn = mTrx.getCallbackSn();
                // The literal text "null" is shown as "-" so the field never displays that word.
                if (ssn.equals("null")) {
                    ssn = "-";
                }
                txtTrxCallbackSn.setText(ssn);

                txtTrxCallbackSn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Re-reads mTrx at click time, so after a refresh the copied SN is the
                        // updated one, with the same "null" to "-" mapping.
                        String originSn = mTrx.getCallbackSn();
                        if (originSn.equals("null")) {
                            originSn = "-";
                        }

                        final String sn = originSn;
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Activity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("SN", sn);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(mContext,"SN telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                    }
                });

                final TextView txtTrxStatusInfo = (TextView) dialog.findViewById(R.id.txtTrxStatusInfo);
                txtTrxStatusInfo.setText(mTrx.getStatusInfo());
                // Colors by status code: DP gray, PD blue, GG red, OK black. At most one check can
                // match, and any other code keeps the layout's default color.
                if (mTrx.getStatusCode().equals("DP")) {
                    txtTrxStatusInfo.setTextColor(Color.GRAY);
                }
                if (mTrx.getStatusCode().equals("PD")) {
                    txtTrxStatusInfo.setTextColor(Color.BLUE);
                }
                if (mTrx.getStatusCode().equals("GG")) {
                    txtTrxStatusInfo.setTextColor(Color.RED);
                }
                if (mTrx.getStatusCode().equals("OK")) {
                    txtTrxStatusInfo.setTextColor(Color.BLACK);
                }

                final Button buttonTanya = (Button) dialog.findViewById(R.id.buttonTanya);
                buttonTanya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the chat screen for this transaction, keyed by its uxid and
                        // without animation; the detail dialog stays open underneath.
                        Intent chatTrx = new Intent(mContext, ChatTrxActivity.class);
                        chatTrx.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        chatTrx.putExtra("trx_uxid", mTrx.getUxid());
                        mContext.startActivity(chatTrx);
                    }
                });

                final Button buttonCheckStatus = (Button) dialog.findViewById(R.id.buttonCheckStatus);
                buttonCheckStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns early while a previous check has not yet reached onSuccess or
                        // onFailure.
                        if (onCheck) {
                            return;
                        }
                        onCheck = true;

                        // A fresh Loading is made per check; onStart shows it and both result
                        // callbacks hide it.
                        final Loading loading = new Loading(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        // A PersistentCookieStore makes the post carry cookies kept from earlier
                        // requests that used the same store.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);
                        RequestParams params = new RequestParams();
                        // The server identifies the transaction only by its uxid.
                        params.put("trx_uxid", mTrx.getUxid());

                        client.post("https://api.example/outlet/trx/trx_check/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                onCheck = false;
                                loading.hide();

                                // The body is read as a JSON object expected to hold status,
                                // trx_info and message.
                                String strAuthResponse = new String(responseBody);

                                JSONObject obj;

                                try {
                                    obj = new JSONObject(strAuthResponse);

                                    // The inner try means a missing status or trx_info only skips
                                    // the refresh, and the message toast still shows. The outer
                                    // catch covers an unparsable body or a missing message, in
                                    // which case nothing is shown.
                                    try {
                                        String status = obj.getString("status");
                                        if (status.equals("success")) {
                                            String trxInfo   = obj.getString("trx_info");
                                            // Rebuilds the Trx from the trx_info string and makes
                                            // it the current transaction, so later SHARE,
                                            // PEMBUKUAN and copy actions use the fresh data.
                                            Trx trx  = new Trx(trxInfo);
                                            mTrx = trx;
                                            // Repeats the initial SN and status rendering so the
                                            // views match the new mTrx.
                                            txtTrxCallbackSn.setText(mTrx.getCallbackSn().equals("null") ? "-" : mTrx.getCallbackSn());
                                            txtTrxStatusInfo.setText(mTrx.getStatusInfo());
                                            if (mTrx.getStatusCode().equals("DP")) {
                                                txtTrxStatusInfo.setTextColor(Color.GRAY);
                                            }
                                            if (mTrx.getStatusCode().equals("PD")) {
                                                txtTrxStatusInfo.setTextColor(Color.BLUE);
                                            }
                                            if (mTrx.getStatusCode().equals("GG")) {
                                                txtTrxStatusInfo.setTextColor(Color.RED);
                                            }
                                            if (mTrx.getStatusCode().equals("OK")) {
                                                txtTrxStatusInfo.setTextColor(Color.BLACK);
                                            }
                                            // Once completeStatus is "1", both the check and ask
                                            // buttons are hidden.
                                            if (mTrx.getCompleteStatus().equals("1")) {
                                                buttonCheckStatus.setVisibility(View.GONE);
                                                buttonTanya.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (JSONException ex) {

                                    }
                                    String message = obj.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException ex) {

                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // A failed request only resets the guard and hides the loader; no
                                // message is shown.
                                onCheck = false;
                                loading.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SHARE is allowed only when completeStatus is "1" and the status code is
                        // not GG; otherwise a toast explains why, and the dialog is not dismissed
                        // here.
                        if (mTrx.getCompleteStatus().equals("1")) {
                            if (mTrx.getStatusCode().equals("GG")) {
                                Toast.makeText(mContext, "Transaksi gagal tidak dapat dilakukan SHARE", Toast.LENGTH_LONG).show();
                            } else {
                                shareTrx(mTrx);
                            }
                        } else {
                            Toast.makeText(mContext, "Proses transaksi belum selesai. Belum dapat dilakukan SHARE", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PEMBUKUAN follows the same completeStatus and GG rules, then opens
                        // TrxPrintForm with the current mTrx.
                        if (mTrx.getCompleteStatus().equals("1")) {
                            if (mTrx.getStatusCode().equals("GG")) {
                                Toast.makeText(mContext, "Transaksi gagal tidak dapat disimpan ke PEMBUKUAN", Toast.LENGTH_LONG).show();
                            } else {
                                TrxPrintForm trxPrintFormx = new TrxPrintForm(mContext);
                                trxPrintFormx.open(mTrx);
                            }
                        } else {
                            Toast.makeText(mContext, "Proses transaksi belum selesai. Belum dapat disimpan ke PEMBUKUAN", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Initial button state: a complete transaction hides the check button. The ask
                // button stays unless the form was opened from chat.
                if (mTrx.getCompleteStatus().equals("1")) {
                    buttonCheckStatus.setVisibility(View.GONE);
                }

                if (openFromChat) {
                    buttonTanya.setVisibility(View.GONE);
                }

            }

        };

        // Neutral is PEMBUKUAN and positive is SHARE; the content layout holds every view id
        // looked up in onBuildDone.
        builder.neutralAction("PEMBUKUAN").positiveAction("SHARE").contentView(R.layout.otl_frm_trx_pulsa_detail_view_form);

        Dialog dialog = builder.build(mContext);

        dialog.show();


    }

    /**
     * Builds a five-line text: divider, date row, divider, callback SN, divider. It is sent
     * through an ACTION_SEND chooser.
     */
    private void shareTrx(Trx trx) {

        // printDigit defaults to 32 when unset and is the width passed to every divider and to the
        // date row.
        int printDigit = _as.getInteger("printDigit", 32);

        String divHeader = PrintUtils.doubleLine(printDigit) + "\n";
        String dateTime = PrintUtils.leftRight("TANGGAL",
                                                TimeFunc.getDateTime(trx.getTimestamp()),
                                                printDigit) + "\n";
        String divContent = PrintUtils.doubleLine(printDigit) + "\n";
        String ssn = trx.getCallbackSn() + "\n";
        String divEnd = PrintUtils.doubleLine(printDigit) + "\n";
        String output = divHeader + dateTime + divContent + ssn + divEnd;
        Intent sharetrx = new Intent(android.content.Intent.ACTION_SEND);
        sharetrx.setType("text/plain");

        // Add data to the intent, the receiving app will decide what to do with it.
        sharetrx.putExtra(android.content.Intent.EXTRA_SUBJECT, "SN");
        sharetrx.putExtra(android.content.Intent.EXTRA_TEXT, output);

        // createChooser lets the user pick the receiving app each time instead of relying on a
        // default.
        mContext.startActivity(Intent.createChooser(sharetrx, "SHARE"));

    }


}
