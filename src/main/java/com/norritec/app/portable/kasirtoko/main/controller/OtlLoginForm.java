/*
 * Shows a login dialog whose fields are prefilled from AppSettings. On LOGIN it posts the username
 * and password, each run through Dfin, plus the stored latitude and longitude to a login endpoint
 * with AsyncHttpClient. The reply's otl_info decides the outcome: any value other than the string
 * "false" is saved, the username is kept for next time, the caller's OnLogin is notified and the
 * dialog closes. The onProcess flag is set before a request and cleared on success, on failure or
 * when the loading overlay is dismissed, so a second tap cannot start a parallel request.
 * PENDAFTARAN swaps this dialog for OtlRegisterForm and forwards its success to the same OnLogin,
 * while the lost-password button opens OtlLostPasswordForm on top.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds its settings store and loading overlay once per instance, so every dialog opened through
 * the same object shares them and the onProcess flag.
 */
public class OtlLoginForm {
    Context mContext;
    AppSettings appSettings;
    Loading loading;
    public OtlLoginForm(Context context){
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }
    /**
     * True while a login request is in flight. It is checked in the LOGIN handler and reset in the
     * overlay's dismiss callback, in onSuccess and in onFailure; without those resets LOGIN would
     * do nothing for the rest of this object's life.
     */
    boolean onProcess=false;
    /**
     * Returns as soon as the dialog is shown; all later work happens in the listeners wired up in
     * onBuildDone.
     */
    public void open(final OnLogin onLogin){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // Both temp keys default to empty, so on a first run the fields start blank. After
                // a successful login the username key holds the typed name and the password key is
                // emptied, so only the username comes back.
                final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
                // Restore saved username
                edtUsername.setText(appSettings.getString("otl_agen_username_temp",""));
                // Restore saved password
                edtPassword.setText(appSettings.getString("otl_agen_password_temp",""));

                // Opens the lost-password dialog over this one without closing it, so the login
                // form is still there when that dialog closes.
                ImageButton btnLostpassword = (ImageButton) dialog.findViewById(R.id.buttonLostpassword);
                btnLostpassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtlLostPasswordForm lostPasswordForm = new OtlLostPasswordForm(mContext);
                        lostPasswordForm.open();
                    }
                });


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Coordinates are read at click time, not when the dialog opens, and fall
                        // back to the string "0" when nothing was stored.
                        String user_latitude = appSettings.getString("USER_LATITUDE", "0");
                        String user_longitude = appSettings.getString("USER_LONGITUDE", "0");
                        // Trimming means input made only of spaces counts as empty and is rejected
                        // just below.
                        final String username = edtUsername.getText().toString().trim();
                        final String password = edtPassword.getText().toString().trim();

                        // Check for a valid username.
                        if (TextUtils.isEmpty(username)) {
                            // An empty field returns silently: no request, no toast, and the
                            // dialog stays open.
                            return;
                        }

                        // Check for a valid password.
                        if (TextUtils.isEmpty(password)) {
                            return;
                        }

                        // Values sent to the server; plain text is kept if encryption fails
                        String encUsername = username;
                        String encPassword = password;
                        // A fresh Dfin per click; each value becomes bytesToHex of encrypt. The
                        // isEmpty checks always pass here because empty input already returned. If
                        // encrypt throws on the password after the username succeeded, the
                        // username goes out encoded and the password in its typed form.
                        Dfin dfin = new Dfin();
                        try {
                            if (!TextUtils.isEmpty(username)) {
                                encUsername = dfin.bytesToHex(dfin.encrypt(username));
                            }
                            if (!TextUtils.isEmpty(password)) {
                                encPassword = dfin.bytesToHex(dfin.encrypt(password));
                            }
                        } catch (Exception e) {
                        }

                        // Checked after encoding, so a repeated tap while a request is pending
                        // still encodes but sends nothing.
                        if (onProcess) return;
                        onProcess = true;

                        // A new client per attempt, backed by a PersistentCookieStore so cookies
                        // the server sets are kept in app storage and sent on later requests,
                        // including after a restart.
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        final PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        final RequestParams params = new RequestParams();
                        myClient.setCookieStore(myCookieStore);
                        final String url = "https://kasir-server.example/outlet/acc/otl_login/";
                        params.put("username", encUsername);
                        params.put("password", encPassword);
                        params.put("latitude", user_latitude);
                        params.put("longitude", user_longitude);
                        myClient.post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // The overlay's dismiss callback clears onProcess and cancels
                                // every request of this client, so dismissing the overlay abandons
                                // the login and lets the user try again.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {
                                        onProcess=false;
                                        AsyncHttpClient client = myClient;
                                        client.cancelAllRequests(true);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // The flag is cleared and the overlay hidden before parsing, so a
                                // malformed body never leaves the form locked.
                                onProcess=false;
                                loading.hide();
                                // Decoded with the platform default charset; a body that is not a
                                // JSON object shows the connection-failure toast and ends the
                                // handler.
                                String content = new String(response);
                                JSONObject aResponse = null;
                                try {
                                    aResponse = new JSONObject(content);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    // Anything but the exact string "false" counts as a login. A
                                    // missing key throws, is swallowed and saves nothing, but the
                                    // message toast below still runs.
                                    String otl_info = aResponse.getString("otl_info");
                                    if (!otl_info.equals("false")) {

                                        // Store username
                                        appSettings.saveString("otl_agen_username_temp", username);
                                        // Clear any previously stored password
                                        appSettings.saveString("otl_agen_password_temp", "");
                                        // The callback runs before dismiss, so the caller is
                                        // notified while this dialog is still showing.
                                        appSettings.saveString("otl_info",otl_info);
                                        onLogin.onSuccess();
                                        dialog.dismiss();
                                    }else{
                                        // A rejected login overwrites any earlier otl_info with
                                        // "false", so a previous session's value does not outlive
                                        // a failed attempt.
                                        appSettings.saveString("otl_info","false");
                                    }
                                } catch (JSONException e) {
                                }

                                try {
                                    // The server's message is shown on both outcomes; a missing
                                    // key simply shows nothing.
                                    String message = aResponse.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Network errors and non-2xx replies end here with a fixed toast;
                                // unlike onSuccess, no server message is read and the dialog stays
                                // open.
                                onProcess=false;
                                loading.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // The login dialog closes first and registration opens in its place; a successful
                // registration reports through the same OnLogin as a login. Closing the register
                // form leaves no login dialog behind.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        OtlRegisterForm registerForm = new OtlRegisterForm(mContext);
                        registerForm.open(new OtlRegisterForm.OnRegister() {
                            @Override
                            public void onSuccess() {
                                onLogin.onSuccess();
                            }
                        });
                    }
                });
            }
        };

        // The positive and neutral actions map to the two listeners above; the layout must provide
        // edtUsername, edtPassword and buttonLostpassword.
        builder.title("Login")
                .positiveAction("LOGIN")
                .neutralAction("PENDAFTARAN")
                .contentView(R.layout.otl_frm_otl_login_form);

        builder.build(mContext).show();
    }
    /**
     * Takes no arguments; after onSuccess the login result is available in the otl_info setting.
     */
    public interface OnLogin{
        void onSuccess();
    }
}
