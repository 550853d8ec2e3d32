/*
 * Shows the store's balance rows ("blcs") in a RecyclerView, with the last balance amount
 * formatted as rupiah. onCreateView shows the cached amount and calls blcLoad. blcLoad fills the
 * BlcRecyclerAdapter from a cached reply, then requests the first page with last_count 0, replaces
 * the list and refreshes both caches. When the endless scroll listener asks for more, blcOlder
 * sends the current row count as last_count and appends the rows it receives. Both requests share
 * progressView and the adapter, and only blcLoad sets imageEmpty.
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
import com.norritec.app.portable.kasirtoko.adapter.BlcRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Blc;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBlc extends Fragment{

    /**
     * Holds every balance row shown; both loaders update a row whose uxid is already present
     * instead of adding it again.
     */
    BlcRecyclerAdapter blcRecyclerAdapter;

    /**
     * Visible during both blcLoad and blcOlder requests.
     */
    ProgressView progressView;
    TextView txtLastAmount;
    /**
     * Shown when the server's first page has no rows, and hidden when either the cache or the
     * server supplies rows.
     */
    ImageView imageEmpty;

    Context mContext;
    AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the fragment receive options-menu callbacks.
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
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        ((PosActivity) getActivity())
                .setActionBarTitle("Data Saldo");

        // The layout must provide progressView, imageEmpty, txtLastAmount and recyclerView.
        View rootView = inflater.inflate(R.layout.otl_f_fragment_blc, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        imageEmpty = (ImageView) rootView.findViewById(R.id.imageEmpty);
        txtLastAmount = (TextView) rootView.findViewById(R.id.txtLastAmount);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Each onLoadMore calls blcOlder; the offset it sends comes from the adapter's size, not
        // from page or totalItemsCount.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                blcOlder();
            }

        });

        // Starts empty; blcLoad fills it from the cache and then from the server.
        blcRecyclerAdapter = new BlcRecyclerAdapter(mContext, new ArrayList<Blc>());
        recyclerView.setAdapter(blcRecyclerAdapter);
        blcRecyclerAdapter.setOnItemClickListener(new BlcRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Blc blc) {

            }
        });

        // The amount is stored as the server's raw string. It is shown at once from the cache,
        // converted to double and formatted as rupiah, before any request returns.
        String last_amount = appSettings.getString("blc_last_amount", "");
        double last_amount_dbl = StringFunc.toDbl(last_amount);
        String last_amount_str = StringFunc.toRupiah(last_amount_dbl);
        txtLastAmount.setText(last_amount_str);

        blcLoad();

        return rootView;
    }

    private void blcLoad() {
        // The cache holds a whole earlier reply, read the same way as the server's: a blcs array
        // of row JSON strings. A missing or unreadable cache leaves the list empty and imageEmpty
        // unchanged.
        String blcsJson = appSettings.getString("blc_list", "");
        if (!TextUtils.isEmpty(blcsJson)) {
            try {
                JSONObject jsonObj = new JSONObject(blcsJson);
                String productsJson = jsonObj.getString("blcs");

                JSONArray jArray = new JSONArray(productsJson);
                if (jArray.length() > 0){
                    // Rows are appended in array order, so element 0 is first in the list.
                    for (int i = 0; i < jArray.length(); i++) {
                        String jsonStr = jArray.getString(i);
                        Blc blc = new Blc(jsonStr);

                        if (blcRecyclerAdapter.exists(blc.getUxid())) {
                            blcRecyclerAdapter.update(blc);
                        } else {
                            blcRecyclerAdapter.add(blc);
                        }
                    }
                    imageEmpty.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
            }

        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        // last_count 0 requests the first page; blcOlder sends the current row count here instead.
        params.put("last_count", 0);

        client.post("https://pos-server.example/outlet/blc/blc_list/", params,new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header,
                                  byte[] responseBody) {

                // The list is cleared before the reply is parsed, so the server's rows replace the
                // cached ones, and a reply that is not JSON leaves the list empty.
                blcRecyclerAdapter.clear();

                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    return;
                }
                try {
                    String dString = jsonObj.getString("blcs");

                    JSONArray jArray = new JSONArray(dString);
                    if (jArray.length() > 0){
                        for (int i = 0; i < jArray.length(); i++) {
                            String jsonStr = jArray.getString(i);
                            Blc blc = new Blc(jsonStr);
                            if (blcRecyclerAdapter.exists(blc.getUxid())) {
                                blcRecyclerAdapter.update(blc);
                            } else {
                                blcRecyclerAdapter.add(blc);
                            }
                        }
                        // imageEmpty follows the first page: hidden when it has rows, shown when
                        // it has none.
                        imageEmpty.setVisibility(View.GONE);
                    } else {
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // The raw reply is cached only after every row has parsed, so the next blcLoad
                    // shows the latest complete first page.
                    appSettings.saveString("blc_list", response);

                } catch (JSONException e) {
                }

                // last_amount is read in its own try block, so a reply without it still updates
                // the list while the shown and saved amount keep their old values.
                try {
                    String last_amount = jsonObj.getString("last_amount");

                    appSettings.saveString("blc_last_amount", last_amount);

                    double last_amount_dbl = StringFunc.toDbl(last_amount);
                    String last_amount_str = StringFunc.toRupiah(last_amount_dbl);
                    txtLastAmount.setText(last_amount_str);
                } catch (JSONException e) {
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] header,
                                  byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
                // Only the first load tells the user about a failed connection; blcOlder fails
                // without a message.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi",
                        Toast.LENGTH_LONG).show();
            }

        });
    }

    // OLDER
    private void blcOlder() {
        // SEE LAST_COUNT
        int last_count = blcRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        // Example: with 20 rows shown the request carries last_count 20, and the returned rows are
        // appended after them, except rows whose uxid is already present, which are updated in
        // place.
        params.put("last_count", last_count);

        client.post("https://pos-server.example/outlet/blc/blc_list/", params,new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header,
                                  byte[] responseBody) {

                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    return;
                }

                try {
                    String dString = jsonObj.getString("blcs");

                    JSONArray jArray = new JSONArray(dString);
                    // Unlike blcLoad, this does not clear the list or touch the cache, the amount
                    // or imageEmpty, so only the rows grow.
                    if (jArray.length() > 0){
                        for (int i = 0; i < jArray.length(); i++) {
                            String jsonStr = jArray.getString(i);
                            Blc blc = new Blc(jsonStr);
                            if (blcRecyclerAdapter.exists(blc.getUxid())) {
                                blcRecyclerAdapter.update(blc);
                            } else {
                                blcRecyclerAdapter.add(blc);
                            }
                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header,
                                  byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled without any action, so the event is not passed
        // on.
        return true;
    }
}
