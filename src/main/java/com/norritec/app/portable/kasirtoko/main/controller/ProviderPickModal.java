/*
 * Shows a full-screen dialog for picking a provider name from a list fetched over HTTP, with a
 * search box that filters it on the server. select() builds the dialog, shows any list cached in
 * AppSettings under "provider_list", then requests the full list. Typed text starts
 * providerSearch, or providerLoad when the text is empty. The fields searchText, onSearch and
 * providerSelectAdapter are shared by the dialog listeners and the HTTP callbacks. A finished
 * request clears onSearch and calls sendIfChanged, which sends a new request when the input has
 * changed in the meantime. Tapping an item reports it through OnSelect.onClick, and cancelling the
 * dialog reports onAll.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ProviderSelectAdapter;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderPickModal
{
    Context mContext;
    /**
     * Assigned in onBuildDone. The HTTP callbacks show and hide it, so requests must only start
     * after select() has built the dialog.
     */
    ProgressView progressView;
    AppSettings appSettings;

    /**
     * Latest trimmed text in the search box. Empty means the full list is loaded instead of a
     * search.
     */
    String searchText = "";
    /**
     * True while a request started by typing or by sendIfChanged is in flight. The response
     * callbacks reset it.
     */
    boolean onSearch = false;

    /**
     * Recreated on each select() call. The load and search callbacks fill whichever adapter was
     * assigned last.
     */
    ProviderSelectAdapter providerSelectAdapter;

    public interface OnSelect{
        void onClick(String provider);
        void onClose();
        void onAll();
    }

    public ProviderPickModal(Context context){
        this.mContext = context;
        this.appSettings = new AppSettings(this.mContext);
    }

    public void select(final OnSelect onSelect){

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView)dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // The keyboard's search key sends a request at once, without checking or setting
                // onSearch. It returns true so the action is consumed, and any other action falls
                // through.
                edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (!TextUtils.isEmpty(searchText)) providerSearch(searchText);
                            else providerLoad();
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Trimmed, so text of only spaces counts as empty and leads to
                        // providerLoad rather than a search.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Allows one request at a time: while one is in flight, later keystrokes
                        // only update searchText. The response callbacks clear the flag and send
                        // the newest text if it differs from the text that request used.
                        if (!onSearch) {
                            onSearch = true;
                            if (!TextUtils.isEmpty(searchText)) providerSearch(searchText);
                            else providerLoad();
                        }
                    }
                });

                ListView listView = (ListView)dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {

                    }
                });

                // Starts empty. Entries come only from providerLoad and providerSearch.
                providerSelectAdapter = new ProviderSelectAdapter(mContext, R.layout.otl_a_provider_select_adapter, new LinkedList<String>());

                listView.setAdapter(providerSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String provider = providerSelectAdapter.getItem(position);
                        onSelect.onClick(provider);
                        dialog.dismiss();
                    }
                });

                // Cancelling, as opposed to picking an item, reports onAll, so the caller is told
                // that no single provider was chosen.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onSelect.onAll();
                        dialog.dismiss();
                    }
                });

                // Fills the list as soon as the dialog is built, before anything is typed.
                providerLoad();

            }
        };
        builder.contentView(R.layout.otl_mdl_provider_pick_modal);
        builder.build(mContext).show();

    }

    /**
     * Called after a callback clears onSearch. Sends the current text if it differs from the text
     * that request used.
     */
    private void sendIfChanged(String sent){
        // sent is the text the finished request used. Example: a search for "ab" returns after the
        // user typed "abc", so "abc" differs and a search for "abc" is sent. If the box was
        // cleared, providerLoad runs instead. A finished providerLoad passes "", so any non-empty
        // text starts a search.
        if (!sent.equals(searchText)) {
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) providerSearch(searchText);
            else providerLoad();
        }
    }

    private void providerLoad(){

        // The cached response is shown first so that the list appears before the network replies.
        // It must be a JSON object whose "providers" value is an array of strings. A malformed
        // cache is skipped silently, and exists() stops a name from being added twice.
        String string = appSettings.getString("provider_list", "");
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);
                String userArrays = jsonObject.getString("providers");
                JSONArray jsonArray = new JSONArray(userArrays);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String provider = jsonArray.getString(i);
                        if (!providerSelectAdapter.exists(provider)) {
                            providerSelectAdapter.add(provider);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }

        AsyncHttpClient requestHttp = new AsyncHttpClient();

        // Gives each new client the same saved cookies, so a session set by earlier requests goes
        // with this one.
        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        requestHttp.setCookieStore(cookieStore);

        RequestParams params = new RequestParams();

        // Always asks from the start of the list. last_count is sent as 0 and not advanced
        // anywhere here.
        params.put("last_count", 0);

        String url = "https://shop-api.example/outlet/vcr/vcr_provider_list/";

        requestHttp.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The flag is cleared before sendIfChanged so that a follow-up request can set it
                // again.
                onSearch = false;
                sendIfChanged("");
                // Text typed since this request was sent is served by a search, so this list is
                // not shown.
                if (!TextUtils.isEmpty(searchText)) {
                    progressView.setVisibility(View.GONE);
                    return;
                }
                // Clearing drops the cached entries, so the server's list fully replaces them.
                providerSelectAdapter.clear();
                progressView.setVisibility(View.GONE);

                String data = new String(bytes);
                Log.e("ERROR", data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String providerArray = jsonObject.getString("providers");
                    JSONArray jsonArray = new JSONArray(providerArray);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String provider = jsonArray.getString(i);
                            if (!providerSelectAdapter.exists(provider)) {
                                providerSelectAdapter.add(provider);
                            }
                        }
                    }
                    // The response is cached only after it parsed, so a bad reply never overwrites
                    // a good cache and the next open starts from this list.
                    appSettings.saveString("provider_list", data);
                } catch (JSONException e) {

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure, the entries already shown, for example from the cache, stay in
                // place.
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    private void providerSearch(String search){

        AsyncHttpClient requestHttp = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        requestHttp.setCookieStore(cookieStore);

        RequestParams params = new RequestParams();
        params.put("last_count", 0);
        // Sent trimmed, because it comes from searchText.
        params.put("search", search);

        String url = "https://shop-api.example/outlet/vcr/vcr_provider_search/";
        requestHttp.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                onSearch = false;
                // A newer request may already be under way when this older result is drawn. Its
                // own response then clears and replaces these entries.
                sendIfChanged(search);
                providerSelectAdapter.clear();
                progressView.setVisibility(View.GONE);

                String data = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Same response shape as the full list, but search results are never written
                    // to the cache.
                    String providerArray = jsonObject.getString("providers");
                    JSONArray jsonArray = new JSONArray(providerArray);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String provider = jsonArray.getString(i);
                            if (!providerSelectAdapter.exists(provider)) {
                                providerSelectAdapter.add(provider);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Clearing the flag and calling sendIfChanged on failure too lets the latest text
                // still be sent after a failed request.
                onSearch = false;
                sendIfChanged(search);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }
}
