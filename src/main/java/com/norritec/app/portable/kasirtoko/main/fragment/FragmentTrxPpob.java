/*
 * Shows a list of PPOB transactions fetched from a backend, with a search box and page-by-page
 * loading as the user scrolls. onCreateView wires the search box, scroll listener and adapter,
 * then calls trxLoad, which first fills the list from a JSON response cached in AppSettings and
 * then posts for the first page and replaces the list with it. Typing or pressing search calls
 * trxSearch for non-empty trimmed text and trxLoad for empty text; reaching the end of the list
 * calls trxOlder or trxSearchOlder with the current item count as the offset. The listeners and
 * HTTP callbacks share the searchText and onSearch fields, so text typed during a pending request
 * is sent once that request ends instead of each keystroke starting its own request.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.PpobTrxRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.PpobTrxDetailViewForm;
import com.norritec.app.portable.kasirtoko.model.PpobTrx;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrxPpob extends Fragment {
    /**
     * Host activity, set in onCreate and again in onCreateView; used for the adapter, the cookie
     * stores, AppSettings and toasts.
     */
    Context mContext;
    PpobTrxRecyclerAdapter ppobTrxRecyclerAdapter;
    /**
     * Holds the raw text of the last successfully parsed first-page list response under the key
     * "ppob_trx_list", which trxLoad shows before the network answers.
     */
    AppSettings appSettings;

    ProgressView progressView;
    /**
     * Hidden as soon as any transactions are loaded; made visible only when a fresh first-page
     * list response has an empty array.
     */
    ImageView imageEmpty;

    /**
     * Trimmed text of the search box, rewritten on every text change; an empty value means the
     * unfiltered list is wanted.
     */
    String searchText = "";
    /**
     * True while a request whose callback clears it is pending; the text watcher and the search
     * paging path start nothing while it is set.
     */
    boolean onSearch = false;

    public FragmentTrxPpob() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext	= getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Joins the options menu; onCreateOptionsMenu adds no items itself and
        // onOptionsItemSelected claims every item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext	= getActivity();
        appSettings = new AppSettings(mContext);
        ((PosActivity) getActivity()).setActionBarTitle("Data Transaksi PPOB");
        View rootView = inflater.inflate(R.layout.otl_f_fragment_trx_ppob, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        imageEmpty = (ImageView) rootView.findViewById(R.id.imageEmpty);

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles only the keyboard search action and returns true to consume it; unlike
                // the text watcher, this path neither checks nor sets onSearch.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if ( !TextUtils.isEmpty(searchText) ) {
                        trxSearch(searchText);
                    } else {
                        trxLoad();
                    }
                    return true;
                }
                return false;
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // onTextChanged runs before this, so searchText already holds the trimmed new
                // text. Edits made while a request is pending only update searchText; when it
                // ends, its callback sends the latest text if it differs from the text it used.
                if (!onSearch) {
                    onSearch = true;
                    if ( !TextUtils.isEmpty(searchText) ) {
                        trxSearch(searchText);
                    } else {
                        trxLoad();
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Runs before afterTextChanged, so searchText is already current when that method
            // decides what to send.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString().trim();
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // onLoadMore receives page and item counts but ignores them; the offset is taken from the
        // adapter inside trxOlder and trxSearchOlder.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The unfiltered path has no onSearch guard, and trxOlder does not set the flag,
                // so this branch may start a request while another is pending.
                if ( TextUtils.isEmpty(searchText) ) {
                    trxOlder();
                } else {
                    // Search paging waits while onSearch is set; trxSearchOlder's callbacks clear
                    // it again.
                    if (! onSearch) {
                        onSearch = true;
                        trxSearchOlder(searchText);
                    }
                }
            }
        });

        // The adapter starts empty; every later list change goes through its clear, add and update
        // calls.
        ArrayList<PpobTrx> ppobTrxList =  new ArrayList<>();
        ppobTrxRecyclerAdapter = new PpobTrxRecyclerAdapter(mContext, ppobTrxList);
        recyclerView.setAdapter(ppobTrxRecyclerAdapter);
        ppobTrxRecyclerAdapter.setOnItemClickListener(new PpobTrxRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(PpobTrx transaction) {
                // Tapping a row opens a detail form for that transaction.
                new PpobTrxDetailViewForm(mContext).open(transaction);
            }
        });

        // Set before the first load so the text watcher and search paging wait until trxLoad's
        // callback clears the flag.
        onSearch = true;
        trxLoad();

        return rootView;
    }

    /**
     * Called after a callback clears onSearch. Sends the current text if it differs from the text
     * that request used.
     */
    private void sendIfChanged(String sent) {
        // Example: a search for "a" is pending while the user types "ab", so searchText is "ab";
        // the callback passes "a", the strings differ, and trxSearch("ab") is sent. If the box was
        // cleared instead, searchText is empty and trxLoad runs.
        if ( !sent.equals(searchText) ) {
            onSearch = true;
            if ( !TextUtils.isEmpty(searchText) ) {
                trxSearch(searchText);
            } else {
                trxLoad();
            }
        }
    }

    private void trxLoad() {
        // Cached rows are shown straight away so the list is not blank while the request runs; a
        // missing key gives the empty default and skips this block, and a JSONException from the
        // cache is ignored.
        String data = appSettings.getString("ppob_trx_list", "");
        if (! TextUtils.isEmpty(data)) {
            try {
                JSONObject jObj = new JSONObject(data);

                String trxs = jObj.getString("trxs");
                JSONArray jArr = new JSONArray(trxs);
                if (jArr.length() > 0) {
                    for (int i = 0; i < jArr.length(); i++) {
                        String trxObj = jArr.getString(i);
                        PpobTrx dlTrx = new PpobTrx(trxObj);
                        // Rows are matched by uxid, so a transaction already in the adapter is
                        // updated in place rather than added twice.
                        if ( ppobTrxRecyclerAdapter.exists(dlTrx.getUxid()) ) {
                            ppobTrxRecyclerAdapter.update(dlTrx);
                        } else {
                            ppobTrxRecyclerAdapter.add(dlTrx);
                        }
                    }
                    imageEmpty.setVisibility(View.GONE);
                }
            } catch (JSONException e) {}
        }

        // A new client is built for every request; the PersistentCookieStore sends along cookies
        // kept from earlier requests.
        AsyncHttpClient two = new AsyncHttpClient();
        two.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        // An offset of 0 asks for the first page; trxOlder sends the adapter's count instead.
        params.put("last_count", 0);

        two.post("https://backend.example/outlet/ppob/trx_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onRetry(int retryNo) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The flag is cleared and a changed search text is sent before this response is
                // applied, so a follow-up request may already be in flight while the list is
                // refilled below.
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);

                String str = new String(responseBody);

                try {
                    JSONObject jObj   = new JSONObject(str);

                    String trxs = jObj.getString("trxs");
                    JSONArray jArr = new JSONArray(trxs);
                    // This response replaces the list, including any rows taken from the cache,
                    // rather than merging with it.
                    ppobTrxRecyclerAdapter.clear();
                    if (jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            String trxObj = jArr.getString(i);
                            PpobTrx dlTrx = new PpobTrx(trxObj);
                            if ( ppobTrxRecyclerAdapter.exists(dlTrx.getUxid()) ) {
                                ppobTrxRecyclerAdapter.update(dlTrx);
                            } else {
                                ppobTrxRecyclerAdapter.add(dlTrx);
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    } else {
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // Reached only when every parse step above succeeded, so a malformed response
                    // never overwrites the cache.
                    appSettings.saveString("ppob_trx_list", str);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the list keeps whatever the cache supplied, and any text typed
                // meanwhile is still sent.
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void trxOlder() {
        int cnt;
        // The offset is the number of rows already shown: with 20 rows the request sends
        // last_count=20, asking for rows after them.
        cnt = ppobTrxRecyclerAdapter.getCount();

        AsyncHttpClient two = new AsyncHttpClient();
        two.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("last_count", cnt);
        two.post("https://backend.example/outlet/ppob/trx_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onRetry(int retryNo) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // If the user started searching while this page was loading, the unfiltered page
                // is dropped so it is not mixed into search results.
                if ( !TextUtils.isEmpty(searchText) ) {
                    return;
                }

                String str = new String(responseBody);

                try {
                    JSONObject jObj   = new JSONObject(str);

                    String trxs = jObj.getString("trxs");
                    JSONArray jArr = new JSONArray(trxs);
                    // Older rows are merged into the current list without clearing it; an empty
                    // array changes nothing, and the empty-state image is left alone.
                    if (jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            String trxObj = jArr.getString(i);
                            PpobTrx dlTrx = new PpobTrx(trxObj);
                            if ( ppobTrxRecyclerAdapter.exists(dlTrx.getUxid()) ) {
                                ppobTrxRecyclerAdapter.update(dlTrx);
                            } else {
                                ppobTrxRecyclerAdapter.add(dlTrx);
                            }
                        }
                    }
                } catch (JSONException e) { }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure here is silent, and onSearch is not touched because this path never set
                // it.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void trxSearch(String searchText) {
        AsyncHttpClient two = new AsyncHttpClient();
        two.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        // A new search always asks for the first page of matches.
        params.put("last_count", 0);
        params.put("search", searchText);

        two.post("https://backend.example/outlet/ppob/trx_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onRetry(int retryNo) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                // Inside this callback searchText is the method parameter, the text this request
                // sent, while sendIfChanged compares it with the field holding the box's current
                // text.
                sendIfChanged(searchText);
                progressView.setVisibility(View.GONE);

                String str = new String(responseBody);

                try {
                    JSONObject jObj   = new JSONObject(str);

                    String trxs = jObj.getString("trxs");
                    JSONArray jArr = new JSONArray(trxs);
                    // Results replace the list; an empty result leaves it empty without showing
                    // imageEmpty.
                    ppobTrxRecyclerAdapter.clear();
                    if (jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            String trxObj = jArr.getString(i);
                            PpobTrx dlTrx = new PpobTrx(trxObj);
                            if ( ppobTrxRecyclerAdapter.exists(dlTrx.getUxid()) ) {
                                ppobTrxRecyclerAdapter.update(dlTrx);
                            } else {
                                ppobTrxRecyclerAdapter.add(dlTrx);
                            }
                        }
                    }
                } catch (JSONException e) { }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                // Clearing the flag on failure too keeps the text watcher from being blocked after
                // a failed request.
                sendIfChanged(searchText);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void trxSearchOlder(String searchText) {
        int cnt;
        // Offset is the number of matching rows already shown, as in trxOlder.
        cnt = ppobTrxRecyclerAdapter.getCount();

        AsyncHttpClient two = new AsyncHttpClient();
        two.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("last_count", cnt);
        params.put("search", searchText);
        two.post("https://backend.example/outlet/ppob/trx_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onRetry(int retryNo) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                sendIfChanged(searchText);
                progressView.setVisibility(View.GONE);

                String str = new String(responseBody);

                try {
                    JSONObject jObj   = new JSONObject(str);

                    String trxs = jObj.getString("trxs");
                    JSONArray jArr = new JSONArray(trxs);
                    // Further matches are merged into the current search results without clearing
                    // them.
                    if (jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            String trxObj = jArr.getString(i);
                            PpobTrx dlTrx = new PpobTrx(trxObj);
                            if ( ppobTrxRecyclerAdapter.exists(dlTrx.getUxid()) ) {
                                ppobTrxRecyclerAdapter.update(dlTrx);
                            } else {
                                ppobTrxRecyclerAdapter.add(dlTrx);
                            }
                        }
                    }
                } catch (JSONException e) { }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                sendIfChanged(searchText);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true reports every menu item as handled here, so nothing else receives the
        // selection.
        return true;
    }
}
