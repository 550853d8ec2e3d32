/*
 * Shows a dialog with up to four customer-service phone numbers; tapping one copies it without
 * dashes to the clipboard and opens a chat with it. The constructor loads the numbers from
 * AppSettings, using the field initializers as defaults. open() builds the dialog, fills and wires
 * the four TextViews, then calls cfgGet(), which posts to the server. On a "success" reply
 * cfgGet() replaces the four fields, saves them back to AppSettings and rewires the same views.
 * openWA() is the shared tap action; cfgGet() writes to the views, so it must run only after
 * open() has assigned them.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a View itself: it holds a Context and builds a fresh dialog on each open() call, so one
 * instance can show the dialog repeatedly.
 */
public class CustomerServiceViewForm {

    Context mContext;
    /**
     * Persists the four numbers between instances, so the last server values show at once while
     * the next request is still running.
     */
    AppSettings appSettings;
    Loading loading;
    /**
     * Null until onBuildDone assigns them; the success handler in cfgGet() dereferences these,
     * which is why cfgGet() is only called from inside onBuildDone.
     */
    TextView txtCS1, txtCS2, txtCS3, txtCS4;

    /**
     * Defaults used only when AppSettings has no saved value for a key; an empty number hides its
     * row, so with nothing saved only the first row shows.
     */
    String cfg_customer_service_wa1 = "0812-3456-7890", cfg_customer_service_wa2 = "", cfg_customer_service_wa3 = "", cfg_customer_service_wa4 = "";

    /**
     * Each read passes the field's current value as the fallback, so a saved value always wins;
     * e.g. with no saved wa2 the field stays "" and row 2 is hidden.
     */
    public CustomerServiceViewForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);

        cfg_customer_service_wa1 = appSettings.getString("cfg_customer_service_wa1", cfg_customer_service_wa1);
        cfg_customer_service_wa2 = appSettings.getString("cfg_customer_service_wa2", cfg_customer_service_wa2);
        cfg_customer_service_wa3 = appSettings.getString("cfg_customer_service_wa3", cfg_customer_service_wa3);
        cfg_customer_service_wa4 = appSettings.getString("cfg_customer_service_wa4", cfg_customer_service_wa4);
    }

    public void open() {
        // The anonymous subclass hooks onBuildDone, which runs after the content view from the
        // contentView call below is inflated, so findViewById can find the four rows.
        SimpleDialog.Builder builderSingle = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Lets the dialog size itself to however many rows remain visible.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txtCS1 = (TextView) dialog.findViewById(R.id.txtCS1);
                txtCS1.setText("WA : " + cfg_customer_service_wa1);
                // The listener reads the field when clicked, not when built, so a later change to
                // cfg_customer_service_wa1 is picked up by this same listener.
                txtCS1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dashes are removed for the clipboard only; e.g. "0812-3456-7890" is
                        // copied as "081234567890".
                        ClipData clip = ClipData.newPlainText("CS1", cfg_customer_service_wa1.replace("-", ""));
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Nomer CS1 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                        // Passes the raw value because openWA strips the dashes itself.
                        openWA(cfg_customer_service_wa1);
                    }
                });
                // TextUtils.isEmpty is true for both null and "", so either hides the row with
                // GONE, which also frees its space in the wrap-content layout.
                if (!TextUtils.isEmpty(cfg_customer_service_wa1)) {
                    txtCS1.setVisibility(View.VISIBLE);
                } else {
                    txtCS1.setVisibility(View.GONE);
                }

                // Slots 2 to 4 repeat the slot-1 wiring; each has its own field, clip label and
                // view id, so changes must be made in all four places and again in cfgGet().
                txtCS2 = (TextView) dialog.findViewById(R.id.txtCS2);
                txtCS2.setText("WA : " + cfg_customer_service_wa2);
                txtCS2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipData clip = ClipData.newPlainText("CS2", cfg_customer_service_wa2.replace("-", ""));
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Nomer CS2 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                        openWA(cfg_customer_service_wa2);
                    }
                });
                if (!TextUtils.isEmpty(cfg_customer_service_wa2)) {
                    txtCS2.setVisibility(View.VISIBLE);
                } else {
                    txtCS2.setVisibility(View.GONE);
                }

                txtCS3 = (TextView) dialog.findViewById(R.id.txtCS3);
                txtCS3.setText("WA : " + cfg_customer_service_wa3);
                txtCS3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipData clip = ClipData.newPlainText("CS3", cfg_customer_service_wa3.replace("-", ""));
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Nomer CS3 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                        openWA(cfg_customer_service_wa3);
                    }
                });
                if (!TextUtils.isEmpty(cfg_customer_service_wa3)) {
                    txtCS3.setVisibility(View.VISIBLE);
                } else {
                    txtCS3.setVisibility(View.GONE);
                }

                txtCS4 = (TextView) dialog.findViewById(R.id.txtCS4);
                txtCS4.setText("WA : " + cfg_customer_service_wa4);
                txtCS4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipData clip = ClipData.newPlainText("CS4", cfg_customer_service_wa4.replace("-", ""));
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Nomer CS4 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                        openWA(cfg_customer_service_wa4);
                    }
                });
                if (!TextUtils.isEmpty(cfg_customer_service_wa4)) {
                    txtCS4.setVisibility(View.VISIBLE);
                } else {
                    txtCS4.setVisibility(View.GONE);
                }

                // Refresh the numbers from the server
                cfgGet();
            }
        };
        // Must be set before build, otherwise onBuildDone finds no txtCS views and the setText
        // calls fail.
        builderSingle.contentView(R.layout.otl_frm_customer_service_view_form);
        builderSingle.build(mContext).show();
    }


    /**
     * Fetches the four numbers from the server with a new client and an empty POST body; the
     * result arrives asynchronously in the handler below.
     */
    private void cfgGet() {
        // Use AsyncHttpClient to Get Data
        AsyncHttpClient client = new AsyncHttpClient();
        // PersistentCookieStore keeps cookies across app runs, so the request carries any cookies
        // earlier requests in the app stored under this Context.
        client.setCookieStore(new PersistentCookieStore(mContext));

        // Parameter
        RequestParams params = new RequestParams();

        // Action
        client.post("https://kasir.example/outlet/cfg/cfg_cs_get/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Bytes are decoded with the platform default charset; a body that is not JSON
                // makes the next line throw, and the outer catch then skips everything, including
                // the toast.
                String result = new String(response);

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Inner try: a missing "status" or missing number key throws here. Fields
                    // assigned before the missing key stay changed in memory, but nothing is saved
                    // and the views are not refreshed.
                    try {
                        // Only the exact string "success" updates the numbers; any other status
                        // skips straight to the message toast.
                        if(jsonObj.getString("status").equals("success")){
                            cfg_customer_service_wa1 = jsonObj.getString("cfg_customer_service_wa1");
                            cfg_customer_service_wa2 = jsonObj.getString("cfg_customer_service_wa2");
                            cfg_customer_service_wa3 = jsonObj.getString("cfg_customer_service_wa3");
                            cfg_customer_service_wa4 = jsonObj.getString("cfg_customer_service_wa4");

                            // Saving here makes the next constructor start from these server
                            // values instead of the defaults.
                            appSettings.saveString("cfg_customer_service_wa1", cfg_customer_service_wa1);
                            appSettings.saveString("cfg_customer_service_wa2", cfg_customer_service_wa2);
                            appSettings.saveString("cfg_customer_service_wa3", cfg_customer_service_wa3);
                            appSettings.saveString("cfg_customer_service_wa4", cfg_customer_service_wa4);

                            txtCS1.setText("WA : " + cfg_customer_service_wa1);
                            // Replaces the listener with one that does the same as before; since
                            // it reads the field at click time, taps now use the new number.
                            txtCS1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipData clip = ClipData.newPlainText("CS1", cfg_customer_service_wa1.replace("-", ""));
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(mContext, "Nomer CS1 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                                    openWA(cfg_customer_service_wa1);
                                }
                            });
                            // Visibility is recomputed so the server can hide a row by sending an
                            // empty number or reveal one that was hidden.
                            if (!TextUtils.isEmpty(cfg_customer_service_wa1)) {
                                txtCS1.setVisibility(View.VISIBLE);
                            } else {
                                txtCS1.setVisibility(View.GONE);
                            }

                            txtCS2.setText("WA : " + cfg_customer_service_wa2);
                            txtCS2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipData clip = ClipData.newPlainText("CS2", cfg_customer_service_wa2.replace("-", ""));
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(mContext, "Nomer CS2 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                                    openWA(cfg_customer_service_wa2);
                                }
                            });
                            if (!TextUtils.isEmpty(cfg_customer_service_wa2)) {
                                txtCS2.setVisibility(View.VISIBLE);
                            } else {
                                txtCS2.setVisibility(View.GONE);
                            }

                            txtCS3.setText("WA : " + cfg_customer_service_wa3);
                            txtCS3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipData clip = ClipData.newPlainText("CS3", cfg_customer_service_wa3.replace("-", ""));
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(mContext, "Nomer CS3 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                                    openWA(cfg_customer_service_wa3);
                                }
                            });
                            if (!TextUtils.isEmpty(cfg_customer_service_wa3)) {
                                txtCS3.setVisibility(View.VISIBLE);
                            } else {
                                txtCS3.setVisibility(View.GONE);
                            }

                            txtCS4.setText("WA : " + cfg_customer_service_wa4);
                            txtCS4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipData clip = ClipData.newPlainText("CS4", cfg_customer_service_wa4.replace("-", ""));
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(mContext, "Nomer CS4 telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();

                                    openWA(cfg_customer_service_wa4);
                                }
                            });
                            if (!TextUtils.isEmpty(cfg_customer_service_wa4)) {
                                txtCS4.setVisibility(View.VISIBLE);
                            } else {
                                txtCS4.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Runs whatever the status was, so the server's message is shown after both
                    // success and non-success replies; a missing "message" key skips the toast via
                    // the outer catch.
                    String message = jsonObj.getString("message");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                }
            }
            // On a network or HTTP failure nothing changes, so the dialog keeps showing the cached
            // or default numbers with no notice.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Opens a chat with the given number: WhatsApp when its package is installed, otherwise the
     * SMS composer. Dashes are stripped first, so "0812-3456-7890" becomes "081234567890".
     */
    private void openWA(String cfg_customer_service_wa) {
        String number = cfg_customer_service_wa.replace("-", "");

        PackageManager packageManager = mContext.getPackageManager();
        try {
            // Called only for its side effect: it throws NameNotFoundException when the package is
            // absent, which picks the SMS branch below.
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            sendIntent.putExtra("jid", number + "@s.whatsapp.net");
            sendIntent.setPackage("com.whatsapp");
            mContext.startActivity(sendIntent);
        } catch (PackageManager.NameNotFoundException e) {
            // WhatsApp not installed, fall back to SMS
            Intent intentWA = new Intent(Intent.ACTION_VIEW);
            // The SMS composer is reached by this MIME type with the number in the "address"
            // extra, and no message text is prefilled.
            intentWA.setType("vnd.android-dir/mms-sms");
            intentWA.putExtra("address", number);
            mContext.startActivity(intentWA);
        }
    }
}
