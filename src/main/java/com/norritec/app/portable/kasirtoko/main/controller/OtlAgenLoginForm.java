/*
 * Shows a login dialog that posts encrypted credentials and the stored location to a remote login
 * endpoint, then reports the outcome through an OnLogin callback. open prefills the fields from
 * saved values. The LOGIN button validates, encrypts and posts, while onProcess blocks a second
 * request until the first finishes or its loading overlay is dismissed. A response whose otl_info
 * is not the string "false" is stored, triggers onSuccess and closes the dialog. TUTUP calls
 * onClose and closes it.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class OtlAgenLoginForm {

    Context mContext;
    AppSettings appSettings;
    Loading loading;
    /**
     * True while a login post is in flight. It is cleared by the success and failure handlers and
     * when the loading overlay is dismissed.
     */
    boolean onProcess = false;
    /**
     * onSuccess fires only after a response whose otl_info is not "false". onClose fires only from
     * the TUTUP button, not when the dialog closes some other way.
     */
    public interface OnLogin {
        public void onSuccess();
        public void onClose();
    }

    public OtlAgenLoginForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }

    public void open(final OnLogin onLogin) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
                // Prefills from the last attempt. After a successful login the stored password is
                // reset to an empty string, so only the username comes back next time.
                edtUsername.setText(appSettings.getString("otl_agen_username_temp", ""));
                edtPassword.setText(appSettings.getString("otl_agen_password_temp", ""));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Location defaults to the string "0" when none has been saved, and it is
                        // sent as plain text alongside the encrypted fields.
                        final String str_lat = appSettings.getString("USER_LATITUDE", "0");
                        final String str_lon = appSettings.getString("USER_LONGITUDE", "0");
                        final String str_username = edtUsername.getText().toString().trim();
                        final String str_password = edtPassword.getText().toString().trim();

                        // Blank input after trimming does nothing at all: no message is shown and
                        // no request is made.
                        if (!TextUtils.isEmpty(str_username) && !TextUtils.isEmpty(str_password)) {
                            final Dfin enc = new Dfin();
                            String en_username;
                            String en_password;
                            // the request is only sent when both username and password could be encrypted
                            try {
                                // Each value is encrypted with Dfin and turned into hex text so it
                                // can travel as an ordinary form parameter.
                                en_username = Dfin.bytesToHex(enc.encrypt(str_username));
                                en_password = Dfin.bytesToHex(enc.encrypt(str_password));
                            } catch (Exception e) {
                                return;
                            }

                            // Checked only after encryption, so a second tap while a request is
                            // pending returns here without posting again.
                            if (onProcess) {
                                return;
                            }
                            onProcess = true;
                            final AsyncHttpClient myClient = new AsyncHttpClient();

                            // Set cookie nya disini
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            // Cookies go to loopj's PersistentCookieStore, which keeps them across
                            // client instances and app restarts.
                            myClient.setCookieStore(myCookieStore);

                            String myUrl = "https://outlet-api.example/outlet/acc/otl_login/";
                            RequestParams myParams = new RequestParams();
                            myParams.put("username", en_username);
                            myParams.put("password", en_password);
                            myParams.put("latitude", str_lat);
                            myParams.put("longitude", str_lon);

                            // The handler runs onStart first, then onSuccess for a 2xx response or
                            // onFailure otherwise. Each ending path clears onProcess.
                            myClient.post(myUrl, myParams, new AsyncHttpResponseHandler() {

                                // Dismissing the loading overlay acts as a cancel: it clears
                                // onProcess and aborts every request of this client, so the user
                                // can try again.
                                @Override
                                public void onStart() {
                                    // tampilkan progress bar atau loading bar
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            onProcess = false;
                                            myClient.cancelAllRequests(true);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    onProcess = false;
                                    // dapat response dari servernya
                                    loading.hide();
                                    // The body is decoded with the platform default charset. Text
                                    // that is not a JSON object ends with the same
                                    // connection-failed toast as a network error.
                                    String myResponse = new String(responseBody);
                                    JSONObject myJSON = null;
                                    try {
                                        myJSON = new JSONObject(myResponse);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    try {
                                        // A missing otl_info key jumps to the empty catch, leaving
                                        // the stored otl_info unchanged and the dialog open.
                                        String otl_info = myJSON.getString("otl_info");
                                        if (!otl_info.equals("false")) {
                                            appSettings.saveString("otl_agen_username_temp", str_username);
                                            appSettings.saveString("otl_agen_password_temp", "");
                                            appSettings.saveString("otl_info", otl_info);
                                            // The callback runs before dismiss, so the caller sees
                                            // the saved otl_info while the dialog is still
                                            // showing.
                                            onLogin.onSuccess();
                                            dialog.dismiss();
                                        } else {
                                            // The string "false" also marks a rejected login,
                                            // matching the check above.
                                            appSettings.saveString("otl_info", "false");
                                        }
                                    } catch (JSONException e) {
                                    }
                                    try {
                                        // Runs for both accepted and rejected logins and shows any
                                        // server message. Without a message key nothing more is
                                        // shown.
                                        String message = myJSON.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // hasil kalau koneksi internetnya ada masalah
                                    onProcess = false;
                                    loading.hide();
                                    // Covers network errors and non-2xx responses alike with one
                                    // fixed message; the response body is ignored.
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
                    public void onClick(View view) {
                        // TUTUP reports the close before dismissing. A pending request is not
                        // cancelled here, so its handlers can still run.
                        onLogin.onClose();
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Login")
                .positiveAction("LOGIN")
                .neutralAction("TUTUP")
                .contentView(R.layout.otl_frm_otl_agen_login_form);
        builder.build(mContext).show();
    }


}
