/*
 * Shows a one-field dialog where the user enters an email, which is run through Dfin and posted to
 * a password-reset endpoint with AsyncHttpClient. A loading overlay covers the request, and
 * dismissing it cancels the request. The server's message is toasted whenever the reply has one.
 * The dialog closes only when status equals "success"; otherwise it stays open for another
 * attempt. The onProcess flag blocks a second request until the first succeeds, fails or is
 * cancelled.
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
import com.norritec.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the login and register forms, this class reads and writes no settings; its only lasting
 * effect is the cookies kept by the client's store.
 */
public class OtlLostPasswordForm {
    Context mContext;
    Loading loading;
    public OtlLostPasswordForm(Context context){
        this.mContext = context;
        loading = new Loading(mContext);
    }
    /**
     * Set just before posting and cleared on success, on failure and when the overlay is
     * dismissed, so RESET works again after each attempt.
     */
    boolean onProcess=false;
    public void open(){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After trimming, an empty or all-space field returns silently with no
                        // toast and no request.
                        String email = edtEmail.getText().toString().trim();

                        // Check for a valid email.
                        if (TextUtils.isEmpty(email)) {
                            return;
                        }

                        // The field is replaced by bytesToHex of encrypt. The isEmpty check always
                        // passes because empty input already returned, and if encrypt throws, the
                        // typed email is posted instead.
                        Dfin dfin = new Dfin();
                        try {
                            if (!TextUtils.isEmpty(email)) {
                                email = dfin.bytesToHex(dfin.encrypt(email));
                            }
                        } catch (Exception e) {
                        }

                        // Checked after encoding, so a repeated tap during a pending request goes
                        // no further.
                        if (onProcess) return;
                        onProcess = true;

                        // A new client each time, sharing the persistent cookie store, so cookies
                        // saved by earlier requests from this app are sent with the reset.
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        final PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        final RequestParams params = new RequestParams();
                        myClient.setCookieStore(myCookieStore);
                        final String url = "https://kasir-server.example/outlet/acc/password_lost/";
                        params.put("email", email);
                        myClient.post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the overlay clears the flag and cancels this client's
                                // requests, so the reset is abandoned and can be retried.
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
                                onProcess=false;
                                loading.hide();
                                // A body that is not a JSON object shows the connection-failure
                                // toast and stops, so neither message nor status is read.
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
                                    // Shown whatever the status, so the user also sees the
                                    // server's reason when the reset is refused.
                                    String message = aResponse.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                }

                                try {
                                    // Only the exact string "success" closes the dialog; any other
                                    // status or a missing key leaves it open with the email still
                                    // typed.
                                    String status = aResponse.getString("status");
                                    if (status.equals("success")){
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Network errors and non-2xx replies get a fixed toast and the
                                // dialog stays open.
                                onProcess=false;
                                loading.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // TUTUP closes only this dialog; a login dialog it was opened over stays as it
                // was.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // The layout must provide edtEmail for the lookup in onBuildDone.
        builder.title("Lupa Password")
                .positiveAction("RESET")
                .neutralAction("TUTUP")
                .contentView(R.layout.otl_frm_lost_password_form);

        builder.build(mContext).show();
    }
}
