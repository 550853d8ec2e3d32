/*
 * Shows voucher records from VcrDataSource as a paged list that can be narrowed by provider and by
 * a search text, and appends further pages as the user scrolls. The provider button, the search
 * box and the scroll listener all route through the same rule: a non-empty searchText uses the
 * search queries, otherwise the plain listing queries, with mProvider added as a filter when it is
 * set. Every query fetches one part at an offset and merges rows into the adapter by uxid, so the
 * adapter's row count doubles as the next offset. Tapping a row first checks the stored "otl_info"
 * setting and either asks for a login or opens a detail form chosen by the row's type. That form's
 * callbacks edit the list in place, and formAddedCount tracks rows it appended. onCreateView must
 * run before any load method, because they use the adapter and context it sets up.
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
import com.norritec.app.portable.kasirtoko.adapter.VcrJualRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.database.VcrDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.OtlAgenLoginForm;
import com.norritec.app.portable.kasirtoko.main.controller.ProviderPickModal;
import com.norritec.app.portable.kasirtoko.main.controller.VcrJualPlnDetailViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.VcrJualPulsaDetailViewForm;
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;

import java.util.ArrayList;
import java.util.LinkedList;

public class FragmentVcrJual extends Fragment {

    Context mContext;
    AppSettings appSettings;

    RecyclerView recyclerView;
    ProgressView progressView;
    ImageView imageEmpty;

    VcrJualRecyclerAdapter vcrJualRecyclerAdapter;
    /**
     * Trimmed text of the search box; empty selects the listing queries and anything else selects
     * the search queries in every reload and load-more path.
     */
    String searchText = "";

    /**
     * Provider filter; empty means no filter. Set by the provider picker's onClick and cleared by
     * its onAll.
     */
    String mProvider = "";

    // Rows added by the detail forms since the last vcrLoad; they are not part of the loaded pages.
    int formAddedCount = 0;

    /**
     * Stays "false" until AppSettings holds another "otl_info" value; while it equals "false", row
     * taps open the login form instead of a detail form.
     */
    String otl_info_str = "false";

    public FragmentVcrJual() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also assigned again in onCreateView, which is where the settings and views are built
        // from it.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mengaktifkan onCreateOptionsMenu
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
        // Reports every menu item as handled without acting on it.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        appSettings = new AppSettings(mContext);
        // The current field value is the default, so a missing setting keeps "false".
        otl_info_str = appSettings.getString("otl_info", otl_info_str);

        ((PosActivity) getActivity()).setActionBarTitle("Voucher");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.otl_f_fragment_vcr_jual, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) view.findViewById(R.id.progressView);
        imageEmpty = (ImageView) view.findViewById(R.id.imageEmpty);

        final Button buttonProvider = (Button) view.findViewById(R.id.buttonProvider);
        buttonProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the pick and the "all" choice reload from offset 0, keeping whatever search
                // text is in effect.
                new ProviderPickModal(mContext).select(new ProviderPickModal.OnSelect() {
                    @Override
                    public void onClick(String provider) {
                        // set caption button
                        buttonProvider.setText(provider);
                        // set provider
                        mProvider = provider;
                        if (!TextUtils.isEmpty(searchText)) {
                            vcrSearch(searchText);
                        } else {
                            // load table vcr
                            vcrLoad();
                        }
                    }

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onAll() {
                        // set caption button
                        buttonProvider.setText("PILIH PROVIDER");
                        // reset provider
                        mProvider = "";
                        if (!TextUtils.isEmpty(searchText)) {
                            vcrSearch(searchText);
                        } else {
                            // load table vcr
                            vcrLoad();
                        }
                    }
                });
            }
        });

        final EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed; returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchText)) {
                        vcrSearch(searchText);
                    } else {
                        vcrLoad();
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
                // Trimming makes a box holding only spaces count as empty, which shows the full
                // list.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged has stored the text, so each keystroke reloads the
                // first part from the database with the new value.
                if (!TextUtils.isEmpty(searchText)) {
                    vcrSearch(searchText);
                } else {
                    // load table vcr
                    vcrLoad();
                }
            }
        });

        // recycle view
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);

        // add scroll to load more
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (TextUtils.isEmpty(searchText)) {
                    vcrOlder();
                } else {
                    vcrSearchOlder(searchText);
                }
            }
        });

        // specify an adapter
        vcrJualRecyclerAdapter = new VcrJualRecyclerAdapter(mContext, new ArrayList<Vcr>());
        recyclerView.setAdapter(vcrJualRecyclerAdapter);

        vcrJualRecyclerAdapter.setOnItemClickListener(new VcrJualRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Vcr vcr) {

                // After a successful login only the setting is re-read; the tapped row is not
                // opened, so the user taps it again to see its details.
                if (otl_info_str.equals("false")) {

                    // minta login otl
                    new OtlAgenLoginForm(mContext).open(new OtlAgenLoginForm.OnLogin() {
                        @Override
                        public void onSuccess() {
                            otl_info_str = appSettings.getString("otl_info", otl_info_str);
                        }

                        @Override
                        public void onClose() {

                        }
                    });

                } else {

                    // A type of exactly "PLN" gets the PLN form; any other type gets the pulsa
                    // form.
                    if (vcr.getType().equals("PLN")) {

                        new VcrJualPlnDetailViewForm(mContext).open(vcr, new VcrJualPlnDetailViewForm.OnView() {
                            @Override
                            public void onUpdate(Vcr vcr) {
                                // A uxid already in the list is replaced in place; a new one is
                                // appended and counted so vcrOlder can leave it out of its offset.
                                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                                    vcrJualRecyclerAdapter.update(vcr);
                                } else {
                                    vcrJualRecyclerAdapter.add(vcr);
                                    formAddedCount++;
                                }
                            }

                            @Override
                            public void onDelete(Vcr vcr) {
                                // Removal is by uxid; formAddedCount is not changed here.
                                vcrJualRecyclerAdapter.delete(vcr.getUxid());
                            }
                        });

                    } else {

                        new VcrJualPulsaDetailViewForm(mContext).open(vcr, new VcrJualPulsaDetailViewForm.OnView() {
                            @Override
                            public void onUpdate(Vcr vcr) {
                                // Same merge as the PLN form: replace when the uxid is listed,
                                // otherwise append and count the row.
                                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                                    vcrJualRecyclerAdapter.update(vcr);
                                } else {
                                    vcrJualRecyclerAdapter.add(vcr);
                                    formAddedCount++;
                                }
                            }

                            @Override
                            public void onDelete(Vcr vcr) {
                                vcrJualRecyclerAdapter.delete(vcr.getUxid());
                            }
                        });

                    }

                }
            }
        });

        // First load runs with empty search and provider, so it shows the first part of the
        // unfiltered list.
        vcrLoad();

        return view;
    }

    /**
     * Rebuilds the list from scratch: clears the adapter, zeroes the form counter, fetches the
     * part at offset 0 (by provider when one is set) and merges it in.
     */
    private void vcrLoad() {

        // reset list
        vcrJualRecyclerAdapter.clear();
        // Cleared together with the adapter, because a fresh load holds no form-added rows.
        formAddedCount = 0;

        VcrDataSource vcrDataSource = new VcrDataSource(mContext);
        vcrDataSource.open();

        LinkedList<Vcr> PartVcr;
        int i;

        if (!TextUtils.isEmpty(mProvider)) {
            PartVcr = vcrDataSource.listByProviderPart(mProvider, 0);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                // Merging by uxid keeps a row that is already listed from appearing twice.
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        } else {
            PartVcr = vcrDataSource.listPart(0);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        }

        // The data source is opened and closed around each single fetch; none stays open between
        // calls.
        vcrDataSource.close();

    }

    /**
     * Appends the next part of the unfiltered or provider-filtered list. Example: 20 loaded rows
     * plus 2 appended by a detail form give a count of 22, and subtracting formAddedCount asks for
     * offset 20, so no stored row is skipped.
     */
    private void vcrOlder() {

        // Items added by the detail forms are not part of the loaded pages, so they are left out
        // of the offset.
        int offset = vcrJualRecyclerAdapter.getCount() - formAddedCount;

        VcrDataSource vcrDataSource = new VcrDataSource(mContext);
        vcrDataSource.open();

        LinkedList<Vcr> PartVcr;
        int i;

        if (!TextUtils.isEmpty(mProvider)) {
            // The same provider filter as vcrLoad must be used, or the offset would point into a
            // different result set.
            PartVcr = vcrDataSource.listByProviderPart(mProvider,offset);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        } else {
            PartVcr = vcrDataSource.listPart(offset);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        }

        vcrDataSource.close();

    }

    /**
     * Like vcrLoad but with the search queries: the list is cleared and the part at offset 0 is
     * fetched, by provider and text when a provider is set, otherwise by text alone.
     */
    private void vcrSearch(String s) {

        // reset list
        vcrJualRecyclerAdapter.clear();

        VcrDataSource vcrDataSource = new VcrDataSource(mContext);

        vcrDataSource.open();

        LinkedList<Vcr> PartVcr;
        int i;

        if (!TextUtils.isEmpty(mProvider)) {
            // The text passed in is the trimmed searchText; callers only reach here when it is
            // non-empty.
            PartVcr = vcrDataSource.searchByProviderPart(mProvider, s, 0);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        } else {
            PartVcr = vcrDataSource.searchPart(s, 0);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        }

        // Closed after merging, since the rows are already copied into the adapter.
        vcrDataSource.close();

    }

    /**
     * Appends the next part of the current search. The offset is the full adapter count: with 20
     * rows shown, the part at offset 20 is requested.
     */
    private void vcrSearchOlder(String s) {

        int offset = vcrJualRecyclerAdapter.getCount();

        VcrDataSource vcrDataSource = new VcrDataSource(mContext);

        vcrDataSource.open();

        LinkedList<Vcr> PartVcr;
        int i;

        if (!TextUtils.isEmpty(mProvider)) {
            // Uses the same provider-and-text query as vcrSearch so the offset continues that
            // result set.
            PartVcr = vcrDataSource.searchByProviderPart(mProvider, s, offset);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        } else {
            PartVcr = vcrDataSource.searchPart(s, offset);
            for (i = 0; i < PartVcr.size(); i++) {
                Vcr vcr = PartVcr.get(i);
                if (vcrJualRecyclerAdapter.exists(vcr.getUxid())) {
                    vcrJualRecyclerAdapter.update(vcr);
                } else {
                    vcrJualRecyclerAdapter.add(vcr);
                }
            }
        }

        // Closed once the appended part is merged; the next scroll opens a new data source.
        vcrDataSource.close();

    }

}
