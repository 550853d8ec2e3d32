/*
 * Shows the outlet's deposit records in a RecyclerView. Each server response is a JSON object
 * whose "dpss" value is an array of entries, each parsed into a `Dps`. On open, `dpsLoad` shows
 * the cached response from settings at once. It then posts for the first page with `last_count` 0,
 * replaces the list with the result and saves that response as the new cache. Scrolling down calls
 * `dpsOlder`, which posts the adapter's row count as `last_count` and appends the rows it gets
 * back. Both load paths call `dpsCheck` for each deposit whose expired and payment statuses are
 * both "0". The same condition gates opening a deposit's detail view from the list. The add menu
 * runs the deposit form and then shows the new deposit's detail view.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.DpsRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.DpsDetailViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.DpsForm;
import com.norritec.app.portable.kasirtoko.model.Dps;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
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

public class FragmentDps extends Fragment {

    Context mContext;

    //session
    AppSettings appSettings;

    //component
    ProgressView progressView;
    /**
     * Shown when the server returns an empty array and hidden once any rows load from the cache or
     * the server.
     */
    ImageView imageEmpty;

    DpsRecyclerAdapter dpsRecyclerAdapter;

    boolean onCheck = false;

    /**
     * Default instance kept when settings holds no login; replaced in `onCreate` by the parsed
     * stored login.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Settings are read in `onCreate`, before `onCreateView`, because `dpsLoad` uses
        // `appSettings` for the cache.
        appSettings = new AppSettings(mContext);

        String lgDetail = appSettings.getString("login_detail", "false");
        if (!lgDetail.equals("false")) {
            loginDetail = new LoginDetail(lgDetail);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for `onCreateOptionsMenu` to be called and the add item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cs_menu_fragment_dps, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_add) {
            DpsForm dpsForm = new DpsForm(mContext);
            dpsForm.open(new DpsForm.OnDeposit() {
                @Override
                public void onFinish(Dps dps) {
                    // A new deposit is inserted at the top; if a row with the same `uxid` is
                    // already shown, it is updated in place instead.
                    if (dpsRecyclerAdapter.exists(dps.getUxid())) {
                        dpsRecyclerAdapter.update(dps);
                    } else {
                        dpsRecyclerAdapter.addFirst(dps);
                    }

                    // The detail view opens right after the form finishes, and its confirm result
                    // is upserted again so the row shows the confirmed state.
                    DpsDetailViewForm dpsDetailViewForm = new DpsDetailViewForm(mContext);
                    dpsDetailViewForm.open(dps, new DpsDetailViewForm.OnView() {
                        @Override
                        public void onConfirm(Dps dps) {
                            if (dpsRecyclerAdapter.exists(dps.getUxid())) {
                                dpsRecyclerAdapter.update(dps);
                            } else {
                                dpsRecyclerAdapter.addFirst(dps);
                            }
                        }
                    });

                }
            });
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //initial
        mContext = getActivity();

        //init theme
        ((PosActivity) getActivity()).setActionBarTitle("Data Deposit");

        View view = inflater.inflate(R.layout.otl_f_fragment_dps, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) view.findViewById(R.id.progressView);
        imageEmpty = (ImageView) view.findViewById(R.id.imageEmpty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        // The page number and total passed in are ignored; `dpsOlder` derives its offset from the
        // adapter's row count.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                dpsOlder();
            }
        });

        dpsRecyclerAdapter = new DpsRecyclerAdapter(mContext, new LinkedList<Dps>());
        recyclerView.setAdapter(dpsRecyclerAdapter);

        dpsRecyclerAdapter.setOnItemClickListener(new DpsRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Dps dps) {
                // Only deposits with both statuses "0" open the detail view; tapping any other row
                // does nothing.
                if(dps.getExpiredStatus().equals("0") && dps.getPaymentStatus().equals("0")) {
                    DpsDetailViewForm dpsDetailViewForm = new DpsDetailViewForm(mContext);
                    dpsDetailViewForm.open(dps, new DpsDetailViewForm.OnView() {
                        @Override
                        public void onConfirm(Dps dps) {
                            if (dpsRecyclerAdapter.exists(dps.getUxid())) {
                                dpsRecyclerAdapter.update(dps);
                            } else {
                                // Unlike the add path, an unseen deposit confirmed here is
                                // appended at the end rather than put first.
                                dpsRecyclerAdapter.add(dps);
                            }
                        }
                    });
                }
            }
        });

        //table data
        dpsLoad();

        return view;
    }

    /**
     * Loads in two phases: first the cached response, then the first page from the server, which
     * clears the cached rows only once it succeeds.
     */
    private void dpsLoad() {

        //load data cached
        String dpsData = appSettings.getString("dps_list", "");
        // A malformed cache is ignored silently; any rows parsed before the error stay on screen.
        if(TextUtils.isEmpty(dpsData)==false){
            try {
                JSONObject res = new JSONObject(dpsData);
                // The "dpss" value is read as a string and then parsed again as an array, in the
                // same format the server response is read below.
                String jsonData = res.getString("dpss");

                JSONArray jsonArray = new JSONArray(jsonData);
                if (jsonArray.length() > 0) {
                    for(int i=0; i<jsonArray.length(); i++){
                        String oDps = jsonArray.getString(i);
                        Dps dps = new Dps(oDps);

                        if(dpsRecyclerAdapter.exists(dps.getUxid())){
                            dpsRecyclerAdapter.update(dps);
                        }else{
                            dpsRecyclerAdapter.add(dps);
                        }
                    }
                    // Hidden only when the cache had rows; otherwise the image keeps its layout
                    // state until the server answers.
                    imageEmpty.setVisibility(View.GONE);
                }
            }catch (JSONException e) {

            }
        }

        // A new client is built per request, with a persistent cookie store so stored cookies are
        // sent with it.
        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // 0 asks for the first page; `dpsOlder` sends the current row count instead.
        params.put("last_count", 0);

        client.post("https://kasir.example/outlet/dps/dps_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Clearing happens only on success, so cached rows remain visible when the request
                // fails.
                dpsRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);

                String res = new String(responseBody);
                try {
                    JSONObject job = new JSONObject(res);
                    String jsonData = job.getString("dpss");

                    JSONArray jsonArray = new JSONArray(jsonData);
                    if (jsonArray.length() > 0) {
                        for(int i=0; i<jsonArray.length(); i++){
                            String oDps = jsonArray.getString(i);
                            Dps dps = new Dps(oDps);
                            if(dpsRecyclerAdapter.exists(dps.getUxid())){
                                dpsRecyclerAdapter.update(dps);
                            }else{
                                dpsRecyclerAdapter.add(dps);
                            }

                            // Each deposit that is neither expired nor paid is passed to
                            // `dpsCheck` by its `uxid`.
                            if(dps.getExpiredStatus().equals("0") && dps.getPaymentStatus().equals("0")){
                                dpsCheck(dps.getUxid());
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    }else{
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    //save cache dps_list
                    appSettings.saveString("dps_list", res);

                }catch (JSONException e){
                    // A response that cannot be parsed shows the same message as a connection
                    // failure.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }

    private void dpsOlder(){

        // With 20 rows shown, the request sends `last_count` 20 for the rows after them.
        int lastCount = dpsRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);

        client.post("https://kasir.example/outlet/dps/dps_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Rows are appended without clearing. An empty array leaves the list and the empty
                // image unchanged, and parse errors are ignored. These pages are never cached, so
                // the cache holds only the first page.
                progressView.setVisibility(View.GONE);

                String res = new String(responseBody);
                try {
                    JSONObject job = new JSONObject(res);
                    String jsonData = job.getString("dpss");

                    JSONArray jsonArray = new JSONArray(jsonData);
                    if(jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String oDps = jsonArray.getString(i);
                            Dps dps = new Dps(oDps);
                            if (dpsRecyclerAdapter.exists(dps.getUxid())) {
                                dpsRecyclerAdapter.update(dps);
                            } else {
                                dpsRecyclerAdapter.add(dps);
                            }

                            if(dps.getExpiredStatus().equals("0") && dps.getPaymentStatus().equals("0")){
                                dpsCheck(dps.getUxid());
                            }
                        }
                    }

                }catch (JSONException e){

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed page load only hides the progress view; no message is shown.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Called by both load paths with the `uxid` of each unexpired, unpaid deposit.
     */
    public void dpsCheck(String uuid_sales){
    }

}
