/*
 * Shows a registration dialog, encrypts the entered details to hex strings and posts them to a
 * remote registration endpoint, reporting the result through an OnRegister callback. open builds
 * the dialog, and its onBuildDone wires the username filter, pre-fills the email and attaches the
 * submit handler. The submit handler reads stored coordinates, checks the required fields,
 * encrypts each value with Dfin and sends the request through AsyncHttpClient. The onProcess flag
 * is shared by the handler and the response callbacks and stops a second request while one is
 * pending. A positive response stores the "otl_info" value and the plain username in AppSettings
 * before the callback fires.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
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

public class OtlAgenRegisterForm {

    Context mContext;
    AppSettings appSettings;
    Loading loading;
    /**
     * Set just before a request is sent and cleared on success, on failure, or when the loading
     * indicator is dismissed, so a second click meanwhile returns without posting.
     */
    boolean onProcess = false;

    /**
     * Without UNICODE_CHARACTER_CLASS, \w matches only ASCII letters, digits and underscore, so
     * every other character except the hyphen is removed.
     */
    private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
    private static final Pattern WHITESPACE = Pattern.compile("[\\s]");
    /**
     * Strips whitespace, splits accented letters into base letter plus mark with NFD, then drops
     * the marks and other non-slug characters, for example "Ab C-é" becomes "AbC-é", then "AbC-e",
     * then "abc-e"; an empty input gives an empty result, and a null input throws from the
     * matcher.
     */
    public static String toSlug(String input) {
        String noWhitespace = WHITESPACE.matcher(input).replaceAll("");
        String normalized = Normalizer.normalize(noWhitespace, Normalizer.Form.NFD);
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * AppSettings and Loading are built once here and reused by every dialog that open shows from
     * this instance.
     */
    public OtlAgenRegisterForm(Context context) {
        this.mContext       = context;
        this.appSettings    = new AppSettings(mContext);
        this.loading        = new Loading(mContext);
    }

    /**
     * onRegister receives onSuccess after a positive server reply and onClose when the neutral
     * button is pressed; the dialog is built and shown immediately.
     */
    public void open(final OnRegister onRegister) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {

                // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so the dialog sizes to
                // its content in both directions.
                dialog.layoutParams(-2, -2);

                // Keeps the username limited to lowercase slug characters
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // The filter sees only the inserted chunk, so a pasted "John Doe" arrives
                        // as "johndoe" while text already in the field is left alone.
                        String checkMe = source.subSequence(start, end).toString();
                        String slug = OtlAgenRegisterForm.toSlug(checkMe);
                        // Returning null keeps the input as typed; returning the slug replaces it,
                        // so typing "A" inserts "a" and typing a space inserts nothing.
                        return slug.equals(checkMe) ? null : slug;
                    }
                };

                String accountEmail = UserEmailFetcher.getAccountEmail(mContext);

                // A previously stored store email takes precedence; the device account email is
                // only the fallback default.
                String userStoreEmail = appSettings.getString("user_store_email", accountEmail);

                final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
                edtUsername.setFilters(new InputFilter[] { filter });
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
                final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);
                // A valid stored address is shown and locked so the user can't change it; an empty
                // or invalid one leaves the field blank and editable.
                if(isValidEmail(userStoreEmail)) {
                    edtEmail.setText(userStoreEmail);
                    edtEmail.setEnabled(false);
                }
                final EditText edtRealname = (EditText) dialog.findViewById(R.id.edtRealname);
                final EditText edtPhone = (EditText) dialog.findViewById(R.id.edtPhone);
                final EditText edtIdentity = (EditText) dialog.findViewById(R.id.edtIdentity);

                dialog.positiveActionClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        // Coordinates are read from settings at click time and default to "0" when
                        // none have been stored.
                        String latitude         = appSettings.getString("USER_LATITUDE", "0");
                        String longitude        = appSettings.getString("USER_LONGITUDE","0");

                        final String username   = edtUsername.getText().toString().trim();
                        final String password   = edtPassword.getText().toString().trim();
                        String email            = edtEmail.getText().toString().trim();
                        String realname         = edtRealname.getText().toString().trim();
                        String phone            = edtPhone.getText().toString().trim();
                        String identity         = edtIdentity.getText().toString().trim();

                        // Identity is the only optional field; if any other is empty the click
                        // does nothing and shows no message.
                        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(realname) && !TextUtils.isEmpty(phone)) {

                            // Fields are sent hex-encoded and encrypted; on failure the rest stay plain
                            String encUsername = username;
                            String encPassword = password;
                            Dfin dfin    = new Dfin();
                            try {
                                 if (!TextUtils.isEmpty(username)) {
                                     byte[] encrypted_text_byte = dfin.encrypt(username);
                                     encUsername = Dfin.bytesToHex(encrypted_text_byte);
                                 }

                                if (!TextUtils.isEmpty(password)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(password);
                                    encPassword = Dfin.bytesToHex(encrypted_text_byte);
                                }

                                if (!TextUtils.isEmpty(email)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(email);
                                    email = Dfin.bytesToHex(encrypted_text_byte);
                                }

                                if (!TextUtils.isEmpty(realname)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(realname);
                                    realname = Dfin.bytesToHex(encrypted_text_byte);
                                }

                                if (!TextUtils.isEmpty(phone)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(phone);
                                    phone = Dfin.bytesToHex(encrypted_text_byte);
                                }

                                if (!TextUtils.isEmpty(identity)) {
                                    byte[] encrypted_text_byte = dfin.encrypt(identity);
                                    identity = Dfin.bytesToHex(encrypted_text_byte);
                                }

                            } catch (Exception ex) {

                            }

                            // The guard sits after encryption, so a click during a pending request
                            // still encrypts the values but posts nothing.
                            if(onProcess) return;
                            onProcess = true;
                            final AsyncHttpClient myClient = new AsyncHttpClient();

                            // The persistent store keeps cookies across app runs, so cookies saved
                            // by earlier requests through it go out with this one.
                            myClient.setCookieStore(new PersistentCookieStore(mContext));
                            RequestParams params = new RequestParams();
                            // The plain username stays in the final local username for saving
                            // after success, while the possibly encrypted copy is what the server
                            // receives.
                            params.put("username", encUsername);
                            params.put("password", encPassword);
                            params.put("email", email);
                            params.put("realname", realname);
                            params.put("phone", phone);
                            params.put("identity", identity);
                            params.put("latitude", latitude);
                            params.put("longitude", longitude);

                            myClient.post("https://service.example/outlet/acc/otl_register/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // Dismissing the loading indicator by hand clears the guard
                                    // and cancels the request, so the user can submit again.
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
                                    loading.hide();
                                    String response = new String(responseBody);
                                    JSONObject jsonObject;
                                    try {
                                        // A body that isn't JSON shows the same fixed toast used
                                        // for network failure and stops, leaving settings
                                        // untouched.
                                        jsonObject = new JSONObject(response);
                                    } catch (JSONException JE) {
                                        JE.printStackTrace();
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    try {
                                        String otlInfo  = jsonObject.getString("otl_info");
                                        // Any value other than the literal "false" counts as
                                        // success; a missing key throws and skips this block, so
                                        // nothing is saved.
                                        if (!otlInfo.equals("false")) {
                                            appSettings.saveString("otl_agen_username_temp", username);
                                            // Only the username is kept for later; the temporary
                                            // password entry is overwritten with an empty string.
                                            appSettings.saveString("otl_agen_password_temp", "");

                                            appSettings.saveString("otl_info", otlInfo);
                                            onRegister.onSuccess();
                                            // The callback runs before the dialog closes; a
                                            // "false" reply instead keeps the dialog open so the
                                            // user can correct the input.
                                            dialog.dismiss();
                                        } else {
                                            appSettings.saveString("otl_info", "false");
                                        }
                                    } catch (JSONException jex) {}
                                    try {
                                        // The server message is toasted whether or not
                                        // registration succeeded, and silently skipped when the
                                        // key is absent.
                                        String message  = jsonObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException jex) { }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Any HTTP error or network failure resets the guard and hides
                                    // the indicator, leaving the dialog open for another attempt.
                                    onProcess = false;
                                    loading.hide();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onRetry(int retryNo) {

                                }
                            });


                        }
                    }
                });
                // Closing notifies the caller first, then dismisses; no request is cancelled here.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRegister.onClose();
                        dialog.dismiss();
                    }
                });

            }
        };
        builder.title("Pendaftaran").positiveAction("DAFTAR").neutralAction("TUTUP");
        // The layout must contain every EditText id looked up in onBuildDone, or findViewById
        // returns null and the casts' later use throws.
        builder.contentView(R.layout.otl_frm_otl_agen_register_form);
        builder.build(mContext).show();
    }
    /**
     * Null or empty input returns false before the pattern runs; otherwise the whole string must
     * match Android's EMAIL_ADDRESS pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    public interface OnRegister {
        void onClose();
        void onSuccess();
    }

}
