/*
 * Shows a deposit's detail dialog: the amount and up to four bank transfer accounts, each copied
 * to the clipboard on tap, plus a help button and a confirm button. Account settings are first
 * read from AppSettings over built-in defaults in the constructor. cfgGet then refreshes them from
 * the server while the dialog is open, rewrites the cache and updates the views. Confirming posts
 * the deposit's transformed uxid; a "success" reply replaces mDps with the server's record, passes
 * it to OnView.onConfirm and dismisses the dialog. The onCheck flag, shared by the click and
 * response handlers, keeps a second confirmation from being sent while one is pending.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.ChatActivity;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Dps;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.Dfin;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state for the dialog most recently opened: open replaces mDps, and onBuildDone reassigns
 * the four account TextViews, so one instance serves one visible dialog at a time.
 */
public class DpsDetailViewForm
{
    /**
     * Used for settings, assets, clipboard, toasts, building the dialog and starting the chat
     * screen; the chat intent sets no new-task flag, so this is expected to be an Activity
     * context.
     */
    Context mContext;

    // prevents sending the confirmation twice while a request is running
    boolean onCheck = false;

    /**
     * Callback given to open; onConfirm receives the Dps parsed from the server's dps_info, and it
     * runs before the dialog is dismissed.
     */
    public interface OnView
    {
        void onConfirm(Dps dps);
    }

    /**
     * Replaced by open and again by a successful confirmation; click listeners read it when
     * tapped, not when they were registered.
     */
    Dps mDps = new Dps();

    /**
     * Assigned only inside onBuildDone; cfgGet's response handler writes into them, which works
     * because cfgGet is started after all four lookups.
     */
    TextView txtBankBca;
    TextView txtBankBri;
    TextView txtBankBni;
    TextView txtBankMandiri;
    /**
     * Each account has a number, an owner and an enable flag; only the exact string "1" shows the
     * row, and any other value such as "0" or "" hides it. These literals apply only when neither
     * the settings cache nor the server supplies a value.
     */
    String cfg_rekening_bca_number = "123-456-7890";
    String cfg_rekening_bca_owner = "BUDI SANTOSO";
    String cfg_rekening_bca_enable = "1";
    String cfg_rekening_bri_number = "1234-0101-0000-111";
    String cfg_rekening_bri_owner = "BUDI SANTOSO";
    String cfg_rekening_bri_enable = "0";
    String cfg_rekening_bni_number = "098-765-4321";
    String cfg_rekening_bni_owner = "BUDI SANTOSO";
    String cfg_rekening_bni_enable = "0";
    String cfg_rekening_mandiri_number = "1000-0000-0000-1";
    String cfg_rekening_mandiri_owner = "BUDI SANTOSO";
    String cfg_rekening_mandiri_enable = "1";
    /**
     * Key-value cache whose keys match the field names, written by cfgGet and read by the
     * constructor.
     */
    AppSettings appSettings;
    /**
     * The literal "false" is a sentinel meaning no chat info: the help button then opens
     * CustomerServiceViewForm; any other value is treated as JSON holding otl_uxid.
     */
    String otl_info_str = "false";
    /**
     * Shown when the confirm request starts and hidden in both onSuccess and onFailure.
     */
    Loading loading;

    public DpsDetailViewForm(Context context)
    {
        mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);

        // Each read passes the current field as the fallback, so a key never saved keeps the
        // built-in default; after cfgGet has run once, the saved server values win on the next
        // construction.
        cfg_rekening_bca_number = appSettings.getString("cfg_rekening_bca_number", cfg_rekening_bca_number);
        cfg_rekening_bca_owner = appSettings.getString("cfg_rekening_bca_owner", cfg_rekening_bca_owner);
        cfg_rekening_bca_enable = appSettings.getString("cfg_rekening_bca_enable", cfg_rekening_bca_enable);
        cfg_rekening_bri_number = appSettings.getString("cfg_rekening_bri_number", cfg_rekening_bri_number);
        cfg_rekening_bri_owner = appSettings.getString("cfg_rekening_bri_owner", cfg_rekening_bri_owner);
        cfg_rekening_bri_enable = appSettings.getString("cfg_rekening_bri_enable", cfg_rekening_bri_enable);
        cfg_rekening_bni_number = appSettings.getString("cfg_rekening_bni_number", cfg_rekening_bni_number);
        cfg_rekening_bni_owner = appSettings.getString("cfg_rekening_bni_owner", cfg_rekening_bni_owner);
        cfg_rekening_bni_enable = appSettings.getString("cfg_rekening_bni_enable", cfg_rekening_bni_enable);
        cfg_rekening_mandiri_number = appSettings.getString("cfg_rekening_mandiri_number", cfg_rekening_mandiri_number);
        cfg_rekening_mandiri_owner = appSettings.getString("cfg_rekening_mandiri_owner", cfg_rekening_mandiri_owner);
        cfg_rekening_mandiri_enable = appSettings.getString("cfg_rekening_mandiri_enable", cfg_rekening_mandiri_enable);

        // Read once here; unlike the account settings, nothing in this class refreshes it while
        // the dialog is open.
        otl_info_str = appSettings.getString("otl_info", otl_info_str);
    }

    /**
     * Stores the deposit first because the listeners created in onBuildDone read mDps later; all
     * view setup happens in onBuildDone after the builder inflates the layout.
     */
    public void open(Dps dps, final OnView onView)
    {
        mDps = dps;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog)
            {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The font is loaded from assets each time the dialog is built and applied only to
                // the amount.
                Typeface font = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                TextView txtAmount = (TextView) dialog.findViewById(R.id.txtAmount);
                txtAmount.setTypeface(font);
                txtAmount.setText(StringFunc.toRupiah(mDps.getAmount()));
                // Copies StringFunc.toStr of the amount rather than the displayed toRupiah text,
                // so the clipboard gets the plain value.
                txtAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("DEPOSIT", StringFunc.toStr(mDps.getAmount())));
                        Toast.makeText(mContext, "Nilai deposit telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });

                txtBankBca = (TextView) dialog.findViewById(R.id.txtBankBca);
                // Row text has the form "<bank> : <number> a.n <owner>".
                txtBankBca.setText("BCA : " + cfg_rekening_bca_number + " a.n " + cfg_rekening_bca_owner);
                txtBankBca.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Hyphens are stripped before copying, so a number shown as "12-34-56" is
                        // copied as "123456"; the field is read at tap time, so a refresh by
                        // cfgGet is picked up.
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BCA", cfg_rekening_bca_number.replace("-", "")));
                        Toast.makeText(mContext, "Nomer rekening BCA telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });
                // Visibility is decided from the cached or default flag now, and cfgGet may change
                // it once the server replies.
                if(cfg_rekening_bca_enable.equals("1")) {
                    txtBankBca.setVisibility(View.VISIBLE);
                }
                else {
                    txtBankBca.setVisibility(View.GONE);
                }

                txtBankBri = (TextView) dialog.findViewById(R.id.txtBankBri);
                txtBankBri.setText("BRI : " + cfg_rekening_bri_number + " a.n " + cfg_rekening_bri_owner);
                txtBankBri.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BRI", cfg_rekening_bri_number.replace("-", "")));
                        Toast.makeText(mContext, "Nomer rekening BRI telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });
                if(cfg_rekening_bri_enable.equals("1")) {
                    txtBankBri.setVisibility(View.VISIBLE);
                }
                else {
                    txtBankBri.setVisibility(View.GONE);
                }

                txtBankBni = (TextView) dialog.findViewById(R.id.txtBankBni);
                txtBankBni.setText("BNI : " + cfg_rekening_bni_number + " a.n " + cfg_rekening_bni_owner);
                txtBankBni.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BNI", cfg_rekening_bni_number.replace("-", "")));
                        Toast.makeText(mContext, "Nomer rekening BNI telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });
                if(cfg_rekening_bni_enable.equals("1")) {
                    txtBankBni.setVisibility(View.VISIBLE);
                }
                else {
                    txtBankBni.setVisibility(View.GONE);
                }

                txtBankMandiri = (TextView) dialog.findViewById(R.id.txtBankMandiri);
                txtBankMandiri.setText("MANDIRI : " + cfg_rekening_mandiri_number + " a.n " + cfg_rekening_mandiri_owner);
                txtBankMandiri.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("MANDIRI", cfg_rekening_mandiri_number.replace("-", "")));
                        Toast.makeText(mContext, "Nomer rekening MANDIRI telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                    }
                });
                if(cfg_rekening_mandiri_enable.equals("1")) {
                    txtBankMandiri.setVisibility(View.VISIBLE);
                }
                else {
                    txtBankMandiri.setVisibility(View.GONE);
                }

                // Asynchronous: the dialog appears with cached values first, and the response
                // handler later overwrites the fields, the cache and these four views.
                cfgGet();

                Button buttonTanya = (Button) dialog.findViewById(R.id.buttonTanya);
                buttonTanya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exact comparison with the sentinel; any other string, even malformed
                        // JSON, takes the chat branch, where getOtlUxid falls back to a generated
                        // id.
                        if(otl_info_str.equals("false")) {
                            CustomerServiceViewForm customerServiceViewForm = new CustomerServiceViewForm(mContext);
                            customerServiceViewForm.open();
                        }
                        else {
                            String room_uxid = getOtlUxid(otl_info_str);
                            // Opens ChatActivity with the room id and a fixed recipient "ADMIN",
                            // without a transition animation.
                            Intent intent = new Intent(mContext, ChatActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("room_uxid", room_uxid);
                            intent.putExtra("to", "ADMIN");
                            mContext.startActivity(intent);
                        }

                    }
                });
                Button buttonConfirm = (Button) dialog.findViewById(R.id.buttonConfirm);
                buttonConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at tap time so a re-tap after a successful confirmation uses the
                        // server's replacement record.
                        String dps_uxid = mDps.getUxid();

                        Dfin dfin = new Dfin();
                        try {
                            // An empty or null uxid is posted as is; if dfin.encrypt or bytesToHex
                            // throws, the exception is swallowed and the untransformed uxid is
                            // posted.
                            if(!TextUtils.isEmpty(dps_uxid)) {
                                dps_uxid = Dfin.bytesToHex(dfin.encrypt(dps_uxid));
                            }
                        }
                        catch (Exception e) {
                        }

                        // The guard comes after the transform, so a tap during a pending request
                        // does the transform work and then returns without posting. Only onSuccess
                        // and onFailure clear the flag; onRetry leaves it set.
                        if(onCheck) {
                            return;
                        }
                        onCheck = true;

                        AsyncHttpClient client = new AsyncHttpClient();

                        // Cookies saved in the app's persistent store are attached to this request
                        // and any the response sets are stored there.
                        final PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);

                        RequestParams params = new RequestParams();
                        params.put("dps_uxid", dps_uxid);

                        client.post("https://api.example/outlet/dps/dps_confirm/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Cleared and the loader hidden before parsing, so a malformed
                                // body still lets the user try again.
                                onCheck = false;
                                loading.hide();
                                String response = new String(responseBody);
                                boolean confirmed = false;
                                // Nested catches: the inner one swallows a missing status or
                                // dps_info so the message toast can still show; the outer one
                                // handles an unparsable body or a missing message.
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    try {
                                        if(obj.getString("status").equals("success")) {
                                            String dps_info = obj.getString("dps_info");
                                            Dps dps = new Dps(dps_info);
                                            // Order matters: mDps is replaced, the caller is
                                            // notified, the dialog is dismissed, and only then is
                                            // confirmed set.
                                            mDps = dps;

                                            onView.onConfirm(mDps);

                                            dialog.dismiss();
                                            // Set last so the failure toast in the outer catch is
                                            // suppressed only when the whole success path
                                            // completed.
                                            confirmed = true;
                                        }
                                    } catch (JSONException e) {
                                    }
                                    // If the body has no message key, the outer catch shows the
                                    // failure toast unless the confirmation already succeeded.
                                    String message = obj.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    // Example: a body of {"status":"success","dps_info":...} with
                                    // no message confirms and shows no toast, while a body that is
                                    // not JSON shows the connection-failure toast.
                                    if(!confirmed) {
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                onCheck = false;
                                loading.hide();
                                // Covers non-2xx statuses and network errors alike; the dialog
                                // stays open and the guard is cleared for a retry.
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // called when request is retried
                            }
                        });
                    }
                });
            }
        };

        // The layout must contain every id looked up in onBuildDone; the builder calls onBuildDone
        // during build, before show.
        builder.contentView(R.layout.otl_frm_dps_detail_view_form);
        Dialog aDialog = builder.build(mContext);
        aDialog.show();
    }

    /**
     * Fetches the account settings with an empty POST; it returns nothing and reports success only
     * through the fields, the cache and the views.
     */
    private void cfgGet()
    {
        AsyncHttpClient client = new AsyncHttpClient();

        final PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();

        client.post("https://api.example/outlet/cfg/cfg_rekening_get/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(response);
                    try {
                        // Fields are assigned one by one, so if a key is missing the inner catch
                        // stops midway: earlier fields keep the new values while later fields,
                        // every cache write and every view update are skipped. For example, a
                        // reply without cfg_rekening_bni_owner updates the first seven fields and
                        // nothing else.
                        if(obj.getString("status").equals("success")) {

                            cfg_rekening_bca_number = obj.getString("cfg_rekening_bca_number");
                            cfg_rekening_bca_owner = obj.getString("cfg_rekening_bca_owner");
                            cfg_rekening_bca_enable = obj.getString("cfg_rekening_bca_enable");
                            cfg_rekening_bri_number = obj.getString("cfg_rekening_bri_number");
                            cfg_rekening_bri_owner = obj.getString("cfg_rekening_bri_owner");
                            cfg_rekening_bri_enable = obj.getString("cfg_rekening_bri_enable");
                            cfg_rekening_bni_number = obj.getString("cfg_rekening_bni_number");
                            cfg_rekening_bni_owner = obj.getString("cfg_rekening_bni_owner");
                            cfg_rekening_bni_enable = obj.getString("cfg_rekening_bni_enable");
                            cfg_rekening_mandiri_number = obj.getString("cfg_rekening_mandiri_number");
                            cfg_rekening_mandiri_owner = obj.getString("cfg_rekening_mandiri_owner");
                            cfg_rekening_mandiri_enable = obj.getString("cfg_rekening_mandiri_enable");

                            // Saved under the same keys the constructor reads, so the next dialog
                            // starts from these values even if its own refresh fails.
                            appSettings.saveString("cfg_rekening_bca_number", cfg_rekening_bca_number);
                            appSettings.saveString("cfg_rekening_bca_owner", cfg_rekening_bca_owner);
                            appSettings.saveString("cfg_rekening_bca_enable", cfg_rekening_bca_enable);
                            appSettings.saveString("cfg_rekening_bri_number", cfg_rekening_bri_number);
                            appSettings.saveString("cfg_rekening_bri_owner", cfg_rekening_bri_owner);
                            appSettings.saveString("cfg_rekening_bri_enable", cfg_rekening_bri_enable);
                            appSettings.saveString("cfg_rekening_bni_number", cfg_rekening_bni_number);
                            appSettings.saveString("cfg_rekening_bni_owner", cfg_rekening_bni_owner);
                            appSettings.saveString("cfg_rekening_bni_enable", cfg_rekening_bni_enable);
                            appSettings.saveString("cfg_rekening_mandiri_number", cfg_rekening_mandiri_number);
                            appSettings.saveString("cfg_rekening_mandiri_owner", cfg_rekening_mandiri_owner);
                            appSettings.saveString("cfg_rekening_mandiri_enable", cfg_rekening_mandiri_enable);

                            // Rows are refreshed in place; the new listeners read the same fields
                            // at tap time as the ones set in onBuildDone.
                            txtBankBca.setText("BCA : " + cfg_rekening_bca_number + " a.n " + cfg_rekening_bca_owner);
                            txtBankBca.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BCA", cfg_rekening_bca_number.replace("-", "")));
                                    Toast.makeText(mContext, "Nomer rekening BCA telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // A row hidden in onBuildDone can become visible here if the server
                            // enables it, and the reverse.
                            if(cfg_rekening_bca_enable.equals("1")) {
                                txtBankBca.setVisibility(View.VISIBLE);
                            }
                            else {
                                txtBankBca.setVisibility(View.GONE);
                            }

                            txtBankBri.setText("BRI : " + cfg_rekening_bri_number + " a.n " + cfg_rekening_bri_owner);
                            txtBankBri.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BRI", cfg_rekening_bri_number.replace("-", "")));
                                    Toast.makeText(mContext, "Nomer rekening BRI telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                                }
                            });
                            if(cfg_rekening_bri_enable.equals("1")) {
                                txtBankBri.setVisibility(View.VISIBLE);
                            }
                            else {
                                txtBankBri.setVisibility(View.GONE);
                            }

                            txtBankBni.setText("BNI : " + cfg_rekening_bni_number + " a.n " + cfg_rekening_bni_owner);
                            txtBankBni.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BNI", cfg_rekening_bni_number.replace("-", "")));
                                    Toast.makeText(mContext, "Nomer rekening BNI telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                                }
                            });
                            if(cfg_rekening_bni_enable.equals("1")) {
                                txtBankBni.setVisibility(View.VISIBLE);
                            }
                            else {
                                txtBankBni.setVisibility(View.GONE);
                            }

                            txtBankMandiri.setText("MANDIRI : " + cfg_rekening_mandiri_number + " a.n " + cfg_rekening_mandiri_owner);
                            txtBankMandiri.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("MANDIRI", cfg_rekening_mandiri_number.replace("-", "")));
                                    Toast.makeText(mContext, "Nomer rekening MANDIRI telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
                                }
                            });
                            if(cfg_rekening_mandiri_enable.equals("1")) {
                                txtBankMandiri.setVisibility(View.VISIBLE);
                            }
                            else {
                                txtBankMandiri.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Shown whenever the reply carries a message, whatever the status; a missing
                    // message or an unparsable body is silently ignored.
                    String message = obj.getString("message");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                }
            }

            // A failed refresh is silent, and the dialog keeps the cached or default account
            // details.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Returns the otl_uxid from the given JSON, e.g. {"otl_uxid":"R1"} yields "R1"; input that
     * isn't a JSON object or lacks that key yields the generated id.
     */
    private String getOtlUxid(String otl_info_str)
    {
        // Generated before parsing so the fallback exists whatever fails; each call yields a new
        // id, so repeated fallbacks need not open the same chat room.
        String room_uxid = StringFunc.generateId("OTL_UX");

        try {
            JSONObject obj = new JSONObject(otl_info_str);
            room_uxid = obj.getString("otl_uxid");
        } catch (JSONException e) {
        }

        return room_uxid;
    }
}
