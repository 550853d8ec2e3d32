/*
 * Shows a server-backed, paged list of Ppob records that can be filtered by category and by
 * free-text search, and opens a detail form when a row is tapped. onCreateView wires the category
 * picker, the search box, an endless-scroll listener and the adapter, then calls dataLoad for the
 * first page. The fields searchText and mCategory decide which of four request methods runs and
 * which parameters it sends. The first-page methods clear and refill the adapter, while the
 * "Older" methods append, using the current row count as the offset. The onLoad and onSearch flags
 * mark list and search requests in flight so that typing and scrolling do not start duplicates.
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

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.PpobRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.PpobCategorySelectForm;
import com.norritec.app.portable.kasirtoko.main.controller.PpobDetailViewForm;
import com.norritec.app.portable.kasirtoko.model.Ppob;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.Button;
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

public class FragmentPpob extends Fragment {
    Context mContext;
    PpobRecyclerAdapter ppobRecyclerAdapter;
    RecyclerView recyclerView;
    ProgressView progressView;
    ImageView imageEmpty;
    AppSettings appSettings;
    /**
     * searchText holds the trimmed search-box text and is updated on each edit; when it is
     * non-empty, requests go to the search endpoint instead of the list endpoint. An empty
     * mCategory means all categories: no "category" parameter is sent, and only then does dataLoad
     * read or write the "ppob_list" cache.
     */
    String searchText = "", mCategory = "";
    /**
     * The flags stay true from a request's onStart until its onSuccess or onFailure. onLoad covers
     * both list methods and onSearch covers both search methods, so a first-page request and an
     * older-page request of the same kind block each other. Only the text watcher and the scroll
     * listener check them.
     */
    boolean onLoad = false, onSearch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu callbacks below add no items. onOptionsItemSelected returns true for any item,
        // which marks every selection as handled here.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
        ((PosActivity) getActivity()).setActionBarTitle("Pembayaran PPOB");

        View contentView = inflater.inflate(R.layout.otl_f_fragment_ppob, container, false);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) contentView.findViewById(R.id.progressView);
        imageEmpty = (ImageView) contentView.findViewById(R.id.imageEmpty);
        final Button buttonCategory = (Button) contentView.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a category, or choosing all, restarts from the first page through the
                // same searchText test used elsewhere. These calls ignore onLoad and onSearch, so
                // a new request can start while another is still pending. onClose leaves the
                // filter and the list untouched.
                new PpobCategorySelectForm(mContext)
                        .open(new PpobCategorySelectForm.OnSelect() {
                            @Override
                            public void onClick(String myCategory) {
                                buttonCategory.setText(myCategory);
                                mCategory = myCategory;
                                if (!TextUtils.isEmpty(searchText))
                                    dataSearch();
                                else dataLoad();
                            }

                            @Override
                            public void onAll() {
                                buttonCategory.setText("PILIH KATEGORI");
                                mCategory = "";
                                if (!TextUtils.isEmpty(searchText))
                                    dataSearch();
                                else dataLoad();
                            }

                            @Override
                            public void onClose() {

                            }
                        });
            }
        });

        EditText edtSearch = (EditText) contentView.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed and triggers a first-page refresh;
                // returning false for other actions keeps their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchText)) {
                        dataSearch();
                    } else dataLoad();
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
                // Trimming means whitespace-only input counts as empty and routes requests to
                // dataLoad rather than dataSearch.
                searchText = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs after onTextChanged, so searchText already holds the
                // edited text here.
                if (!TextUtils.isEmpty(searchText)) {
                    // A search already running re-runs itself when its text no longer matches.
                    if (!onSearch)
                        dataSearch();
                } else {
                    // While a load is pending, no new one starts. That pending load still renders,
                    // because its onSuccess checks searchText only when the response arrives.
                    if (!onLoad)
                        dataLoad();

                }
            }
        });

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Each scroll to the end asks for the next page from whichever endpoint matches
                // the current text. The request is skipped while the matching flag is set.
                if (!TextUtils.isEmpty(searchText)) {
                    if (!onSearch)
                        dataSearchOlder();
                } else {
                    if (!onLoad)
                        dataLoadOlder();
                }
            }
        });

        // The adapter starts empty. dataLoad, called below, fills it from the cache and then from
        // the network.
        ppobRecyclerAdapter = new PpobRecyclerAdapter(mContext, new ArrayList<Ppob>());
        recyclerView.setAdapter(ppobRecyclerAdapter);

        ppobRecyclerAdapter.setOnItemClickListener(new PpobRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Ppob ppob) {
                new PpobDetailViewForm(mContext).open(ppob);
            }
        });

        dataLoad();
        return contentView;
    }

    /**
     * Loads the first page. Without a category, the cached "ppob_list" response is shown at once,
     * and the network response then replaces it.
     */
    private void dataLoad() {
        // Captured at call time, so the response is cached only if this request itself was sent
        // without a category, even if the user changes the category before it returns.
        final boolean allCategories = TextUtils.isEmpty(mCategory);
        ppobRecyclerAdapter.clear();
        String myPpob = appSettings.getString("ppob_list", "");
        if (allCategories && !TextUtils.isEmpty(myPpob)) {
            try {
                JSONObject jsonObject = new JSONObject(myPpob);
                String datas = jsonObject.getString("ppobs");
                JSONArray jsonArray = new JSONArray(datas);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String stringObject = jsonArray.getString(i);
                        Ppob ppobItem = new Ppob(stringObject);

                        // Rows are merged by uxid. A uxid that is already shown is updated in
                        // place rather than added a second time, and the same applies to
                        // duplicates within one array.
                        if (ppobRecyclerAdapter.exists(ppobItem.getUxid()))
                            ppobRecyclerAdapter.update(ppobItem);
                        else ppobRecyclerAdapter.add(ppobItem);
                    }
                    // The empty image is hidden only when the cache holds rows; an empty cached
                    // array leaves its visibility unchanged. A malformed cache is silently
                    // ignored, and the network request below still goes out.
                    imageEmpty.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // Each request builds a fresh client backed by the app's persistent cookie store, so
        // cookies saved by earlier responses are sent with it.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategory))
            params.put("category", mCategory);
        // An offset of 0 asks the server for the first page.
        params.put("last_count", 0);

        client.post("https://pos-service.example/outlet/ppob/ppob_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                onLoad = true;
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onLoad = false;
                progressView.setVisibility(View.GONE);
                // If the user typed a search while this load was pending, the response is dropped
                // so it cannot overwrite search results.
                if (!TextUtils.isEmpty(searchText))
                    return;
                // Rows are cleared again once a response arrives. If the request fails, the cached
                // rows stay on screen.
                ppobRecyclerAdapter.clear();

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("ppobs");
                    JSONArray jsonArray = new JSONArray(datas);

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String stringObject = jsonArray.getString(i);
                            Ppob ppobItem = new Ppob(stringObject);

                            if (ppobRecyclerAdapter.exists(ppobItem.getUxid()))
                                ppobRecyclerAdapter.update(ppobItem);
                            else ppobRecyclerAdapter.add(ppobItem);
                        }

                        imageEmpty.setVisibility(View.GONE);
                    } else imageEmpty.setVisibility(View.VISIBLE);

                    // This is reached only if "ppobs" parsed as an array, because a JSONException
                    // skips it. A later cache hit then replays this same response. If parsing
                    // fails after the clear above, the list stays empty.
                    if (allCategories)
                        appSettings.saveString("ppob_list", response);
                } catch (JSONException e) {
                }

                // Jumps back to the top so a refreshed list does not keep the old scroll offset.
                if (ppobRecyclerAdapter.getCount() > 0)
                    recyclerView.scrollToPosition(0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onLoad = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    private void dataLoadOlder() {
        // The current row count is the server offset. For example, with 20 rows shown, last_count
        // is 20 and the reply is merged into those 20 rows.
        final int lastCount = ppobRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategory))
            params.put("category", mCategory);
        params.put("last_count", lastCount);

        client.post("https://pos-service.example/outlet/ppob/ppob_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                onLoad = true;
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Nothing is cleared and searchText is not checked, so rows are merged into
                // whatever is shown. The empty image is not changed here.
                onLoad = false;
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("ppobs");
                    JSONArray jsonArray = new JSONArray(datas);

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String stringObject = jsonArray.getString(i);
                            Ppob ppobItem = new Ppob(stringObject);

                            if (ppobRecyclerAdapter.exists(ppobItem.getUxid()))
                                ppobRecyclerAdapter.update(ppobItem);
                            else ppobRecyclerAdapter.add(ppobItem);
                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onLoad = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    private void dataSearch() {
        // A snapshot of the text this search is for, compared against searchText when the response
        // arrives.
        final String query = searchText;
        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategory))
            params.put("category", mCategory);
        params.put("last_count", 0);
        params.put("search", searchText);
        client.post("https://pos-service.example/outlet/ppob/ppob_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                onSearch = true;
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
                // This handles a stale response. For example, the user types "ab", which sends a
                // search; typing "abc" starts nothing because onSearch is true. When the "ab"
                // reply arrives, "ab" differs from "abc", so "abc" is searched and the "ab" rows
                // are discarded. If the box was emptied meanwhile, nothing re-runs and the list is
                // left for dataLoad.
                if (!query.equals(searchText)) {
                    if (!TextUtils.isEmpty(searchText))
                        dataSearch();
                    return;
                }
                // The list is cleared only after the query is confirmed current, so stale replies
                // never blank the screen. An empty result leaves the list empty without showing
                // the empty image.
                ppobRecyclerAdapter.clear();

                String response = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("ppobs");
                    JSONArray jsonArray = new JSONArray(datas);

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String stringObject = jsonArray.getString(i);
                            Ppob ppobItem = new Ppob(stringObject);

                            if (ppobRecyclerAdapter.exists(ppobItem.getUxid()))
                                ppobRecyclerAdapter.update(ppobItem);
                            else ppobRecyclerAdapter.add(ppobItem);
                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    private void dataSearchOlder() {
        // The offset is the number of rows shown, as in dataLoadOlder, and the search text is read
        // again when the request is built.
        final int lastCount = ppobRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategory))
            params.put("category", mCategory);
        params.put("last_count", lastCount);
        params.put("search", searchText);
        client.post("https://pos-service.example/outlet/ppob/ppob_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                onSearch = true;
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Results are merged by uxid into the existing rows, without clearing and without
                // comparing the search text.
                onSearch = false;
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("ppobs");
                    JSONArray jsonArray = new JSONArray(datas);

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String stringObject = jsonArray.getString(i);
                            Ppob ppobItem = new Ppob(stringObject);

                            if (ppobRecyclerAdapter.exists(ppobItem.getUxid()))
                                ppobRecyclerAdapter.update(ppobItem);
                            else ppobRecyclerAdapter.add(ppobItem);
                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
}
