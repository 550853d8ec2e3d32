/*
 * Shows a dialog that takes a transaction PIN and the account password, encrypts them to hex
 * strings with Dfin and posts them to a remote PIN update endpoint. open builds the dialog, and
 * its onBuildDone attaches the submit and close handlers. The onProcess flag, set before posting
 * and cleared by the response callbacks or by dismissing the loading indicator, stops overlapping
 * requests. A reply whose "otl_info" is not "false" is stored in AppSettings and closes the
 * dialog, and any server message is shown as a toast.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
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

public class OtlChangePinForm {

    Context mContext;
    AppSettings appSettings;
    Loading loading;
    /**
     * Set just before posting and cleared on success, failure or manual dismissal of the loading
     * indicator, so repeated clicks during a request post nothing.
     */
    boolean onProcess = false;

    public OtlChangePinForm(Context context) {
        this.mContext       = context;
        this.appSettings    = new AppSettings(mContext);
        this.loading        = new Loading(mContext);
    }

    /**
     * Every call shows a new dialog, but all of them share this instance's onProcess flag and
     * settings.
     */
    public void open() {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {

                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the dialog takes its content's
                // size.
                dialog.layoutParams(-2, -2);

                final EditText edtPin   = (EditText) dialog.findViewById(R.id.edtPin);
                final EditText edtPassword   = (EditText) dialog.findViewById(R.id.edtPassword);

                dialog.positiveActionClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        String pin          = edtPin.getText().toString().trim();
                        String password     = edtPassword.getText().toString().trim();

                        // Only the password is required here; an empty PIN still posts, for
                        // example PIN "" with password "x" sends an empty pin value and an
                        // encrypted password.
                        if(!TextUtils.isEmpty(password)) {

                            Dfin dfin    = new Dfin();
                            try {
                                // The emptiness check means an empty PIN is never passed to
                                // encrypt and goes out as the empty string.
                                if (!TextUtils.isEmpty(pin)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(pin);
                                    pin = Dfin.bytesToHex(encrypted_text_byte);
                                }

                                if (!TextUtils.isEmpty(password)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(password);
                                    password = Dfin.bytesToHex(encrypted_text_byte);
                                }

                            } catch (Exception ex) {

                            }

                            // The guard follows encryption, so a click while a request is pending
                            // still encrypts but returns before posting.
                            if(onProcess) return;
                            onProcess = true;
                            final AsyncHttpClient myClient = new AsyncHttpClient();

                            // A persistent cookie store sends along cookies kept from earlier
                            // requests made through the same store.
                            myClient.setCookieStore(new PersistentCookieStore(mContext));
                            RequestParams params = new RequestParams();
                            params.put("pin", pin);
                            params.put("password", password);

                            myClient.post("https://service.example/outlet/acc/otl_pin_update/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // Dismissing the indicator by hand resets the guard and
                                    // cancels the client's requests, which allows a new attempt.
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            onProcess = false;
                                            myClient.cancelAllRequests(true);
                                        }
                                    });
                                }
                                @Override
                                public void onRetry(int retryNo) {

                                }
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    onProcess = false;
                                    loading.hide();
                                    String response = new String(responseBody);
                                    JSONObject jsonObject;
                                    try {
                                        // A body that can't be parsed as JSON gives the same fixed
                                        // toast as a network failure, and settings stay unchanged.
                                        jsonObject = new JSONObject(response);
                                    } catch (JSONException JE) {
                                        JE.printStackTrace();
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    try {
                                        String otlInfo  = jsonObject.getString("otl_info");
                                        // Any value except "false" is stored and closes the
                                        // dialog; a "false" or missing value leaves the dialog
                                        // open for correction.
                                        if (!otlInfo.equals("false")) {
                                            appSettings.saveString("otl_info", otlInfo);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException jex) {}
                                    try {
                                        // The server message is toasted after either outcome and
                                        // ignored if the key is missing.
                                        String message  = jsonObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException jex) { }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Any HTTP or network error resets the guard and keeps the
                                    // dialog open so the user can try again.
                                    onProcess = false;
                                    loading.hide();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            });


                        }
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only dismisses the dialog; a request already sent keeps running and its
                        // callbacks still update settings.
                        dialog.dismiss();
                    }
                });

            }
        };
        builder.title("Ubah PIN Transaksi").positiveAction("UBAH").neutralAction("TUTUP");
        // The layout must supply edtPin and edtPassword, which onBuildDone looks up by id.
        builder.contentView(R.layout.otl_frm_change_pin_form);
        builder.build(mContext).show();
    }
}
