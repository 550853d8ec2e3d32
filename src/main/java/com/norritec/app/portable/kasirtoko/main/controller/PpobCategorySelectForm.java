/*
 * Shows a full-screen dialog for picking one category string from a list fetched from a server,
 * either the full list or matches for the typed search text, with the next page fetched when the
 * list is scrolled down. The four fetch methods share one adapter, the searchText field and the
 * onLoad/onSearch flags. The flags are set when a request starts and cleared when it ends, and the
 * search box and scroll handlers check them so each mode has at most one of those requests running
 * at a time. The full-list first page first shows the JSON cached in AppSettings, then replaces it
 * with the server reply and stores that reply as the new cache. Tapping an item hands its string
 * to OnSelect.onClick, and cancelling calls onAll; both then dismiss the dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.PpobCategorySelectAdapter;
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

public class PpobCategorySelectForm {
    Context mContext;
    /**
     * True from the start of a full-list request (first or later page) until its reply or failure
     * arrives.
     */
    boolean onLoad = false;
    /**
     * Search counterpart of onLoad, covering both first-page and later-page search requests.
     */
    boolean onSearch = false;
    /**
     * Bound in onBuildDone, so every fetch method needs open to have run first.
     */
    ProgressView progressView;
    PpobCategorySelectAdapter ppobCategorySelectAdapter;
    /**
     * Trimmed text of the search box; an empty value means full-list mode, and any other value
     * means search mode.
     */
    String searchText = "";
    AppSettings appSettings;

    public PpobCategorySelectForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * All views are looked up and wired inside onBuildDone, which ends by loading the first page;
     * onSelect is called on item tap and on cancel, so it must not be null.
     */
    public void open(final OnSelect onSelect) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The IME search key forces a fresh first page in the current mode. The
                        // flag is cleared first, but the called method does not check it, so a
                        // request is sent even while another one is pending.
                        if(actionId == EditorInfo.IME_ACTION_SEARCH){
                            if(!TextUtils.isEmpty(searchText)){
                                onSearch = false;
                                ppobCategorySearch();
                            } else {
                                onLoad = false;
                                ppobCategoryLoad();
                            }
                            // Returning true consumes the search action; other editor actions fall
                            // through to default handling.
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Because of trim, text made only of spaces counts as empty and switches
                        // to full-list mode.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // While a search request is pending, search edits only update searchText;
                        // when it ends, its callback sends the newest text if it differs from the
                        // text it used. Clearing the box always falls back to the full list.
                        if(!TextUtils.isEmpty(searchText)){
                            if(!onSearch){
                                ppobCategorySearch();
                            }
                        } else {
                            ppobCategoryLoad();
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Reaching the bottom asks for the next page of whichever mode is active. The flag
                // check keeps a page request from starting while another request in that mode is
                // running.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        if(!TextUtils.isEmpty(searchText)){
                            if(!onSearch){
                                ppobCategorySearchOlder();
                            }
                        } else {
                            if (!onLoad) {
                                ppobCategoryLoadOlder();
                            }
                        }
                    }

                    @Override
                    public void onUpScrolling() {
                    }
                });
                // The adapter starts empty and is the single list that every fetch clears or
                // appends to.
                ppobCategorySelectAdapter = new PpobCategorySelectAdapter(
                        mContext,
                        R.layout.otl_a_ppob_category_select_adapter,
                        new LinkedList<String>());
                listView.setAdapter(ppobCategorySelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped string goes to the caller before the dialog closes.
                        String sel = ppobCategorySelectAdapter.getItem(position);
                        onSelect.onClick(sel);
                        dialog.dismiss();
                    }
                });

                // Back or an outside tap reports through onAll rather than onClick; nothing in
                // this class calls onClose.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        onSelect.onAll();
                        dialog.dismiss();
                    }
                });

                // Initial fill, run once the views and adapter exist.
                ppobCategoryLoad();
            }
        };
        // The layout must provide progressView, edtSearch and listView, or the casts in
        // onBuildDone fail on null.
        builder.contentView(R.layout.otl_frm_ppob_category_select_form);
        builder.build(mContext).show();
    }

    /**
     * Called after a search callback clears onSearch. Searches the current text if it differs from
     * the text that request used.
     */
    private void sendIfChanged(String sent){
        // Example: a search sent for "ab" ends while the box holds "abc", so "abc" is searched
        // next. If the box was emptied instead, no search is sent, because the text watcher has
        // already called ppobCategoryLoad.
        if(!TextUtils.isEmpty(searchText) && !sent.equals(searchText)){
            ppobCategorySearch();
        }
    }

    /**
     * Loads the first page of the full list. Cached entries are added only if the adapter lacks
     * them, so calling this repeatedly does not duplicate rows, and a cache that fails to parse is
     * ignored.
     */
    private void ppobCategoryLoad(){
        // Show the cached list first, then refresh it from the server
        String data_list = appSettings.getString("ppob_category_list", "");
        if(!TextUtils.isEmpty(data_list)){
            try {
                JSONObject result_json = new JSONObject(data_list);
                // getString coerces the value to text, so this works whether the server sends an
                // array or a string holding array text; JSONArray then parses it.
                final String categorys = result_json.getString("categorys");

                final JSONArray categorys_json = new JSONArray(categorys);
                int length = categorys_json.length();
                if (length > 0) {
                    for(int i = 0; i < length; i++){
                        String category = categorys_json.getString(i);
                        if(!ppobCategorySelectAdapter.exists(category)){
                            ppobCategorySelectAdapter.add(category);
                        }
                    }
                }
            } catch (JSONException e) {}
        }

        // Each request builds its own client, and the persistent cookie store sends cookies saved
        // by earlier requests along with this one.
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams rp = new RequestParams();
        // A last_count of 0 marks the first page; the Older variants send the current item count
        // in its place.
        rp.put("last_count", 0);
        client.post(
                "https://api.example/outlet/ppob/ppob_category_list/",
                rp,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        onLoad = true;
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        onLoad = false;

                        // A full-list reply is not shown while the box holds search text.
                        if(!TextUtils.isEmpty(searchText)){
                            progressView.setVisibility(View.GONE);
                            return;
                        }

                        // The list is cleared before refilling, so cached entries missing from the
                        // new reply disappear.
                        ppobCategorySelectAdapter.clear();

                        progressView.setVisibility(View.GONE);
                        String result = new String(response);
                        try {
                            JSONObject result_json = new JSONObject(result);
                            String categorys = result_json.getString("categorys");

                            JSONArray categorys_json = new JSONArray(categorys);
                            int length = categorys_json.length();
                            if (length > 0) {
                                for(int i = 0; i < length; i++){
                                    String category = categorys_json.getString(i);
                                    if(!ppobCategorySelectAdapter.exists(category)){
                                        ppobCategorySelectAdapter.add(category);
                                    }
                                }
                            }

                            // The cache is written only after the whole reply parses. A reply that
                            // fails to parse leaves the list cleared or partly filled and the old
                            // cache in place.
                            appSettings.saveString("ppob_category_list", result);
                        } catch (JSONException e) {}
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // On failure the cached entries added earlier stay on screen.
                        onLoad = false;

                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo) {}
                });
    }

    /**
     * Sends the first page of matches for the current text. That text is kept in search so the
     * callbacks can compare it with later edits.
     */
    private void ppobCategorySearch(){
        final String search = searchText;
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams rp = new RequestParams();
        rp.put("last_count", 0);
        rp.put("search", searchText);
        client.post(
                "https://api.example/outlet/ppob/ppob_category_search/",
                rp,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        onSearch = true;
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        onSearch = false;
                        // Any newer search is sent before this reply is drawn, so the older
                        // matches show until the newer reply arrives and replaces them.
                        sendIfChanged(search);

                        // Matches are not shown once the box has been cleared.
                        if(TextUtils.isEmpty(searchText)){
                            progressView.setVisibility(View.GONE);
                            return;
                        }

                        // Search results replace whatever the list held, whether full-list rows or
                        // an earlier search.
                        ppobCategorySelectAdapter.clear();

                        progressView.setVisibility(View.GONE);
                        String result = new String(response);
                        try {
                            JSONObject result_json = new JSONObject(result);
                            String categorys = result_json.getString("categorys");

                            JSONArray categorys_json = new JSONArray(categorys);
                            int length = categorys_json.length();
                            if (length > 0) {
                                for(int i = 0; i < length; i++){
                                    String category = categorys_json.getString(i);
                                    if(!ppobCategorySelectAdapter.exists(category)){
                                        ppobCategorySelectAdapter.add(category);
                                    }
                                }
                            }
                        } catch (JSONException e) {}
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        onSearch = false;
                        // A failed search still sends the newer text, so edits made during a
                        // failed request are not lost.
                        sendIfChanged(search);

                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo) {}
                });
    }

    /**
     * Fetches the next full-list page, using the number of rows shown as the offset. For example,
     * with 20 rows shown, last_count is 20.
     */
    private void ppobCategoryLoadOlder(){
        int last_count = ppobCategorySelectAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams rp = new RequestParams();
        // Rows are appended without clearing, and the exists check drops any string already
        // listed.
        rp.put("last_count", last_count);
        client.post(
                "https://api.example/outlet/ppob/ppob_category_list/",
                rp,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        onLoad = true;
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Unlike the first-page handler, this one neither checks searchText nor
                        // writes the cache, so a late reply is appended even after a search has
                        // started.
                        onLoad = false;

                        progressView.setVisibility(View.GONE);
                        String result = new String(response);
                        try {
                            JSONObject result_json = new JSONObject(result);
                            String categorys = result_json.getString("categorys");

                            JSONArray categorys_json = new JSONArray(categorys);
                            int length = categorys_json.length();
                            if (length > 0) {
                                for(int i = 0; i < length; i++){
                                    String category = categorys_json.getString(i);
                                    if(!ppobCategorySelectAdapter.exists(category)){
                                        ppobCategorySelectAdapter.add(category);
                                    }
                                }
                            }
                        } catch (JSONException e) {}
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        onLoad = false;

                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo) {}
                });
    }

    /**
     * Next page of search matches, using the row count as offset and the text current at send
     * time.
     */
    private void ppobCategorySearchOlder(){
        final String search = searchText;
        int last_count = ppobCategorySelectAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams rp = new RequestParams();
        rp.put("last_count", last_count);
        rp.put("search", searchText);
        client.post(
                "https://api.example/outlet/ppob/ppob_category_search/",
                rp,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        onSearch = true;
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        onSearch = false;
                        // A changed search text triggers a fresh first-page search, which clears
                        // these appended rows when it returns.
                        sendIfChanged(search);

                        progressView.setVisibility(View.GONE);
                        String result = new String(response);
                        try {
                            JSONObject result_json = new JSONObject(result);
                            String categorys = result_json.getString("categorys");

                            JSONArray categorys_json = new JSONArray(categorys);
                            int length = categorys_json.length();
                            if (length > 0) {
                                for(int i = 0; i < length; i++){
                                    String category = categorys_json.getString(i);
                                    if(!ppobCategorySelectAdapter.exists(category)){
                                        ppobCategorySelectAdapter.add(category);
                                    }
                                }
                            }
                        } catch (JSONException e) {}
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        onSearch = false;
                        sendIfChanged(search);

                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo) {}
                });
    }

    /**
     * Callback for the picker: onClick receives the chosen string and onAll is called on cancel.
     */
    public interface OnSelect {
        public void onClose();
        public void onClick(String category);
        public void onAll();
    }
}
