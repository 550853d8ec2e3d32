/*
 * Shows a list of transactions in a RecyclerView, filled first from a cached JSON reply and then
 * from a server, with a search box and endless scrolling for more rows. First-page requests
 * (trxLoad, trxSearch) clear and refill the list. Paging requests (trxOlder, trxSearchOlder) send
 * the adapter's row count as last_count and merge the new rows in by uxid. One flag, onSearch,
 * lets only one of these four requests run at a time; each callback clears it, and sendIfChanged
 * then sends the latest search text if it changed meanwhile. Each row whose complete status is not
 * "1" gets its own trxCheck request, whose reply updates that row.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import com.norritec.app.portable.kasirtoko.adapter.TrxRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.TrxPlnDetailViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.TrxPulsaDetailViewForm;
import com.norritec.app.portable.kasirtoko.model.Trx;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrxVoucher extends Fragment {
    /**
     * Set in onCreate and set again in onCreateView from getActivity(), so it is the host activity
     * before any request starts.
     */
    Context mContext;

    /**
     * Holds the last successful full-list reply under "trx_list" and the print width under
     * "printDigit".
     */
    AppSettings appSettings;

    /**
     * Rows are keyed by uxid: every load path calls exists, then update or add, so a uxid seen
     * twice updates one row instead of adding a duplicate.
     */
    TrxRecyclerAdapter trxRecyclerAdapter;
    ProgressView progressView;

    /**
     * Shown when a first-page reply has no rows, and hidden when any rows arrive from the cache or
     * the server.
     */
    ImageView imageEmpty;
    /**
     * Trimmed text of the search box. Empty means the unfiltered list requests are used, and any
     * other value means the search requests are used.
     */
    String searchText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the two menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        ((PosActivity) getActivity()).setActionBarTitle("Data Transaksi Voucher");

        View v = inflater.inflate(R.layout.otl_f_fragment_trx_voucher, container, false);
        // Makes the inflated root fill its parent in both directions.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) v.findViewById(R.id.progressView);

        imageEmpty = (ImageView) v.findViewById(R.id.imageEmpty);

        // Both the search key and each text change can start a request, and both follow the same
        // onSearch rule.
        EditText edtSearch = (EditText) v.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // While onSearch is set the search key starts nothing; the pending request's
                // callback sends the latest text if it changed.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    if(!onSearch){
                        onSearch = true;
                        if(!TextUtils.isEmpty(searchText))
                            trxSearch(searchText);
                        else trxLoad();
                    }
                    return true;
                }
                return false;
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means "ab " and "ab" count as the same text, both here and in the
                // comparison in sendIfChanged.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a request is pending, keystrokes only update searchText. When it ends, its
                // callback sends the latest text if it differs from the text it used.
                if(!onSearch){
                    onSearch = true;
                    // Clearing the box falls back to trxLoad, which repaints the cached list
                    // before it asks the server again.
                    if(!TextUtils.isEmpty(searchText))
                        trxSearch(searchText);
                    else trxLoad();
                }
            }
        });


        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rv.setLayoutManager(linearLayoutManager);
        // The request offset comes from the adapter's row count inside trxOlder and
        // trxSearchOlder, not from the page or totalItemsCount arguments.
        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Paging starts only while no other request is pending.
                if(TextUtils.isEmpty(searchText)){
                    if(!onSearch){
                        onSearch = true;
                        trxOlder();
                    }
                }else{
                    if(!onSearch){
                        onSearch = true;
                        trxSearchOlder(searchText);
                    }
                }
            }
        });


        // The list starts empty; trxLoad below fills it first from the cache and then from the
        // server.
        ArrayList<Trx> trxList = new ArrayList<>();
        trxRecyclerAdapter = new TrxRecyclerAdapter(mContext, trxList);
        rv.setAdapter (trxRecyclerAdapter);

        trxRecyclerAdapter.setOnItemClickListener(
                new TrxRecyclerAdapter.OnMyItemClickListener() {
                    @Override
                    public void onItemClick(Trx obj) {
                        // Only an exact, case-sensitive "PLN" opens the PLN form. Every other type
                        // opens the pulsa form.
                        if(obj.getType().equals("PLN")) {
                            TrxPlnDetailViewForm formDetail = new TrxPlnDetailViewForm(mContext);
                            formDetail.open(obj);
                        }else{
                            TrxPulsaDetailViewForm formDetail = new TrxPulsaDetailViewForm(mContext);
                            formDetail.open(obj);
                        }
                    }
                }
        );

        // The flag is set before the first load, so typing during that request only updates
        // searchText. The load's callback then sends the text through sendIfChanged.
        onSearch = true;
        trxLoad();

        return v;
    }

    /**
     * Set before a load, page or search starts and cleared in the callbacks of trxLoad, trxOlder,
     * trxSearch and trxSearchOlder.
     */
    boolean onSearch = false;

    /**
     * Counts how often a reply has cleared the list.
     */
    int listVersion = 0;

    /**
     * Called after a callback clears onSearch. Sends the current text if it differs from the text
     * that request used.
     */
    private void sendIfChanged(String sent){
        // Example: trxLoad was sent with "" and the user typed "ab" while it ran. The callback
        // calls sendIfChanged(""), "" differs from "ab", so trxSearch("ab") starts and onSearch is
        // set again. If the user typed and then cleared the box, the texts match and nothing is
        // sent.
        if(!sent.equals(searchText)){
            onSearch = true;
            if(!TextUtils.isEmpty(searchText))
                trxSearch(searchText);
            else trxLoad();
        }
    }
    /**
     * Paints the cached reply first, merged by uxid, so rows appear before the network answers. It
     * then posts last_count 0 and replaces the list with the reply.
     */
    private void trxLoad(){
        // An empty default means there is no cache yet, so only the network request fills the
        // list.
        String trxList = appSettings.getString("trx_list", "");
        if(!TextUtils.isEmpty(trxList)) {
            // A cached value that fails to parse is skipped, and the network request below still
            // runs.
            try {
                JSONObject jo = new JSONObject(trxList);
                String dataX = jo.getString("trxs");
                JSONArray dataArr = new JSONArray(dataX);
                if (dataArr.length() > 0) {
                    for (int i = 0; i < dataArr.length(); i++) {
                        String trxStr = dataArr.getString(i);
                        Trx trx = new Trx(trxStr);
                        if(trxRecyclerAdapter.exists(trx.getUxid())) trxRecyclerAdapter.update(trx);
                        else trxRecyclerAdapter.add(trx);
                    }
                    imageEmpty.setVisibility(View.GONE);
                }
            }catch (JSONException je){}
        }

        // A new client is made per request. The persistent cookie store sends the cookies kept on
        // the device with it.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // A count of 0 asks for the first page, the same value trxSearch uses.
        params.put("last_count", 0);
        client.post("https://kasir.example/outlet/trx/trx_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The flag is cleared before sendIfChanged so that call can start the next
                // request. "" is the text an unfiltered load stands for.
                onSearch = false;
                sendIfChanged("");

                // Clearing drops the cached rows painted earlier. The version bump stops trxCheck
                // replies started before this point from adding rows back.
                trxRecyclerAdapter.clear();
                listVersion++;
                progressView.setVisibility(View.GONE);
                // Decodes the reply with the platform default charset.
                String resp = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(resp);
                    String dataX = jo.getString("trxs");

                    JSONArray dataArr = new JSONArray(dataX);
                    if(dataArr.length() > 0) {
                        for (int j=0; j < dataArr.length(); j++) {
                            String trxStr = dataArr.getString(j);
                            Trx trx = new Trx(trxStr);
                            if(trxRecyclerAdapter.exists(trx.getUxid())) trxRecyclerAdapter.update(trx);
                            else trxRecyclerAdapter.add(trx);

                            // Only unfinished rows are checked, one request each. For example, 20
                            // rows with 3 not marked "1" start 3 trxCheck calls.
                            if(!trx.getCompleteStatus().equals("1")){
                                trxCheck(trx.getUxid());
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    }else{
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // Saved only after the reply parsed, since a JSONException above skips this
                    // line, so a broken reply never replaces the cache.
                    appSettings.saveString("trx_list", resp);
                } catch (JSONException je){
                    // The list was already cleared above, so a reply that fails to parse leaves it
                    // empty apart from rows added before the error.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the rows already shown, cached or earlier, stay in place.
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void trxOlder(){
        // The number of rows already shown, for example 20, is sent as last_count for the next
        // page.
        int lastCount = trxRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        client.post("https://kasir.example/outlet/trx/trx_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // No clear here: page rows are merged into the existing list, and a uxid already
                // shown is updated in place.
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);
                String resp = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(resp);
                    String dataX = jo.getString("trxs");

                    JSONArray dataArr = new JSONArray(dataX);
                    // An empty page leaves the list and imageEmpty as they were.
                    if(dataArr.length() > 0) {
                        for (int j=0; j < dataArr.length(); j++) {
                            String trxStr = dataArr.getString(j);
                            Trx trx = new Trx(trxStr);
                            if(trxRecyclerAdapter.exists(trx.getUxid())) trxRecyclerAdapter.update(trx);
                            else trxRecyclerAdapter.add(trx);

                            if(!trx.getCompleteStatus().equals("1")){
                                trxCheck(trx.getUxid());
                            }
                        }
                    }
                } catch (JSONException je){}
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Unlike trxLoad, a failed page shows no toast and keeps the rows already shown.
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The search text is captured as final so its callbacks compare against the text actually
     * sent, not the box's current text.
     */
    private void trxSearch(final String search){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", 0);
        // The search goes to a separate endpoint. The reply is not cached, so trxLoad's cache
        // always holds the unfiltered list.
        params.put("search", search);
        client.post("https://kasir.example/outlet/trx/trx_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                onSearch = false;
                // Example: "ab" was sent and the box now reads "abc". The comparison differs, so
                // trxSearch("abc") starts at once.
                sendIfChanged(search);

                // Replaces whatever the list showed, cached, unfiltered or an earlier search, with
                // this search's rows.
                trxRecyclerAdapter.clear();
                listVersion++;
                progressView.setVisibility(View.GONE);
                String resp = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(resp);
                    String dataX = jo.getString("trxs");

                    JSONArray dataArr = new JSONArray(dataX);
                    // An empty result shows imageEmpty, and any rows hide it.
                    if(dataArr.length() > 0) {
                        for (int j=0; j < dataArr.length(); j++) {
                            String trxStr = dataArr.getString(j);
                            Trx trx = new Trx(trxStr);
                            if(trxRecyclerAdapter.exists(trx.getUxid())) trxRecyclerAdapter.update(trx);
                            else trxRecyclerAdapter.add(trx);

                            if(!trx.getCompleteStatus().equals("1")){
                                trxCheck(trx.getUxid());
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    }else{
                        imageEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException je){
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                onSearch = false;
                sendIfChanged(search);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Pages through search results the same way trxOlder pages the full list, with the adapter's
     * row count as the offset.
     */
    private void trxSearchOlder(final String search){
        int lastCount = trxRecyclerAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        params.put("search", search);
        client.post("https://kasir.example/outlet/trx/trx_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                onSearch = false;
                // A text change during paging starts a fresh search, which then clears the list
                // and bumps listVersion.
                sendIfChanged(search);
                // No clear here either: search pages are merged into the current search results.
                progressView.setVisibility(View.GONE);
                String resp = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(resp);
                    String dataX = jo.getString("trxs");

                    JSONArray dataArr = new JSONArray(dataX);
                    if(dataArr.length() > 0) {
                        for (int j=0; j < dataArr.length(); j++) {
                            String trxStr = dataArr.getString(j);
                            Trx trx = new Trx(trxStr);
                            if(trxRecyclerAdapter.exists(trx.getUxid())) trxRecyclerAdapter.update(trx);
                            else trxRecyclerAdapter.add(trx);

                            if(!trx.getCompleteStatus().equals("1")){
                                trxCheck(trx.getUxid());
                            }
                        }
                    }
                } catch (JSONException je){}
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any failure is silent and only releases the flag and checks the text.
                onSearch = false;
                sendIfChanged(search);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for the current state of one transaction. A "success" reply merges trx_info by uxid. If
     * that row is not in the list, it is added only when no reply has cleared the list since the
     * check started.
     */
    public void trxCheck(String trxUxid){
        // Example: the check starts at version 3, then a trxSearch reply clears the list and makes
        // it 4. A reply for a row no longer shown is dropped, while a row still in the list is
        // updated.
        final int checkVersion = listVersion;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("trx_uxid", trxUxid);
        client.post("https://kasir.example/outlet/trx/trx_check/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String resp = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(resp);
                    String status = jo.getString("status");
                    // Any other status, or a reply without trx_info, leaves the list unchanged.
                    if(status.equals("success")){
                        String trxInfo = jo.getString("trx_info");
                        Trx trx = new Trx(trxInfo);
                        if(trxRecyclerAdapter.exists(trx.getUxid())) trxRecyclerAdapter.update(trx);
                        else if(checkVersion == listVersion) trxRecyclerAdapter.add(trx);
                    }
                } catch (JSONException je){}
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) { }
        });
    }

    /**
     * Builds a plain-text slip with the date and serial, framed by double lines at printDigit
     * columns, and opens the share chooser.
     */
    private void shareTrx(Trx trx){

        // The width defaults to 32 columns when no "printDigit" setting is stored.
        int printDigit = appSettings.getInteger("printDigit", 32);
        StringBuilder txData = new StringBuilder();
        txData.append(PrintUtils.doubleLine(printDigit)).append("\n");

        // Each row is a label and a value laid out by PrintUtils.leftRight for the same column
        // count as the lines.
        txData.append(PrintUtils.leftRight("TANGGAL", TimeFunc.getDateTime(trx.getTimestamp()), printDigit)).append("\n");
        txData.append(PrintUtils.doubleLine(printDigit)).append("\n");
        txData.append(PrintUtils.leftRight("SERIAL", trx.getCallbackSn(), printDigit)).append("\n");
        txData.append(PrintUtils.doubleLine(printDigit)).append("\n");

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject is fixed to "SERIAL" whatever the transaction.
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SERIAL");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txData.toString());
        // The chooser lets the user pick the receiving app each time instead of using a saved
        // default.
        mContext.startActivity(Intent.createChooser(sharingIntent, "SHARE"));
    }


}
