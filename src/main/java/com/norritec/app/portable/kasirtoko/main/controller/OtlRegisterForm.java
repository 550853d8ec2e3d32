/*
 * Shows a registration dialog, posts the entered account details to a registration endpoint and,
 * on success, stores the result the same way the login form does. Username input is filtered
 * through toSlug as it is typed. The email field is prefilled and locked when a valid address
 * comes from settings or the device account. On DAFTAR, username, password, email, real name and
 * phone must be non-empty after trimming, while identity is optional. Each filled text field is
 * run through Dfin before sending and the coordinates go as stored. A reply whose otl_info is not
 * "false" saves the username and otl_info, calls OnRegister and closes the dialog; onProcess
 * blocks parallel requests.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.Dfin;
import com.norritec.myutils.UserEmailFetcher;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its settings store, loading overlay and onProcess flag; open may be called
 * more than once, but all its dialogs share that flag.
 */
public class OtlRegisterForm {
    Context mContext;
    AppSettings appSettings;
    Loading loading;

    public OtlRegisterForm(Context context){
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }
    /**
     * Cleared on success, on failure and on overlay dismissal; otherwise DAFTAR would do nothing
     * for the rest of this object's life.
     */
    boolean onProcess=false;

    /**
     * Matches any single character that is not a word character or a hyphen; toSlug deletes every
     * match.
     */
    private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
    private static final Pattern WHITESPACE = Pattern.compile("[\\s]");

    /**
     * Removes all whitespace, applies NFD normalization, deletes every character matched by
     * NONLATIN, then lowercases with the English locale so the result does not depend on the
     * device locale. Example: "Toko Maju.1" becomes "TokoMaju.1", then "TokoMaju1", then
     * "tokomaju1".
     */
    public static String toSlug(String input) {
        String nowhitespace = WHITESPACE.matcher(input).replaceAll("");
        String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    public void open(final OnRegister onRegister){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // Called on each edit with just the inserted range and returns its slug, so typed
                // or pasted text loses spaces and symbols and is lowercased before it reaches the
                // field. An empty result rejects the insert, so typing a space adds nothing.
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source,
                                               int start, int end, Spanned dest, int dstart, int dend) {
                        return toSlug(source.subSequence(start, end).toString());
                    }
                };
                // The device account email is only the default; a stored user_store_email setting
                // takes priority over it.
                String email = UserEmailFetcher.getAccountEmail(mContext);
                email = appSettings.getString("user_store_email",email);


                final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
                edtUsername.setFilters(new InputFilter[]{filter});

                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
                final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);
                // A valid address is filled in and the field is disabled so it cannot be edited.
                // If neither source gives a valid address, the field stays empty and editable.
                if (isValidEmail(email)){
                    edtEmail.setText(email);
                    edtEmail.setEnabled(false);
                }
                final EditText edtRealname = (EditText) dialog.findViewById(R.id.edtRealname);
                final EditText edtPhone = (EditText) dialog.findViewById(R.id.edtPhone);
                final EditText edtIdentity = (EditText) dialog.findViewById(R.id.edtIdentity);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Coordinates come from settings at click time and default to the string
                        // "0".
                        String user_latitude = appSettings.getString("USER_LATITUDE", "0");
                        String user_longitude = appSettings.getString("USER_LONGITUDE", "0");
                        final String username = edtUsername.getText().toString().trim();
                        final String password = edtPassword.getText().toString().trim();
                        String email = edtEmail.getText().toString().trim();
                        String realname = edtRealname.getText().toString().trim();
                        String phone = edtPhone.getText().toString().trim();
                        String identity = edtIdentity.getText().toString().trim();

                        // Check for a valid username.
                        if (TextUtils.isEmpty(username)) {
                            // Each required field returns silently when empty, leaving the dialog
                            // open with no message. Identity is not checked and may be sent empty.
                            return;
                        }

                        // Check for a valid password.
                        if (TextUtils.isEmpty(password)) {
                            return;
                        }
                        // Check for a valid email.
                        if (TextUtils.isEmpty(email)) {
                            return;
                        }
                        // Check for a valid realname.
                        if (TextUtils.isEmpty(realname)) {
                            return;
                        }
                        // Check for a valid phone.
                        if (TextUtils.isEmpty(phone)) {
                            return;
                        }

                        // Values sent to the server; plain text is kept if encryption fails
                        String encUsername = username;
                        String encPassword = password;
                        // Six fields are replaced in turn by bytesToHex of encrypt. If one call
                        // throws, the fields already handled stay encoded and the rest keep their
                        // typed values. An empty identity skips the call and is sent as an empty
                        // string.
                        Dfin dfin = new Dfin();
                        try {

                            if (!TextUtils.isEmpty(username)) {
                                encUsername = dfin.bytesToHex(dfin.encrypt(username));
                            }
                            if (!TextUtils.isEmpty(password)) {
                                encPassword = dfin.bytesToHex(dfin.encrypt(password));
                            }
                            if (!TextUtils.isEmpty(email)) {
                                email = dfin.bytesToHex(dfin.encrypt(email));
                            }
                            if (!TextUtils.isEmpty(realname)) {
                                realname = dfin.bytesToHex(dfin.encrypt(realname));
                            }
                            if (!TextUtils.isEmpty(phone)) {
                                phone = dfin.bytesToHex(dfin.encrypt(phone));
                            }
                            if (!TextUtils.isEmpty(identity)) {
                                identity = dfin.bytesToHex(dfin.encrypt(identity));
                            }
                        } catch (Exception e) {
                        }

                        // Checked after encoding, so a second tap while a request is pending sends
                        // nothing.
                        if (onProcess) return;
                        onProcess = true;

                        // A fresh client with the persistent cookie store; the params mix the
                        // encoded fields with the raw coordinates.
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        final PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        final RequestParams params = new RequestParams();
                        myClient.setCookieStore(myCookieStore);
                        final String url = "https://kasir-server.example/outlet/acc/otl_register/";
                        params.put("username", encUsername);
                        params.put("password", encPassword);
                        params.put("email", email);
                        params.put("realname", realname);
                        params.put("phone", phone);
                        params.put("identity", identity);
                        params.put("latitude", user_latitude);
                        params.put("longitude", user_longitude);
                        myClient.post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the overlay clears the flag and cancels this client's
                                // requests, abandoning the registration so it can be retried.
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
                                // toast and ends the handler.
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
                                    // Same rule as login: anything but the exact string "false"
                                    // counts as registered. The saved username lets the login form
                                    // prefill it next time, and the password key is emptied.
                                    String otl_info = aResponse.getString("otl_info");
                                    if (!otl_info.equals("false")) {

                                        // Store username
                                        appSettings.saveString("otl_agen_username_temp", username);
                                        // Clear any previously stored password
                                        appSettings.saveString("otl_agen_password_temp", "");
                                        appSettings.saveString("otl_info",otl_info);
                                        onRegister.onSuccess();
                                        dialog.dismiss();
                                    }else{
                                        // A refused registration overwrites any earlier otl_info
                                        // with "false".
                                        appSettings.saveString("otl_info","false");
                                    }
                                } catch (JSONException e) {
                                }

                                try {
                                    // Shown on both outcomes; after a success the dialog has
                                    // already been dismissed when this toast appears.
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
                                // Network errors and non-2xx replies get a fixed toast, and the
                                // typed values stay in the dialog for a retry.
                                onProcess=false;
                                loading.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // Closing here never calls OnRegister, and a login dialog that opened this one was
                // already dismissed, so nothing reappears.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        builder.title("Pendaftaran")
                .positiveAction("DAFTAR")
                .neutralAction("TUTUP")
                .contentView(R.layout.otl_frm_otl_agen_register_form);

        builder.build(mContext).show();
    }
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /**
     * Called once when a registration is accepted, just before the dialog closes.
     */
    public interface OnRegister{
        void onSuccess();
    }
}
