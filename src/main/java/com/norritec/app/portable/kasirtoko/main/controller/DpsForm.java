/*
 * Shows a dialog where the user enters a deposit amount, pre-filled with the last amount
 * requested, and posts that amount to the server with AsyncHttpClient. The request reuses cookies
 * kept in a PersistentCookieStore. When the JSON reply has status "success", a Dps built from its
 * "dps_info" string goes to the OnDeposit callback and the dialog closes. The shared onProcess
 * flag blocks a second post while one is pending. A Loading indicator covers the time from request
 * start to reply.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Dps;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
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

public class DpsForm {

    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Set to true when a post is sent and set back to false in both onSuccess and onFailure. While
     * it is true, a REQUEST tap returns early without posting.
     */
    boolean onProcess = false;

    /**
     * Called only on a "success" reply, before the dialog is dismissed.
     */
    public interface OnDeposit {
        public void onFinish(Dps result);
    }

    public DpsForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(final OnDeposit onDeposit) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtAmount = (EditText) dialog.findViewById(R.id.edtAmount);

                // Falls back to 100000 when no amount has been saved yet.
                int lastDepositAmount = appSettings.getInteger("last_deposit_amount_request", 100000);
                // The watcher is attached before setText, so the pre-filled value is also
                // formatted by it.
                edtAmount.addTextChangedListener(new NumberUSDTextWatcher(edtAmount));
                edtAmount.setText(StringFunc.toStrUSD(lastDepositAmount));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Converts the formatted field text back to an int, which is what gets
                        // sent and stored.
                        final int amount = StringFunc.strUSDToInt(edtAmount.getText().toString().trim());

                        // Saved before the onProcess check, so a tap ignored during a pending
                        // request still updates the stored default.
                        appSettings.saveInteger("last_deposit_amount_request", amount);

                        if (onProcess) {
                            return;
                        }

                        onProcess = true;

                        // This local Loading shadows the field. It is the one shown in onStart and
                        // hidden in both result callbacks.
                        final Loading loading = new Loading(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        // The cookie store is persisted in app preferences, so cookies from
                        // earlier requests go out with this post.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);
                        RequestParams params = new RequestParams();
                        params.put("amount", amount);
                        client.post("https://kasir.example/outlet/dps/dps_create/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                                // The flag is cleared and the indicator hidden first, so every
                                // path below, including a parse failure, leaves the dialog usable
                                // again.
                                onProcess = false;
                                loading.hide();
                                String response = new String(res);
                                JSONObject json;
                                try {
                                    // A body that is not JSON shows a fixed toast and keeps the
                                    // dialog open.
                                    json = new JSONObject(response);
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    // A missing "status" or "dps_info" key is swallowed here, so
                                    // the "message" toast below still runs. On success, the
                                    // callback fires and the dialog closes before that toast.
                                    try {
                                        if (json.getString("status").equals("success")) {
                                            String dpsInfo = json.getString("dps_info");
                                            Dps dps = new Dps(dpsInfo);

                                            onDeposit.onFinish(dps);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {}

                                    // The server message is shown for both success and non-success
                                    // replies. If the key is absent, no toast appears.
                                    String toastMessage = json.getString("message");
                                    Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headerArray, byte[] res, Throwable error) {
                                // Covers network errors and non-2xx responses. The form stays open
                                // so the user can retry.
                                onProcess = false;
                                loading.hide();
                                String toastMessage = "Koneksi gagal, silahkan coba beberapa saat lagi";
                                Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
                            }

                        });

                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                edtAmount.setSelectAllOnFocus(true);
                edtAmount.requestFocus();
            }

        };

        builder.neutralAction("TUTUP")
                .positiveAction("REQUEST")
                .contentView(R.layout.otl_frm_dps_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
